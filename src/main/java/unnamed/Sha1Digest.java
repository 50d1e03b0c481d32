/*
 * Computes a 20-byte SHA-1 hash over input fed in as big-endian 32-bit words. The base class
 * BlockDigest calls processWord for each word and processLength before the final block. Every 16
 * words trigger processBlock, which mixes them into the five chaining values H0 to H4. doFinal
 * pads, writes the chaining values out as the result and resets, so one instance can hash message
 * after message.
 */
package unnamed;

public final class Sha1Digest extends BlockDigest {


   private int H0, H1, H2, H3, H4;
   /**
    * Message schedule: slots 0 to 15 take input words, and slots 16 to 79 are filled by
    * processBlock.
    */
   private int[] w = new int[80];
   private int wOff;
   public Sha1Digest() {
      reset();
   }

   public final int getDigestLength() {
      return 20;
   }
   protected final void processWord(byte[] in, int inOff) {
      // Packs four bytes big-endian, so bytes 01 02 03 04 become 0x01020304.
      this.w[this.wOff++] = (in[inOff] & 0xff) << 24 | (in[inOff + 1] & 0xff) << 16 | (in[inOff + 2] & 0xff) << 8 | in[inOff + 3] & 0xff;
      if (wOff == 16) {
         processBlock();
      }
   }
   private static void writeInt(int n, byte[] block, int off) {
      block[off] = (byte) (n >> 24);
      block[off + 1] = (byte) (n >>> 16);
      block[off + 2] = (byte) (n >>> 8);
      block[off + 3] = (byte) n;
   }
   protected final void processLength(long length) {
      // The length needs slots 14 and 15, so when 15 words are already buffered that block is
      // compressed first and the length goes into a fresh, zeroed block.
      if (wOff > 14) {
         processBlock();
      }
      w[14] = (int) (length >>> 32);
      w[15] = (int) (length);
   }
   public final int doFinal(byte[] result, int off) {
      pad();
      writeInt(H0, result, off);
      writeInt(H1, result, off + 4);
      writeInt(H2, result, off + 8);
      writeInt(H3, result, off + 12);
      writeInt(H4, result, off + 16);
      // Resetting after output lets the next hash start from the initial chaining values.
      reset();
      return 20;
   }
   private static final int Y1 = 0x5a827999;
   private static final int Y2 = 0x6ed9eba1;
   private static final int Y3 = 0x8f1bbcdc;
   private static final int Y4 = 0xca62c1d6;

   public final void reset() {
      super.reset();
      H0 = 0x67452301;
      H1 = 0xefcdab89;
      H2 = 0x98badcfe;
      H3 = 0x10325476;
      H4 = 0xc3d2e1f0;
      wOff = 0;
      for (int i = 0; i != w.length; i++) {
         w[i] = 0;
      }
   }
   private static int rotateLeft(int x, int n) {
      return (x << n) | (x >>> (32 - n));
   }

   protected final void processBlock() {
      for (int t = 16; t <= 79; t++) {
         // Each extra word is the XOR of four earlier words, rotated left by one bit.
         w[t] = rotateLeft((w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16]), 1);
      }
      int A = H0;
      int B = H1;
      int C = H2;
      int D = H3;
      int E = H4;
      int idx = 0;
      for (int j = 0; j <= 19; j++) {
         int t = rotateLeft(A, 5) + ((B & C) | ((~B) & D)) + E + w[idx++] + Y1;
         E = D;
         D = C;
         C = rotateLeft(B, 30);
         B = A;
         A = t;
      }
      for (int j = 0; j <= 19; j++) {
         int t = rotateLeft(A, 5) + (B ^ C ^ D) + E + w[idx++] + Y2;
         E = D;
         D = C;
         C = rotateLeft(B, 30);
         B = A;
         A = t;
      }
      for (int j = 0; j <= 19; j++) {
         int t = rotateLeft(A, 5) + ((B & C) | (B & D) | (C & D)) + E + w[idx++] + Y3;
         E = D;
         D = C;
         C = rotateLeft(B, 30);
         B = A;
         A = t;
      }
      for (int j = 0; j <= 19; j++) {
         int t = rotateLeft(A, 5) + (B ^ C ^ D) + E + w[idx++] + Y4;
         E = D;
         D = C;
         C = rotateLeft(B, 30);
         B = A;
         A = t;
      }
      H0 += A;
      H1 += B;
      H2 += C;
      H3 += D;
      H4 += E;
      wOff = 0;
      for (int i = 0; i != w.length; i++) {
         w[i] = 0;
      }
   }
}
