/*
 * Runnable that keeps calling SyncSession.processMultiplex until it returns a code other than
 * NULL_CODE, then reports that code to the ConnectionManager.
 */
package unnamed;

import java.io.DataInputStream;

public final class ReceiverThread implements Runnable
{
    private SyncSession session;
    private ConnectionManager connectionManager;
    private LogViewer logger;
    
    protected ReceiverThread(final DataInputStream dataInputStream, final SyncSession session, final ConnectionManager connectionManager) {
        this.logger = LogViewer.getDefault();
        this.session = session;
        this.connectionManager = connectionManager;
    }
    
    public final void run() {
        this.logger.trace("Z7Socrates Reveiver STARTED");
        ValueType valueType;
        // processMultiplex is called again while it returns NULL_CODE. Any other code ends the loop and
        // becomes the shutdown reason.
        for (valueType = ValueType.NULL_CODE; valueType.equals(ValueType.NULL_CODE); valueType = this.session.processMultiplex()) {}
        final ValueType valueType2 = valueType;
        this.logger.trace(new StringBuffer().append("Reveiver GOING DOWN, reason : ").append(valueType2).toString());
        // The result only picks which line is logged; this thread ends either way.
        if (this.connectionManager.onConnectionLost(valueType2)) {
            this.logger.trace("New connection established, new receiver STARTED");
            return;
        }
        this.logger.trace("Z7Socrates Receiver DOWN ");
    }
}
