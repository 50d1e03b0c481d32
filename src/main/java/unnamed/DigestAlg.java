package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The 16-byte block engine: AES, one block at a time, done by javax.crypto. A key AES refuses
 * fails in configure.
 */
public final class DigestAlg implements CipherEngine {
    private Cipher aes;

    public final void configure(boolean encrypt, ByteSource key) {
        try {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(((ByteArrayHolder) key).data, "AES"));
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    public final int getBlockSize() {
        return 16;
    }

    public final void reset() {
    }

    public final String getAlgorithm() {
        return "AES";
    }

    public final int transform(byte[] input, int inputPtr, byte[] output, int outputPtr) {
        // The JDK copies the input first, so input and output may be the same block.
        try {
            return aes.update(input, inputPtr, 16, output, outputPtr);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
