/*
 * Each of the three PayloadHandler entry points passes its arguments to processSyncData with its
 * own syncLevel: 1, 2 or 3. That method resolves the account from the destination address subtype
 * and returns CODE_1_4 when the account or its sync task is missing. It then runs the payload
 * through the task inside a sync transaction while the account is in state 7, and acknowledges the
 * packet to its sender. Afterwards it stamps the ping time for payload type 256, fires the
 * notifications enabled in the account settings when the refresh flag is taken, and leaves the
 * account in state 3 with connection state 1.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;
import com.pelvitec.client.Z7Socrates;

import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Handles incoming sync data for an account and notifies the user of new mail.
 */
public final class SyncContentHandler
implements PayloadHandler {
    private LogViewer log = LogViewer.getInstance();
    private SyncSession handler;

    public SyncContentHandler(SyncSession handler) {
        this.handler = handler;
    }

    private ValueType processSyncData(Object data, TransportHeader transportHeader, short payloadType, short commandId, InputStream in, int syncLevel) {
        this.log.debug(new StringBuffer().append("SDSyncContentHandler received ").append(AbstractPacketConnection.describeService(payloadType)).append(", commandId: ").append(commandId).append(" from ").append(transportHeader.getSourceAddress()).append(" callType:").append(syncLevel).toString());
        CompositeId destinationAddress = transportHeader.getDestinationAddress();
        byte accountId = destinationAddress.getSubtype();
        AccountStore store = Z7Socrates.getInstance().getStore();
        MailAccount account = store.getAccount(accountId);
        if (account == null) {
            this.log.warn(new StringBuffer().append("The account doesn't exist for this ID! ").append(accountId).append(" - returning Z7_E_FAIL").toString());
            return ValueType.CODE_1_4;
        }
        this.log.trace("Account " + account.accountName + " got new mail");
        SyncContentHandler2 taskHandler = account.getSyncTask();
        if (taskHandler == null) {
            this.log.error("SYNC processSyncData() FAILED, accountMailSyncHandler is NULL. Returning Z7_E_FAIL");
            return ValueType.CODE_1_4;
        }

        // State 7 covers the transaction; state 3 is set further down even after a caught
        // processing error.
        account.setAccountState((byte)7);
        try {
            taskHandler.beginSyncTransaction(1);
            taskHandler.submitData(data, in, syncLevel);
        } catch (Exception e) {
            this.log.error("Error in processing Sync package for " + account.accountName, e);
        } finally {
            // The transaction is always closed, even if submitData throws. Errors are only logged,
            // so acknowledge still runs.
            taskHandler.endSyncTransaction();
        }

        // The acknowledgement goes to the packet's source address under the same account id.
        this.handler.acknowledge(accountId, transportHeader.getSourceAddress(), data);

        this.log.trace("Sync package processing DONE for " + account.accountName);
        // Only payload type 256 stamps lastPingTime with the current clock, and it passes Boolean
        // true to setData when the account has a model.
        if (payloadType == 256) {
            account.lastPingTime = System.currentTimeMillis();
            if (account.getModel() != null) {
                account.setData(new Boolean(true));
            }
        }

        // Notifications run only when takeRefreshFlag returns true; the resume request and the
        // light change happen when any one of the three notification kinds is enabled.
        if (account.takeRefreshFlag()) {
            AccountSettings accountSettings = account.serviceSettings;
            if (accountSettings.audioNotification || accountSettings.visualNotification || accountSettings.vibrateNotification) {
                Z7Socrates.getInstance().resumeRequest();
                try { 
                    // The class lookup throws when the device has no such class, and the empty
                    // catch then skips the lights; a null platform property ends the same way.
                    // setLights is called only when the platform name does not contain "nokia".
                    Class.forName("com.nokia.mid.ui.DeviceControl");
                    String e = System.getProperty("microedition.platform");
                    if (e.toLowerCase().indexOf("nokia") == -1) {
                        DeviceControl.setLights(0, 100);
                    }
                } catch (Exception unsupportedCapabilityException) {}
            }

            if (accountSettings.audioNotification) {
                byte soundId = accountSettings.soundId;
                // The sound plays on its own thread, so this method returns without waiting for
                // it.
                Thread t = new Thread(new PlayTask(soundId));
                t.start();
            }

            if (accountSettings.visualNotification) {
                // The backlight flash and the vibration below each last 1000 milliseconds.
                Display.getDisplay(Z7Socrates.getInstance()).flashBacklight(1000);
            }

            if (accountSettings.vibrateNotification) {
                Display.getDisplay(Z7Socrates.getInstance()).vibrate(1000);
            }
        }

        account.setAccountState((byte)3);
        account.setConnectionState((byte)1);
        System.gc();
        return ValueType.NULL_CODE;
    }


    @Override
    public final ValueType handleData(Object c, TransportHeader transportHeader, short payloadType, short commandId,
        InputStream in) {
        // syncLevel 1 marks plain data.
        return this.processSyncData(c, transportHeader, payloadType, commandId, in, 1);
    }


    @Override
    public final ValueType handleRequest(Object c, TransportHeader transportHeader, short payloadType, short commandId,
        InputStream in) {
        // syncLevel 2 marks a request.
        return this.processSyncData(c, transportHeader, payloadType, commandId, in, 2);
    }


    @Override
    public final ValueType handleResponse(Object c, TransportHeader transportHeader, short payloadType, short commandId,
        InputStream in) {
        // syncLevel 3 marks a response.
        return this.processSyncData(c, transportHeader, payloadType, commandId, in, 3);
    }

}
