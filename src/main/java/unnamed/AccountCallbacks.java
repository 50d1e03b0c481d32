/*
 * Receives the results of service requests and server-pushed commands for mail accounts, and turns
 * them into screen updates, account state changes and local data resets. Replies that carry a
 * token go through handleCallback, which hands the result or the error to the Screen task
 * registered for that token. Relay-level errors are forwarded to the ConnectionManager given at
 * construction. A device wipe command fills accounts and sends one endpoint request per account,
 * with this object as the send listener. onSendSucceeded then removes each account that reports
 * success, and shuts the client down on a success callback that finds the list already empty.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Form;

public final class AccountCallbacks extends ProvisioningContentHandler implements SendListener {
    private LogViewer log = LogViewer.getDefault();
    /**
     * Null until a wipe command is handled; after that, onSendSucceeded removes from it each
     * account whose callback address reports success.
     */
    private ObjectList accounts;
    /**
     * Receives relay-level errors through setRelayResult.
     */
    private ConnectionManager callbacks;

    public AccountCallbacks(SyncSession session, TransportSettings settings, int id, ConnectionManager connectionManager) {
        super(session, settings, id);
        this.callbacks = connectionManager;

    }

    /**
     * notifyError and onRegistrationInvalid only forward the error to the connection manager; no
     * task is looked up for them.
     */
    public final void notifyError(ServiceException error) {
        this.callbacks.setRelayResult(error);
    }

    public final void onRegistrationInvalid(ServiceException error) {
        this.callbacks.setRelayResult(error);
    }

    /**
     * Looks up the Screen waiting on token and delivers either res or error through setData, so
     * the task tells success from failure by the type of data it gets. The attachment is written
     * to the model's second slot before setData, so it is already in place when the task reacts.
     * If no task is found, the reply is only logged; msg names the callback in every log line.
     */
    private void handleCallback(String msg, Object token, ServiceException error, Object res, Object attachment) {
        Screen task = TaskScheduler.getInstance().takeTask(token);
        if (task != null) {
            if (attachment != null) {
                task.getModel().second = attachment;
            }

            if (error == null) {
                // Array results, such as the three-element array from onConfigured, are logged as
                // a comma-separated list in brackets instead of the array's default string form.
                if (res instanceof Object[]) {
                    Object[] results = (Object[]) res;
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(msg).append(": Task with token: ").append(token).append(" done with result [");

                    for (int i = 0; i < results.length; ++i) {
                        if (i != 0) {
                            buffer.append(',');
                        }

                        buffer.append(results[i]);
                    }

                    buffer.append(']');
                    this.log.trace(buffer.toString());
                } else {
                    log.trace(msg + ": Task with token: " + token + " done with result " + res);
                }

                task.setData(res);
            } else {

                log.debug(msg + ": Task with token: " + token + " returned error " + error);
                task.setData(error);
            }
        } else {
            log.warn(msg + ": Finished task not found with token: " + token + " error: " + error + " and result: " + res);
        }
    }

    public final void onEndpointResult(Object token, ServiceException error, IntObjectMap params) {
        this.handleCallback("getAvailableConnectorsCallback", token, error, params, null);
    }

    public final void onCredentialResult(Object token, ServiceException error, IntObjectMap params) {
        // On success the params map is attached, and on failure the error itself, so the model's
        // second slot holds whichever one applies.
        Object attachment = error == null ? params : error;
        this.handleCallback("lookupServiceCallback", token, error, params, attachment);
    }

    public final void notifyCallback(Object token, ServiceException error) {
        // This reply carries no result data, so success is reported as Screen.TRUE_VALUE.
        this.handleCallback("registerEndpointCallback", token, error, Screen.TRUE_VALUE, null);
    }

    public final void onConfigured(Object token, CompositeId source, ServiceException error, ObjectList objects, IntObjectMap params, boolean success) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("ContentParams:").append(params);
        this.log.debug(buffer.toString());

        // The success flag is mapped to the screen constants and packed with objects and params
        // into one array, while source travels along as the attachment.
        Object status;
        if (success) {
            status = Screen.TRUE_VALUE;
        } else {
            status = Screen.FALSE_VALUE;
        }

        Object result = new Object[]{status, objects, params};
        this.handleCallback("loginStatusCallback", token, error, result, source);
    }

    public final void onFailure(Object token, ServiceException error) {
        this.handleCallback("sendMarketingMailCallback", token, error, Screen.TRUE_VALUE, null);

    }

    /**
     * Handles a relogin request for the local account named by the subtype of targetAddress.
     */
    public final void updateEndpoint(CompositeId sourceAddress, CompositeId targetAddress, boolean silent, ServiceException error) {
        this.log.debug("Relogin " + sourceAddress + "->" + targetAddress + " silent:" + silent + " error:" + error);
        AccountStore store = Z7Socrates.getInstance().getStore();
        MailAccount account = store.getAccount(targetAddress.getSubtype());
        if (account == null) {
            this.log.error("Relogin received for unknown local id:" + targetAddress.getSubtype());
            return;
        }
        CompositeId address = sourceAddress;
        // An empty source is replaced by the account's stored callback address, which is the
        // address a silent login then uses.
        if (Keys.isEmpty(sourceAddress)) {
            this.log.debug("Ignoring sourceAddress");
            address = account.callback;
        }

        // Branch order matters. Nothing is done when a silent request meets an account that
        // already has a pending request, or when a setup screen is showing. Otherwise a Code316
        // error sets state 8, any other non-silent case sets state 4, and only the remaining
        // silent case starts a new login. Example: silent=false with a Code104 error sets state 4.
        if ((account.isRequestPending() && silent) || (Z7Socrates.getCurrentScreen() instanceof AccountSetupScreen)) {
            this.log.debug("Already processing relogin");
        } else if (error != null && error.code.equals(EventCode.Code316)) {
            account.setAccountState((byte) 8);
        } else if (!silent) {
            account.setAccountState((byte) 4);
        } else {
            AccountSetupScreen setupScreen = new AccountSetupScreen(address, account);
            setupScreen.startLogin(false, silent);
        }

    }

    public final void onChallengeInvalid(ServiceException error) {
        this.log.error("relayChallengeInvalidCallback " + error);
        Z7Socrates.getInstance().getPoller().closeStreams();
    }

    public final void onSignResult(Object token, ServiceException error, IntObjectMap params) {
        this.handleCallback("addIspServerCallback", token, error, params, null);
    }

    public final void onMessage(Object token, ServiceException error, String url) {
        this.handleCallback("validateURLCallback", token, error, url, null);
    }

    /**
     * Runs a device wipe only if the command's source address equals the callback address of some
     * stored account; otherwise nothing happens.
     */
    protected final void onRegistration(TransportHeader header) {
        this.log.info("Wiping device");
        ObjectList index = Z7Socrates.getInstance().getStore().getAccountList();

        boolean found = false;
        for (int i = 0; i < index.size(); ++i) {
            MailAccount account = (MailAccount) index.get(i);
            if (account.callback.equals(header.getSourceAddress())) {
                found = true;
                break;
            }
        }
        if (found) {
            // Kept so that onSendSucceeded can track which accounts have confirmed their endpoint
            // request.
            accounts = index;

            AccountStore store = Z7Socrates.getInstance().getStore();
            Form form = new Form(Strings.get("clearingData"));
            Z7Socrates.showScreen(form);

            // Every account session is flushed first, and then every store is cleared.
            for (int i = 0; i < store.accounts.size(); ++i) {
                AccountDataCache session = ((MailAccount) store.accounts.valueAt(i)).getSession();
                session.flushStores();
            }

            for (int i = 0; i < store.stores.length; ++i) {
                store.stores[i].clear();
            }

            ObjectIterator iterator = accounts.iterator();

            while (iterator.hasNext()) {
                MailAccount account = (MailAccount) iterator.next();
                // One endpoint request per account, each with a fresh sequence number and this
                // object as the SendListener.
                this.requestEndpoint((byte) account.accountId, this, Z7Socrates.nextSequence(), account.callback);
            }

            // After the requests are issued, polling stops, the streams close and the client shuts
            // down.
            ConnectionManager poller = Z7Socrates.getInstance().getPoller();
            poller.stop();
            poller.closeStreams();
            Z7Socrates.getInstance().shutDown(false);
        }
    }

    /**
     * Handles a full data refresh for the account named by the destination subtype. Parameter 76
     * selects the content and defaults to 0: a value of 0 runs both resets below, 256 runs only
     * the mail reset, and any other value runs neither but is still acknowledged.
     */
    protected final void onDataReceived(TransportHeader header, Object token, IntObjectMap params) {
        byte accountId = header.getDestinationAddress().getSubtype();

        short cls = (short) params.getInt(76, (short) 0);
        MailAccount account = Z7Socrates.getInstance().getStore().getAccount(accountId);
        if (account != null) {
            StringBuffer buffer = new StringBuffer();

            buffer.append("Full data refresh for account ").append(accountId);

            if (cls != 0) {
                buffer.append(" content ").append(cls);
            }

            log.info(buffer.toString());
            // The mail reset also requires service 256 to be in state 1 for this account.
            if ((cls == 0 || cls == 256) && account.getServiceState((short) 256) == 1) {
                this.log.debug("Doing reset for mail");
                SyncContentHandler2 syncTask = account.getSyncTask();
                syncTask.clearChangeLog();
                syncTask.getSyncMap().getRoot();
                syncTask.getSyncMap().getStatusOf(0);
                syncTask.getDataStore().resetData();
            }

            // Only cls 0 resets the settings handler, marks one pending setting as true, and
            // flushes the settings for service 256 and then the handler.
            if (cls == 0) {
                this.log.trace("Sending global settings for account " + account.accountName + " (id=" + accountId + ")");
                account.getContent((short) 0);
                account.getContentHandler().reset();
                SettingsMediator settings = account.getContentHandler();
                settings.pendingResponse.setEntry(new Setting((short) 0, 0, 16), new Boolean(true), (short) 0);
                settings.flushServiceContext((short) 256);
                account.getContentHandler().flush();
            }

            // Every known account is acknowledged whatever cls was; an unknown account gets no
            // acknowledgment.
            Z7Socrates.getInstance().getMessageRouter().acknowledge(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), token);
        } else {
            this.log.error("Full data recovery received for unknown local id:" + accountId);
        }
    }

    public final void onSendSucceeded(CompositeId peerAddress, Object aToken) {
        // Outside a wipe, accounts is null and a success is only logged.
        if (this.accounts == null) {
            this.log.debug("Send succeeded source:" + peerAddress + " token:" + aToken);
        } else {
            // The empty check runs before removal, so shutdown happens on the first success
            // reported after the last account has already been removed.
            if (this.accounts.size() == 0) {
                Z7Socrates.getInstance().shutDown(false);
            }

            ObjectIterator iterator = this.accounts.iterator();

            while (iterator.hasNext()) {
                MailAccount account = (MailAccount) iterator.next();
                if (account.callback.equals(peerAddress)) {
                    this.accounts.remove(account);
                }
            }
        }
    }

    public final void onSendFailed(CompositeId peerAddress, Object token, byte reason) {
        this.log.warn("Send Failed");
        // A send without a token has no waiting task; a send with a token gets a synthesized
        // Code104 error and a null result.
        if (token != null) {
            ServiceException error = new ServiceException(EventCode.Code104);
            this.handleCallback("sendFailed", token, error, null, null);
        }

    }

    public final void onSendTimedOut(CompositeId peerAddress, Object token) {
        this.log.warn("Send TimeOut");
        // Same as onSendFailed, but with a Code105 error.
        if (token != null) {
            ServiceException error = new ServiceException(EventCode.Code105);
            this.handleCallback("sendTimedOut", token, error, null, null);
        }
    }

    /**
     * Applies an MSISDN pushed by the server only while the resource string is "1". A missing
     * resource yields the ???key??? text from Strings.get, which turns this handling off.
     */
    protected final void onRegistrationData(TransportHeader header, IntObjectMap params) {
        String msisdnFallback = Strings.get("j2me.sms_validation_7.3_hack");
        if ("1".equals(msisdnFallback)) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("MSISDN set command received: ").append(header).append(" ARGS: ").append(params);
            log.info(buffer.toString());

            ServiceException statusError = params.getStatus(1);
            if (statusError == null) {
                PushSettings settings = Z7Socrates.settings;
                int registrationTarget = 26;

                // A reply without field 26 sets the stored MSISDN to null before the settings are
                // saved.
                settings.msisdn = params.getStringOr(registrationTarget, null);

                AccountStore store = Z7Socrates.getInstance().getStore();
                store.saveSettings(Z7Socrates.settings);
            } else {
                StringBuffer errorMessage = new StringBuffer();
                log.info(errorMessage.append("MSISDN Validation failed with error: ").append(statusError).toString());
            }
        }
    }
}
