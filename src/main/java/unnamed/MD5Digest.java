/*
 * Computes 16-byte MD5 digests as a subclass of BlockDigest. Input arrives as 4-byte words through
 * processWord, which packs them little-endian into the 16-word block buffer X. Once 16 words are
 * held, processBlock mixes them into the running state H1 to H4 and empties X. doFinal calls the
 * inherited pad, which must leave the final block and the length, set by processLength in words 14
 * and 15, folded into the state. It then writes the state out and resets, so the same instance can
 * hash the next message from scratch.
 */
package unnamed;

public final class MD5Digest extends BlockDigest {
    /**
     * H1 to H4 are the 128-bit running state. doFinal writes them in this order, each one
     * little-endian.
     */
    private int H1;
    private int H2;
    private int H3;
    private int H4;
    /**
     * X is the block being filled, and xOff counts the words already in it, from 0 to 16. Unused
     * words stay zero because both reset and processBlock clear X.
     */
    private int[] X;
    private int xOff;

    /**
     * X has to exist before reset runs, because reset loops over X.length to zero it.
     */
    public MD5Digest() {
        this.X = new int[16];
        this.reset();
    }

    /**
     * 16 bytes is 128 bits, which matches the four state words that doFinal writes.
     */
    public final int getDigestLength() {
        return 16;
    }

    @Override
	protected final void processWord(final byte[] array, final int index) {
        // The first byte is the lowest. Bytes 0x01, 0x02, 0x03, 0x04 give the word 0x04030201.
        // array must hold index through index + 3.
        this.X[this.xOff++] = ((array[index] & 0xFF) | ((array[index + 1] & 0xFF) << 8) | ((array[index + 2] & 0xFF) << 16) | ((array[index + 3] & 0xFF) << 24));
        // Sixteen words make one 64-byte block, so the block is compressed at once and xOff goes
        // back to 0.
        if (this.xOff == 16) {
            this.processBlock();
        }
    }

    @Override
	protected final void processLength(final long n) {
        // The 64-bit length takes words 14 and 15. If 15 words are already used there is no room,
        // so the block is flushed first, and the length then goes into a fresh zeroed block.
        if (this.xOff > 14) {
            this.processBlock();
        }
        // The low 32 bits go to word 14 and the high 32 bits to word 15. For n = 0x100000008,
        // X[14] is 8 and X[15] is 1.
        this.X[14] = (int)n;
        this.X[15] = (int)(n >>> 32);
    }

    /**
     * Writes n lowest byte first into four bytes starting at n2. For example, 0x11223344 becomes
     * 44 33 22 11. Using >> in the last shift gives the same byte as >>>, because the byte cast
     * drops the sign-filled high bits.
     */
    private static void writeIntLE(final int n, final byte[] array, final int n2) {
        array[n2] = (byte)n;
        array[n2 + 1] = (byte)(n >>> 8);
        array[n2 + 2] = (byte)(n >>> 16);
        array[n2 + 3] = (byte)(n >> 24);
    }

    @Override
	public final int doFinal(final byte[] array, final int n) {
        // Padding has to come first, so that the last partial block and the length are compressed
        // into H1 to H4 before they are read out.
        this.pad();
        writeIntLE(this.H1, array, n);
        writeIntLE(this.H2, array, n + 4);
        writeIntLE(this.H3, array, n + 8);
        writeIntLE(this.H4, array, n + 12);
        // Resetting after output means a later update starts a new message instead of extending
        // this one.
        this.reset();
        return 16;
    }

    @Override
	public final void reset() {
        super.reset();
        this.H1 = 1732584193;
        this.H2 = -271733879;
        this.H3 = -1732584194;
        this.H4 = 271733878;
        this.xOff = 0;
        for (int i = 0; i != this.X.length; ++i) {
            this.X[i] = 0;
        }
    }

    /**
     * A 32-bit left rotation. For example, rotateLeft(0x80000001, 1) is 0x00000003. The shift
     * counts used here run from 4 to 23, so 32 - n2 stays within 9 to 28.
     */
    private static int rotateLeft(final int n, final int n2) {
        return n << n2 | n >>> 32 - n2;
    }

    /**
     * Picks bits bit by bit: n2 where n has a 1, n3 where n has a 0. For n = 0xF0, n2 = 0xAA and
     * n3 = 0x55, the low byte is 0xA0 | 0x05 = 0xA5.
     */
    private static int funcF(final int n, final int n2, final int n3) {
        return (n & n2) | (~n & n3);
    }

    /**
     * Picks bits by n3: n where n3 has a 1, n2 where n3 has a 0.
     */
    private static int funcG(final int n, final int n2, final int n3) {
        return (n & n3) | (n2 & ~n3);
    }

