package unnamed;

/**
 * Base of the MD-style digests (MD5Digest, Sha1Digest): gathers input into 4-byte words, counts
 * the bytes, and pads the last block with 0x80, zeros and the bit length.
 */
public abstract class BlockDigest {
    private byte[] wordBuf = new byte[4];
    private int wordBufOff;
    private long byteCount;

    public abstract int getDigestLength();

    /**
     * Writes the digest to out from off, returns its length and resets the digest.
     */
    public abstract int doFinal(byte[] out, int off);

    protected abstract void processWord(byte[] in, int inOff);

    protected abstract void processLength(long bitLength);

    protected abstract void processBlock();

    private void update(byte in) {
        wordBuf[wordBufOff++] = in;
        if (wordBufOff == wordBuf.length) {
            processWord(wordBuf, 0);
            wordBufOff = 0;
        }
    }

    public void update(byte[] in, int off, int len) {
        byteCount += len;
        // Finish the partial word first, then hand whole words straight from in.
        while (wordBufOff != 0 && len > 0) {
            update(in[off++]);
            len--;
        }
        while (len >= 4) {
            processWord(in, off);
            off += 4;
            len -= 4;
        }
        while (len > 0) {
            update(in[off++]);
            len--;
        }
    }

    /**
     * Appends 0x80, zeros up to a word boundary and the length, and compresses the last block.
     */
    protected void pad() {
        long bitLength = byteCount << 3;
        update((byte) 0x80);
        while (wordBufOff != 0) {
            update((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }

    public void reset() {
        byteCount = 0;
        wordBufOff = 0;
        for (int i = 0; i < wordBuf.length; i++) {
            wordBuf[i] = 0;
        }
    }
}
