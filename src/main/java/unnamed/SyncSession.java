package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manages one sync session
 */
public final class SyncSession extends AbstractPacketConnection
{
    private long lastActivityTime = System.currentTimeMillis();
    private Object lock = new Object();

    /**
     * The out and in arguments are not used here; streams are attached later through connect.
     */
    public SyncSession(DataOutputStream out, DataInputStream in, TransportSettings settings)
    {
        super(null, null, settings);
    }

    // scheme 32 wraps with StreamUtil, scheme 64 with a cipher stream keyed by extra
    public final OutputStream wrapOutput(short schemeId, byte[] extra, OutputStream out)
    {
        // Unknown scheme ids, and scheme 64 without extra, return null.
        OutputStream wrapped = null;
        switch (schemeId)
        {
            case 32:
                wrapped = StreamUtil.wrapOutput(out);
                break;
            case 64:
                if (extra != null)
                {
                    wrapped = CipherStreams.encryptStream(extra, out);
                }
                break;
            default:
                break;
        }
        return wrapped;
    }

    /**
     * Mirrors wrapOutput; unknown ids, or scheme 64 without extra, return null.
     */
    public final InputStream wrapInput(short schemeId, byte[] extra, InputStream in)
    {
        InputStream wrapped = null;
        switch (schemeId)
        {
            case 32:
                wrapped = StreamUtil.wrapInput(in);
                break;
            case 64:
                if (extra != null)
                {
                    wrapped = CipherStreams.decryptStream(extra, in);
                }
                break;
            default:
                break;
        }
        return wrapped;
    }

    public final void connect(DataOutputStream out, DataInputStream in)
    {
        // Connecting counts as activity, so an idle check sees a fresh timestamp.
        touch();
        super.resetStreams(out, in);
    }

    public final void touch()
    {
        // The lock is needed because reads and writes of a non-volatile long are not guaranteed to
        // be atomic in Java.
        synchronized (lock)
        {
            lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Updates lastActivityTime and clears the keepalive timestamp (a 0xDADA came back).
     */
    public final void onReset()
    {
        touch();
        lastActivity = 0;
    }

    public final void onPacket(TransportHeader e, DataInputStream in)
    {
        touch();
        // Processes one incoming packet with a NULL_CODE status and then closes it with
        // clearLastActivity.
        processPacket(new ValueType[] { ValueType.NULL_CODE }, e, in);
        clearLastActivity();
    }

    /**
     * @return last time a packet was sent and received.
     */
    public final long getLastActivityTime()
    {
        synchronized(lock)
        {
            return lastActivityTime;
        }
    }
}
