package unnamed;

/**
 * Wraps an int code. Flagged codes carry 0xc0000000 with a category in bits 16 to 29 and a code in
 * the low 16 bits; plain codes lack the top two bits.
 */
public final class ReceiverState {
   /**
    * Value 0 is plain, with category 0.
    */
   public final static ReceiverState NULL_CODE = new ReceiverState(0);

   // unflagged codes: category in the upper half, code in the lower half
   public static final ReceiverState RAW_1_1 = new ReceiverState(0x1 << 16 | 0x1);
   static {
      new ReceiverState(0x1 << 16 | 0x2);
   }
   public static final ReceiverState RAW_1_3 = new ReceiverState(0x1 << 16 | 0x3);
   public static final ReceiverState RAW_1_4 = new ReceiverState(0x1 << 16 | 0x4);
   static {
      new ReceiverState(0x1 << 16 | 0x5);
      new ReceiverState(0x3 << 16 | 0x1);
      new ReceiverState(0x3 << 16 | 0x2);
   }

   /**
    * Flagged form: CODE_1_1 is 0xc0010001 while RAW_1_1 is 0x00010001, and equals treats them as
    * different.
    */
   public static final ReceiverState CODE_1_1 = new ReceiverState(makeCode(0x1, 0x1));
   public static final ReceiverState CODE_1_2 = new ReceiverState(makeCode(0x1, 0x2));
   public static final ReceiverState CODE_1_3 = new ReceiverState(makeCode(0x1, 0x3));
   public static final ReceiverState CODE_1_4 = new ReceiverState(makeCode(0x1, 0x4));
   public static final ReceiverState CODE_1_5 = new ReceiverState(makeCode(0x1, 0x5));
   static {
      new ReceiverState(makeCode(0x1, 0x6));
   }
   public static final ReceiverState CODE_1_7 = new ReceiverState(makeCode(0x1, 0x7));
   public static final ReceiverState CODE_1_8 = new ReceiverState(makeCode(0x1, 0x8));
   public static final ReceiverState CODE_1_9 = new ReceiverState(makeCode(0x1, 0x9));
   static {
      new ReceiverState(makeCode(0x1, 0xa));
      new ReceiverState(makeCode(0x1, 0xb));
   }
   private static ReceiverState CODE_1_C = new ReceiverState(makeCode(0x1, 0xc));
   static {
      new ReceiverState(makeCode(0x1, 0xd));
      new ReceiverState(makeCode(0x1, 0xe));
      new ReceiverState(makeCode(0x1, 0xf));
      new ReceiverState(makeCode(0x1, 0x10));
   }
   public static final ReceiverState CODE_1_11 = new ReceiverState(makeCode(0x1, 0x11));
   static {
      new ReceiverState(makeCode(0x1, 0x12));
      new ReceiverState(makeCode(0x1, 0x13));
   }
   public static final ReceiverState CODE_1_14 = new ReceiverState(makeCode(0x1, 0x14));

   public static final ReceiverState CODE_2_1 = new ReceiverState(makeCode(0x2, 0x1));
   static {
      new ReceiverState(makeCode(0x2, 0x2));
   }
   public static final ReceiverState CODE_2_3 = new ReceiverState(makeCode(0x2, 0x3));
   public static final ReceiverState CODE_2_4 = new ReceiverState(makeCode(0x2, 0x4));
   public static final ReceiverState CODE_2_5 = new ReceiverState(makeCode(0x2, 0x5));
   public static final ReceiverState CODE_2_6 = new ReceiverState(makeCode(0x2, 0x6));

   static {
      new ReceiverState(makeCode(0x3, 0x1));
      new ReceiverState(makeCode(0x3, 0x2));
      new ReceiverState(makeCode(0x3, 0x3));
      new ReceiverState(makeCode(0x3, 0x4));
      new ReceiverState(makeCode(0x3, 0x5));
      new ReceiverState(makeCode(0x3, 0x6));
      new ReceiverState(makeCode(0x3, 0x7));

      new ReceiverState(makeCode(0x4, 0x1));
      new ReceiverState(makeCode(0x4, 0x2));
      new ReceiverState(makeCode(0x4, 0x3));
      new ReceiverState(makeCode(0x4, 0x4));
      new ReceiverState(makeCode(0x4, 0x5));
      new ReceiverState(makeCode(0x4, 0x6));
   }
   public static final ReceiverState CODE_4_7 = new ReceiverState(makeCode(0x4, 0x7));
   public static final ReceiverState CODE_4_8 = new ReceiverState(makeCode(0x4, 0x8));
   static {
      new ReceiverState(makeCode(0x4, 0x9));
      new ReceiverState(makeCode(0x4, 0xa));
      new ReceiverState(makeCode(0x4, 0xb));
      new ReceiverState(makeCode(0x4, 0xc));
      new ReceiverState(makeCode(0x4, 0xd));
      new ReceiverState(makeCode(0x4, 0xe));
      new ReceiverState(makeCode(0x4, 0xf));

      new ReceiverState(makeCode(0x5, 0x1));
   }
   public static final ReceiverState CODE_5_2 = new ReceiverState(makeCode(0x5, 0x2));
   public static final ReceiverState CODE_5_3 = new ReceiverState(makeCode(0x5, 0x3));
   public static final ReceiverState CODE_5_4 = new ReceiverState(makeCode(0x5, 0x4));
   public static final ReceiverState CODE_5_6 = new ReceiverState(makeCode(0x5, 0x6));
   /**
    * fromByte and isExtended both test against this value, so it serves as the template for
    * byte-carrying codes.
    */
   public static final ReceiverState CODE_5_FF00 = new ReceiverState(makeCode(0x5, 0xff00));

