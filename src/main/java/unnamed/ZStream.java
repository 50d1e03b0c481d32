package unnamed;

/**
 * Input and output cursors and running totals, shared by the inflate stages.
 */
public final class ZStream {
   public byte[] nextIn;
   public int nextInIndex;
   public int availIn;
   public long totalIn;
   public byte[] nextOut;
   public int nextOutIndex;
   public int availOut;
   public long totalOut;
   public String msg;
   DeflateState blocksState;
   Inflate inflateState;
   public long adler;
   java.util.zip.Adler32 pending = new java.util.zip.Adler32();

   public final int inflate(int flush) {
      // Returns -2 when the inflater has not been set up.
      return this.inflateState == null?-2:Inflate.decompress(this, flush);
   }

   public final int inflateBlocks(int flush) {
      return this.blocksState == null?-2:this.blocksState.process(this, flush);
   }

   /**
    * Moves decoded bytes, up to availOut, from the block buffer to the output. With 100 pending
    * and availOut 40, 40 are copied and 60 stay pending.
    */
   final void flushPending() {
      int count;
      if((count = this.blocksState.pendingBytes) > this.availOut) {
         count = this.availOut;
      }

      if(count != 0) {
         // This only prints the offsets; the copy below still runs.
         if(this.blocksState.buffer.length <= this.blocksState.readPos || this.nextOut.length <= this.nextOutIndex || this.blocksState.buffer.length < this.blocksState.readPos + count || this.nextOut.length < this.nextOutIndex + count) {
            System.out.println(new StringBuffer().append(this.blocksState.buffer.length).append(", ").append(this.blocksState.readPos).append(", ").append(this.nextOut.length).append(", ").append(this.nextOutIndex).append(", ").append(count).toString());
            System.out.println(new StringBuffer().append("avail_out=").append(this.availOut).toString());
         }

         System.arraycopy(this.blocksState.buffer, this.blocksState.readPos, this.nextOut, this.nextOutIndex, count);
         this.nextOutIndex += count;
         DeflateState blocks = this.blocksState;
         blocks.readPos += count;
         this.totalOut += (long)count;
         this.availOut -= count;
         this.blocksState.pendingBytes -= count;
         // Once drained, reading restarts at the start of the block buffer.
         if(this.blocksState.pendingBytes == 0) {
            this.blocksState.readPos = 0;
         }

      }
   }
}
