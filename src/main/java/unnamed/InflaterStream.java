/*
 * Decompresses zlib-wrapped deflate data read from another stream using JZlib. Compressed bytes
 * are pulled into a 512-byte buffer only when the inflater has used up its input. Each read call
 * loops until at least one byte is produced or the data ends.
 */
package unnamed;

import com.jcraft.jzlib.ZStream;
import com.jcraft.jzlib.ZStreamException;
import java.io.IOException;
import java.io.InputStream;

public class InflaterStream extends java.io.FilterInputStream {
   private ZStream state = new ZStream();
   private int bufferSize = 512;
   private int bufferPos = 0;
   private byte[] inBuf = new byte[this.bufferSize];
   private byte[] singleByte = new byte[1];
   private boolean closed;
   public InputStream source = null;
   private boolean eofReached = false;

   public InflaterStream(InputStream source) {
      this(source, false);
   }

   private InflaterStream(InputStream source, boolean noWrap) {
      super(source);
      this.source = source;
      ZStream zstream = this.state;
      // the noWrap argument is not used; the stream always expects a zlib header
      boolean rawDeflate = false;
      zstream.inflateInit(rawDeflate?-15:15);
      this.closed = false;
      this.state.next_in = this.inBuf;
      this.state.next_in_index = 0;
      this.state.avail_in = 0;
   }

   public int read() throws IOException {
      // Masking with 255 keeps bytes of 128 and above from coming back negative and being taken
      // for end of stream.
      return this.read(this.singleByte, 0, 1) == -1?-1:this.singleByte[0] & 255;
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      if(length == 0) {
         return 0;
      } else {
         this.state.next_out = buffer;
         this.state.next_out_index = offset;
         this.state.avail_out = length;

         int status;
         do {
            if(this.state.avail_in == 0 && !this.eofReached) {
               this.state.next_in_index = 0;
               // A -1 from the source marks end of input; the inflater is then called with an
               // empty buffer so it can flush what it still holds.
               this.state.avail_in = this.source.read(this.inBuf, 0, this.bufferSize);
               if(this.state.avail_in == -1) {
                  this.state.avail_in = 0;
                  this.eofReached = true;
               }
            }

            status = this.state.inflate(0);
            // Status -5 is zlib's buffer error, meaning no progress; after end of input that
            // counts as end of stream, and any status other than 0 or 1 counts as corrupt data.
            if(this.eofReached && status == -5) {
               return -1;
            }

            if(status != 0 && status != 1) {
               throw new ZStreamException(new StringBuffer().append("in").append("flating: ").append(this.state.msg).toString());
            }

            if((this.eofReached || status == 1) && this.state.avail_out == length) {
               return -1;
            }
         } while(this.state.avail_out == length && status == 0);

         return length - this.state.avail_out;
      }
   }

   public long skip(long count) throws IOException {
      int size = 512;
      if(count <= 0L) {
         return 0L;
      }
      // At most 512 bytes are skipped per call, so callers may get back less than count.
      if(count < 512L) {
         size = (int)count;
      }

      int n = this.read(new byte[size]);
      return n < 0 ? 0L : (long)n;
   }

   public final long getTotalIn() {
      return this.state.total_in;
   }

   public final long getTotalOut() {
      return this.state.total_out;
   }

   public void close() throws IOException {
      this.source.close();
   }
}
