package unnamed;

/**
 * Key material handed to a CipherEngine or HmacContext; ByteArrayHolder is the one kind there is.
 */
public interface ByteSource {
}
