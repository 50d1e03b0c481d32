/*
 * Holds one mail account's identity, settings, connection state and error code, and links them to
 * the message router, the sync poller and whichever screen is showing. initAccount builds the data
 * cache, and initServices wires a SettingsMediator and a poller onto the router; both read
 * session, so initAccount must succeed first. connect schedules a ping request with TaskScheduler,
 * counts it and starts a retry thread. The outcome returns through setData, onHide and the send
 * callbacks, which change connectionState or errorCode. Each change can refresh the status screen,
 * push a popup dialog and persist the account through the store.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Represents an email account and the state of its services.
 */

public final class MailAccount implements SendListener, Screen {

	/**
	 * Stays -1 until assigned; initAccount refuses -1, equals compares only this field, and it is
	 * narrowed to a byte as the endpoint id for the router.
	 */
	public int accountId;

	public int sequence = 0;

	public String status = "";

	public String userName;

	public String accountKey;

	public int generation;

	public AccountSettings serviceSettings;

	public String iconName = "";

	public String description = "";

	public CompositeId callback;

	public String accountName;

	private Vector listeners;

	/**
	 * Starts at 2. Code 3 lets pending transmissions resume, 4 shows the authentication-failed
	 * text, 6 the subscription-expired text and 8 the attachments-disabled text.
	 */
	public byte errorCode = 2;

	/**
	 * Starts at 0; setConnectionState logs 1 as the endpoint being up and 2 as it being down.
	 */
	public byte connectionState = 0;

	/**
	 * Stays null until initServices builds it; onShow dereferences it.
	 */
	private SyncContentHandler2 poller;

	public String label;

	public Profile channel;

	public boolean authenticated = false;

	public boolean dirty = false;

	/**
	 * Stays null until initServices runs, and getContent and activateServices dereference it, so
	 * they need that call first.
	 */
	private SettingsMediator content = null;

	LogViewer log = LogViewer.getInstance();

	private AccountDataCache session;

	public int accountIndex = -1;

	/**
	 * Makes initServices run at most once, so a second call cannot register a second handler on
	 * the router.
	 */
	private boolean started = false;

	public int syncInterval;

	public long lastPingTime = 0;

	private PingHandler pingHandler;

	public int retryCount = 0;

	public int lastErrorCode = -1;

	public boolean refreshFlag = false;

	private boolean requestPending;

	public boolean inSync = false;

	public int ispMode;

	public boolean provisioningFlag;

	public boolean pendingRemoval = false;

	//A vector of integer arrays containing pairs of the form [operation,id].
	private Vector pendingUpdates;

	//Overrides for localized command labels
	public Hashtable overrides;

	/**
	 * Non-null while a ping started by connect or resetPing is outstanding; its first field holds
	 * the sequence number TaskScheduler uses to cancel it.
	 */
	private ValueHolder pingRequest;

	/**
	 * Counts pings started by connect; any non-zero value makes connect refuse a new one until
	 * setData or onHide resets it.
	 */
	private int activeRequests = 0;

	/**
	 * connect sets it and onShow clears it, so only the first onShow after a connect passes true
	 * to the poller's setEnabled.
	 */
	private boolean firstConnect = true;

	/**
	 * errorCode keeps its default of 2, and overrides stays null, so localizeKey falls back to
	 * Strings until a table is set.
	 */
	public MailAccount(String name) {
		this.accountName = name;
		this.serviceSettings = new AccountSettings();
		this.listeners = new Vector();
		this.accountId = -1;
		this.generation = -1;
		this.userName = "";
		this.accountKey = "";
		this.label = "";
		this.description = "";
		this.pendingUpdates = new Vector();
		this.overrides = null;
	}

	/**
	 * Contact state goes at index 0 and email state at index 1, which is the reverse of the order
	 * getStatusText uses.
	 */
	public final byte[] serviceStateBytes() {
		byte[] values = new byte[2];
		values[0] = this.serviceSettings.contactState;
		values[1] = this.serviceSettings.emailState;
		return values;
	}

	/**
	 * On a lost connection, onHide also drops the pending ping request and clears the request
	 * count.
	 */
	public final void onConnectResult(boolean success, boolean lost) {
		if (!success) {
			setConnectionState((byte) 2);
			if (lost) {
				onHide();
			}
		} else {
			setConnectionState((byte) 1);
		}
	}

