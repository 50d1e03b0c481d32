package unnamed;

/**
 * Source side of a data transfer: answers info, chunk and cancel requests for a download.
 */
public interface DataProvider
{
    ValueType getInfo(Object objectId, int[] totalSize, Object[] info);

    ValueType getChunk(Object objectId, int offset, int size, byte[][] data, boolean[] lastChunk);

    ValueType cancelDownload(Object objectId);
}
