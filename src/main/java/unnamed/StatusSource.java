/*
 * Receives upload info, data chunks with offsets, and cancellation for an object id.
 */
package unnamed;

public interface StatusSource {
    ValueType setInfo(Object objectId, int totalSize, Object info);

    ValueType setChunk(Object objectId, int offset, byte[] data, int totalSize, boolean lastChunk);

    ValueType cancelUpload(Object objectId);
}
