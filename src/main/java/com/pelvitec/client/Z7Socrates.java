/*
 * Acts as the MIDlet entry point. startApp reads platform properties to decide minimizing,
 * autostart and self-start, then shows a splash form. It builds the account cache, transport
 * settings, sync session, handlers and push triggers, and either starts the provisioning wizard or
 * schedules this object when accounts already exist. onShow starts account services, can validate
 * the MSISDN over HTTP, moves to the mail list, and runs upgrade checks and background sync when
 * connected. A static instance and Display let static helpers switch screens and reach the stores.
 * Push registrations and a one-record "shutdown_store" carry alarm, autostart and trigger state
 * across launches.
 */
package com.pelvitec.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AccountCacheHolder;
import unnamed.AccountCallbacks;
import unnamed.AccountSetupScreen;
import unnamed.AccountStore;
import unnamed.ByteUtils;
import unnamed.CodecUtil;
import unnamed.CommandCanvas;
import unnamed.CommandListener2;
import unnamed.Commands;
import unnamed.CommonUtils;
import unnamed.CompositeId;
import unnamed.ConnectionManager;
import unnamed.DatagramHandler;
import unnamed.Dialog;
import unnamed.Form2;
import unnamed.IntObjectMap;
import unnamed.LogViewer;
import unnamed.MailAccount;
import unnamed.MailListScreen;
import unnamed.NackHandler;
import unnamed.ObjectList;
import unnamed.ProvisioningWizard;
import unnamed.PushSettings;
import unnamed.ResourceHandler;
import unnamed.Screen;
import unnamed.SendStatusListener;
import unnamed.SettingsDisplay;
import unnamed.SmsMessageHandler;
import unnamed.StringMap;
import unnamed.Strings;
import unnamed.SyncContentHandler;
import unnamed.SyncSession;
import unnamed.TaskScheduler;
import unnamed.TransportSettings;
import unnamed.UiHelper;
import unnamed.UpdateDownloader;
import unnamed.ValueHolder;

