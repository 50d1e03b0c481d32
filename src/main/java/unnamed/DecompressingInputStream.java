package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that decompresses data as it passes through.
 */
final class DecompressingInputStream extends InflaterStream implements Closer {
    /**
     * Constructs a new <code>DecompressingInputStream</code>.
     *
     * @param in the stream to decompress
     */
    public DecompressingInputStream(InputStream in) {
        super(in);
    }

    /**
     * Logs the compression statistics, closes the underlying stream
     * (if possible) and then this stream.
     *
     * @exception IOException if thrown by the underlying stream
     */
    public final void close2() throws IOException {
        // Totals are read before closing. Compressed bytes read in are recorded as compressed-out
        // and inflated bytes as compressed-in.
        long ccin = this.getTotalIn();
        long ccout = this.getTotalOut();
        StreamUtil.addCompressedOut(ccin);
        StreamUtil.addCompressedIn(ccout);
        
        // compact to percentage and pretend it's a float
        long inflation = ccin == 0 ? 0 : 100*(ccout-ccin)/ccin;
        int inflationRate = StreamUtil.getCompressedIn() == 0 ? 0 : 100*(StreamUtil.getCompressedIn() - StreamUtil.getCompressedOut()) / StreamUtil.getCompressedIn();
        // Percentages are integer math. 200 bytes in and 1000 out give 100*800/200 = 400%.
        StreamUtil.getLogger().trace("[SDJZLIBCodec] decompressed payload (was " + ccin + 
                ", now " + ccout + " bytes, an inflation of " + inflation + "%)");
        StreamUtil.getLogger().trace("[SDJZLIBCodec]   totals: " + StreamUtil.getCompressedOut() + " compressed, " +
        		StreamUtil.getCompressedIn() + " raw, an inflation rate of " + inflationRate + "%");
        // The source is closed through close2 when it supports it, then this stream is closed.
        if (source instanceof Closer) { 
            ((Closer)source).close2();
        }
        super.close();
    }
}
