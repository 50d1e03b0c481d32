/*
 * Provides compressing and decompressing stream wrappers and keeps process-wide running totals of
 * plain and compressed bytes sent and received. Each add method adds to its static counter and
 * returns the new total.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil
{
    private static LogViewer logger = LogViewer.getDefault();

    private static int bytesSent = 0;
    private static int bytesReceived = 0;

    private static int compressedOut = 0;
    private static int compressedIn = 0;

    /**
     * Returns a new wrapping stream on each call; the caller writes through it and owns it.
     */
    public static OutputStream wrapOutput(OutputStream out)
    {
        return new CompressingOutputStream(out);
    }

    public static InputStream wrapInput(InputStream in)
    {
        return new DecompressingInputStream(in);
    }

    static int addBytesSent(long sent)
    {
        // The long argument is narrowed back to int by the compound assignment, so a total past
        // Integer.MAX_VALUE wraps around to a negative value.
        bytesSent += sent;
        return bytesSent;
    }

    static int addBytesReceived(long received)
    {
        bytesReceived += received;
        return bytesReceived;
    }

    static int getBytesSent()
    {
        return bytesSent;
    }

    static int getBytesReceived()
    {
        return bytesReceived;
    }

    static LogViewer getLogger()
    {
        return logger;
    }

    static int addCompressedOut(long c)
    {
        compressedOut += c;
        return compressedOut;
    }

    static int addCompressedIn(long c)
    {
        compressedIn += c;
        return compressedIn;
    }

    static int getCompressedIn()
    {
        return compressedIn;
    }

    static int getCompressedOut()
    {
        return compressedOut;
    }
}