public class Z7Socrates extends MIDlet 
        implements Screen, CommandListener2, CommandListener {

	/**
	 * Network id passed to AccountCallbacks when startApp builds the scheduler.
	 */
	public static int relayNetworkId = 15;

	/**
	 * Is the client process in "paused" state.
	 */
	public boolean paused = true;

	/**
	 * Created lazily by continueToMainCanvas; checkForUpgrades does nothing while this is still
	 * null.
	 */
	public MailListScreen mainCanvas;
	
	/**
	 * Built in startApp; most methods read appModel.cache, so they need startApp to have got past
	 * model creation.
	 */
	public AccountCacheHolder appModel;

	private SyncSession messageRouter;
	
	private AccountCallbacks scheduler;

	private SyncContentHandler settingsHandler;
	
	private ResourceHandler eventHandler;

	private TransportSettings settingsStore;
	
	private ConnectionManager poller;
	
	/**
	 * Handler for SMS triggers.
	 */
	private SmsMessageHandler smsTrigger = null;

	/**
	 * Handler for Datagram triggers. 
	 */
	private DatagramHandler datagramTrigger = null;
	
	// Is the client initialized yet or not?
	private boolean started = false;		
	/**
	 * Cleared by onShow after its first pass to the main canvas, so later onShow calls skip MSISDN
	 * validation and the screen switch; accessed only through the synchronized isRunning and
	 * stopRunning.
	 */
	private boolean running = true;	
	
	private LogViewer logger = LogViewer.getDefault();

	public static PushSettings settings;
	
	/**
	 * Counter behind nextSequence; the first number handed out is 1.
	 */
	private static int sequence = 1;

	/**
	 * Set in the constructor and again in startApp; the static helpers all dereference it, so they
	 * need the MIDlet to exist first.
	 */
	private static Z7Socrates instance;
	private static Display display;

	/**
	 * 0 means no trigger; startApp sets 2 for an sms protocol, 1 for datagram and 3 for anything
	 * else.
	 */
	private int triggerType = 0;
	public final SendStatusListener context;
	/**
	 * Splash form built in startApp; the retry command in commandAction shows it again.
	 */
	private Form2 startScreen;

	// 25 hours 
	private static long upgradeCheckIntervalMs = (25*60*60*1000);
	
	/**
	 * True when the launch came from pending SMS or autostart push input or from a passed alarm
	 * time; onShow may then minimize after showing the list.
	 */
	public static boolean selfStarted = false;
	public static boolean alarmEnabled = false;
	public static boolean minimizable = false;
	private static boolean autostartable = false;
	
	/**
	 * Push URL prefixes matched with startsWith against registered connections;
	 * registerSmsTriggers appends a port number to smsProtocol.
	 */
	private static String autostartProtocol = "autostart://:";
	private static String smsProtocol = "sms://:";
	/**
	 * Read by destroyApp; shutDown(false) clears it so no wake-up alarm is registered on that
	 * exit.
	 */
	private static boolean alarmOnDestroy = true;
	private Displayable currentScreen;
	/**
	 * startApp sets its first value to a fresh sequence number before scheduling this object;
	 * getModel exposes it.
	 */
	private ValueHolder session = new ValueHolder();
	/** MSISDN used in http validation,
	 * set from PushSettings in onShow */
	public static String msisdn = null;

	/**
	 * Caches the Display and the instance so static methods can switch screens without a MIDlet
	 * reference.
	 */
	public Z7Socrates() {
		display = Display.getDisplay(this);
		instance = this;
		context = new SendStatusListener();
	}

	/**
	 * Provisions the connector list under key 36 through the resource handler and shows it,
	 * reusing the current settings screen or creating one. If key 27 holds at least one account,
	 * an AccountSetupScreen for the first entry goes in front and is told to return to the
	 * settings screen. Both possible screens must be Canvas instances for the cast below.
	 */
	public final void showServerMessage(IntObjectMap context)
	{
	    Displayable nextScreen;
		ObjectList listOfConnectors = context.getList(36);
		ObjectList listOfAccounts = context.getList(27); 
		
		eventHandler.provisionConnectors(listOfConnectors);
		if (instance.currentScreen instanceof SettingsDisplay)
		{
			SettingsDisplay display = (SettingsDisplay )instance.currentScreen;
			// Popups left from the previous state are removed before the reused screen switches
			// mode and resets.
			CommandCanvas.clearPopups();
			display.setMode( 1, listOfConnectors );
			display.initState();
			nextScreen = display;
		}
		else
		{
			nextScreen = new SettingsDisplay(appModel.cache, this, listOfConnectors);
		}			

		if ((listOfAccounts != null) && (listOfAccounts.size() >= 1)) {
			AccountSetupScreen accountScreen = new AccountSetupScreen(
					(IntObjectMap) listOfAccounts.get(0), true);
			accountScreen.setDisplayable(nextScreen);
			nextScreen = accountScreen;
		}
		Canvas canvas = (Canvas) nextScreen;
		
		canvas.repaint();
		setScreen(nextScreen,true);
	}

	/**
	 * Shows the mail list, creating it on first use. A non-null username means an account was just
	 * added: the last account in the cache list becomes active, a congratulation dialog naming the
	 * user is pushed, and autostart is registered when the platform allows it, none is registered
	 * yet and the settings ask for it. With null, the list is only reloaded and shown.
	 */
	public final void continueToMainCanvas(String username)
	{
		logger.debug("continuing to mainCanvas");
	    
	    if (mainCanvas==null)
	    {
	        mainCanvas = new MailListScreen(appModel, this);
	    }
        
		
		if (username != null) {
		    appModel.switchAccount(
		    		appModel.cache.getAccountList().size() - 1, null);
		}
		
		mainCanvas.reload();
		
		if (username != null) {
			Hashtable subst = new Hashtable();
			subst.put("{0}", username);
	
	        Dialog congrats = new Dialog(Strings.get("congrats_page.pt.title")+
	                "\n" + Strings.getFormatted("congrats_page.lb.text", 
	                        subst), 256);
	       	congrats.setCommands(Commands.okCommand, null);
	        CommandCanvas.pushPopup(congrats);
	        
	        if (autostartable && 
	        		!hasOutboundConnection(autostartProtocol) &&
	        		settings.autostart) {
	        	registerAutostart();
	        }
		}
		
		setScreen(mainCanvas,true);
	}

	public static Displayable getCurrentScreen() {
		return instance.currentScreen;
	}
	
	/**
	 * Screen changes should go through here so currentScreen, read by getCurrentScreen and
	 * repaintScreen, matches what the Display shows.
	 */
	public static void setScreen(Displayable next, boolean show) 
	{
		display.setCurrent(next);
		instance.currentScreen = next;
	}

	public static void showScreen(Displayable screen) {
		setScreen(screen, true);
	}

	/**  Application startup sequence. Called once.  */
	protected void startApp()
	{
		paused = false;

		// The brand value is in minutes: 1500 gives 1500 × 60000 = 90,000,000 ms, which is 25
		// hours. A non-numeric value throws here, before the try below.
		upgradeCheckIntervalMs = Integer.parseInt(
				Strings.get("settings.upgrade_check_interval_min"))*60000L;
		
		System.out.println("UPGRADE:"+upgradeCheckIntervalMs);
		
		try {
			// The started flag makes the whole initialisation run once, so resuming after pauseApp
			// does not rebuild the models.
			if (!started) {

				String jackKnifeSupport = System.getProperty(
						"com.sonyericsson.jackknifeopen");

				String platformClass = System.getProperty(
						"com.sonyericsson.java.platform");

				String platform = System.getProperty(
						"microedition.platform");
				
				// The vendor check is a case-insensitive substring match on microedition.platform.
				boolean sonyPlatform = 
					platform.toLowerCase().indexOf("sonyericsson")>=0;
				
				int majorVersionNumber = 0;
				int minorVersionNumber = 0;
				
				if ( platformClass != null )
				{
					try 
					{
						// Digits from start up to the first dot give the major number and the
						// trimmed rest gives the minor, so a tail reading "7.3" yields 7 and 3.
						// With no dot, the whole tail is the major number. Parse failures leave
						// both at 0.
						int start = CommonUtils.indexOfDigit(platformClass, 0);
						if (start >= 0)
						{
							int dot = platformClass.indexOf('.', start);
							
							majorVersionNumber = Integer.parseInt( 
											platformClass.substring(start, 
											dot>0 ? dot : 
												platformClass.length()));
	
							if (dot>0) {
								minorVersionNumber = Integer.parseInt( 
										platformClass.substring(dot+1).trim());
							}
						}
					}
					catch (NumberFormatException e){}				
				}
				
				// Minimizable needs a non-empty folding-phone property, or a vendor platform with
				// major version 6 or above. Autostart needs the same vendor with version 7 or
				// above.
				minimizable = (jackKnifeSupport != null && 
						jackKnifeSupport.length()>0) ||
				(majorVersionNumber >= 6 && sonyPlatform);
				
				autostartable = sonyPlatform && (majorVersionNumber >= 7);

				// hasInboundConnection only sees connections with input waiting, so this detects a
				// launch by SMS or autostart push; wokeFromAlarm covers alarm launches.
				selfStarted = hasInboundConnection(smsProtocol) ||
						hasInboundConnection(autostartProtocol) ||
							wokeFromAlarm();

				logger.info("Platform properties:");
				logger.info("Platform:        "+platform);
				logger.info("Java Platform:   "+platformClass);
				logger.info("Java version:    "+majorVersionNumber+"."+
													minorVersionNumber);
				logger.info("Minimizable:     "+minimizable);
				logger.info("Autostartable:   "+autostartable);
				logger.info("Self-started:    "+selfStarted);
				if (selfStarted) {
					logger.info("Autostarted:     "+
							hasInboundConnection(autostartProtocol));
					logger.info("Trigger started: "+
							hasInboundConnection(smsProtocol));
					logger.info("Alarm started:   "+
							wokeFromAlarm());
				}

				this.startScreen = new Form2();
				// Splash screen while starting:
				startScreen.setText(Strings.get("starting"), false);
				startScreen.addCommand(new Command("", Command.SCREEN, 2));
				startScreen.setTitle(Strings.get("starting"));
				startScreen.setTitleImage(UiHelper.loadTitleImage("brand"));
				setScreen(startScreen,true);
				logger.info("Starting Z7Socrates...");
	
				instance = this;
				// The loop body runs once: every path ends in break. The out-of-memory branch can
				// leave early, and started still becomes true afterwards.
				do {
					try {
						appModel = new AccountCacheHolder();
					} catch (OutOfMemoryError e) {
						logger.error("Z7Socrates.init(), Not Enough Memory");
						Alert alert = new Alert(Strings.get("error"),
								Strings.get("notEnoughMemory"), null, AlertType.ERROR);
						alert.setTimeout(Alert.FOREVER);
						alert.addCommand(Commands.exitCommand);
						alert.setCommandListener(this);
						setScreen(alert,true);
						break;
					}
					
					settingsStore = new TransportSettings( appModel.cache );
					logger.debug("settings got");

					if ("1".equals(Strings.get("push.j2me.enable_trigger"))) {
						if (smsProtocol != null) {
							String protocol = smsProtocol.toLowerCase();
							if (protocol.startsWith("sms")) {
								triggerType = 2;
							} else if (protocol.startsWith("datagram")) {
								triggerType = 1;
							} else {
								triggerType = 3;
							}
	
						}
						// hasOutboundConnection lists every registered push entry, so registration
						// is attempted only if no sms entry exists yet. A failed registration
						// pushes a dialog, but startup continues.
						if (!hasOutboundConnection(smsProtocol)) 
						{
							
							if (!registerSmsTriggers()) {
								CommandCanvas.pushPopup(
										new Dialog(
												Strings.get("push.no_sms_push_text"),
												1024));
							}
						}
						else
						{
							logger.debug("SMS triggers already registered, type:"
									+
																	triggerType);
						}
					} else {
						logger.info("No SMS triggers enabled in brand");
					}
	
					// True when accounts are stored. With none, the wizard is set to stage -1 and
					// advanced to its first stage before being shown.
					boolean showLoginScreen = appModel.cache.getAccountList().size() > 0;
					if (!showLoginScreen) {
						ProvisioningWizard wizard = new ProvisioningWizard(this);
						wizard.stage = -1;
						wizard.stage = wizard.nextStage();
						wizard.showCurrentStage();
					}

					// Instantiate & store the sync objects.
					messageRouter = new SyncSession( null, null, settingsStore);
					poller = new ConnectionManager(messageRouter, appModel.cache);
					scheduler = new AccountCallbacks( messageRouter, settingsStore, relayNetworkId, poller);
					settingsHandler = new SyncContentHandler(messageRouter);
					eventHandler = new ResourceHandler(messageRouter, settingsStore);

					// Register the message handlers
					messageRouter.globalHandler((byte)0, (short)256, settingsHandler);
					messageRouter.globalHandler((byte)0, (short)6, eventHandler);
					messageRouter.setObserver( new NackHandler() );

					// The SMS listener uses the port that registerSmsTriggers saved in
					// settings.sequence.
					if (triggerType == 2) {
						smsTrigger = new SmsMessageHandler(this, settingsStore, settings.sequence);
						smsTrigger.open();
					} else if (triggerType == 1) {
						datagramTrigger = 
								new DatagramHandler(this, settingsStore, settings.sequence);
						datagramTrigger.startListening();
					}
									
					// Only the existing-accounts path schedules this object; the wizard path
					// relies on the wizard instead.
					if (showLoginScreen ) {
						session.first = nextSequence();
						TaskScheduler.getInstance().schedule( this );
					}
					break;
				} while (true);
				started = true;
			}

		} catch (SecurityException e) {
			// A SecurityException during setup leaves the user with a dialog that offers only
			// exit.
			Dialog dlg = null;
			logger.error("Z7Socrates.startApp, p_init=true",e);
			dlg = new Dialog(Strings.get("notAllowedtoRead"),4096);
			dlg.setCommands(Commands.exitCommand,null);
			CommandCanvas.pushPopup(dlg);
			e.printStackTrace();
		
		} catch (Exception e) {
			logger.error("Z7Socrates.startApp, p_init=true",e);
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
		paused = true;
	}
	
	public final void exit() {
		shutDown(true);
	}
	
	/**
	 * Records whether destroyApp should register a wake-up alarm, then tears down and notifies the
	 * platform. exit passes true; the help-dialog path in onCommand passes false.
	 */
	public final void shutDown( boolean setAlarm ) {
	    logger.trace("shutDownApplication() and notifyDestroyed();");
	    alarmOnDestroy = setAlarm;
	    destroyApp( true );
	    notifyDestroyed();
	} 
	
	/**
	 * Persists a next-launch alarm when asked and accounts exist, then stops background work once.
	 */
	public void destroyApp(boolean unconditional) {
		logger.trace("destroyApp()");
		if (alarmOnDestroy) {
			instance.logger.debug("Registering alarm...");
			if (instance.getStore().getAccountList().size() <= 0) {
				instance.logger.debug("No accounts - no alarm");
			} else {
				try {
					String alarmTime = Strings
							.get("client.j2me.autostart_timer_hours");
					instance.logger.debug("Alarm properties :" + alarmTime);
					// The brand value is in hours: 24 gives 24 × 3,600,000 = 86,400,000 ms. Zero
					// skips both the alarm and persisting it; a non-numeric value falls into the
					// catch below.
					long timerLength = Long.parseLong(alarmTime) * 60 * 60 * 1000L;
					if (timerLength != 0) {
						long registeredTime = System.currentTimeMillis()
								+ timerLength;
						long previous = 0;
						try {
							// registerAlarm returns the previously registered time, or 0 when
							// there was none; the value is kept only for logging.
							previous = PushRegistry
								.registerAlarm("com.pelvitec.client.Z7Socrates",
										registeredTime);
						} catch (ConnectionNotFoundException e) {
							// A platform without alarm launches refuses it; the time is still recorded.
							instance.logger.debug("Alarm refused: " + e);
						}

						instance.logger
								.debug("Alarm registered succesfully. Prev time was "
										+ new Date(previous)
										+ " next is:"
										+ new Date(registeredTime));
						// Save the alarm time to the record store

						String timeStamp = Long.toString(registeredTime);

						instance.logger
								.trace("Persisting alarm registration time..."
										+ registeredTime);
						// The time is stored as decimal text in record 1, added on first use and
						// overwritten later. wokeFromAlarm compares it with the clock at the next
						// launch.
						RecordStore rs = RecordStore.openRecordStore(
								"shutdown_store", true);
						byte[] preg = timeStamp.getBytes();
						if (rs.getNumRecords() == 0) {
							rs.addRecord(preg, 0, preg.length);
						} else {
							rs.setRecord(1, preg, 0, preg.length);
						}
						rs.closeRecordStore();
						instance.logger.trace("...Persisting done.");
					}
				} catch (Exception e) {
					instance.logger.debug("Alarm registration RS failed "
							+ e.toString());
				}
			}
		}
		// connectionsDisabled makes this teardown happen once. The first call stops the scheduler,
		// flushes the cache, and closes the streams and triggers. Failures are swallowed so
		// destruction still completes.
		if (!ConnectionManager.connectionsDisabled) {
			TaskScheduler.getInstance().shutdown();
			ConnectionManager.connectionsDisabled = true;
			try {
				appModel.cache.flushAll();
				poller.closeStreams();
			} catch (Exception e) {
			}
			try	{
				if ( datagramTrigger != null) {
					datagramTrigger.stopListening();
				}
				if ( smsTrigger != null) {
					smsTrigger.close();
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Starts an update check through a SettingsDisplay when sync is flagged or more than
	 * upgradeCheckIntervalMs has passed since the saved timestamp. With a 90,000,000 ms interval
	 * and the timestamp at T, a call at T + 90,000,001 checks.
	 */
	public final void checkForUpgrades() {
		if ((settings.timestamp != 0) && (mainCanvas != null)) {

			long currentTime = System.currentTimeMillis();

			if (settings.needsSync || 
					(currentTime - settings.timestamp > upgradeCheckIntervalMs)) {

				logger.debug("Checking for upgrades");
				// The timestamp is saved before the check, so a check that fails is not retried
				// until the next interval.
				settings.timestamp = currentTime;
				appModel.cache.saveSettings(settings);
				SettingsDisplay display = 
					new SettingsDisplay( appModel.cache, this);
				display.setPendingTask( this );
				display.checkForUpdates();
				}
			} 
			else 
			{
				// A zero timestamp is only set to now and saved, so the first real check waits one
				// full interval.
				if (settings.timestamp == 0) 
				{
					settings.timestamp = System.currentTimeMillis();
					appModel.cache.saveSettings(settings);
				}
			}
	}
	
	/**
	 * Setting a null current Displayable asks the platform to put the MIDlet in the background;
	 * this is done only where startApp found the device minimizable.
	 */
	public static void minimize() {
		if (minimizable) {
			display.setCurrent(null);
		}
	}

	/**
	 * Registers the SMS push connection on the first free port, starting at the brand port or 4010
	 * if that value is not numeric. The chosen port is saved in settings.sequence. An unsupported
	 * protocol or a security refusal stops at once; an IOException moves on to the next port.
	 */
	private static boolean registerSmsTriggers() {
		
		instance.logger.debug("Registering SMS Triggers...");
		try {
			int port = 4010;
			try {
				port = Integer.parseInt(Strings
						.get("push.trigger_port"));
			} catch (NumberFormatException e) {
				instance.logger.warn(
						"Incorrectly formatted SMS trigger port: '"+
						Strings.get("push.trigger_port") +
									"' using default:" + port);
			}			

			// Exclusive bound: starting at 4010, ports 4010 to 4996 are tried, 987 in all.
			int maxPort = port + 987;
			boolean registered = false;
			for (int tryPort = port; tryPort < maxPort; tryPort++) {
				try {
					instance.logger.debug("Trying port:" + tryPort);
					PushRegistry.registerConnection(smsProtocol + tryPort,
							"com.pelvitec.client.Z7Socrates", "*");
					settings.sequence = tryPort;
					instance.appModel.cache.saveSettings(settings);
					registered = true;
					break;
				} catch (ConnectionNotFoundException e) {
					instance.logger
							.error("SMS Triggers not supported with protocol '" +
									smsProtocol + "'");
					return false;
				} catch (IOException e) {
					// Port in use or other I/O failure; try the next one.
				}
			}
			if (!registered) {
				instance.logger
						.error("No port available for SMS Triggers with protocol '" +
								smsProtocol + "'");
				return false;
			}
			instance.logger
					.debug("SMS Triggers registered to port:" + settings.sequence);
		} catch (SecurityException e) {
			instance.logger
					.error("Not allowed to register SMS Triggers with protocol '" +
							smsProtocol + "'");
			return false;
		}
		
		catch (Exception e) 
		{
			instance.logger
					.error("Unexpected error with SMS Triggers registration",
							e);
			return false;
		}
		return true;
		
		
	}

	/**
	 * Returns true when record 1 of shutdown_store holds a time not later than now. A missing
	 * record, a missing store or unparsable text logs and returns false. Opening with create true
	 * leaves an empty store behind.
	 */
	private static boolean wokeFromAlarm() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("shutdown_store",
					true);
			byte[] preg = rs.getRecord(1);

			String timeStamp = "";
			timeStamp = new String(preg);
			long time = Long.parseLong(timeStamp);
			instance.logger
					.trace("Previously scheduled startup time was "
							+ new Date(time));

			rs.closeRecordStore();

			if (time > System.currentTimeMillis())
				return false;
			else
				return true;
		} catch (Exception e) {
			instance.logger
					.debug("Alarm shutdown RS or time not found: "
							+ e.toString());
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e2) {
				}
			}
			return false;
		}
	}

	/**
	 * Returns true when autostart was already registered or registers now; any refusal or error
	 * returns false after logging.
	 */
	private static boolean registerAutostart() {
		instance.logger.debug("Registering autostart...");
		if (hasOutboundConnection(autostartProtocol)) {
			instance.logger.debug("Autostart already registered");
			return true;
		}
		try {
			PushRegistry.registerConnection(autostartProtocol,
					"com.pelvitec.client.Z7Socrates", "*");
		} catch (SecurityException e) {
			instance.logger
					.debug("Not allowed to register autostart with protocol '" +
							autostartProtocol + "'");
			return false;
		} catch (ConnectionNotFoundException e) {
			instance.logger
					.debug("Autostart not supported with protocol '" +
							autostartProtocol + "'");
			return false;
		} catch (Exception e) {
			instance.logger.error(
					"Unexpected error with autostart registration",
					e);
			return false;
		}
		instance.logger.debug("Autostart registered.");
		return true;
	}

	public static void unregisterAutostart() {
		instance.logger.debug("Unregistering autostart...");
		try {
			if (PushRegistry.unregisterConnection(autostartProtocol)) {
				instance.logger.debug("Autostart unregistered.");
			} else {
				instance.logger.debug("Autostart unregister failed.");
			}
		} catch (Exception e) {
			instance.logger
					.debug("Autostart unregistering threw exception: "
							+ e.toString());
		}
	}

	/**
	 * listConnections(false) returns every push connection registered for the suite, matched here
	 * by URL prefix.
	 */
	private static boolean hasOutboundConnection(String protocol) {
		String[] list = PushRegistry.listConnections(false);
		for (int i = 0; i < list.length; i++) {
			if (list[i].startsWith(protocol)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * listConnections(true) returns only connections with input waiting, so a match means that
	 * push source launched or woke the MIDlet.
	 */
	private static boolean hasInboundConnection(String protocol) {
		String[] list = PushRegistry.listConnections(true);
		for (int i = 0; i < list.length; i++) {
			if (list[i].startsWith(protocol)) {
				return true;
			}
		}
		return false;
	}

	/* Public */
	public final int getTriggerType() {
		return triggerType;
	}

	public static int getSmsPort() {
		return settings.sequence;
	}

	public final SyncSession getMessageRouter() {
		return messageRouter;
	}

	/**
	 * Synchronized so concurrent callers never get the same number; returns 1, 2, 3 and so on.
	 */
	public static synchronized Integer nextSequence() {
		return new Integer(sequence++);
	}

	public static Z7Socrates getInstance() {
		return instance;
	}

	/**
	 * Null until startApp creates the model.
	 */
	public final AccountStore getStore() {
		return (appModel == null) ? null : appModel.cache;
	}

	public final AccountCacheHolder getAppModel() {
		return appModel;
	}

	public final AccountCallbacks getScheduler() {
		return scheduler;
	}

	public final ConnectionManager getPoller() {
		return poller;
	}

	public final ResourceHandler getEventHandler() {
		return eventHandler;
	}

	public final void onHide() 
	{
	}

	public final void setData( Object data) {
	}

	public final TransportSettings getSettingsStore() {
		return this.settingsStore;
	}

	public final ValueHolder getModel() {
		return session;
	}

	public final int getCount() {
		return 0;
	}

	private synchronized boolean isRunning() {
		return running;
	}

	private synchronized void stopRunning() {
		running = false;
	}

	/**
	 * Starts the background activities of the accounts and validates the
	 * MSISDN first if configured to do so.
	 */
	public final void onShow() 
	{
	    // initServices runs for every account on each onShow call, before any connection check.
	    ObjectList accounts = appModel.cache.getAccountList();
	    for (int i = 0; i < accounts.size() ; i++  ) {
	        MailAccount account = (MailAccount)accounts.get(i);
	        account.initServices();
	    }
		boolean checkedIn = poller.isConnected(false);
		
		// Validation happens only when the brand selects http with at-startup "1", only on the
		// first pass, and not when pending SMS push input launched the MIDlet.
		if ("http".equals(Strings.get(
					"general.msisdn_validation_protocol")) &&
				("1".equals(Strings.get(
						"general.msisdn_validation_at_startup"))) &&
					isRunning() && !hasInboundConnection(smsProtocol)) {
			
			msisdn = settings.msisdn;
			// On failure, an exit/retry form replaces the screen and the method returns before the
			// main canvas and syncing. Retry schedules this object again.
			if (!validateMsisdn()) {
				
				Form2 f = new Form2();
				Image logo;
				if ((logo = UiHelper.loadTitleImage( "brand" )) == null)
				{
					f.setTitle(Strings.get("j2me.jad.midlet_name"));
				} 
				else
				{
					
					f.setTitleImage(logo);
				}
				f.setText(Strings.get("landing_page_error"), false);
				f.addCommand(Commands.exitCommand);
				f.addCommand(Commands.retryCommand);
				
				
				f.setCommandListener(this);
				setScreen(f, true);
				return;
			}
		}

		if (isRunning()) 
		{
			continueToMainCanvas(null);
			// After a self-started launch with shutdownAfterStart set and no popups open, the app
			// goes to the background right after showing the list.
			if (selfStarted && settings.shutdownAfterStart
					&& !CommandCanvas.hasPopups()) {
				minimize();
			}
			stopRunning();
		}
		
		// checkedIn was read before validation; upgrade checks, endpoint pings, background sync
		// and the push-state check run only when it was true.
		if (checkedIn) {
			checkForUpgrades();
			
		    for (int i = 0; i < accounts.size() ; i++  ) {
		        MailAccount account = (MailAccount)accounts.get(i);
		        account.pingEndpoint();
		        account.startBackgroundSync();
		    }

			poller.checkPushState();
		}
	}

	/**
	 * The version number is appended as decimal text to the download.url string. lastRunTime and
	 * label are cleared and saved before the downloader thread starts.
	 */
	public final void startUpdateDownload(long version) {
		String baseutl = Strings.get("download.url");
		String url = baseutl + version;
		logger.info("Update client with URL: " + url);

		settings.lastRunTime = 0;
		settings.label = "";
		getStore().saveSettings(settings);

		new UpdateDownloader(this, url).start();
	}

	public static void repaintScreen() {
		// Only CommandCanvas screens are repainted; any other current screen is left alone.
		if (instance.currentScreen instanceof CommandCanvas) {
			CommandCanvas now = (CommandCanvas) instance.currentScreen;
			now.repaint();
		}

	}

	/**
	 * Takes the first non-null of five vendor and generic IMEI properties, checked in order.
	 * Without one, it concatenates the MSISDN from freshly loaded settings with
	 * microedition.platform.
	 */
	public final String getHardwareId() 
	{
		String hdwords = null;
		if (System.getProperty("com.sonyericsson.imei")!=null){
			hdwords= System.getProperty("com.sonyericsson.imei");
		}
		
		else if (System.getProperty("com.nokia.mid.imei")!=null)
		{
			hdwords=System.getProperty("com.nokia.mid.imei");
		}
		else if (System.getProperty("phone.imei")!=null)
		{
			hdwords=System.getProperty("phone.imei");
		}
		else if (System.getProperty("IMEI")!=null)
		{
			hdwords=System.getProperty("IMEI");
		}
		else if (System.getProperty("imei")!=null)
		{
			hdwords=System.getProperty("imei");
		}
			
		if (hdwords == null)
			hdwords = appModel.cache.loadSettings().msisdn + 
					System.getProperty("microedition.platform");
		
		logger.debug("Hardware id :" + hdwords);
		return hdwords;
	}
	
	/**
	 * Reads to end of stream and decodes with the platform default encoding. A null stream gives
	 * an empty string; an IOException keeps what was read so far.
	 */
	private static String readStream(InputStream is) 
	{
		if (is==null) {
			return "";
		}
		
		byte[] tmp = new byte[1024];
		byte[] data = new byte[0];
		int count = 0;
		try {
			instance.logger.trace("Reading InputStream into a String, IS.available?" + 
														is.available());
			while ((count = is.read(tmp)) != -1) {
				instance.logger.trace("Read "+count+" bytes:\n"+
						ByteUtils.toHexDump(tmp, 0, count));
				// Each chunk grows the buffer by a fresh copy: chunks of 1024 and then 300 bytes
				// give arrays of 1024 and then 1324 bytes.
				byte[] data2 = new byte[data.length + count];
				System.arraycopy(data, 0, data2, 0, data.length);
				System.arraycopy(tmp, 0, data2, data.length, count);
				data = data2;
				instance.logger.trace("Now read "+data.length+
						" bytes total, more?" + is.available());
			}
		} catch (IOException e) {
			instance.logger.debug(
				"IOException while reading InputStream to a String," +
					" ignoring & returning what read this far", e);
		}
		String res = new String(data);
		instance.logger.trace("Data read now:\n"+
				ByteUtils.toHexDump(data, 0, data.length)+
					"\nAs string: '"+res+"'");
		return res;
	}
	
	/**
	 * Builds a code from a random byte and the relay address, then validates by protocol: sms
	 * sends the code and returns true without waiting, and http requests it and parses the reply.
	 * Any other protocol value returns true.
	 */
	public static boolean validateMsisdn() 
	{
		String validationMethod = 
			Strings.get("general.msisdn_validation_protocol");
		
		// The first byte is the random value; each of the 8 address bytes is XORed with it. For
		// example, rand 0x5A with address byte 0x01 stores 0x5B.
		byte rand = (byte) new Random().nextInt();
		CompositeId rcid = instance.settingsStore.relayAddress;
			byte[] buf = new byte[9];
			buf[0] = rand;
			byte[] rcAdd = new byte[8];
			rcid.writeTo( rcAdd , 0);
			for (int i = 0 ; i < 8 ; i ++) {
				buf[i+1] = (byte) (rcAdd[i] ^ rand);
			}

		String code = CodecUtil.decodeToString(buf);

		
		String response = null;
		if ("sms".equals(validationMethod)) 
		{
			String phone = Strings.get("general.validation_phonenumber");
			String sms = Strings.get("general.validation_keyword") + " " + code;
			CommonUtils.sendSms(phone, sms);
			return true;
		}		
		else if ("http".equals(validationMethod)) 
		{
			String url = Strings.get("general.msisdn_validation_url");
			
			// Each round opens url plus the encoded code, so after a redirect url must end exactly
			// where the code is to be appended.
			boolean redir = true;
			String formatted = CommonUtils.urlEncode(code);
			HttpConnection conn = null;
			InputStream is = null;
			
			try {
				while (redir) {
					redir = false;
					instance.logger.info("MSISDN validation request to: " + url+formatted);
					conn = (HttpConnection) Connector.open(url + formatted);
					conn.setRequestMethod("GET");
					// The msisdn header is added only when the static msisdn, copied from settings
					// in onShow, is not blank.
					if ((msisdn != null) && (msisdn.trim().length() > 0)) {
						instance.logger.debug("Adding MSISDN to request property: '" + 
																	msisdn+"'");
						conn.setRequestProperty("msisdn", msisdn);
					}
					int rc = conn.getResponseCode();
					instance.logger.info("HTTP Response: " + rc + " "+conn.getResponseMessage());
					switch (rc) {
					case HttpConnection.HTTP_OK: 
						is = conn.openInputStream();
						response = readStream(is);
						instance.logger.debug("Response received:\n" + response);
						is.close();
						conn.close();
						break;
					// 301, 307, 302 and 303 are all handled the same way: follow Location.
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_TEMP_REDIRECT: 
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
						redir = true;
						String nextUrl = conn.getHeaderField("Location");
						instance.logger.info("HTTP response (" + rc + 
									") is a redirect to Location:"+ nextUrl);
						// A redirect without a Location header fails validation.
						if (nextUrl == null) {
							conn.close();
							return false;
						}
						String testUrl = "://";
						int startUrl = url.indexOf(testUrl) + testUrl.length();
						// A path-only Location such as "/v?c=" becomes the connection's protocol,
						// "://", host and that path.
						if (nextUrl.startsWith("/")) {
							String host = conn.getHost();
							String protocol = conn.getProtocol();
							if (!protocol.endsWith(testUrl)) {
								protocol += testUrl;
							}
							nextUrl = protocol + host + nextUrl;
							instance.logger.debug(" ...after path concat: " + nextUrl);
						}
						// Still without a scheme, the Location gets the current URL's prefix up to
						// and including "://"; startUrl is the index just past it.
						if (nextUrl.indexOf(testUrl) == -1) {
							nextUrl = url.substring(0, startUrl) + nextUrl;
							instance.logger.debug(" ...after protocol concat: " + nextUrl);
						}
						// A Location without a query keeps the current connection's query.
						if (nextUrl.indexOf("?") == -1 && conn.getQuery() != null) {
							nextUrl += "?" + conn.getQuery();
							instance.logger.debug(" ...after query concat: " + nextUrl);
						}
						if (!nextUrl.endsWith("=") && nextUrl.indexOf("=") != -1) {
							// trim value
							nextUrl = nextUrl.substring(0, nextUrl.indexOf("=") + 1);
							instance.logger.debug(" ...after content value cut: " + nextUrl);
						}
						url = nextUrl;
						instance.logger.debug("Redirecting to: " + url);
						conn.close();
						break;
					// Any other status code fails validation after closing the connection.
					default:
						instance.logger.debug("Http validation failed, unhandled response code: " + rc);
						conn.close();
						return false;
					}
	
				}
			} catch (Exception e) {
				instance.logger.error("Exception while sending HTTP Validation", e);
				try {
					if (is != null) {
						is.close();
					}
				} catch (IOException e2) {
				}
				try {
					if (conn != null) {
						conn.close();
					}
				} catch (IOException e2) {
				}
				return false;
			}

			// A line like "errorcode: 3" yields 3, and validation fails. An unparsable value gives
			// -1, and no marker leaves 0.
			int errorCode = 0;
			String errorCodeStr = "errorcode:";
			int errorCodeIndex = response.toLowerCase().indexOf(errorCodeStr);
			if (errorCodeIndex != -1) {
				int valueStart = errorCodeIndex + errorCodeStr.length();
				int valueEnd = response.indexOf("\n", valueStart);
				if (valueEnd == -1) {
					valueEnd = response.length();
				}
				try {
					errorCode = Integer.parseInt(response.substring(valueStart, valueEnd).trim());
				} catch (Exception e) {
					errorCode = -1;
					instance.logger.debug("error code reading error", e);
				}
			}

			// Takes the first run of digits: in "OK 4467\n", start 3 and end 7 give "4467". A
			// start of 0 or less reads from 0, and an end of 0 or less reads to the end.
			if(response != null && errorCode == 0) {
				int msisdnStart = CommonUtils.indexOfDigit(response, 0);
				int msisdnEnd = CommonUtils.indexOfNonDigit(response, msisdnStart);
				// This local msisdn hides the static field, which is not changed here. Only
				// settings.msisdn is updated, and only in memory.
				String msisdn = response.substring((msisdnStart > 0 ? msisdnStart : 0), 
						(msisdnEnd > 0 ? msisdnEnd : response.length()));
				if (msisdn.length() > 0) {
					instance.logger.info("Validated MSISDN over HTTP: '" + msisdn + 
																	"' old was: '" + settings.msisdn + "'");
					settings.msisdn = msisdn;
					return true;
				}
				instance.logger.info("Validation failed over HTTP; No msisdn found from response");
				return false;
			} 
			instance.logger.info("MSISDN validation failed (" + errorCode + 
																					") with response from server: '" + response + "'");
			return false;
		} 

		return true;
	}

	/**
	 * Exit shuts down with an alarm; retry schedules this object again and shows the splash form
	 * while it runs.
	 */
	public void commandAction(Command c, Displayable arg1) {
		if (c == Commands.exitCommand) {
			exit();
		} else if (c == Commands.retryCommand) {
			TaskScheduler.getInstance().schedule(this);
			setScreen(startScreen,true);
		}
	}

	/**
	 * Fills placeholders {0} to {4} in the help URL with the given URL, brand id, the locales and
	 * platform_model properties, and microedition.platform.
	 */
	public static void openHelpUrl(String url) {
		
		Hashtable data = new StringMap();
		data.put("{0}", url);
		data.put("{1}",settings.brandId);
		data.put("{2}",instance.getAppProperty("locales")); 
		data.put("{3}",instance.getAppProperty("platform_model"));
		data.put("{4}",System.getProperty("microedition.platform"));
		 
		String urlws = Strings.getFormatted("general.help_url", data); 
		boolean loopbackOccured = false;
		try {
			// A true result from platformRequest means the MIDlet must exit before the request is
			// handled. The dialog's primary command reaches onCommand, which shuts down without an
			// alarm.
			if (loopbackOccured = instance.platformRequest(urlws)){
				Dialog dlg = new Dialog(Strings.get("appNeedsToBeClosed"),
                        		32);
				dlg.parentListener = instance;
				CommandCanvas.pushPopup(dlg);
			}
		} catch (ConnectionNotFoundException e) {
			String message = "GoURL Failed. "+e.getMessage();
			LogViewer.getDefault().debug(message, e);
		}
	}

	/**
	 * The primary command shuts down without registering an alarm; any other command just closes
	 * the dialog.
	 */
	public final void onCommand(Command c, Dialog obj) {
		if (c == obj.primaryCommand) {
			shutDown(false);
		} else {
			CommandCanvas.popPopup(obj);
		}
	}

	public static LogViewer getLogger(Z7Socrates socrates) {
		return socrates.logger; 
	}

}
