package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream wrapper which encrypts data in CBC mode in blocks of 16 bytes.
 * <p/>
 * Before the first data block an encrypted IV block is written.
 * <code>close2()</code> pads and writes the last block.
 */
public final class EncryptingOutputStream extends OutputStream implements Closer {

    /**
     * underlying stream
     */
    private OutputStream out;

    /**
     * cipher to encrypt data
     */
    private CipherEngine cipher;

    /**
     * block for the stream
     */
    private byte[] block = new byte[16];

    /**
     * position where the next written byte should be put
     */
    private int blockPos = 0;

    /**
     * flag to indicate that we still have to write the IV
     */
    private boolean firstBlock = true;

    /**
     * init the instance, associating the key and
     * set up the cipher.
     *
     * @param key the key to use for encrypting the data
     * @param out outputstream to wrap
     */
    public EncryptingOutputStream(byte[] key, OutputStream out) {
        this.out = out;

        // init cipher
        cipher = new CbcBlockCipher(new DigestAlg());
        final ByteArrayHolder keyHolder = new ByteArrayHolder(key);
        cipher.configure(true, keyHolder);
    }

    //-----------------------------------------------------------------------
    // OutputStream overrides
    //-----------------------------------------------------------------------

    /**
     * writes a byte to the stream, will encrypt for every
     * block full.
     */
    public final void write(final int b) throws IOException {
        // Masking keeps the low 8 bits. A full block is encrypted at once, so blockPos stays
        // within 0 to 15 between calls.
        block[blockPos++] = (byte) (0xff & b);
        if (blockPos == block.length) {
            encryptBlock();
        }
    }

    /**
     * writes a number of bytes to the data stream, will
     * encrypt for every block full
     */
    public final void write(final byte[] b, int pos, int len) throws IOException {
        while (len > 0) {
            // Copies at most the room left in the block. Example: blockPos 10 and len 20 copy 6,
            // encrypt, then carry the other 14 into the next block.
            int cLen = Math.min(len, block.length - blockPos);
            System.arraycopy(b, pos, block, blockPos, cLen);
            blockPos += cLen;
            pos += cLen;
            len -= cLen;
            if (blockPos == block.length) {
                encryptBlock();
            }
        }
    }

    /**
     * closes the underlying stream without padding or writing
     * the pending block; use <code>close2()</code> for that
     */
    public final void close() throws IOException {
        out.close();
    }

    /**
     * pads and encrypts the last block, flushes the underlying stream
     * and calls <code>close2()</code> on it if it is a <code>Closer</code>.
     */
    public final void close2() throws IOException {
        // pad the block
        int pad = block.length - blockPos;
        // Padding follows the PKCS#7 style, where each pad byte holds the pad length. Example:
        // blockPos 13 adds three bytes of 3, and an empty block gets sixteen bytes of 16. This
        // means at least one pad byte always exists.
        while (blockPos < block.length) {
            block[blockPos++] = (byte) pad;
        }
        // close2 therefore always emits at least one block, preceded by the IV block if nothing
        // had been encrypted yet.
        encryptBlock();
        out.flush();

        if (out instanceof Closer) {
            ((Closer) out).close2();
        }
    }

    //-----------------------------------------------------------------------
    // helper methods
    //-----------------------------------------------------------------------

    /**
     * encrypts a full block and writes the ciphertext
     * to the underlying stream
     */
    private void encryptBlock() throws IOException {
        try {
            // The IV is written lazily, just before the first data block.
            if (firstBlock) {
                // IV needs to be written first
                firstBlock = false;
                final byte[] counterBlock;
                counterBlock = new byte[16];
                CounterCipher.nextCounterBlock(counterBlock, 0);
                // The IV block is passed through the same cipher before it is written.
                cipher.transform(counterBlock, 0, counterBlock, 0);
                out.write(counterBlock);
            }

            // transform & write the block
            cipher.transform(block, 0, block, 0);
            out.write(block);
            blockPos = 0;
        } catch (Exception e) {
            // Any failure surfaces as IOException carrying only the original message.
            throw new IOException("failed to encrypt: " + e.getMessage());
        }
    }
}
