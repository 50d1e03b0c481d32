package unnamed;

public final class ByteUtils {
   static {
      char[] charArr = new char[]{';', '/', '?', ':', '@', '&', '=', '+', '$', ',', ' ', '<', '>', '#', '%', '"', '{', '}', '|', '\\', '^', '[', ']', '\''};
   }
   /**
    * Expects an even number of hex digits; an odd length throws StringIndexOutOfBoundsException on
    * the last pair. Lowercasing first lets 'A'-'F' use the c - 97 + 10 branch, e.g. "1F" gives (1
    * << 4) + 15 = 31.
    */
   public static byte[] fromHex(String hexString) {
      hexString = hexString.toLowerCase();
      byte[] b = new byte[hexString.length() / 2];
      int j = 0;
      for (int i = 0; i < hexString.length(); i += 2) {
         char c1 = hexString.charAt(i);
         char c2 = hexString.charAt(i + 1);
         byte val = (byte) (((c1 > 57 ? c1 - 97 + 10 : c1 - 48) << 4) + (c2 > 57 ? c2 - 97 + 10 : c2 - 48));
         b[j++] = val;
      }
      return b;
   }
   /**
    * Two nulls count as equal; one null never equals an array.
    */
   public static boolean arraysEqual(byte[] a, byte[] b) {
      if (a == null && b == null)
         return true;
      if (a == null || b == null)
         return false;
      if (a.length != b.length)
         return false;
      for (int i = 0; i < a.length; i++) {
         if (a[i] != b[i])
            return false;
      }
      return true;
   }
   /**
    * Writes a big-endian byte order signed int to a byte array.
    *
    * @param i   the int to write
    * @param buf the array to be written
    * @param off the offset
    */
   public static void writeInt(int i, byte[] buf, int off) {
      buf[off++] = (byte) (i >>> 24);
      buf[off++] = (byte) (i >>> 16);
      buf[off++] = (byte) (i >>> 8);
      buf[off] = (byte) i;
   }
   /**
    * Reads a big-endian byte order signed int from a byte array.
    *
    * @param buf the byte array to read from
    * @param off the offset
    * @return the int that was read
    */
   public static int readInt(byte[] buf, int off) {
      // Masking with 0xff stops negative bytes from sign-extending, e.g. 00 00 01 FF reads as 511.
      return ((buf[off++] & 0xff) << 24) | ((buf[off++] & 0xff) << 16) | ((buf[off++] & 0xff) << 8) | (buf[off] & 0xff);
   }

   /**
    * Single-digit values get a leading 0; a newline follows every 16th byte and a space follows
    * the others.
    */
   public static String toHexDump(byte[] packet, int offset, int length) {
      int decOffset = offset;
      final int LINE_SIZE = 16;
      int decimals_per_line = LINE_SIZE;
      StringBuffer buf = new StringBuffer();
      for (int i = decOffset; (i < decOffset + length) && (i < packet.length); i++) {
         String s = Integer.toHexString(packet[i] & 0xff);
         if (s.length() == 1) {
            buf.append('0');
         }
         buf.append(s);
         buf.append((i + 1) % decimals_per_line == 0 ? '\n' : ' ');
      }
      return buf.toString();
   }
}
