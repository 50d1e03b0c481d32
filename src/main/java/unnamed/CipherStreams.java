package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility used to construct encrypting and decrypting streams.
 */
public final class CipherStreams {
    /**
     * The log for this class.
     */
    private static final LogViewer log =
        LogViewer.getInstance();

    /**
     * Get an encrypting output stream.
     *
     * @param key  the key material
     * @param target  the stream to write the encrypted data to
     * @return a stream that will encrypt everything sent to it, or
     *         <code>null</code> if it could not be created
     */
    public static OutputStream encryptStream(byte[] key, OutputStream target) {
        // Any exception from building the stream, unchecked ones included, is logged and becomes
        // null, so callers must test the result before writing to it.
        try {
            return new EncryptingOutputStream(key, target);
        } catch (Exception e) {
            log.warn("error creating encryption stream", e);
            return null;
        }
    }

    /**
     * Get a decrypting input stream.
     *
     * @param key  the key material
     * @param source  the stream to decrypt
     * @return a stream that will decrypt everything available from it, or
     *         <code>null</code> if it could not be created
     */
    public static InputStream decryptStream(byte[] key, InputStream source) {
        // Failures here are logged and return null as well, so the result must be tested before
        // reading.
        try {
            return new DecryptingInputStream(key, source);
        } catch (Exception e) {
            log.warn("error creating decryption stream", e);
            return null;
        }
    }
}
