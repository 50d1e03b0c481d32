package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

public final class ConnectionManagementTask extends TimerTask {

    private int taskType = -1;

    private LogViewer LOG = LogViewer.getInstance(); 
    public ConnectionManagementTask(final int taskType) {
        super();
        this.taskType = taskType;
    }

    
    /**
     * Each run repaints and checks for upgrades. Then: an inactive poller gets the router flushed
     * and a restart; an active but not running poller is restarted; otherwise the poller is
     * refreshed.
     */
    public final void run() {
        final Z7Socrates client = Z7Socrates.getInstance();
        Z7Socrates.repaintScreen();
        Z7Socrates.getInstance().checkForUpgrades();
        switch (taskType) {
        case 1: {
            if (!client.getPoller().isActive()) {
                // The router is flushed before the poller restarts.
                client.getMessageRouter().stopMultiplexer();
                client.getPoller().restart();
            }
            else if (!client.getPoller().isRunning()) {
                client.getPoller().restart();
            }
            else {
                client.getPoller().refresh();
            }
            break;
        }
        default: {
            LOG.debug(new StringBuffer().append("Invalid Z7ConnectionManagementTask Type = ").append(taskType).toString());
            break;
        }
        }
    }
}