   public static final ReceiverState CODE_6_1 = new ReceiverState(makeCode(0x6, 0x1));
   public static final ReceiverState CODE_6_2 = new ReceiverState(makeCode(0x6, 0x2));
   public static final ReceiverState CODE_6_3 = new ReceiverState(makeCode(0x6, 0x3));
   public static final ReceiverState CODE_6_4 = new ReceiverState(makeCode(0x6, 0x4));
   public static final ReceiverState CODE_6_5 = new ReceiverState(makeCode(0x6, 0x5));

   public static final ReceiverState CODE_7_1 = new ReceiverState(makeCode(0x7, 0x1));
   static {
      new ReceiverState(makeCode(0x7, 0x2));
      new ReceiverState(makeCode(0x7, 0x3));
      new ReceiverState(makeCode(0x7, 0x101));
      new ReceiverState(makeCode(0x7, 0x102));
      new ReceiverState(makeCode(0x7, 0x103));
      new ReceiverState(makeCode(0x7, 0x104));
      new ReceiverState(makeCode(0x7, 0x105));
      new ReceiverState(makeCode(0x7, 0x106));
      new ReceiverState(makeCode(0x7, 0x107));
      new ReceiverState(makeCode(0x7, 0x108));
      new ReceiverState(makeCode(0x7, 0x109));
      new ReceiverState(makeCode(0x7, 0x10a));
      new ReceiverState(makeCode(0x7, 0x10b));

      new ReceiverState(makeCode(0x8, 0x1));
      new ReceiverState(makeCode(0x8, 0x2));
      new ReceiverState(makeCode(0x8, 0x3));
      new ReceiverState(makeCode(0x8, 0x4));
      new ReceiverState(makeCode(0x8, 0x5));
      new ReceiverState(makeCode(0x8, 0x6));
      new ReceiverState(makeCode(0x8, 0x7));
      new ReceiverState(makeCode(0x8, 0x8));
      new ReceiverState(makeCode(0x8, 0x9));
      new ReceiverState(makeCode(0x8, 0xa));
      new ReceiverState(makeCode(0x8, 0xb));
      new ReceiverState(makeCode(0x8, 0xb));
   }

   public static final ReceiverState CODE_9_1 = new ReceiverState(makeCode(0x9, 0x1));
   public static final ReceiverState CODE_9_2 = new ReceiverState(makeCode(0x9, 0x2));
   public static final ReceiverState CODE_9_3 = new ReceiverState(makeCode(0x9, 0x3));
   public static final ReceiverState CODE_9_4 = new ReceiverState(makeCode(0x9, 0x4));

   static {
      new ReceiverState(makeCode(0xa, 0x1));
      new ReceiverState(makeCode(0xa, 0x2));

      new ReceiverState(makeCode(0xb, 0x1));
      new ReceiverState(makeCode(0xb, 0x2));
   }

   /**
    * Category must fit in 14 bits and code in 16, or they spill into the neighbouring field, e.g.
    * makeCode(0x4, 0x7) is 0xc0040007.
    */
   private static final int makeCode(int category, int code) {
      return (0xc0000000 | (category << 16) | code);
   }
   /**
    * Masks off the two flag bits, so 0xc0040007 and the plain 0x00040007 both give 4.
    */
   public static int getCategory(ReceiverState code) {
      return (code.value & 0x3fff0000) >> 16;
   }

   int value;
   public ReceiverState(int value) {
      this.value = value;
   }
   public final String toString() {
      // e.g. "c0040007"; NULL_CODE prints "0".
      return Integer.toHexString(this.value);
   }
   public final int getValue() {
      return this.value;
   }

   /**
    * True if either of the top two bits is set; isPlain is its exact negation.
    */
   public final static boolean isFlagged(ReceiverState code) {
      return (code.value & 0xc0000000) != 0;
   }
   public final static boolean isPlain(ReceiverState code) {
      return (code.value & 0xc0000000) == 0;
   }
   public final static boolean isExtended(ReceiverState code) {
      // Requires category 5 and every bit of CODE_5_FF00, leaving the low byte free, e.g.
      // 0xc005ff2a qualifies while 0xc0052a00 does not.
      return getCategory(code) == 5 && ((code.value & CODE_5_FF00.value) == CODE_5_FF00.value);
   }

   /**
    * Keeps only the low 8 bits, undoing fromByte: getByte(fromByte(0x2a)) is 0x2a.
    */
   public final static byte getByte(ReceiverState code) {
      return (byte) code.value;
   }
   /**
    * Only the low byte of val is used, so fromByte(-1) gives 0xc005ffff and fromByte(0x12a) equals
    * fromByte(0x2a).
    */
   public static ReceiverState fromByte(int val) {
      return new ReceiverState(CODE_5_FF00.value | (val & 0xFF));
   }
   public static boolean isSpecial(ReceiverState code) {
      // Every flagged category-5 code counts, but CODE_1_11 and CODE_1_C are matched by identity,
      // so a new ReceiverState with the same value does not.
      return isFlagged(code) && (getCategory(code) == 5 || code == CODE_1_11 || code == CODE_1_C);
   }
   /**
    * Compares the int value only, so separately built instances with one value are equal.
    */
   public final boolean equals(Object recordStateCode) {
      if (recordStateCode instanceof ReceiverState) {
         if (((ReceiverState) recordStateCode).value == this.value) {
            return true;
         }
      }
      return false;
   }
}
