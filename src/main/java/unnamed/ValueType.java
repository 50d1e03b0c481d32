package unnamed;

/**
 * Wraps an int code. Flagged codes carry 0xc0000000 with a category in bits 16 to 29 and a code in
 * the low 16 bits; plain codes lack the top two bits.
 */
public final class ValueType {
   /**
    * Value 0 is plain, with category 0.
    */
   public final static ValueType NULL_CODE = new ValueType(0);

   // unflagged codes: category in the upper half, code in the lower half
   public static final ValueType RAW_1_1 = new ValueType(0x1 << 16 | 0x1);
   static {
      new ValueType(0x1 << 16 | 0x2);
   }
   public static final ValueType RAW_1_3 = new ValueType(0x1 << 16 | 0x3);
   public static final ValueType RAW_1_4 = new ValueType(0x1 << 16 | 0x4);
   static {
      new ValueType(0x1 << 16 | 0x5);
      new ValueType(0x3 << 16 | 0x1);
      new ValueType(0x3 << 16 | 0x2);
   }

   /**
    * Flagged form: CODE_1_1 is 0xc0010001 while RAW_1_1 is 0x00010001, and equals treats them as
    * different.
    */
   public static final ValueType CODE_1_1 = new ValueType(makeCode(0x1, 0x1));
   public static final ValueType CODE_1_2 = new ValueType(makeCode(0x1, 0x2));
   public static final ValueType CODE_1_3 = new ValueType(makeCode(0x1, 0x3));
   public static final ValueType CODE_1_4 = new ValueType(makeCode(0x1, 0x4));
   public static final ValueType CODE_1_5 = new ValueType(makeCode(0x1, 0x5));
   static {
      new ValueType(makeCode(0x1, 0x6));
   }
   public static final ValueType CODE_1_7 = new ValueType(makeCode(0x1, 0x7));
   public static final ValueType CODE_1_8 = new ValueType(makeCode(0x1, 0x8));
   public static final ValueType CODE_1_9 = new ValueType(makeCode(0x1, 0x9));
   static {
      new ValueType(makeCode(0x1, 0xa));
      new ValueType(makeCode(0x1, 0xb));
   }
   private static ValueType CODE_1_C = new ValueType(makeCode(0x1, 0xc));
   static {
      new ValueType(makeCode(0x1, 0xd));
      new ValueType(makeCode(0x1, 0xe));
      new ValueType(makeCode(0x1, 0xf));
      new ValueType(makeCode(0x1, 0x10));
   }
   public static final ValueType CODE_1_11 = new ValueType(makeCode(0x1, 0x11));
   static {
      new ValueType(makeCode(0x1, 0x12));
      new ValueType(makeCode(0x1, 0x13));
   }
   public static final ValueType CODE_1_14 = new ValueType(makeCode(0x1, 0x14));

   public static final ValueType CODE_2_1 = new ValueType(makeCode(0x2, 0x1));
   static {
      new ValueType(makeCode(0x2, 0x2));
   }
   public static final ValueType CODE_2_3 = new ValueType(makeCode(0x2, 0x3));
   public static final ValueType CODE_2_4 = new ValueType(makeCode(0x2, 0x4));
   public static final ValueType CODE_2_5 = new ValueType(makeCode(0x2, 0x5));
   public static final ValueType CODE_2_6 = new ValueType(makeCode(0x2, 0x6));

   static {
      new ValueType(makeCode(0x3, 0x1));
      new ValueType(makeCode(0x3, 0x2));
      new ValueType(makeCode(0x3, 0x3));
      new ValueType(makeCode(0x3, 0x4));
      new ValueType(makeCode(0x3, 0x5));
      new ValueType(makeCode(0x3, 0x6));
      new ValueType(makeCode(0x3, 0x7));

      new ValueType(makeCode(0x4, 0x1));
      new ValueType(makeCode(0x4, 0x2));
      new ValueType(makeCode(0x4, 0x3));
      new ValueType(makeCode(0x4, 0x4));
      new ValueType(makeCode(0x4, 0x5));
      new ValueType(makeCode(0x4, 0x6));
   }
   public static final ValueType CODE_4_7 = new ValueType(makeCode(0x4, 0x7));
   public static final ValueType CODE_4_8 = new ValueType(makeCode(0x4, 0x8));
   static {
      new ValueType(makeCode(0x4, 0x9));
      new ValueType(makeCode(0x4, 0xa));
      new ValueType(makeCode(0x4, 0xb));
      new ValueType(makeCode(0x4, 0xc));
      new ValueType(makeCode(0x4, 0xd));
      new ValueType(makeCode(0x4, 0xe));
      new ValueType(makeCode(0x4, 0xf));

      new ValueType(makeCode(0x5, 0x1));
   }
   public static final ValueType CODE_5_2 = new ValueType(makeCode(0x5, 0x2));
   public static final ValueType CODE_5_3 = new ValueType(makeCode(0x5, 0x3));
   public static final ValueType CODE_5_4 = new ValueType(makeCode(0x5, 0x4));
   public static final ValueType CODE_5_6 = new ValueType(makeCode(0x5, 0x6));
   /**
    * fromByte and isExtended both test against this value, so it serves as the template for
    * byte-carrying codes.
    */
   public static final ValueType CODE_5_FF00 = new ValueType(makeCode(0x5, 0xff00));

   public static final ValueType CODE_6_1 = new ValueType(makeCode(0x6, 0x1));
   public static final ValueType CODE_6_2 = new ValueType(makeCode(0x6, 0x2));
   public static final ValueType CODE_6_3 = new ValueType(makeCode(0x6, 0x3));
   public static final ValueType CODE_6_4 = new ValueType(makeCode(0x6, 0x4));
   public static final ValueType CODE_6_5 = new ValueType(makeCode(0x6, 0x5));

