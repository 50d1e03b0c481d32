package unnamed;

/**
 * Three operations, each reporting its outcome as a ValueType.
 */
public interface StatusSource {
    ValueType setInfo();

    ValueType setChunk();

    ValueType cancelUpload();
}