	/**
	 * Unlike setConnectionState, this stores the state and refreshes the status screen without
	 * logging, popups or resuming transfers.
	 */
	public final void refreshDisplay(byte state) {
		if (this.connectionState == state) {
			return;
		}

		this.connectionState = state;

		if (Z7Socrates.getCurrentScreen() instanceof SettingsDisplay
				&& ((SettingsDisplay) Z7Socrates.getCurrentScreen()).getMode() == 0) {
			((SettingsDisplay) Z7Socrates.getCurrentScreen()).refreshStatus();
		} else if (Z7Socrates.getCurrentScreen() instanceof AccountSettingsScreen
				&& ((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).account == this) {
			((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).refreshStatus();
		}
	}

	/*
	 * Called when the account's endpoint goes up or down
	 */
	public final void setConnectionState(byte state) {

		// Setting the same state again returns here, so repeated failures give only one log line
		// and one popup.
		if (this.connectionState == state) {
			return;
		}

		byte oldState = this.connectionState;
		this.connectionState = state;

		// A move from the initial state 0 also counts as up or down, so the first result after
		// startup is logged.
		if (this.connectionState == 1
				&& (oldState == 2 || oldState == 0)) {
			this.log.info("Endpoint corresponding to account " + this.accountName + " is up");
		} else if (this.connectionState == 2
				&& (oldState == 1 || oldState == 0)) {
			this.log.info("Endpoint corresponding to account " + this.accountName + " is down");
			String message = "";
			// The down popup appears only over a CommandCanvas; errorCode 6 gives the
			// subscription-expired text after the account name, and any other code gives the
			// generic endpoint-down text.
			if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
				Hashtable data = new Hashtable();
				data.put("{0}", this.accountName);
				switch (this.errorCode) {
					case 6: {
						message = this.accountName + "\n"
								+ Strings.get("settings.status_details_subscription_expired");
						break;
					}
					default: {
						message = Strings.getErrorText(EventCode.ENDPOINT_DOWN);
					}
				}
				int theme = 1024;
				log.debug("showing account error status:" + this.errorCode);
				// Closed popups are removed first, so they do not pile up under the new dialog.
				CommandCanvas.removeClosedPopups();
				CommandCanvas.pushPopup(new Dialog(message, theme));
			}
		}

		// Runs on every real change, including changes that match neither log branch, such as to
		// an unlisted state value.
		if (Z7Socrates.getCurrentScreen() instanceof SettingsDisplay
				&& ((SettingsDisplay) Z7Socrates.getCurrentScreen()).getMode() == 0) {
			((SettingsDisplay) Z7Socrates.getCurrentScreen()).refreshStatus();
		} else if (Z7Socrates.getCurrentScreen() instanceof AccountSettingsScreen
				&& ((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).account == this) {
			((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).refreshStatus();
		}

		// Needs session to be set; when the account is reachable and errorCode is 3, queued
		// transmissions and attachment uploads restart.
		if (this.connectionState == 1 && this.errorCode == 3) {
			this.session.resumePendingTx();
			AttachmentTransfer.resumePendingUploads();
		}
	}

	public final void setAccountState(byte errorCode) {
		byte oldErrorCode = this.errorCode;
		this.errorCode = errorCode;

		// A move to code 3 while a ping request reports value 2 is treated as a ping result:
		// setData clears the request count and the ping.
		if (errorCode == 3 && pingRequest != null && pingRequest.getValue() == 2) {
			setData(new Boolean(true));
		}

		// Screens, dialogs and the store react only when the code actually changes. Because this
		// is an else-if chain, codes 6, 4 and 8 are handled only when neither settings status
		// screen is showing.
		if (oldErrorCode != errorCode) {
			if (Z7Socrates.getCurrentScreen() instanceof SettingsDisplay
					&& ((SettingsDisplay) Z7Socrates.getCurrentScreen()).getMode() == 0) {
				((SettingsDisplay) Z7Socrates.getCurrentScreen()).refreshStatus();
			} else if (Z7Socrates.getCurrentScreen() instanceof AccountSettingsScreen
					&& ((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).account == this) {
				((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).refreshStatus();
			} else if (errorCode == 6) {
				// Leaves for the main canvas only when this account is the current one, so an
				// expired background account does not change screens.
				if (Z7Socrates.getInstance().getAppModel().getCurrentAccount() == this) {
					Z7Socrates.getInstance().continueToMainCanvas((String) null);
				}
			} else if (errorCode == 4) {
				CommandCanvas.clearPopups();
				Z7Socrates.showScreen(new AccountSetupScreen(callback, this));
			} else if (errorCode == 8) {
				CommandCanvas.pushPopup(new Dialog(Strings.getErrorText(EventCode.ATTACHMENTS_DISABLED), 1024));
			}

			// Persists the new code, so it survives a restart.
			Z7Socrates.getInstance().getStore().updateAccount(this);

			if (this.connectionState == 1 && this.errorCode == 3) {
				this.session.resumePendingTx();
				AttachmentTransfer.resumePendingUploads();
			}
		}

		// Runs even when the code was already 4, so each call pushes the authentication popup
		// again.
		if (errorCode == 4) {
			Hashtable data = new Hashtable();
			data.put("{0}", this.accountName);
			CommandCanvas.pushPopup(new Dialog(Strings.getFormatted("authenticationFailed", data),
					1024));
		}
	}

	/**
	 * Maps a service state to the suffix of a status string key; 2 and 3 both become "error", and
	 * anything outside 0 to 3 becomes "invalid".
	 */
	private static String stateName(byte state) {
		switch (state) {
			case 0:
				return "disabled";
			case 1:
				return "enabled";
			case 2:
			case 3:
				return "error";
			default:
				return "invalid";
		}
	}

	/**
	 * Builds two lines, email first and then contact search, reusing one table whose {0} and {1}
	 * are overwritten. For example, emailState 1 looks up "settings.service_status.enabled".
	 */
	public final String getStatusText() {
		String message = "";
		Hashtable data = new Hashtable();
		data.put("{0}", Strings.get("settings.service_name.email"));
		data.put("{1}", Strings.get("settings.service_status." + stateName(serviceSettings.emailState)));
		message += Strings.getFormatted("settings.service_status_text", data) + "\n";
		data.put("{0}", Strings.get("settings.service_name.contact_search"));
		data.put("{1}", Strings.get("settings.service_status." + stateName(serviceSettings.contactState)));
		message += Strings.getFormatted("settings.service_status_text", data);
		return message;
	}

	/**
	 * Returns an empty string for any code not listed, including the default 2 and code 3.
	 */
	public final String getErrorText() {
		Hashtable data = new Hashtable();
		data.put("{0}", this.accountName);
		String message;

		switch (this.errorCode) {
			case 4: {
				message = Strings.getFormatted("authenticationFailed", data);
				break;
			}
			case 6: {
				message = Strings.get("settings.status_details_subscription_expired");
				break;
			}
			case 7: {
				message = Strings.get("synchronizing");
				break;
			}
			case 8: {
				message = Strings.get(EventCode.ATTACHMENTS_DISABLED + "_text");
				break;
			}
			default: {
				message = "";
			}
		}

		return message;
	}

	public final void initServices() {
		if (started) {
			return;
		}

		// Reads accountId and callback, so both must be set before this runs.
		content = new SettingsMediator((byte) this.accountId, this.callback, this.accountId, Z7Socrates.getInstance().getStore(), this);
		SyncSession router = Z7Socrates.getInstance().getMessageRouter();
		content.start(router);
		// Points the mediator back at this account, so activateServices reaches advertiseServices
		// through it.
		content.stateManager = this;
		//Register the settings state listener
		router.endpointHandler((byte) accountId, callback, (short) 255, content);
		MailSyncServiceInfo service = new MailSyncServiceInfo(router, callback,
				(byte) accountId, new MessageSink(), null, session, session, (short) 0);
		// Dereferences session and session.syncCache, so initAccount must have created the cache
		// first.
		poller = new ReferenceCounter((short) 0, null, session, service, new ConnectionTask(session,
				session.syncCache, new UpdateMerger()), true);
		// Links the service back to the poller that wraps it, completing the two-way reference.
		service.sender2 = poller;

		started = true;
	}

	/**
	 * Returns whether new mail was flagged and clears the flag.
	 */
	public final boolean takeRefreshFlag() {
		// Reads and clears in one call, so a flagged refresh is reported once; it is not
		// synchronized.
		if (refreshFlag) {
			refreshFlag = false;
			return true;
		}
		return false;
	}

	public final void clearPendingUpdates() {
		this.pendingUpdates = new Vector();
	}

	/**
	 * Scans linearly so that each [operation,id] pair is stored at most once; a repeated add
	 * returns before repainting.
	 */
	public final void addPendingUpdate(int operation, int messageId) {

		for (int j = 0; j < this.pendingUpdates.size(); j += 1) {
			int[] update = (int[]) this.pendingUpdates.elementAt(j);
			if (update[0] == operation && update[1] == messageId) {
				//Entry already exists, return immediately
				return;
			}
		}
		int[] update = new int[2];
		update[0] = operation;
		update[1] = messageId;
		this.pendingUpdates.addElement(update);

		Displayable display = Z7Socrates.getCurrentScreen();
		if (display != null && display instanceof MailListScreen) {
			((MailListScreen) display).repaint();
		}
	}

	/**
	 * Because addPendingUpdate keeps pairs unique, at most one entry matches; the mail list is
	 * repainted whether or not one was removed.
	 */
	public final void removePendingUpdate(int operation, int messageId) {

		for (int j = 0; j < this.pendingUpdates.size(); j += 1) {
			int[] update = (int[]) this.pendingUpdates.elementAt(j);

			if (update[0] == operation && update[1] == messageId) {
				this.pendingUpdates.removeElementAt(j);
			}
		}

		Displayable display = Z7Socrates.getCurrentScreen();
		if (display != null && display instanceof MailListScreen) {
			((MailListScreen) display).repaint();
		}
	}

	public final boolean hasPendingUpdates() {

		if (this.pendingUpdates.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Activates the given services and sends their settings.
	 * 
	 * @param services
	 */
	public final void activateServices(ObjectList services) {
		// Needs initServices first. It reuses any response still pending, adds both service
		// states, flushes the root context, then adds a context per requested key and sends
		// everything as one response.
		SettingsMediator contentHandler = content;

		if (contentHandler.pendingResponse == null) {
			contentHandler.pendingResponse = new AccountServiceMessage();
		}

		ObjectList attributes = contentHandler.pendingResponse.attributes;
		SettingsMediator handler = contentHandler;
		// Let the state manager add the service states to the pending attributes.
		handler.stateManager.advertiseServices(attributes);

		// Flush the root context.
		content.flushRootContext();

		// Include a context element for each service.
		ObjectIterator iterator = services.iterator();
		while (iterator.hasNext()) {
			short key = ((Short) iterator.next()).shortValue();

			MailAccount mailAccount = this;

			if (mailAccount.content != null) {
				mailAccount.log.debug("activating service " + AbstractPacketConnection.describeService(key)
						+ "for account " + mailAccount.accountId);

				// Key 256 sends the email settings (keep days, truncate limit, signature and
				// use-signature) after a 0 under entry 4. Key 261 sends nothing extra but is still
				// flushed. Other keys skip the flush through continue.
				switch (key) {
					case 256: {
						ProtocolChannel context =
								mailAccount.getContent((short) 256);
						if (context != null) {
							context.dispatch(0, 4, new Integer(0));
							context.dispatch(0, 1,
									new Integer(mailAccount.serviceSettings.keepDays));
							context.dispatch(0, 2,
									new Integer(mailAccount.serviceSettings.truncateLimit));
							context.dispatch(0, 6, mailAccount
											.serviceSettings.signature);
							context.dispatch(0, 7,
									new Boolean(mailAccount.serviceSettings
											.useSignature));
						}
						break;
					}
					case 261:
						break;
					default: {
						mailAccount.log.debug("Attempting to activate unsupported service content id="
								+ key + " supported=[" + 261 + ","
								+ 256 + "]");

						continue;
					}
				}
				content.flushContext(key, (byte) 1);
			}
		}
		// Sent even when no key was supported, so the service states still go out.
		content.sendPendingResponse();
	}

	public final void updateServiceSettings(short type) {
		// Turns the shared poller off before sending settings.
		Z7Socrates.getInstance().getPoller().setEnabled(false);

		log.debug("updating setting " + AbstractPacketConnection.describeService((short) 256)
				+ "for account " + this.accountId);
		ProtocolChannel context = getContent((short) 256);
		if (context != null) {
			// A set flag holds back its value: flag 1 holds back keep days, 8 the signature and 4
			// the use-signature choice. Only values whose flag is clear are dispatched.
			if (!serviceSettings.hasFlag(1)) {
				context.dispatch(0, 1,
						new Integer(serviceSettings.keepDays));
				log.debug("Sending max age");
			}
			if (!serviceSettings.hasFlag(8)) {
				context.dispatch(0, 6,
						serviceSettings.signature);
				log.debug("sending sig text");
			}
			if (!serviceSettings.hasFlag(4)) {
				context.dispatch(0, 7,
						new Boolean(serviceSettings.useSignature));
				log.debug("sending use sig");
			}

			// Flushes and sends only the email service context, not the whole response.
			if (content != null) {
				content.flushServiceContext((short) 256);
				content.sendPendingResponse();
			}
		}
	}

	public final void initAccount() throws RecordStoreFullException {
		// Without a valid id no cache is created, so session stays null and getSession warns and
		// returns null.
		if (this.accountId == -1) {
			this.log.error("Can't initialize account that doesn't have valid id");
			return;
		}
		this.session = new AccountDataCache(this);
	}

	public final AccountDataCache getSession() {
		if (session == null) {
			log.warn("Account hasn't been initialized");
			return null;
		}

		// The index opens lazily on first access: the cache loads, headers are rebuilt, then each
		// stored listener is attached; elements that are not MailListScreen would fail the cast.
		if (session.indexOpened == false) {
			session.initCache();
			session.rebuildHeaders();

			for (int i = 0; i < listeners.size(); i++) {
				session.addListener((MailListScreen) listeners.elementAt(i));
			}
		}

		return this.session;
	}

	public final void startBackgroundSync() {
		if (this.session != null) {
			// Runs CallbackTask on its own minimum-priority thread, so the caller is not blocked;
			// nothing starts before initAccount.
			Thread worker = new Thread(new CallbackTask(this));
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
	}

	/**
	 * Two accounts are equal if they have the same account id.
	 */
	public final boolean equals(Object obj) {

		if (obj == this) {
			return true;
		}

		if (!(obj instanceof MailAccount)) {
			return false;
		}

		if (((MailAccount) obj).accountId == this.accountId) {
			return true;
		}
		return false;
	}

	public final Image getIcon(int themeColor) {

		// A stored resource wins; otherwise the bundled "/<iconName>.png" is tried, and only when
		// that fails is the generic icon loaded and tinted with themeColor.
		Resource resource = Z7Socrates.getInstance().getStore().getResource(this.iconName);
		Image image = null;
		if (null == resource) {
			try {
				image = Image.createImage("/" + this.iconName + ".png");
			} catch (IOException e) {
				image = ImageLoader.loadImage("/generic_isp.png");
				image = UiHelper.tintIcon(image, themeColor);
			}
		} else {
			image = Image.createImage(resource.data, 0, resource.data.length);
		}

		return image;
	}

	public final ProtocolChannel getContent(short type) {
		return (this.content.getContext(type));
	}

	public final SettingsMediator getContentHandler() {
		return this.content;
	}

	public final SyncContentHandler2 getSyncTask() {
		return poller;
	}

	public final ValueType advertiseServices(ObjectList updates) {

		updates.add(new ServiceState((short) 256, serviceSettings.emailState));
		updates.add(new ServiceState((short) 261, serviceSettings.contactState));

		return ValueType.NULL_CODE;
	}

	/**
	 * Returns -1 for any key other than 256 (email) and 261 (contact search).
	 */
	public final byte getServiceState(short key) {

		byte result = -1;

		switch (key) {

			case 256: {
				result = this.serviceSettings.emailState;
				break;
			}
			case 261: {
				result = this.serviceSettings.contactState;
				break;
			}
			default: {
				log.error("Trying to get service state for UNSUPPORTED service " + key);
				break;
			}
		}

		return result;
	}

	/**
	 * The state is narrowed to a byte, and only the two supported services are persisted; the
	 * status screen refreshes even for an unsupported one.
	 */
	public final ValueType setServiceState(short service, short state) {
		log.debug("SETTING service state of "
				+ AbstractPacketConnection.describeService(service)
				+ " to " + state);

		AccountStore store = Z7Socrates.getInstance().getStore();
		switch (service) {

			case 256: {
				this.serviceSettings.emailState = (byte) state;
				store.updateAccount(this);
				break;
			}

			case 261: {
				this.serviceSettings.contactState = (byte) state;
				store.updateAccount(this);
				break;
			}

			default:
				log.error("Trying to set service state for UNSUPPORTED service "
						+ AbstractPacketConnection.describeService(service));
		}

		//Refresh display if account is displayed on screen
		if (Z7Socrates.getCurrentScreen() instanceof SettingsDisplay
				&& ((SettingsDisplay) Z7Socrates.getCurrentScreen()).getMode() == 0) {
			((SettingsDisplay) Z7Socrates.getCurrentScreen()).refreshStatus();
		} else if (Z7Socrates.getCurrentScreen() instanceof AccountSettingsScreen
				&& ((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).account == this) {
			((AccountSettingsScreen) Z7Socrates.getCurrentScreen()).refreshStatus();
		}

		return ValueType.NULL_CODE;
	}

	public final ValueType processServiceAdvertisement(ObjectList services) {
		log.debug("Z7ServiceSetupHandler.processServiceAdvertisement " + services);

		return ValueType.NULL_CODE;
	}

	public final ValueType succeed() {
		return ValueType.NULL_CODE;
	}

	public final void pingEndpoint() {
		log.debug("Pinging endpoint for account '" + this.accountName + "'");

		SyncSession router = Z7Socrates.getInstance().getMessageRouter();
		// Passes this account as the send listener with a fresh sequence number, so the outcome
		// arrives in the onSend methods below.
		router.sendStatus((byte) accountId, callback, this, Z7Socrates.nextSequence(), true, false, false);
	}

	/**
	 * Compose and mark-unread labels are looked up with iconName as the variant and fall back to
	 * the plain key; overrides apply only to other keys, and a null key returns null.
	 */
	public final String localizeKey(String commandKey) {

		if (null == commandKey) {
			return null;
		}

		String result = null;

		if (commandKey.equals("commandCompose")) {
			result = Strings.getOrDefault("menu.compose", this.iconName, null);
		} else if (commandKey.equals("commandMarkUnread")) {
			result = Strings.getOrDefault("menu.mark_unread", this.iconName, null);
		} else if (overrides != null && overrides.containsKey(commandKey)) {
			return (String) overrides.get(commandKey);
		} else {
			return Strings.get(commandKey);
		}

		if (null == result) {
			result = Strings.get(commandKey);
		}

		return result;
	}

	/**
	 * Synchronized, so concurrent callers create and register only one handler, bound to the
	 * router under service 254.
	 */
	public final synchronized PingHandler getPingHandler() {

		if (this.pingHandler == null) {
			this.pingHandler = new PingHandler(Z7Socrates.getInstance().getMessageRouter(),
					(byte) accountId, this.callback);

			Z7Socrates.getInstance().getMessageRouter().endpointHandler((byte) this.accountId,
					this.callback, (short) 254, this.pingHandler);
		}

		return this.pingHandler;
	}

	public final synchronized boolean isRequestPending() {
		return this.requestPending;
	}

	public final synchronized void setRequestPending(boolean pending) {
		this.requestPending = pending;
	}

	public final void connect() {
		firstConnect = true;
		// An account with a failed login gets the popup and setup screen instead of a ping.
		if (this.errorCode == 4) {
			CommandCanvas.clearPopups();
			Hashtable data = new Hashtable();
			data.put("{0}", this.accountName);
			CommandCanvas.pushPopup(new Dialog(Strings.getFormatted("authenticationFailed", data), 1024));
			Z7Socrates.showScreen(new AccountSetupScreen(callback, this));
			return;
		}

		// Refuses while a request is counted. setData clears the count when a result arrives, onHide
		// when the connection is lost.
		if (getActiveRequests() != 0) {
			// The popup depends on the shared poller: a busy poller means a request is already
			// running, an idle one means the count was left by a failed attempt.
			CommandCanvas.clearPopups();
			if (!Z7Socrates.getInstance().getPoller().isBusy()) {
				CommandCanvas.pushPopup(new Dialog(Strings.get("connectionFailure"), 1024));
			} else {
				CommandCanvas.pushPopup(new Dialog(Strings.get("alreadyRequest"), 256));
			}
			log.debug("Already requested");
			return;
		}

		// A fresh sequence identifies this ping in TaskScheduler.
		this.pingRequest = new ValueHolder();
		this.pingRequest.first = Z7Socrates.nextSequence();
		TaskScheduler.getInstance().schedule(this);
		incrementActiveRequests();
		new Thread(new AccountRetryTask(this, this)).start();
		// Dereferences session, so connect needs initAccount first.
		session.resumePendingTx();
	}

	public final void resetPing(boolean result) {
		// Only a ping whose value is 2 is replaced, with a new sequence and schedule; the active
		// request count is left unchanged.
		if (pingRequest != null && pingRequest.getValue() == 2) {
			pingRequest = new ValueHolder();
			pingRequest.first = Z7Socrates.nextSequence();
			TaskScheduler.getInstance().schedule(this);
		}
	}

	public final synchronized int getActiveRequests() {
		return activeRequests;
	}

	private synchronized void incrementActiveRequests() {
		activeRequests++;
	}

	public final synchronized void resetActiveRequests() {
		activeRequests = 0;
	}

	public final void onShow() {
		try {
			// A failure here is only logged; the refresh and the send of changes below still run.
			Z7Socrates.getInstance().getPoller().setEnabled(firstConnect);
			firstConnect = false;
		} catch (Exception ex) {
			log.error("Failed to connect with account " + this.accountName, ex);
		}

		ValueType result = poller.requestSyncRefresh();
		log.debug("RESULT:" + result);

		poller.sendChanges(true);
	}

	public final void setData(Object data) {

		log.debug("ASKDFKASDFKASDKDFK");

		// Error objects and results with no pending ping are ignored. The one exception is Code105
		// over a CommandCanvas, which sets connectionState directly (skipping setConnectionState's
		// log and refresh) and shows the endpoint-down dialog.
		if (data instanceof ServiceException || pingRequest == null) {

			if (data instanceof ServiceException && ((ServiceException) data).code.equals(EventCode.Code105)
					&& Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
				Hashtable paramValues = new Hashtable();
				paramValues.put("{0}", accountName);

				connectionState = 2;
				CommandCanvas.removeClosedPopups();
				CommandCanvas.pushPopup(new Dialog(Strings.getErrorText(EventCode.ENDPOINT_DOWN), 1024));
			}

			return;
		}

		resetActiveRequests();

		// Off the CommandCanvas the ping is dropped without touching popups.
		if (!(Z7Socrates.getCurrentScreen() instanceof CommandCanvas)) {
			pingRequest = null;
			return;
		}

		log.debug("Check email result:" + data);
		if (CommandCanvas.hasPopups()) {
			CommandCanvas.clearPopups();
		}

		pingRequest = null;
	}

	public final void onHide() {
		// Cancels the scheduled task by its sequence number before dropping the request.
		if (pingRequest != null) {
			TaskScheduler.getInstance().cancelTask(pingRequest.first);
		}

		pingRequest = null;
		resetActiveRequests();
		setData(null);
	}

	public final ValueHolder getModel() {
		return pingRequest;
	}

	public final int getCount() {
		return accountId;
	}

	public final void onSendFailed(CompositeId sender, Object message, byte status) {
		log.debug("[Z7Account] >> Send failed for PING " + message + " reason " + status);
		setConnectionState((byte) 2);
	}

	/**
	 * Sets up first and then errorCode 3; if the code was already 3, the pending transfers resume
	 * in setConnectionState, otherwise in setAccountState.
	 */
	public final void onSendSucceeded(CompositeId sender, Object message) {
		log.debug("[Z7Account] >> Send Succeeded for PING " + message);
		setConnectionState((byte) 1);
		this.setAccountState((byte) 3);
	}

	public final void onSendTimedOut(CompositeId sender, Object message) {
		LogViewer.getDefault().debug("[Z7Account] >> Send TIMEDOUT for PING" + message);
		setConnectionState((byte) 2);
	}

	/**
	 * These static helpers give other classes in the package access to the private session, ping
	 * request and counter.
	 */
	static AccountDataCache getSessionOf(MailAccount account) {
		return account.session;
	}

	static ValueHolder getPingRequestOf(MailAccount account) {
		return account.pingRequest;
	}

	static ValueHolder setPingRequestOf(MailAccount account, ValueHolder request) {
		return account.pingRequest = request;
	}

	static void incrementActiveOf(MailAccount account) {
		account.incrementActiveRequests();
	}
}