   public static final ValueType CODE_7_1 = new ValueType(makeCode(0x7, 0x1));
   static {
      new ValueType(makeCode(0x7, 0x2));
      new ValueType(makeCode(0x7, 0x3));
      new ValueType(makeCode(0x7, 0x101));
      new ValueType(makeCode(0x7, 0x102));
      new ValueType(makeCode(0x7, 0x103));
      new ValueType(makeCode(0x7, 0x104));
      new ValueType(makeCode(0x7, 0x105));
      new ValueType(makeCode(0x7, 0x106));
      new ValueType(makeCode(0x7, 0x107));
      new ValueType(makeCode(0x7, 0x108));
      new ValueType(makeCode(0x7, 0x109));
      new ValueType(makeCode(0x7, 0x10a));
      new ValueType(makeCode(0x7, 0x10b));

      new ValueType(makeCode(0x8, 0x1));
      new ValueType(makeCode(0x8, 0x2));
      new ValueType(makeCode(0x8, 0x3));
      new ValueType(makeCode(0x8, 0x4));
      new ValueType(makeCode(0x8, 0x5));
      new ValueType(makeCode(0x8, 0x6));
      new ValueType(makeCode(0x8, 0x7));
      new ValueType(makeCode(0x8, 0x8));
      new ValueType(makeCode(0x8, 0x9));
      new ValueType(makeCode(0x8, 0xa));
      new ValueType(makeCode(0x8, 0xb));
      new ValueType(makeCode(0x8, 0xb));
   }

   public static final ValueType CODE_9_1 = new ValueType(makeCode(0x9, 0x1));
   public static final ValueType CODE_9_2 = new ValueType(makeCode(0x9, 0x2));
   public static final ValueType CODE_9_3 = new ValueType(makeCode(0x9, 0x3));
   public static final ValueType CODE_9_4 = new ValueType(makeCode(0x9, 0x4));

   // Descriptive names the transport, storage and settings code uses for the codes above. OK must
   // be NULL_CODE: the receiver keeps reading only while each packet ends with NULL_CODE.
   public static final ValueType OK = NULL_CODE;
   public static final ValueType IGNORED = RAW_1_3;
   public static final ValueType INVALID_ARGUMENT = CODE_1_1;
   public static final ValueType E_NOT_FOUND = CODE_1_5;
   public static final ValueType ITEM_NOT_MAPPED = CODE_1_7;
   public static final ValueType NO_ENCRYPTION_KEY = CODE_1_8;
   public static final ValueType UNSUPPORTED_CODEC = CODE_1_9;
   public static final ValueType SERIALIZE_ERROR = CODE_2_3;
   public static final ValueType DESERIALIZE_ERROR = CODE_2_4;
   public static final ValueType CODEC_ERROR = CODE_2_5;
   public static final ValueType FRAGMENTATION_UNSUPPORTED = CODE_2_6;
   public static final ValueType DECRYPTION_FAILED = CODE_4_7;
   public static final ValueType DECOMPRESSION_FAILED = CODE_4_8;
   // Category 5: transient failures, so a change that failed to go out is kept for resending.
   public static final ValueType READ_FAILED = CODE_5_2;
   public static final ValueType WRITE_FAILED = CODE_5_3;
   public static final ValueType UNKNOWN_ENDPOINT = CODE_5_4;

   static {
      new ValueType(makeCode(0xa, 0x1));
      new ValueType(makeCode(0xa, 0x2));

      new ValueType(makeCode(0xb, 0x1));
      new ValueType(makeCode(0xb, 0x2));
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
   public static int getCategory(ValueType code) {
      return (code.value & 0x3fff0000) >> 16;
   }

   int value;
   public ValueType(int value) {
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
   public final static boolean isFlagged(ValueType code) {
      return (code.value & 0xc0000000) != 0;
   }
   public final static boolean isPlain(ValueType code) {
      return (code.value & 0xc0000000) == 0;
   }
   public final static boolean isExtended(ValueType code) {
      // Requires category 5 and every bit of CODE_5_FF00, leaving the low byte free, e.g.
      // 0xc005ff2a qualifies while 0xc0052a00 does not.
      return getCategory(code) == 5 && ((code.value & CODE_5_FF00.value) == CODE_5_FF00.value);
   }

   /**
    * Keeps only the low 8 bits, undoing fromByte: getByte(fromByte(0x2a)) is 0x2a.
    */
   public final static byte getByte(ValueType code) {
      return (byte) code.value;
   }
   /**
    * Only the low byte of val is used, so fromByte(-1) gives 0xc005ffff and fromByte(0x12a) equals
    * fromByte(0x2a).
    */
   public static ValueType fromByte(int val) {
      return new ValueType(CODE_5_FF00.value | (val & 0xFF));
   }
   public static boolean isSpecial(ValueType code) {
      // Every flagged category-5 code counts, but CODE_1_11 and CODE_1_C are matched by identity,
      // so a new ValueType with the same value does not.
      return isFlagged(code) && (getCategory(code) == 5 || code == CODE_1_11 || code == CODE_1_C);
   }
   /**
    * Compares the int value only, so separately built instances with one value are equal.
    */
   public final boolean equals(Object recordStateCode) {
      if (recordStateCode instanceof ValueType) {
         if (((ValueType) recordStateCode).value == this.value) {
            return true;
         }
      }
      return false;
   }
}