    /**
     * Used in the fourth round. The first two steps of that round write the same expression inline
     * as y ^ (x | ~z).
     */
    private static int funcI(final int n, final int n2, final int n3) {
        return n2 ^ (n | ~n3);
    }

    @Override
	protected final void processBlock() {
        final int h1 = this.H1;
        final int h2 = this.H2;
        final int h3 = this.H3;
        final int h4 = this.H4;
        final int rotateLeft = rotateLeft(h1 + funcF(h2, h3, h4) + this.X[0] + -680876936, 7) + h2;
        final int rotateLeft2 = rotateLeft(h4 + funcF(rotateLeft, h2, h3) + this.X[1] + -389564586, 12) + rotateLeft;
        final int rotateLeft3 = rotateLeft(h3 + funcF(rotateLeft2, rotateLeft, h2) + this.X[2] + 606105819, 17) + rotateLeft2;
        final int rotateLeft4 = rotateLeft(h2 + funcF(rotateLeft3, rotateLeft2, rotateLeft) + this.X[3] + -1044525330, 22) + rotateLeft3;
        final int rotateLeft5 = rotateLeft(rotateLeft + funcF(rotateLeft4, rotateLeft3, rotateLeft2) + this.X[4] + -176418897, 7) + rotateLeft4;
        final int rotateLeft6 = rotateLeft(rotateLeft2 + funcF(rotateLeft5, rotateLeft4, rotateLeft3) + this.X[5] + 1200080426, 12) + rotateLeft5;
        final int rotateLeft7 = rotateLeft(rotateLeft3 + funcF(rotateLeft6, rotateLeft5, rotateLeft4) + this.X[6] + -1473231341, 17) + rotateLeft6;
        final int rotateLeft8 = rotateLeft(rotateLeft4 + funcF(rotateLeft7, rotateLeft6, rotateLeft5) + this.X[7] + -45705983, 22) + rotateLeft7;
        final int rotateLeft9 = rotateLeft(rotateLeft5 + funcF(rotateLeft8, rotateLeft7, rotateLeft6) + this.X[8] + 1770035416, 7) + rotateLeft8;
        final int rotateLeft10 = rotateLeft(rotateLeft6 + funcF(rotateLeft9, rotateLeft8, rotateLeft7) + this.X[9] + -1958414417, 12) + rotateLeft9;
        final int rotateLeft11 = rotateLeft(rotateLeft7 + funcF(rotateLeft10, rotateLeft9, rotateLeft8) + this.X[10] + -42063, 17) + rotateLeft10;
        final int rotateLeft12 = rotateLeft(rotateLeft8 + funcF(rotateLeft11, rotateLeft10, rotateLeft9) + this.X[11] + -1990404162, 22) + rotateLeft11;
        final int rotateLeft13 = rotateLeft(rotateLeft9 + funcF(rotateLeft12, rotateLeft11, rotateLeft10) + this.X[12] + 1804603682, 7) + rotateLeft12;
        final int rotateLeft14 = rotateLeft(rotateLeft10 + funcF(rotateLeft13, rotateLeft12, rotateLeft11) + this.X[13] + -40341101, 12) + rotateLeft13;
        final int rotateLeft15 = rotateLeft(rotateLeft11 + funcF(rotateLeft14, rotateLeft13, rotateLeft12) + this.X[14] + -1502002290, 17) + rotateLeft14;
        final int rotateLeft16 = rotateLeft(rotateLeft12 + funcF(rotateLeft15, rotateLeft14, rotateLeft13) + this.X[15] + 1236535329, 22) + rotateLeft15;
        final int rotateLeft17 = rotateLeft(rotateLeft13 + funcG(rotateLeft16, rotateLeft15, rotateLeft14) + this.X[1] + -165796510, 5) + rotateLeft16;
        final int rotateLeft18 = rotateLeft(rotateLeft14 + funcG(rotateLeft17, rotateLeft16, rotateLeft15) + this.X[6] + -1069501632, 9) + rotateLeft17;
        final int rotateLeft19 = rotateLeft(rotateLeft15 + funcG(rotateLeft18, rotateLeft17, rotateLeft16) + this.X[11] + 643717713, 14) + rotateLeft18;
        final int rotateLeft20 = rotateLeft(rotateLeft16 + funcG(rotateLeft19, rotateLeft18, rotateLeft17) + this.X[0] + -373897302, 20) + rotateLeft19;
        final int rotateLeft21 = rotateLeft(rotateLeft17 + funcG(rotateLeft20, rotateLeft19, rotateLeft18) + this.X[5] + -701558691, 5) + rotateLeft20;
        final int rotateLeft22 = rotateLeft(rotateLeft18 + funcG(rotateLeft21, rotateLeft20, rotateLeft19) + this.X[10] + 38016083, 9) + rotateLeft21;
        final int rotateLeft23 = rotateLeft(rotateLeft19 + funcG(rotateLeft22, rotateLeft21, rotateLeft20) + this.X[15] + -660478335, 14) + rotateLeft22;
        final int rotateLeft24 = rotateLeft(rotateLeft20 + funcG(rotateLeft23, rotateLeft22, rotateLeft21) + this.X[4] + -405537848, 20) + rotateLeft23;
        final int rotateLeft25 = rotateLeft(rotateLeft21 + funcG(rotateLeft24, rotateLeft23, rotateLeft22) + this.X[9] + 568446438, 5) + rotateLeft24;
        final int rotateLeft26 = rotateLeft(rotateLeft22 + funcG(rotateLeft25, rotateLeft24, rotateLeft23) + this.X[14] + -1019803690, 9) + rotateLeft25;
        final int rotateLeft27 = rotateLeft(rotateLeft23 + funcG(rotateLeft26, rotateLeft25, rotateLeft24) + this.X[3] + -187363961, 14) + rotateLeft26;
        final int rotateLeft28 = rotateLeft(rotateLeft24 + funcG(rotateLeft27, rotateLeft26, rotateLeft25) + this.X[8] + 1163531501, 20) + rotateLeft27;
        final int rotateLeft29 = rotateLeft(rotateLeft25 + funcG(rotateLeft28, rotateLeft27, rotateLeft26) + this.X[13] + -1444681467, 5) + rotateLeft28;
        final int rotateLeft30 = rotateLeft(rotateLeft26 + funcG(rotateLeft29, rotateLeft28, rotateLeft27) + this.X[2] + -51403784, 9) + rotateLeft29;
        final int rotateLeft31 = rotateLeft(rotateLeft27 + funcG(rotateLeft30, rotateLeft29, rotateLeft28) + this.X[7] + 1735328473, 14) + rotateLeft30;
        final int rotateLeft32 = rotateLeft(rotateLeft28 + funcG(rotateLeft31, rotateLeft30, rotateLeft29) + this.X[12] + -1926607734, 20) + rotateLeft31;
        // The third round uses the plain XOR of the three registers, written inline with no
        // helper.
        final int rotateLeft33 = rotateLeft(rotateLeft29 + (rotateLeft31 ^ rotateLeft30 ^ rotateLeft32) + this.X[5] + -378558, 4) + rotateLeft32;
        final int rotateLeft34 = rotateLeft(rotateLeft30 + (rotateLeft33 ^ rotateLeft31 ^ rotateLeft32) + this.X[8] + -2022574463, 11) + rotateLeft33;
        final int rotateLeft35 = rotateLeft(rotateLeft31 + (rotateLeft34 ^ rotateLeft33 ^ rotateLeft32) + this.X[11] + 1839030562, 16) + rotateLeft34;
        final int rotateLeft36 = rotateLeft(rotateLeft32 + (rotateLeft35 ^ rotateLeft34 ^ rotateLeft33) + this.X[14] + -35309556, 23) + rotateLeft35;
        final int rotateLeft37 = rotateLeft(rotateLeft33 + (rotateLeft36 ^ rotateLeft35 ^ rotateLeft34) + this.X[1] + -1530992060, 4) + rotateLeft36;
        final int rotateLeft38 = rotateLeft(rotateLeft34 + (rotateLeft37 ^ rotateLeft36 ^ rotateLeft35) + this.X[4] + 1272893353, 11) + rotateLeft37;
        final int rotateLeft39 = rotateLeft(rotateLeft35 + (rotateLeft38 ^ rotateLeft37 ^ rotateLeft36) + this.X[7] + -155497632, 16) + rotateLeft38;
        final int rotateLeft40 = rotateLeft(rotateLeft36 + (rotateLeft39 ^ rotateLeft38 ^ rotateLeft37) + this.X[10] + -1094730640, 23) + rotateLeft39;
        final int rotateLeft41 = rotateLeft(rotateLeft37 + (rotateLeft40 ^ rotateLeft39 ^ rotateLeft38) + this.X[13] + 681279174, 4) + rotateLeft40;
        final int rotateLeft42 = rotateLeft(rotateLeft38 + (rotateLeft41 ^ rotateLeft40 ^ rotateLeft39) + this.X[0] + -358537222, 11) + rotateLeft41;
        final int rotateLeft43 = rotateLeft(rotateLeft39 + (rotateLeft42 ^ rotateLeft41 ^ rotateLeft40) + this.X[3] + -722521979, 16) + rotateLeft42;
        final int rotateLeft44 = rotateLeft(rotateLeft40 + (rotateLeft43 ^ rotateLeft42 ^ rotateLeft41) + this.X[6] + 76029189, 23) + rotateLeft43;
        final int rotateLeft45 = rotateLeft(rotateLeft41 + (rotateLeft44 ^ rotateLeft43 ^ rotateLeft42) + this.X[9] + -640364487, 4) + rotateLeft44;
        final int rotateLeft46 = rotateLeft(rotateLeft42 + (rotateLeft45 ^ rotateLeft44 ^ rotateLeft43) + this.X[12] + -421815835, 11) + rotateLeft45;
        final int rotateLeft47 = rotateLeft(rotateLeft43 + (rotateLeft46 ^ rotateLeft45 ^ rotateLeft44) + this.X[15] + 530742520, 16) + rotateLeft46;
        final int rotateLeft48 = rotateLeft(rotateLeft44 + (rotateLeft47 ^ rotateLeft46 ^ rotateLeft45) + this.X[2] + -995338651, 23) + rotateLeft47;
        final int rotateLeft49 = rotateLeft(rotateLeft45 + (rotateLeft47 ^ (rotateLeft48 | ~rotateLeft46)) + this.X[0] + -198630844, 6) + rotateLeft48;
        final int rotateLeft50 = rotateLeft(rotateLeft46 + (rotateLeft48 ^ (rotateLeft49 | ~rotateLeft47)) + this.X[7] + 1126891415, 10) + rotateLeft49;
        final int rotateLeft51 = rotateLeft(rotateLeft47 + funcI(rotateLeft50, rotateLeft49, rotateLeft48) + this.X[14] + -1416354905, 15) + rotateLeft50;
        final int rotateLeft52 = rotateLeft(rotateLeft48 + funcI(rotateLeft51, rotateLeft50, rotateLeft49) + this.X[5] + -57434055, 21) + rotateLeft51;
        final int rotateLeft53 = rotateLeft(rotateLeft49 + funcI(rotateLeft52, rotateLeft51, rotateLeft50) + this.X[12] + 1700485571, 6) + rotateLeft52;
        final int rotateLeft54 = rotateLeft(rotateLeft50 + funcI(rotateLeft53, rotateLeft52, rotateLeft51) + this.X[3] + -1894986606, 10) + rotateLeft53;
        final int rotateLeft55 = rotateLeft(rotateLeft51 + funcI(rotateLeft54, rotateLeft53, rotateLeft52) + this.X[10] + -1051523, 15) + rotateLeft54;
        final int rotateLeft56 = rotateLeft(rotateLeft52 + funcI(rotateLeft55, rotateLeft54, rotateLeft53) + this.X[1] + -2054922799, 21) + rotateLeft55;
        final int rotateLeft57 = rotateLeft(rotateLeft53 + funcI(rotateLeft56, rotateLeft55, rotateLeft54) + this.X[8] + 1873313359, 6) + rotateLeft56;
        final int rotateLeft58 = rotateLeft(rotateLeft54 + funcI(rotateLeft57, rotateLeft56, rotateLeft55) + this.X[15] + -30611744, 10) + rotateLeft57;
        final int rotateLeft59 = rotateLeft(rotateLeft55 + funcI(rotateLeft58, rotateLeft57, rotateLeft56) + this.X[6] + -1560198380, 15) + rotateLeft58;
        final int rotateLeft60 = rotateLeft(rotateLeft56 + funcI(rotateLeft59, rotateLeft58, rotateLeft57) + this.X[13] + 1309151649, 21) + rotateLeft59;
        final int rotateLeft61 = rotateLeft(rotateLeft57 + funcI(rotateLeft60, rotateLeft59, rotateLeft58) + this.X[4] + -145523070, 6) + rotateLeft60;
        final int rotateLeft62 = rotateLeft(rotateLeft58 + funcI(rotateLeft61, rotateLeft60, rotateLeft59) + this.X[11] + -1120210379, 10) + rotateLeft61;
        final int rotateLeft63 = rotateLeft(rotateLeft59 + funcI(rotateLeft62, rotateLeft61, rotateLeft60) + this.X[2] + 718787259, 15) + rotateLeft62;
        final int rotateLeft64 = rotateLeft(rotateLeft60 + funcI(rotateLeft63, rotateLeft62, rotateLeft61) + this.X[9] + -343485551, 21) + rotateLeft63;
        // The last four step results are, in order, the new A, D, C and B registers, so they are
        // matched up like this. Adding them to the old state carries each block's result into the
        // next block.
        this.H1 += rotateLeft61;
        this.H2 += rotateLeft64;
        this.H3 += rotateLeft63;
        this.H4 += rotateLeft62;
        // Emptying X and xOff here means the next block starts with zero words. processLength
        // depends on this when it places the length after a flush.
        this.xOff = 0;
        for (int i = 0; i != this.X.length; ++i) {
            this.X[i] = 0;
        }
    }
}
