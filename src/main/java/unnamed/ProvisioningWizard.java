/*
 * Runs the setup wizard as a state machine over the STAGE_ constants. showCurrentStage builds the
 * page for the current stage, and commandAction reads that page's input, moves stage with
 * nextStage or previousStage, then shows the result. The relay host and port come from application
 * properties, with saved settings taking precedence. After the phone-number stage, the wizard
 * registers itself as the pending task of a SettingsDisplay and calls checkForUpdates. onShow,
 * onHide and setData then handle the connection result, the profile and provisioning requests, and
 * the server reply. A ValueHolder carries the scheduled sequence number and a status value shared
 * by these methods.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class ProvisioningWizard
		implements Commands, Screen, CommandListener {

	private LogViewer logger = LogViewer.getInstance();
	
	/**
	 * Stage order lives in nextStage and previousStage, which return -1 for stages they do not
	 * map.
	 */
	static final int STAGE_ACCEPT_LICENSE = 0;
	static final int STAGE_SHOW_WARNING = 1;
	static final int STAGE_RELAY_SETTINGS = 2;

	static final int STAGE_CONNECT = 3;
	static final int STAGE_INPUT_PHONE_NUMBER = 4;
	static final int STAGE_PUSHTEST_SUCCESSFUL = 5;
	static final int STAGE_CHECK_MSISDN = 6;
	static final int STAGE_CHECK_MSISDN_FAILED = 7;
	static final int STAGE_ENTER_CODE = 8;
	static final int STAGE_WAIT_ACCOUNT_CREATE = 9;
	static final int STAGE_INITIAL = -1;

	static final int STAGE_DONE = 99;

	/**
	 * Starts at 0, STAGE_ACCEPT_LICENSE, because it is never explicitly initialised.
	 */
	public int stage;
	private ContactInfoPage currentForm;
	private Form2 textPage;
	private Z7Socrates midlet;
	private String host = "";
	private int port = 0;
	private String msisdn = "";

	/**
	 * null and -1 mean the property is absent; when both are set, nextStage skips the relay
	 * settings page.
	 */
	private String configuredHost = null;
	private int configuredPort = -1;

	private Image brandImage;
	private String validationCode = null;
	private SettingsDisplay relaySession;
	/**
	 * first holds the sequence number used to schedule, cancel and tag requests. setData ignores a
	 * reply once the value has been set to 3 by onHide.
	 */
	private ValueHolder provisionTask;

	public ProvisioningWizard(Z7Socrates midlet) {
		this.midlet = midlet;
		this.configuredHost = midlet.getAppProperty("relay_host");

		if (this.configuredHost != null) {
			this.host = configuredHost;
		}

		try {
			// parseInt also throws NumberFormatException for a null string, so a missing property
			// leaves -1.
			this.configuredPort = Integer.parseInt(midlet
					.getAppProperty("relay_port"));
		} catch (NumberFormatException e) {
			// Ignore.
		}

		if (this.configuredPort > 0) {
			this.port = configuredPort;
		}

		// Saved non-empty host and non-zero port override the application property values.
		PushSettings settings = midlet.getStore().loadSettings();

		this.msisdn = settings.msisdn;
		
		if (!settings.relayHost.equals("")) {
			this.host = settings.relayHost;
		}

		if (settings.relayPort != 0) {
			this.port = settings.relayPort;
		}

		brandImage = UiHelper.loadTitleImage("brand");
	}

	/**
	 * INPUT_PHONE_NUMBER (when it shows no page) and WAIT_ACCOUNT_CREATE break out of the switch
	 * to reach the relay session code below. Every other case returns.
	 */
	public void showCurrentStage() {
		switch (stage) {
		case STAGE_ACCEPT_LICENSE:
			textPage = new Form2();
			showTextPage(Strings.get("license_page.tb.text"),
					acceptLicenseCommand, declineLicenseCommand);
			return;

		case STAGE_SHOW_WARNING:
			textPage = new Form2();
			showTextPage(Strings.get("sms_warning_page.tb.text"), okCommand,
					cancelCommand);
			return;

		case STAGE_RELAY_SETTINGS: {
			Hashtable props = new Hashtable();
			props.put("host", host == null ? "" : host);
			props.put("port", new Integer(port));
			currentForm = new ContactInfoPage(this, props);
			currentForm.setCommandListener(this);
			Z7Socrates.showScreen(currentForm);
			return;
		}

		case STAGE_CONNECT: {
			// nothing to do here
			return;
		}

		case STAGE_INPUT_PHONE_NUMBER: {
			String msisdnValidationProtocol = Strings.getOrDefault(
					"general.msisdn_validation_protocol", null, null);

			boolean smsValidationSupported = "sms"
					.equals(msisdnValidationProtocol);

			boolean smsValidation_7_3Supported = smsValidationSupported
					&& "1".equals(Strings.get("j2me.sms_validation_7.3_hack"));

			// Validation by http, or by sms with the hack flag "1", shows the landing page under
			// STAGE_CHECK_MSISDN. Otherwise the editable phone form is shown if configured, or the
			// wizard falls through to waiting for the account.
			if ("http".equals(msisdnValidationProtocol)
					|| (smsValidationSupported && smsValidation_7_3Supported)) {
				stage = STAGE_CHECK_MSISDN;
				textPage = new Form2();
				showTextPage(Strings.get("landing_page_text"), okCommand,
						cancelCommand);
				return;
			} else if ("1".equals(Strings
					.get("client.show_msisdn_input_screen"))) {
				showPhoneForm(true);
				return;
			}

			// no number to ask for: connect to the relay right away
			stage = STAGE_WAIT_ACCOUNT_CREATE;
			break;
		}

		case STAGE_WAIT_ACCOUNT_CREATE: {
			break;
		}

		case STAGE_DONE: {
			CommandCanvas.pushPopup(new Dialog(Strings.get("connecting"), this));
			startProvisioning();
			return;
		}

		default:
			return;
		}

		// Created lazily and reused until onHide detaches it.
		if (relaySession == null) {
			relaySession = new SettingsDisplay(Z7Socrates.getInstance()
					.getStore(), Z7Socrates.getInstance());
		}

		synchronized (relaySession) {
			// A saved port of 0 means no relay has been stored yet, so the wizard's values are
			// saved before the check runs.
			if ((Z7Socrates.settings).relayPort == 0) {
				(Z7Socrates.settings).relayHost = this.host;
				(Z7Socrates.settings).relayPort = this.port;
				midlet.getStore().saveSettings(Z7Socrates.settings);
			}
			relaySession.setPendingTask(this);
			relaySession.checkForUpdates();
		}
	}

	public void startProvisioning() {
		// Each call gets a fresh holder with a new sequence number, then schedules this wizard.
		provisionTask = new ValueHolder();
		provisionTask.first = Z7Socrates.nextSequence();
		TaskScheduler.getInstance().schedule(this);
	}

	private void showTextPage(String body, Command ok, Command cancel) {
		// Uses the brand image as the title when it loaded, otherwise the midlet name; cancel may
		// be null.
		if (brandImage == null) {
			this.textPage.setTitle(Strings.get("j2me.jad.midlet_name"));
		} else {
			this.textPage.setTitleImage(brandImage);
		}

		this.textPage.setText(body, false);
		this.textPage.addCommand(ok);
		if (cancel != null) {
			this.textPage.addCommand(cancel);
		}
		this.textPage.setCommandListener(this);
		Z7Socrates.showScreen(this.textPage);
	}

	private void showPhoneForm(boolean forceEdit) {
		Hashtable props = new Hashtable();

		// msisdn : could be the specified number
		// editable: mutable or not
		props.put("phone", msisdn);

		props.put("editable", new Boolean(forceEdit));
		currentForm = new ContactInfoPage(this, props);

		currentForm.setProgress(3, 1);
		currentForm.setCommandListener(this);
		Z7Socrates.showScreen(currentForm);
	}

	private void showCodeForm() {
		currentForm = new ContactInfoPage(this, null);
		currentForm.setCommandListener(this);
		Z7Socrates.showScreen(currentForm);
	}

	/**
	 * Cases that return leave the display as it is, after an exit, a popup or a page they built
	 * themselves. Cases that break redisplay through showCurrentStage at the end.
	 */
	public void commandAction(Command command, Displayable source) {
		switch (stage) {
		case STAGE_ACCEPT_LICENSE:
			// agreeCommand is accepted as well as acceptLicenseCommand.
			if (command == acceptLicenseCommand || command == agreeCommand) {
				stage = nextStage();
			} else if (command == cancelCommand
					|| command == declineLicenseCommand) {
				Z7Socrates.getInstance().exit();

				return;
			}
			break;

		case STAGE_SHOW_WARNING:
			if (command == okCommand) {
				stage = nextStage();
			} else {
				Z7Socrates.getInstance().exit();
				return;
			}
			break;

		case STAGE_RELAY_SETTINGS: {
			// Read before the command is checked, so Back keeps the edits too. An empty port (the
			// field takes digits only) keeps this page.
			host = currentForm.getItemText(1);
			try {
				port = Integer.parseInt(currentForm.getItemText(2));
			} catch (NumberFormatException e) {
				CommandCanvas.pushPopup(new Dialog(Strings.get("fillInValues"), 1024));
				return;
			}
			// Next clears the form and advances to phone input; any other command steps back.
			if (command == nextCommand) {
				currentForm = null;
				stage = nextStage();
			} else {
				stage = previousStage();
			}
			break;
		}

		case STAGE_INPUT_PHONE_NUMBER: {
			msisdn = currentForm.getItemText(2);
			if (command == nextCommand) {
				// An empty number keeps the page and pops up the number label as a prompt.
				if (msisdn.length() <= 0) {
					Dialog d = new Dialog(Strings
							.get("enter_number_page.lb.mobile_number_label"),
							1024);
					CommandCanvas.pushPopup(d);
					return;
				} else {
					stage = nextStage();
					// Saves host, port and number together now that all three are known.
					saveRelaySettings();
				}
			} else {
				Z7Socrates.getInstance().exit();
				return;
			}
			break;
		}

		case STAGE_PUSHTEST_SUCCESSFUL:
			stage = previousStage();
			break;

		case STAGE_CHECK_MSISDN: {
			if (command == okCommand) {
				validationCode = null;
				// Unless the validate_msisdn property is "true", provisioning starts with a null
				// code instead of asking for one.
				if (!isValidateMsisdn()) {
					startValidation();
					return;
				}
				stage = STAGE_ENTER_CODE;
				showCodeForm();
				return;
			} else {
				Z7Socrates.getInstance().exit();
				return;
			}
		}

		case STAGE_CHECK_MSISDN_FAILED:
			if (command == exitCommand) {
				Z7Socrates.getInstance().exit();
				return;
			} else {
				// Any command other than exit or retry leaves the error page showing.
				if (command == retryCommand) {
					stage = STAGE_ENTER_CODE;
					if (!isValidateMsisdn()) {
						startValidation();
						return;
					}
					showCodeForm();
				}
			}
			return;

		case STAGE_ENTER_CODE: {
			if (command == okCommand) {
				validationCode = currentForm.getItemText(2);
				// startValidation advances from ENTER_CODE, which nextStage maps to
				// INPUT_PHONE_NUMBER.
				startValidation();
			} else {
				Z7Socrates.getInstance().exit();
			}
			return;
		}

		case STAGE_DONE: {
			if (command == backCommand) {
				stage = previousStage();
			}
			break;
		}
		}

		showCurrentStage();
	}

	private void saveRelaySettings() {
		// Reloads the stored settings and overwrites only these three fields, so other saved
		// values are kept.
		PushSettings s = midlet.getStore().loadSettings();
		s.relayHost = host;
		s.relayPort = port;
		s.msisdn = this.msisdn;
		midlet.getStore().saveSettings(s);
	}

	/**
	 * Cases fall through on purpose: each skipped page drops into the next check. Example: with
	 * both flags "0" and both relay properties set, STAGE_INITIAL copies the configured host and
	 * port and returns STAGE_INPUT_PHONE_NUMBER. STAGE_DONE and STAGE_CHECK_MSISDN_FAILED return
	 * -1.
	 */
	public int nextStage() {
		switch (stage) {
		case STAGE_INITIAL:
			if (!Strings.get("client.show_license_agreement").equals("0")) {
				return STAGE_ACCEPT_LICENSE;
			}
		case STAGE_ACCEPT_LICENSE:
			if (!Strings.get("client.show_wireless_disclaimer").equals(
					"0")) {
				return STAGE_SHOW_WARNING;
			}
		case STAGE_SHOW_WARNING: {
			if (configuredHost != null && configuredPort != -1) {
				this.host = configuredHost;
				this.port = configuredPort;
			} else {
				return STAGE_RELAY_SETTINGS;
			}
		}
		case STAGE_RELAY_SETTINGS:
		case STAGE_CONNECT:
		case STAGE_CHECK_MSISDN:
		case STAGE_ENTER_CODE:
			return STAGE_INPUT_PHONE_NUMBER;
		case STAGE_INPUT_PHONE_NUMBER:
			return STAGE_WAIT_ACCOUNT_CREATE;
		case STAGE_PUSHTEST_SUCCESSFUL:
		case STAGE_WAIT_ACCOUNT_CREATE:
			return STAGE_DONE;
		}
		return -1;
	}

	public int previousStage() {

		switch (stage) {
		case STAGE_PUSHTEST_SUCCESSFUL:
		case STAGE_WAIT_ACCOUNT_CREATE:
		case STAGE_DONE:
			// Returns to phone input whenever the forward path would show it; otherwise goes to
			// the warning or licence page according to the sms_warning_page.wireless_disclaimer
			// flag.
			String msisdnValidationProtocol = Strings.getOrDefault(
					"general.msisdn_validation_protocol", null, null);
			boolean smsValidationSupported = "sms"
					.equals(msisdnValidationProtocol);
			boolean smsValidation_7_3Supported = smsValidationSupported
					&& "1".equals(Strings.get("j2me.sms_validation_7.3_hack"));
			if ("http".equals(msisdnValidationProtocol)
					|| (smsValidationSupported && smsValidation_7_3Supported)) {
				return STAGE_INPUT_PHONE_NUMBER;
			} else if ("1".equals(Strings
					.get("client.show_msisdn_input_screen"))) {
				return STAGE_INPUT_PHONE_NUMBER;
			}
			return (Strings.get("sms_warning_page.wireless_disclaimer")
					.equals("0") ? STAGE_ACCEPT_LICENSE : STAGE_SHOW_WARNING);
		case STAGE_CONNECT:
		case STAGE_INPUT_PHONE_NUMBER: {
			// When both relay properties are configured, this falls into the next case and skips
			// the settings page.
			if (configuredHost == null || configuredPort == -1) {
				return STAGE_RELAY_SETTINGS;
			}
		}
		case STAGE_RELAY_SETTINGS:
			return (Strings.get("sms_warning_page.wireless_disclaimer")
					.equals("0") ? STAGE_ACCEPT_LICENSE : STAGE_SHOW_WARNING);

		case STAGE_SHOW_WARNING:
			return STAGE_ACCEPT_LICENSE;
		}

		return -1;
	}

	public void onHide() {
		CommandCanvas.clearPopups();
		// Marks the holder 3 so a late reply is ignored, then cancels the scheduled task by its
		// sequence number.
		if (provisionTask != null) {
			provisionTask.setValue(3);
			TaskScheduler.getInstance().cancelTask(provisionTask.first);
		}
		if (relaySession != null) {
			// Detaches under the session's lock, the same lock showCurrentStage holds while
			// registering.
			synchronized (relaySession) {
				relaySession.setPendingTask(null);
				relaySession = null;
			}
		}

		this.stage = previousStage();

		Displayable d;
		// Redisplay is skipped while a SettingsDisplay is on screen.
		if (((d = Z7Socrates.getCurrentScreen()) != null)
				&& d instanceof SettingsDisplay) {
			return;
		}

		showCurrentStage();
	}

	public void setData(Object model) {
		// A service error is reported with its code and sends the wizard back to phone input.
		// Every path that reaches the end drops the holder.
		if (model instanceof ServiceException) {
			logger.error("ProvisioningWizard.done stage=" + this.stage + " received error: " + model);
			CommandCanvas.clearPopups();
			ServiceException re = (ServiceException) model;
			CommandCanvas.pushPopup(new Dialog(Strings.getErrorText(re.code, null),
					1024, re.code));
			this.stage = STAGE_INPUT_PHONE_NUMBER;
		} else if (model instanceof IntObjectMap) {
			CommandCanvas.clearPopups();
			if (provisionTask.getValue() == 3) {
				return;
			}
			IntObjectMap accountTable = (IntObjectMap) model;
			this.midlet.showServerMessage(accountTable);
		}

		provisionTask = null;
	}

	/**
	 * Assumes startProvisioning has already set provisionTask, because both branches dereference
	 * it.
	 */
	public void onShow() {
		if (this.stage == STAGE_INPUT_PHONE_NUMBER) {
			boolean connected = checkRelayConnection();
			CommandCanvas.clearPopups();
			provisionTask.setValue(4);
			if (!connected) {
				// A failed connection or validation shows an error page offering exit or retry.
				stage = STAGE_CHECK_MSISDN_FAILED;
				textPage = new Form2();
				showTextPage(Strings.get("landing_page_error"),
						exitCommand, retryCommand);
				return;
			}

			msisdn = Z7Socrates.settings.msisdn;
			if ("1".equals(Strings.get("client.show_msisdn_input_screen"))) {
				showPhoneForm(false);
				return;
			} else {
				// Without a phone form, this jumps to STAGE_DONE, whose page starts provisioning.
				stage = STAGE_DONE;
				saveRelaySettings();
				showCurrentStage();
			}
		} else {
			(Z7Socrates.settings).relayHost = this.host;
			(Z7Socrates.settings).relayPort = this.port;
			midlet.getStore().saveSettings(Z7Socrates.settings);

			// Not connected means stepping back a stage and showing it again.
			if (!midlet.getPoller().isConnected(false)) {
				stage = previousStage();
				showCurrentStage();
				return;
			}

			if (!"1".equals(Strings.get("j2me.sms_validation_7.3_hack"))) {
				midlet.getScheduler().sendUpdateProfile((byte) 0,
						Z7Socrates.getInstance().context,
						provisionTask.first, null,
						Z7Socrates.getInstance().getSettingsStore()
								.getTransportProfile());
			}
			midlet.getScheduler().requestProvisionData((byte) 0, provisionTask.first,
					null);
			// A value of 3 from onHide is not overwritten.
			if (provisionTask.getValue() != 3) {
				provisionTask.setValue(2);
			}
		}

	}

	public ValueHolder getModel() {
		return provisionTask;
	}

	public int getCount() {
		return 0;
	}

	private boolean isValidateMsisdn() {
		String validate_msisdn = this.midlet
				.getAppProperty("validate_msisdn");
		if (validate_msisdn != null) {
			// Only the exact string "true" enables code entry; a missing property gives false.
			if ("true".equals(validate_msisdn)) {
				return true;
			}
		}
		return false;
	}

	// Moves on and starts provisioning, showing a wait popup when there is a screen for it.
	private void startValidation() {
		stage = nextStage();
		// Neither page has been built, so there is nothing to show the popup over.
		if (currentForm == null && textPage == null) {
			logger.warn("No displayable to show dialog on");
		} else {
			CommandCanvas.pushPopup(new Dialog(Strings.get("landing_page_wait"),
					this));
		}
		startProvisioning();
	}

	private boolean checkRelayConnection() {
		(Z7Socrates.settings).relayHost = this.host;
		(Z7Socrates.settings).relayPort = this.port;
		midlet.getStore().saveSettings(Z7Socrates.settings);

		try {
			if (!midlet.getPoller().isConnected(false)) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		// The code is null when reached from the CHECK_MSISDN path, which clears it.
		Z7Socrates.msisdn = validationCode;

		boolean validationResult = Z7Socrates.validateMsisdn();
		return validationResult;
	}

}
