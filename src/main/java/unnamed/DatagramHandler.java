/*
 * Listens on a datagram port and turns each received packet into a TriggerParser. startListening
 * opens the connection, prepares one reusable 512-byte datagram and starts a thread that runs run.
 * That loop receives a packet and passes it to handleDatagram, which parses the text and hands the
 * client to TaskScheduler for a start or stop trigger. stopListening closes the connection. The
 * loop ends only when an exception is thrown, which is printed.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public final class DatagramHandler implements Runnable
{
    private TransportSettings transportSettings;
    private Z7Socrates client;
    private TriggerParser lastTrigger;
    private static String listenUrl;
    private DatagramConnection connection;
    private Datagram datagram;
    private byte[] buffer;
    private boolean listening;
    private LogViewer logger;
    
    public DatagramHandler(final Z7Socrates client, final TransportSettings transportSettings, final int n) {
        this.transportSettings = null;
        this.client = null;
        this.lastTrigger = null;
        this.connection = null;
        this.datagram = null;
        this.buffer = new byte[512];
        this.listening = false;
        this.logger = LogViewer.getDefault();
        this.logger.trace("Creating DatagramHandler");
        this.client = client;
        this.transportSettings = transportSettings;
        DatagramHandler.listenUrl = new StringBuffer().append("datagram://:").append(n).toString();
    }
    
    /**
     * Decodes the packet bytes with the platform default encoding; lastTrigger keeps only the
     * newest trigger.
     */
    private synchronized void handleDatagram(final Datagram datagram) {
        final byte[] data = datagram.getData();
        this.lastTrigger = new TriggerParser(new String(data, datagram.getOffset(), datagram.getLength()), this.transportSettings);
        this.logger.trace("NEW trigger created");
        if (this.lastTrigger.isStart() || this.lastTrigger.isStop()) {
            TaskScheduler.getInstance().takeTask(this.client);
        }
    }
    
    public final void run() {
        try {
            while (true) {
                // receive shrinks the datagram's length to the packet it got, so the length is
                // reset to the full buffer before each receive.
                this.datagram.setLength(this.buffer.length);
                this.connection.receive(this.datagram);
                this.handleDatagram(this.datagram);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void startListening() {
        this.logger.trace("Registering for datagram push");
        // When a connection is already open the call does nothing, so it never starts a second
        // thread. An open failure is printed and no thread starts.
        if (this.connection == null) {
            final String listenUrl = DatagramHandler.listenUrl;
            try {
                if (this.connection == null) {
                    this.connection = (DatagramConnection)Connector.open(listenUrl);
                    this.datagram = this.connection.newDatagram(this.buffer, this.buffer.length);
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
                return;
            }
            final Thread thread;
            (thread = new Thread(this)).start();
        }
    }
    
    /**
     * Close errors are ignored. connection is set to null only when close succeeds, which lets
     * startListening open a new one afterward.
     */
    public final void stopListening() {
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        catch (Throwable t) {}
    }
}
