package unnamed;

import java.util.Random;

/**
 * An implementation of Random that uses a digest to create the underlying numbers in counter mode.
 */
public final class DigestRandom extends Random {
   static {
      new DigestRandom();
   }

   private long counter;
   private Sha1Digest digest;
   private byte[] state;
   private byte[] intBuf;
   private byte[] longBuf;

   public DigestRandom() {
      // Random's constructor passes this 0 to the overridden setSeed while digest is still null;
      // the zero check there skips it.
      super(0L);
      counter = 1;
      digest = new Sha1Digest();
      state = new byte[digest.getDigestLength()];
      intBuf = new byte[4];
      longBuf = new byte[8];
      setSeed(System.currentTimeMillis());
   }

   public static DigestRandom create() {
      return new DigestRandom();
   }

   /**
    * Fill byte array with random values.
    *
    * @param bytes array to be filled.
    */
   public final void fillBytes(byte[] bytes) {
      int stateOff = 0;
      this.digest.doFinal(this.state, 0);
      for (int i = 0; i != bytes.length; i++) {
         if (stateOff == this.state.length) {
            byte[] ctr = longToBytes(this.counter++);
            this.digest.update(ctr, 0, ctr.length);
            this.digest.update(this.state, 0, this.state.length);
            this.digest.doFinal(this.state, 0);
            stateOff = 0;
         }
         bytes[i] = this.state[stateOff++];
      }
      byte[] ctr = longToBytes(this.counter++);
      this.digest.update(ctr, 0, ctr.length);
      this.digest.update(this.state, 0, this.state.length);
   }

   /**
    * Add more seed material to the generator.
    *
    * @param seed a long seed
    */
   public final void setSeed(long seed) {
      // A zero seed adds nothing.
      if (seed != 0) {
         byte[] b = longToBytes(seed);
         this.digest.update(b, 0, b.length);
      }
   }

   /**
    * Generate a random int value.
    *
    * @return the next int value produced by the generator.
    */
   public final int nextInt() {
      fillBytes(this.intBuf);
      int val = 0;
      for (int i = 0; i < 4; i++) {
         val = (val << 8) + (this.intBuf[i] & 0xFF);
      }
      return val;
   }
   protected final int next(int numBits) {
      int bytes = (numBits + 7) / 8;
      byte[] rv = new byte[bytes];
      fillBytes(rv);
      int val = 0;
      for (int i = 0; i < bytes; i++) {
         val = (val << 8) + (rv[i] & 0xFF);
      }
      // e.g. next(12) draws two bytes and keeps the low 12 bits.
      return val & (int) ((1L << numBits) - 1);
   }
   /**
    * Little-endian into the shared longBuf, which the next call overwrites; callers use it at
    * once.
    */
   private byte[] longToBytes(long val) {
      for (int i = 0; i != 8; i++) {
         this.longBuf[i] = (byte) val;
         val >>>= 8;
      }
      return this.longBuf;
   }
}
