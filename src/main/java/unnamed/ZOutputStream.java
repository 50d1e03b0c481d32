/*
 * Compresses bytes written to it with a jzlib ZStream and forwards the compressed output to out
 * through a 512-byte buffer. write feeds input in and drains whatever the deflater produces.
 * finish drives the stream to its end and then flushes out. close runs finish, then frees the
 * ZStream and closes out. The ZStream is initialised in the constructor, so writes must come after
 * construction and before close.
 */
package unnamed;

import com.jcraft.jzlib.ZStream;
import com.jcraft.jzlib.ZStreamException;
import java.io.IOException;
import java.io.OutputStream;

public class ZOutputStream extends OutputStream {
   /**
    * Shared by write and finish, and set to null by close2.
    */
   private ZStream zStream = new ZStream();
   private int bufferSize = 512;
   private int mode = 0;
   private byte[] buffer = new byte[bufferSize];
   private byte[] singleByte = new byte[1];
   private boolean compress;
   public OutputStream out;

   public ZOutputStream(OutputStream out, int level) {
      this(out, level, false);
   }

   private ZOutputStream(OutputStream out, int level, boolean nowrap) {
      this.out = out;
      zStream.deflateInit(level, nowrap);
      compress = true;
   }

   public void write(int b) throws IOException {
      singleByte[0] = (byte) b;
      write(singleByte, 0, 1);
   }

   /**
    * Example: writing 1000 bytes loops until all input is taken. Any pass that fills all 512
    * buffer bytes runs again even when the input is used up, because more output may be waiting.
    */
   public void write(byte b[], int off, int len) throws IOException {
      if (len == 0)
         return;
      int err;
      zStream.next_in = b;
      zStream.next_in_index = off;
      zStream.avail_in = len;
      do {
         zStream.next_out = buffer;
         zStream.next_out_index = 0;
         zStream.avail_out = bufferSize;
         if (compress)
            err = zStream.deflate(0);
         else
            err = zStream.inflate(0);
         // Only result 0 is accepted here, while finish also accepts 1.
         if (err != 0)
            throw new ZStreamException((compress ? "de" : "in") + "flating: " + zStream.msg);
         out.write(buffer, 0, bufferSize - zStream.avail_out);
      } while (zStream.avail_in > 0 || zStream.avail_out == 0);
   }
   public final void finish() throws IOException {
      int err;
      do {
         zStream.next_out = buffer;
         zStream.next_out_index = 0;
         zStream.avail_out = bufferSize;
         if (compress)
            err = zStream.deflate(4);
         else
            err = zStream.inflate(4);
         if (err == 1 || err == 0) {
            // Skips the write to out when a pass produced no bytes.
            if (bufferSize - zStream.avail_out > 0)
               out.write(buffer, 0, bufferSize - zStream.avail_out);
         } else
            throw new ZStreamException((compress ? "de" : "in") + "flating: " + zStream.msg);
      } while (zStream.avail_in > 0 || zStream.avail_out == 0);
      flush();
   }
   /**
    * The null check makes a second release do nothing.
    */
   private void close2() {
      if (zStream == null)
         return;
      if (compress) {
         zStream.deflateEnd();
      } else {
         zStream.inflateEnd();
      }
      zStream.free();
      zStream = null;
   }
   /**
    * Errors from finish are passed on once the ZStream is released and out closed. A repeated
    * close does nothing.
    * Afterwards out and zStream are null, so a later write, getTotalIn or getTotalOut throws
    * NullPointerException.
    */
   public void close() throws IOException {
      if (out == null)
         return;
      try {
         finish();
      } catch (IOException e) {
         throw e;
      } finally {
         close2();
         out.close();
         out = null;
      }
   }
   public final long getTotalIn() {
      return zStream.total_in;
   }
   public final long getTotalOut() {
      return zStream.total_out;
   }
   public void flush() throws IOException {
      out.flush();
   }
}
