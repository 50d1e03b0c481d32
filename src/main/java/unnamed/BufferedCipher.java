package unnamed;

/**
 * Feeds a block cipher whole blocks as they fill. There is no padding and no block is held back:
 * each full block comes out at once, and doFinal adds nothing.
 */
public final class BufferedCipher {
    private CipherEngine cipher;
    private byte[] buf;
    private int bufOff;

    public BufferedCipher(CipherEngine cipher) {
        this.cipher = cipher;
        this.buf = new byte[cipher.getBlockSize()];
    }

    public final void init(boolean encrypt, ByteSource key) {
        bufOff = 0;
        cipher.configure(encrypt, key);
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int produced = 0;
        while (len > 0) {
            int n = Math.min(len, buf.length - bufOff);
            System.arraycopy(in, inOff, buf, bufOff, n);
            bufOff += n;
            inOff += n;
            len -= n;
            if (bufOff == buf.length) {
                produced += cipher.transform(buf, 0, out, outOff + produced);
                bufOff = 0;
            }
        }
        return produced;
    }

    public final int doFinal(byte[] out, int outOff) {
        // The padding is the caller's; only whole blocks are accepted.
        if (bufOff != 0) {
            throw new IllegalStateException("data not block size aligned");
        }
        cipher.reset();
        return 0;
    }
}
