package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the relay: one TCP socket (socket://host:port, the relay host and port of the
 * settings) whose streams the message router writes and a ReceiverThread reads. The relay speaks
 * first; the connection counts as up once the relay registration (challenge 1/1, then 1/4 and 1/5
 * or 1/2) reports its result through setRelayResult. A ConnectionManagementTask keeps it alive:
 * it reconnects a lost connection and sends 0xDADA keepalives.
 */
public final class ConnectionManager
{
    /**
     * Set when the application exits; no connection is made after that.
     */
    public static boolean connectionsDisabled = false;

    /** how long a connect waits for the relay registration */
    private static final long RELAY_TIMEOUT = 60000L;
    /** a keepalive not answered for this long means the link is dead */
    private static final long KEEPALIVE_TIMEOUT = 90000L;
    /** period of the ConnectionManagementTask */
    private static final long PERIOD = 60000L;

    private LogViewer log = LogViewer.getDefault();
    private SyncSession router;
    private AccountStore store;

    private StreamConnection connection;
    private DataInputStream in;
    private DataOutputStream out;
    /** reads the current connection; null once it has reported the connection lost */
    private Thread receiver;

    /** 0 disconnected, 1 registering with the relay, 2 connected */
    private byte state = 0;
    private long connectedSince = -1;
    private boolean relayAnswered;
    private ServiceException relayResult;
    private boolean paused;
    private Timer timer;

    /** one connect at a time */
    private Object connectLock = new Object();

    public ConnectionManager(SyncSession router, AccountStore store)
    {
        this.router = router;
        this.store = store;
    }

    /**
     * Connects unless already connected (or always, with force): opens the socket, hands its
     * streams to the router, starts the receiver and waits for the relay registration.
     *
     * @return true when connected, false when connections are disabled
     * @throws IOException when the socket fails or the relay does not answer in time
     * @throws ServiceException the error the relay registration reported
     */
    public final boolean poll(boolean force) throws IOException, ServiceException
    {
        synchronized (connectLock)
        {
            Thread oldReceiver;
            synchronized (this)
            {
                if (connectionsDisabled)
                {
                    return false;
                }
                // the ConnectionManagementTask runs from the first connect on (again after stop())
                checkPushState();
                if (state == 2 && !force)
                {
                    return true;
                }
                oldReceiver = receiver;
                // state 0 from here: the old receiver, on its way out, does not reconnect
                closeStreams();
            }
            // The old receiver should be gone before new streams are set: on its way out it
            // resets the packet reader and fails the pending sends. It is given 5 seconds.
            for (int i = 0; i < 50 && oldReceiver != null && oldReceiver != Thread.currentThread() && oldReceiver.isAlive(); i++)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }

            PushSettings settings = store.loadSettings();
            String url = "socket://" + settings.relayHost + ":" + settings.relayPort;
            log.info("Connecting to " + url);
            StreamConnection c = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
            DataInputStream i = c.openDataInputStream();
            DataOutputStream o = c.openDataOutputStream();
            Thread r = new Thread(new ReceiverThread(i, router, this));
            synchronized (this)
            {
                connection = c;
                in = i;
                out = o;
                receiver = r;
                state = 1;
                relayAnswered = false;
                relayResult = null;
            }
            router.connect(o, i);
            r.start();

            synchronized (this)
            {
                long end = System.currentTimeMillis() + RELAY_TIMEOUT;
                long left;
                while (state == 1 && !relayAnswered && (left = end - System.currentTimeMillis()) > 0)
                {
                    try
                    {
                        wait(left);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                if (state != 1 || !relayAnswered)
                {
                    closeStreams();
                    throw new IOException("relay registration did not complete");
                }
                if (relayResult != null)
                {
                    closeStreams();
                    throw relayResult;
                }
                state = 2;
                connectedSince = System.currentTimeMillis();
            }
        }
        log.info("Connected to the relay");
        TaskScheduler.getInstance().sendRetries(0);
        Z7Socrates.repaintScreen();
        return true;
    }

    /**
     * Connects if needed (see poll); any failure is logged and gives false.
     */
    public final boolean isConnected(boolean force)
    {
        try
        {
            return poll(force);
        }
        catch (Exception e)
        {
            log.warn("Connection to the relay failed: " + e);
            return false;
        }
    }

    /**
     * The relay registration finished: null on success, else its error. Wakes the waiting connect.
     */
    public final synchronized void setRelayResult(ServiceException error)
    {
        relayResult = error;
        relayAnswered = true;
        notifyAll();
    }

    /**
     * Called by the receiver when its connection ends. A connection that was up and that no
     * connect is replacing is opened again.
     *
     * @return true when a new connection (with its own receiver) is up
     */
    public final boolean onConnectionLost(ValueType reason)
    {
        boolean reconnect;
        synchronized (this)
        {
            log.warn("Relay connection lost: " + reason);
            boolean current = receiver == Thread.currentThread();
            if (current)
            {
                receiver = null;
            }
            reconnect = current && state == 2 && !connectionsDisabled;
            // A connect still waiting for the relay is woken up to fail.
            if (current && state != 0)
            {
                closeStreams();
            }
        }
        Z7Socrates.repaintScreen();
        return reconnect && isConnected(false);
    }

    public final synchronized void closeStreams()
    {
        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        catch (IOException e)
        {
        }
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (IOException e)
        {
        }
        try
        {
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (IOException e)
        {
        }
        in = null;
        out = null;
        connection = null;
        state = 0;
        connectedSince = -1;
        notifyAll();
    }

    public final synchronized byte getState()
    {
        return state;
    }

    /**
     * @return when the connection came up, -1 when not connected
     */
    public final synchronized long getConnectedSince()
    {
        return connectedSince;
    }

    public final synchronized boolean isActive()
    {
        return connection != null;
    }

    public final synchronized boolean isRunning()
    {
        return state == 2;
    }

    /**
     * Connected and not paused: sends can go out now.
     */
    public final synchronized boolean isReady()
    {
        return state == 2 && !paused;
    }

    /**
     * A connect is waiting for the relay registration.
     */
    public final synchronized boolean isBusy()
    {
        return state == 1;
    }

    public final void restart()
    {
        closeStreams();
        isConnected(true);
    }

    /**
     * Keepalive: a 0xDADA answered by the relay clears the router's lastActivity; one left
     * unanswered for KEEPALIVE_TIMEOUT restarts the connection.
     */
    public final void refresh()
    {
        if (!isRunning())
        {
            return;
        }
        if (router.lastActivity != 0 && System.currentTimeMillis() - router.lastActivity > KEEPALIVE_TIMEOUT)
        {
            log.warn("Keepalive not answered, reconnecting");
            restart();
        }
        else
        {
            router.sendKeepalive();
        }
    }

    /**
     * true connects now; false leaves the connection as it is.
     */
    public final void setEnabled(boolean connect)
    {
        if (connect)
        {
            isConnected(false);
        }
    }

    public final synchronized void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        synchronized (this)
        {
            paused = false;
        }
        TaskScheduler.getInstance().sendRetries(0);
    }

    /**
     * Starts the periodic ConnectionManagementTask unless it runs already.
     */
    public final synchronized void checkPushState()
    {
        if (timer == null)
        {
            timer = new Timer();
            timer.schedule(new ConnectionManagementTask(1), PERIOD, PERIOD);
        }
    }

    /**
     * Stops the periodic task; the connection stays open.
     */
    public final synchronized void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }
}
