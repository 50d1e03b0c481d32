/*
 * Reacts to a negative acknowledgement from the transport by finding the account named by the
 * destination address subtype; if there is no such account, it does nothing. A few codes are
 * handled first, whatever the account state: relogin through the account's ping handler,
 * restarting login after the stored endpoint is dropped, or marking the subscription as expired.
 * The account's errorCode then decides whether the connection is flagged down or a connect result
 * is reported. A nack left over for opcode 2 is only logged.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

public final class NackHandler
{
    private LogViewer log;

    public NackHandler() {
        this.getClass().getName();
        this.log = LogViewer.getDefault();
    }

    public final void routeNack(TransportHeader transportHeader, byte ec) {
        MailAccount accountData;
        Z7Socrates socrates = Z7Socrates.getInstance();
        AccountStore store = socrates.getStore();
        CompositeId destinationAddress = transportHeader.getDestinationAddress();
        byte accountId = destinationAddress.getSubtype();
        if ((accountData = store.getAccount(accountId)) == null) {
            return;
        }
        switch (ec) {
            case 25: {
                // Relogin needs a callback address and no pending request; the address handed to
                // the ping handler is a copy with its subtype cleared. Without a ping handler,
                // nothing further happens.
                if (accountData.callback != null && !accountData.isRequestPending()) {
                    this.log.warn(new StringBuffer().append("Client account ").append(accountData.accountName).append(" relogin required, unable to route data").toString());
                    this.log.debug(new StringBuffer().append("From:").append(transportHeader.getSourceAddress()).append(" current:").append(accountData.callback).toString());
                    CompositeId address = new CompositeId(accountData.callback);
                    address.clearSubtype((byte)0);
                    if (accountData.getPingHandler() == null) return;
                    accountData.getPingHandler().relogin(address);
                    return;
                }
                this.log.warn(new StringBuffer().append("Error, account ").append(accountData.accountName).append(" with null address received Z7_TRANSPORT_NACK_RELOGIN_REQUIRED").toString());
                return;
            }
            case 49: {
                // The endpoint is removed from settings before login restarts. This case breaks
                // instead of returning, so the errorCode switch below still runs, and with
                // errorCode 3 code 49 also flags the connection down.
                socrates.getSettingsStore().removeEndpoint((byte)accountData.accountId, accountData.callback);
                AccountSetupScreen screen = new AccountSetupScreen(transportHeader.getSourceAddress(), accountData);
                screen.startLogin(false, true);
                break;
            }
            case 67: {
                this.log.warn(new StringBuffer().append("Client account ").append(accountData.accountName).append(" subscription has expired, unable to route data").toString());
                accountData.setAccountState((byte)6);
                accountData.onConnectResult(false, true);
                return;
            }
        }
        // For errorCode 3, onConnectResult gets false as its second argument where the log says
        // pending data is left as is, and true where it says pending data is timed out.
        switch (accountData.errorCode) {
            case 3: {
                switch (ec) {
                    case 16: 
                    case 48: 
                    case 49: 
                    case 50: {
                        this.log.info(new StringBuffer().append("Received nack: ").append(ec).append(" for packet, flagging account ").append(accountData.accountName).append(" connection as down, leaving pending data as is").toString());
                        accountData.onConnectResult(false, false);
                        return;
                    }
                    case 18: 
                    case 19: 
                    case 23: 
                    case 26: 
                    case 66: 
                    case 68: {
                        this.log.info(new StringBuffer().append("Received nack: ").append(ec).append(" for packet, flagging account ").append(accountData.accountName).append(" connection as down and timing out all pending data").toString());
                        accountData.onConnectResult(false, true);
                        return;
                    }
                }
                break;
            }
            case 6: {
                // Opcodes 2, 3 and 7 go on to the final check; every other opcode sets state 3 and
                // reports a connect result of true.
                switch (transportHeader.getOpcode()) {
                    case 2: 
                    case 3: 
                    case 7: {
                        break;
                    }
                    default: {
                        accountData.setAccountState((byte)3);
                        accountData.onConnectResult(true, false);
                        return;
                    }
                }
                break;
            }
        }
        // Only opcode 2 gets this log line; any other leftover nack is dropped without output.
        if (transportHeader.getOpcode() != 2) return;
        this.log.info(new StringBuffer().append("Received nack: ").append(ec).append(" for packet for account ").append(accountData.accountName).append(", ignoring for now").toString());
    }
}
