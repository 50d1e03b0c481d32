package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Base64 with the standard alphabet and '=' padding. The names run the other way round from
 * Base64's: decode turns binary into text, encode turns text back into binary.
 */
public final class Codec {
   private static final String ALPHABET =
         "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

   public Codec() {
   }

   /**
    * Binary to Base64 text, e.g. 9 bytes give 12 characters.
    */
   public static byte[] decode(byte[] data) {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < data.length; i += 3) {
         int n = (data[i] & 0xff) << 16;
         if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
         if (i + 2 < data.length) n |= data[i + 2] & 0xff;
         sb.append(ALPHABET.charAt((n >> 18) & 0x3f));
         sb.append(ALPHABET.charAt((n >> 12) & 0x3f));
         sb.append(i + 1 < data.length ? ALPHABET.charAt((n >> 6) & 0x3f) : '=');
         sb.append(i + 2 < data.length ? ALPHABET.charAt(n & 0x3f) : '=');
      }
      return sb.toString().getBytes();
   }

   /**
    * Base64 text to binary. Characters outside the alphabet are skipped and '=' ends the data.
    */
   public static byte[] encode(byte[] text) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      int n = 0;
      int bits = 0;
      for (int i = 0; i < text.length && text[i] != '='; i++) {
         int v = ALPHABET.indexOf(text[i]);
         if (v < 0) continue;
         n = (n << 6) | v;
         bits += 6;
         if (bits >= 8) {
            bits -= 8;
            out.write(n >> bits);
         }
      }
      return out.toByteArray();
   }
}
