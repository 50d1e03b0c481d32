package unnamed;

import com.jcraft.jzlib.JZlib;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A zlib stream at best compression. It adds its byte counts to the streamUtil totals when closed
 * through close2.
 */
final class CompressingOutputStream extends ZOutputStream implements Closer {
    public CompressingOutputStream(final OutputStream os) {
        super(os, JZlib.Z_BEST_COMPRESSION);
    }

    /**
     * finish must run before the totals are read, so that all compressed output is counted.
     * bytesSent holds the raw input and bytesReceived the compressed output. For example, 1000 raw
     * to 300 compressed is 70%.
     */
    public final void close2() throws IOException {
        super.finish();
        final long bytesSent = this.getTotalIn();
        final long bytesReceived = this.getTotalOut();
        StreamUtil.addBytesSent(bytesSent);
        StreamUtil.addBytesReceived(bytesReceived);
        final long savings = bytesSent == 0 ? 0 : (bytesSent - bytesReceived) * 100L / bytesSent;
        final int rate = StreamUtil.getBytesSent() == 0 ? 0 : (StreamUtil.getBytesSent() - StreamUtil.getBytesReceived()) * 100 / StreamUtil.getBytesSent();
        StreamUtil.getLogger().trace("[SDJZLIBCodec] compressed payload (was " + bytesSent + ", now " + bytesReceived + " bytes, a savings of " + savings + "%");
        StreamUtil.getLogger().trace("[SDJZLIBCodec]   totals: " + StreamUtil.getBytesSent() + " raw, " + StreamUtil.getBytesReceived() + " compressed, a compression rate of " + rate + "%");

        // A wrapped Closer gets close2 before this stream closes.
        if(out instanceof Closer){
            ((Closer)out).close2();
        }
        super.close();
    }
}
