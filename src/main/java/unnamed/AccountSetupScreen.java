/*
 * Runs a step-by-step account setup wizard and the chain of network requests that signs the
 * account in. The constructors either build a placeholder MailAccount from connector settings or
 * take an existing account to sign in again. showStartScreen picks the first page, and each show
 * method sets phase, fills the numbered items and adds commands, while commandAction moves between
 * pages on Next, Back, Sign In, OK and Cancel. Signing in copies the form into the account and
 * settings, sets loginStep and schedules this object: onShow sends the request for loginStep, and
 * setData handles the reply, picks the next step and schedules again until the account is saved
 * and activated.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStoreFullException;

/**
 * One object serves as menu listener for itself and for infoForm, receives item events in handle,
 * dialog commands in onCommand, and request replies in setData, so all of them share phase,
 * loginStep, request and account.
 */
public final class AccountSetupScreen
extends BaseScreen
implements Commands, Listener, CommandListener2, Screen, CommandListener {

    /**
     * Separate form used by showInfo for text-only pages; it is rebuilt for each such page and
     * uses this object as its command listener, so its Next and Back reach commandAction with the
     * phase that page set.
     */
    private Form2 infoForm;

    LogViewer log = LogViewer.getDefault();

    /**
     * Values for phase, the page now shown. commandAction switches on them for Next and Back, and
     * the login code reads them too: setData adds DO_FIRST_TIME_LOGIN only after STEP_OPI_SUMMARY,
     * and sign-in tests phase > STEP_OPICREDENTIALS, so the order of these numbers matters.
     */
    private final static int STEP_START_LOGIN = 0;
    private final static int STEP_SIGNUP = 1;
    private final static int STEP_INSTRUCTIONS = 2;
    private final static int STEP_CREDENTIALS = 3;
    private final static int STEP_DISCLAIMER = 4;
    private final static int STEP_EMAIL = 5;
    private final static int STEP_EMAIL_SENT = 6;
    private final static int STEP_OPICREDENTIALS = 7;
    private final static int STEP_OPISERVERS_IN = 8;
    private final static int STEP_OPISERVERS_OUT = 9;
    private final static int STEP_OPI_SUMMARY = 10;
    private final static int STEP_REAUTHENTICATE = 11;
    private final static int STEP_FINAL_INSTRUCTIONS = 12;
    private final static int STEP_ISP_CHOICE = 13;
    private final static int STEP_OWA_INFO = 14;
    private final static int STEP_OWA_CRED_LIMITED = 15;
    private final static int STEP_OWA_CRED = 16;
    private final static int STEP_OWA_URL = 17;
    private final static int STEP_STAGED_INFO = 18;
    private final static int STEP_TERRA_DISCLAIMER = 19;
    private final static int STEP_TERRA_CRED = 20;

    /**
     * Steps of the asynchronous login chain kept in loginStep. onShow sends the request for the
     * current step, and setData handles the reply and picks the next step.
     */
    private final static int LOGIN_STEP_CHECK_SERVER_TPADDRESS = 6;
    /**
     * setData moves through UPDATE_LOGIN, REGISTER_FOR_NOTIFICATION, then DO_FIRST_TIME_LOGIN only
     * after the summary page, TOKEN_PUSH_CONFIG, SAVE_IN_STORE and SHOW_DIALOG. These numbers
     * overlap the phase numbers, but they are kept in loginStep, a separate field, so the two
     * never mix.
     */
    private final static int LOGIN_STEP_DO_FIRST_TIME_LOGIN = 7;
    private final static int LOGIN_STEP_REGISTER_FOR_NOTIFICATION = 8;
    private final static int LOGIN_STEP_UPDATE_LOGIN = 9;
    private final static int LOGIN_STEP_TOKEN_PUSH_CONFIG = 10;
    /**
     * SHOW_DIALOG ends the chain: setData schedules nothing once loginStep reaches it, and onShow
     * has no case for it.
     */
    private final static int LOGIN_STEP_SHOW_DIALOG = 11;
    private final static int LOGIN_STEP_DO_DEVICE_DETECTION = 12;
    private final static int LOGIN_STEP_SAVE_IN_STORE = 13;

    /**
     * Chosen from ispMode 2 or 3 in showStartScreen; the protocol picks the default ports and the
     * label text, and showOpiCredentials stores it in settings.
     */
    private final static int PROTOCOL_POP3 = 0;
    private final static int PROTOCOL_IMAP = 1;

    /**
     * Starts at STEP_START_LOGIN. showCredentials and showDisclaimer leave it unchanged, so a
     * sign-in from those pages takes the branch for STEP_START_LOGIN.
     */
    private int phase=0;
    private int protocol;
    /**
     * Comes from the constructor's provisioned flag. When true, the first page is showStagedInfo,
     * the user name fields get false for their last flag, and sign-in reads label and connector id
     * from settings rather than from the form.
     */
    private boolean provisioning = false;
    /**
     * Read from key 70 when provisioning. When true, password fields show a fixed placeholder
     * text, Back is not offered, the password sent is empty, and login errors replace the page
     * through showFullyStagedError.
     */
    private boolean fullyStaged = false;
    /**
     * Read from key 28 as a Long when provisioning; it is sent with the enrollment request only
     * for fully staged accounts.
     */
    private long expiryTime = 0;
    /**
     * Set when the instructions are reached from the final sign-up page, so Back from
     * STEP_INSTRUCTIONS returns there instead of to the sign-up list.
     */
    private boolean sellMode = false;

    private int loginStep = 0;   // used by login task

    /**
     * Service list from the enrollment reply. applyStorePassword and the SAVE_IN_STORE step read
     * it, and device detection clears it.
     */
    private ObjectList services;
    /**
     * Holder for the latest request. first is the sequence number from nextSequence; second is
     * read as the redirect address. A new holder is made before each scheduled step, so onHide
     * cancels only the latest request.
     */
    ValueHolder request;

    AccountStore accountStore;
    /**
     * Cursor positions are pushed when the sign-up and ISP choice lists are left and popped when
     * they are rebuilt, so Back restores the earlier choice. Example: choosing 0 on sign-up and
     * then 2 on the choice list pushes 0 and then 2. Back to the list pops 2, and Back again to
     * sign-up pops 0.
     */
    private Stack choiceHistory;
    /**
     * Address typed on the email page. It is kept so the field is refilled after Back, and it is
     * inserted into the email-sent text.
     */
    String sellEmail="";

    /**
     * Taken from key 34 of the chosen service entry or of the first-time login reply. It is then
     * copied into account.lastErrorCode, which the enrollment request sends as the ISP server id.
     */
    private int ispServerId  = -1;

    /** Connector Settings */
    private IntObjectMap settings;

    /** Connector */
    private IntObjectMap ispConnector;

    /**
     * The account being set up: either the placeholder registered in accountStore by the first
     * constructor, or the existing account given for reauthentication. By the code, label takes
     * the user name field, userName the password field, status the connector id, accountKey the
     * email, description the server address, and lastErrorCode the ISP server id.
     */
    MailAccount account;

    /**
     * Built for the brand each time showDisclaimer runs. commandAction matches them by identity,
     * so only the most recent pair is recognised.
     */
    private Command okCommand2;
    private Command cancelCommand2;
    /**
     * When it arrives, commandAction clears the pending flag and shows the disclaimer again if
     * there is one; otherwise it returns to the earlier screen.
     */
    private Command backCommand3 = new Command(Strings.get("commandBack"), Command.BACK, 1);
    private Z7Socrates app;


    /**
     * @param conSettings - settings object that contains the configuration for the account
     * @param provisioned - true if the account settings come from provisioning
     */
    public AccountSetupScreen(IntObjectMap conSettings, boolean provisioned) {
        super(Z7Socrates.getCurrentScreen());

        // Key 11 is used throughout as the title and as the account name.
        setTitle(conSettings.getStringOr(11, ""));
        choiceHistory = new Stack();
        log.debug("CONNECTOR:" + conSettings);

        app = Z7Socrates.getInstance();
        accountStore = app.getStore();

        // When key 63 holds the substore list, the entries are put into a new map, so later put
        // and putAll calls change that map and not conSettings. Otherwise the caller's map is
        // edited directly.
        if (conSettings.get2(63) != null) {
            settings = new IntObjectMap();
            settings.putAll(conSettings);
        } else {
            settings = conSettings;
        }

        this.provisioning = provisioned;

        // Provisioned settings must carry key 28 as a Long, or the cast fails. Key 70 may be a
        // Boolean, an Integer or a String: Integer 0 gives false and any other number true, and
        // only the exact string "true" gives true. Any other type is logged and leaves fullyStaged
        // false.
        if (provisioning) {
            expiryTime = ((Long) conSettings.get2(28)).longValue();
            Object fully = settings.get2(70);
            if(fully != null && fully instanceof Boolean) {
                fullyStaged = ((Boolean) fully).booleanValue();
            } else if (fully != null && fully instanceof Integer) {
                fullyStaged = (((Integer) fully).intValue() != 0);
            } else if (fully != null && fully instanceof String) {
                fullyStaged = ((String)fully).equals("true");
            } else {
                if (fully != null) {
                    log.warn("PROVISION_PASSWORD_SET unknown class type: " + fully.getClass().getName());
                } else {
                    log.trace("PROVISION_PASSWORD_SET not defined");
                }
            }
        }

        // create a place holder account
        MailAccount placeHolder = new MailAccount(settings.getStringOr(11, null));
        // The placeholder takes the id the first record store would give its next record. The save
        // in setData adds a record while that still matches and overwrites the record otherwise.
        // Putting it in accounts makes it visible in the store before login finishes.
        placeHolder.accountId = accountStore.stores[0].getNextRecordId();
        accountStore.log.debug("Created Place Holder account with id: " + placeHolder.accountId);
        accountStore.accounts.put(placeHolder.accountId, placeHolder);
        account = placeHolder;

        // ispMode and generation default to 1 when their keys are missing. Generations 0, 1 and 3
        // use the fixed icon name "brand"; any other generation takes its icon from key 49 and its
        // ISP server id from key 34.
        account.ispMode = conSettings.getInt(50, 1);
        account.generation = conSettings.getInt(10, 1);
        if (account.generation != 0 && account.generation != 3 && account.generation != 1) {
            account.iconName = conSettings.getStringOr(49, null);
            account.lastErrorCode = settings.getInt(34, -1);
        } else {
            log.debug("WORK BRAND:" + conSettings.getStringOr(49, null));
            account.iconName = "brand";
        }
        account.serviceSettings.signature = Strings.getWithNamespace("settings.mail.signature", account.iconName);

        setTitleImage(UiHelper.loadTitleImage(account.iconName));
        log.debug("Connector brand:" + account.iconName);
        // Default Keep mails settings

        try {
            // A configured default that does not parse, including an empty string, falls back to 7
            // days for generation 2 and to 4 days for every other generation.
            account.serviceSettings.keepDays = Integer.parseInt(Strings.get("settings.mail.keep_mails_default"));
        } catch (NumberFormatException e) {
            // string contains empty or other value which is not an integer.
            if (account.generation == 2) {
                account.serviceSettings.keepDays = 7;
            } else {
                account.serviceSettings.keepDays = 4;
            }
        }
        account.serviceSettings.setFlag(1, true);
        account.serviceSettings.setFlag(4, true);
        account.serviceSettings.setFlag(8, true);
        account.serviceSettings.setFlag(2, false);

        // Push starts enabled only when the configured string is exactly "1".
        if ("1".equals(Strings.get("push_setting_page.vr.enable_push_by_default"))) {
            account.serviceSettings.pushEnabled = true;
        }

        // The callback address is built from keys 16 and 17, each -1 when absent. The login chain
        // replaces it from the UPDATE_LOGIN reply or from a redirect.
        int callbackAddressId = settings.getInt(16, -1);
        int callbackPort = settings.getInt(17, -1);
        account.callback = new CompositeId(callbackAddressId, callbackPort, (byte) 0);

        account.status = settings.getStringOr(38, "");

        setCommandListener(this);
        showStartScreen();
    }


    /**
     * Tries to reauthenticate the Account if login fails.
     */
    public AccountSetupScreen(CompositeId returnAddress, MailAccount account)
    {
        super((Z7Socrates.getCurrentScreen()));
        // The account stays marked pending until the reauthentication login succeeds or Cancel or
        // Back clears the flag.
        account.setRequestPending(true);
        // phase must be set before showStartScreen so that it goes to showReauthenticate. settings
        // stays null in this constructor, and showReauthenticate replaces it with an empty map.
        phase = STEP_REAUTHENTICATE;
        app = Z7Socrates.getInstance();
        accountStore = app.getStore();
        this.account = account;
        // The new return address is stored and persisted with updateAccount before any request is
        // sent.
        this.account.callback = returnAddress;
        Z7Socrates.getInstance().getStore().updateAccount(this.account);
        setTitle(this.account.accountName);
        setTitleImage(UiHelper.loadTitleImage(this.account.iconName));
        showStartScreen();
        this.setCommandListener(this);
    }


    /**
     * Picks the first page. Provisioning comes first, then reauthentication. Generations 0 and 1
     * get the sign-up page. Generation 3 goes to the OWA info page, or to the disclaimer when key
     * 49 matches the brand compared here, ignoring case. Any other generation is routed by
     * ispMode: 1 shows the disclaimer, or the credentials when there is no disclaimer text; 2 and
     * 3 set POP3 or IMAP and show the incoming credentials; other modes add no page.
     */
    private void showStartScreen() {
        clearItems();

        if (provisioning) {
            showStagedInfo();
            return;
        }
        if (phase == STEP_REAUTHENTICATE) {
            showReauthenticate();
            return;
        }
        if (account.generation != 0 && account.generation != 1) {
            if (account.generation == 3) {
                if (settings.getStringOr(49, "").toLowerCase().equals("terra"))
                {
                    showDisclaimer();
                    // phase is set after showDisclaimer, which does not set it; commandAction uses
                    // STEP_TERRA_DISCLAIMER for Next and Back from this page.
                    phase = STEP_TERRA_DISCLAIMER;
                    return;
                }
                showOwaInfo();
                return;
            }
            switch (account.ispMode) {
                case 1: // the disclaimer is shown first if there is one
                    // When a disclaimer is shown the method returns before setProgress. phase
                    // stays STEP_START_LOGIN, and okCommand2 later opens the credentials.
                    if (showDisclaimer()) {
                        return;
                    }
                    showCredentials();
                    break;
                case 2: // POP3
                    protocol = PROTOCOL_POP3;
                    showOpiCredentials();
                    break;
                case 3: // IMAP
                    protocol = PROTOCOL_IMAP;
                    showOpiCredentials();
                    break;
                default:
                    break;
            }
            setProgress(3, 3);
            return;
        }
        showSignUp();
        setProgress(3, 2);
    }


    /**
     * Returns false, with the items already cleared, when no disclaimer text exists for the brand
     * under key 49; callers then go on to another page. On true it shows the text and replaces all
     * commands with okCommand2 and cancelCommand2, labelled for that brand.
     */
    private boolean showDisclaimer() {
        clearItems();

        Hashtable ts = new Hashtable();

        String d;
        String pp;
        // Only for the one brand checked here are the {0} and {1} placeholders filled, from keys
        // 64 and 65 or from configured fallbacks. For every other brand ts stays empty.
        if ("msn".equals(settings.getStringOr(49, null))) {
            d = settings.getStringOr(64, null);
            pp = settings.getStringOr(65, null);
            ts.put("{0}", d != null ? d : Strings.get("msn.isp.disclaimer.default.tou_url"));
            ts.put("{1}", pp != null ? pp : Strings.get("msn.isp.disclaimer.default.privacy_url"));
        }

        d = Strings.getFormattedWithNamespace(
                "isp.disclaimer.text",
                settings.getStringOr(49, null), ts, null);
        if (d == null) {
            return false;
        }
        String e = Strings
                .getWithNamespace("isp.disclaimer.textok",
                        settings.getStringOr(49, null));

        okCommand2 = new Command(e, Command.OK, 1);

        e = Strings.getWithNamespace("isp.disclaimer.textcancel", settings.getStringOr(49, null));
        cancelCommand2 = new Command(e, Command.CANCEL, 1);

        setItem(6, new ImageTextItem(getInnerWidth(), null, d, null));
        clearCommands();
        addCommand(okCommand2);
        addCommand(cancelCommand2);
        return true;
    }


    /**
     * First page for provisioned accounts: a text built from the name under key 11 and the brand's
     * user name label. Back is offered only when the account is not fully staged, and Next
     * continues by generation in commandAction.
     */
    private void showStagedInfo() {
        log.trace("ShowStagedInfo()");
        phase=STEP_STAGED_INFO;
        Hashtable ts;
        clearItems();
        ts = new Hashtable();
        ts.put("{0}", settings.getStringOr(11, null));
        ts.put("{1}", Strings.getWithNamespace("credentials_page.lb.user_name",settings.getStringOr(49, null)));
        setItem(0, new ImageTextItem(getInnerWidth(), null, Strings.getFormatted("staged_accounts_exist_start_.pt.text", ts), null));

        clearCommands();
        addCommand(Commands.nextCommand);
        if (!fullyStaged) {
            addCommand(Commands.backCommand);
        }
    }


    /**
     * Replaces the page with the error text and offers only Exit, so a fully staged account is not
     * sent back to edit values it cannot change.
     */
    private void showFullyStagedError(String error) {
        log.trace("initFullyStagedError()");
        clearItems();
        setItem(0, new ImageTextItem (getInnerWidth(), null, error, null));
        clearCommands();
        addCommand(Commands.exitCommand);
    }


    /**
     * Asks again for the credentials of a stored account. The user name is prefilled from
     * account.label, and the password from account.userName only when account.dirty is set. The
     * save-password box at item 3 appears only when account.authenticated is set, and it starts
     * from dirty. OK later saves the box back into dirty.
     */
    private void showReauthenticate()
    {
        log.trace("initReauthenticate() " + " " + account.accountName + " un:" + account.label + " pw:" + (account.userName != null));
        String userNamePrompt = null;
        if(settings != null)
        {
            userNamePrompt =  Strings.getOrDefault("credentials_page.lb.user_name",settings.getStringOr(49, null), Strings.get("general.username"));
        } else {
            settings = new IntObjectMap(); //create a temporary store for settings, so that we don't have to use so many null checks
        }

        // A null prompt from either branch falls back to the general user name label.
        if(userNamePrompt == null) {
            userNamePrompt = Strings.get("general.username");
        }

        // Items 1 and 2 use the same positions on every credential page, so sign-in and startLogin
        // read item 2 as the password whichever page built it.
        FormField userName = new FormField(getInnerWidth(), userNamePrompt, account.label, 2, TextField.ANY, false);
        setItem(1, userName);

        FormField password = new FormField(getInnerWidth(),
                Strings.getWithNamespace("credentials_page.lb.password", settings.getStringOr(49, null)),
                (account.dirty) ? account.userName : "", 2, TextField.PASSWORD, true);
        setItem(2, password);

        if (account.authenticated) {
            setItem(3, new CheckBoxItem(getInnerWidth(), 0, Strings.get("savePassword"), account.dirty));
        }

        clearCommands();
        addCommand(Commands.okCommand);
        addCommand(Commands.cancelCommand);
    }


    /**
     * Credentials page for generations other than 0, 1 and 3. It resets account name, label and
     * userName from keys 11, 20 and 15, and leaves phase unchanged.
     */
    private void showCredentials() {

        clearItems();

        account.accountName = settings.getStringOr(11, null);
        account.label = settings.getStringOr(20, "");
        account.userName = settings.getStringOr(15, "");

        String temp = Strings.getWithNamespace("credentials_page.lb.user_name", settings.getStringOr(49, null));
        FormField userName = new FormField(getInnerWidth(), temp, account.label, 2, TextField.ANY, !provisioning);
        setItem(1, userName);

        // A fully staged account shows a fixed placeholder password and the field's last flag is
        // false. Sign-in then sends an empty password instead of this text.
        FormField password = new FormField(getInnerWidth(), Strings.getWithNamespace("credentials_page.lb.password", settings.getStringOr(49, null)), (fullyStaged ? "tempPassword" : account.userName), 2, TextField.PASSWORD, !fullyStaged);
        setItem(2, password);

        // The service choice at item 4 appears only with two or more entries under key 46; with a
        // single entry, sign-in uses entry 0 without asking. Descriptions come from key 52 in list
        // order, so the chosen index also indexes the list in commandAction.
        if (settings.getList(46) != null && (settings.getList(46).size() > 1)) {
            ObjectIterator i;
            // Create list of services
            ObjectList services = settings.getList(46);
            String servicesDescription[] = new String[services.size()];

            i = services.iterator();
            for (int k = 0; i.hasNext(); k++) {
                IntObjectMap is = (IntObjectMap) i.next();
                servicesDescription[k] = is.getStringOr(52, null);
            }
            setItem(4, new ChoiceItem(Strings.get("services"), servicesDescription, getInnerWidth(), (short) 4, 0));
        }

        // When key 68 is true an email field is added, prefilled from key 69. A non-empty value
        // with no @ gets one in front, so a domain d shows as @d and the user types the part
        // before it.
        if (settings.getBoolean(68, false)) {
            String eMail = settings.getStringOr(69, "");
            int i = eMail.indexOf('@');
            if ((i == -1) && (eMail.length() > 0)) {
                eMail = '@' + eMail;
            }
            setItem(Keys.LOCPORT_DRA2SHARE, new FormField(getInnerWidth(), Strings.get("opi_creds_page.lb.text_email"), eMail, 2, TextField.ANY, true));
        }
        clearCommands();
        addCommand(Commands.signInCommand);
        if (!fullyStaged) {
            addCommand(Commands.backCommand);
        }
    }


    /**
     * INCOMING MAIL username, password
     */
    private void showOpiCredentials() {
        // Stores the chosen protocol in settings before the fields are built. Items use settings
        // keys as their positions, so setItemValue can copy each field back under the same key.
        // Fields are prefilled from settings, so returning to this page shows earlier input.
        phase = STEP_OPICREDENTIALS;
        settings.put(Keys.MAILANDCALENDARSERVICE_PROTOCOL, new Integer(protocol));
        clearItems();
        String enteredEmail = settings.getStringOr(Keys.LOCPORT_DRA2SHARE, null);
        String e = Strings.get("opi_creds_page.lb.text");
        setItem(0, new ImageTextItem(getInnerWidth(), null, e, null));
        FormField field = new FormField(getInnerWidth(), Strings.get("opi_creds_page.lb.text_email"), (enteredEmail == null) ? "" : enteredEmail, 2, TextField.EMAILADDR, true);
        setItem(Keys.LOCPORT_DRA2SHARE, field);
        enteredEmail = settings.getStringOr(Keys.ISPCONNECTOR_RSCPASSWORD, null);
        field = new FormField(getInnerWidth(), Strings.get("opi_creds_page.lb.text_password"), (enteredEmail == null) ? "" : enteredEmail, 2, TextField.PASSWORD, true);
        setItem(Keys.ISPCONNECTOR_RSCPASSWORD, field);

        enteredEmail = settings.getStringOr(Keys.ISPCONNECTOR_CONNECTORNAME, null);
        field = new FormField(getInnerWidth(), Strings.get("opi_creds_page.lb.text_username"), (enteredEmail == null) ? "" : enteredEmail, 2, TextField.ANY, true);
        setItem(Keys.ISPCONNECTOR_CONNECTORNAME, field);

        setProgress(3, 3);
        clearCommands();
        addCommand(Commands.signInCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * Incoming server page, reached from a login reply that asks for server details or by Back.
     * The port defaults to 110 for POP3 and 143 for IMAP when none is stored. The SSL box has this
     * screen as parent, so toggling it reaches handle, which rewrites the port. The NTLM box is
     * added only in ispMode 3.
     */
    private void showIncomingServer() {
        // Incoming Mailserver
        phase = STEP_OPISERVERS_IN;
        clearItems();
        Hashtable ts;
        ts = new Hashtable();
        ts.put("{0}", (protocol == PROTOCOL_POP3) ? Strings.get("opi_page.lb.textpop") : Strings.get("opi_page.lb.textimap"));
        ts = new Hashtable();
        ts.put("{0}", "1");
        ts.put("{1}", "3");
        String serverName = settings.getStringOr(Keys.ISPCONNECTOR_SERVICENAME, null);
        log.trace("getting incoming server:" + serverName);

        FormField field = new FormField(getInnerWidth(), Strings.get("opi_page.lb.incoming_mail_server"), (serverName == null) ? "" : serverName, 2, TextField.ANY, true);
        setItem(Keys.ISPCONNECTOR_SERVICENAME, field);
        field = new FormField(getInnerWidth(), Strings.get("opi_page.lb.incoming_mail_port"), settings.getInt(Keys.ISPCONNECTOR_SERVICEPORT, (protocol == PROTOCOL_POP3) ? 110 : 143) + "", 2, TextField.NUMERIC, true);
        setItem(Keys.ISPCONNECTOR_SERVICEPORT, field);
        CheckBoxItem checkbox = new CheckBoxItem(getInnerWidth(), 0, Strings.get("opi_page.lb.use_ssl"), settings.getBoolean(Keys.ISPCONNECTOR_SERVICESECURE, false));
        checkbox.setParent(this);
        setItem(Keys.ISPCONNECTOR_SERVICESECURE, checkbox);
        if (account.ispMode == 3) {
            checkbox = new CheckBoxItem(getInnerWidth(), 0, Strings.get("opi_page.lb.use_ntlm_auth"), settings.getBoolean(Keys.ISPCONNECTOR_AUTHMETHOD, false));
            setItem(Keys.ISPCONNECTOR_AUTHMETHOD, checkbox);
        }
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * OUTGOING Mailserver & Auth.
     */
    private void showOutgoingServer() {
        // The port defaults to 25, and the SSL box reaches handle, which switches between 25 and
        // 465. In ispMode 3, items 5 to 7 offer reuse of the incoming credentials. The
        // same-settings box at item 6 starts checked when no outgoing user name is stored, and
        // Next reads it.
        phase = STEP_OPISERVERS_OUT;
        clearItems();
        Hashtable ts;
        ts = new Hashtable();
        ts.put("{0}", (protocol == PROTOCOL_POP3) ? Strings.get("opi_page.lb.textpop") : Strings.get("opi_page.lb.textimap"));
        ts = new Hashtable();
        ts.put("{0}", "2");
        ts.put("{1}", "3");
        String serverName = settings.getStringOr(Keys.ISPCONNECTOR_OPI_MAILSERVER, null);
        FormField field = new FormField(getInnerWidth(), Strings.get("opi_page.lb.outgoing_mail_server"), (serverName == null) ? "" : serverName, 2, TextField.ANY, true);
        setItem(Keys.ISPCONNECTOR_OPI_MAILSERVER, field);
        field = new FormField(getInnerWidth(), Strings.get("host_info_page.lb.port"), "" + settings.getInt(Keys.ISPCONNECTOR_OPI_PORT, 25), 2, TextField.NUMERIC, true);
        setItem(Keys.ISPCONNECTOR_OPI_PORT, field);
        CheckBoxItem checkbox = new CheckBoxItem(getInnerWidth(), 0, Strings.get("opi_page.lb.use_ssl"), settings.getBoolean(Keys.ISPCONNECTOR_OPI_SSL, false));
        checkbox.setParent(this);
        setItem(Keys.ISPCONNECTOR_OPI_SSL, checkbox);

        checkbox = new CheckBoxItem(getInnerWidth(), 0, Strings.get("opi_page.lb.requires_auth"), settings.getBoolean(Keys.ISPCONNECTOR_OPI_AUTH, false));
        setItem(Keys.ISPCONNECTOR_OPI_AUTH, checkbox);

        if (account.ispMode == 3) {
            ImageTextItem item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_page.lb.text_smtp_auth"), null);
            setItem(5, item);
            checkbox = new CheckBoxItem(getInnerWidth(), 0, Strings.get("opi_page.lb.same_settings"), settings.get2(Keys.ISPCONNECTOR_OPI_USERNAME) == null);
            setItem(6, checkbox);
            item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_page.lb.or_use"), null);
            setItem(7, item);
            serverName = settings.getStringOr(Keys.ISPCONNECTOR_OPI_USERNAME, null);
            field = new FormField(getInnerWidth(), Strings.get("opi_page.lb.username"), (serverName == null) ? "" : serverName, 2, TextField.ANY, true);
            setItem(Keys.ISPCONNECTOR_OPI_USERNAME, field);
            serverName = settings.getStringOr(Keys.ISPCONNECTOR_OPI_PASSWORD, null);
            field = new FormField(getInnerWidth(), Strings.get("opi_page.lb.password"), (serverName == null) ? "" : serverName, 2, TextField.PASSWORD, true);
            setItem(Keys.ISPCONNECTOR_OPI_PASSWORD, field);
        }
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * Recap before the final sign-in: email, masked password, account name, then host, port and
     * user name for the incoming and outgoing server. An extra line naming the SSL and auth
     * options is added only when one of them is set. pos counts items in order, so the number of
     * items depends on those optional lines.
     */
    private void showSummary() {
        phase = STEP_OPI_SUMMARY;
        clearItems();
        int pos = 0;
        Hashtable ts;
        ts = new Hashtable();
        ts.put("{0}", (protocol == PROTOCOL_POP3) ? Strings.get("opi_page.lb.textpop") : Strings.get("opi_page.lb.textimap"));
        String e = Strings.getFormatted("opi_page.lb.text", ts)
                + " ";
        ts = new Hashtable();
        ts.put("{0}", "3");
        ts.put("{1}", "3");
        e += Strings.getFormatted("opi_page.lb.page_count", ts);
        ImageTextItem item = new ImageTextItem(getInnerWidth(), null, e, null);
        item.setParent(this);
        setItem(pos++, item);

        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_creds_page.lb.text_email") + ":\n" + settings.getStringOr(Keys.LOCPORT_DRA2SHARE, null), null);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_creds_page.lb.text_password") + ":\n" + maskPassword(settings.getStringOr(Keys.ISPCONNECTOR_RSCPASSWORD, null).length()), null);
        item.setParent(this);
        setItem(pos++, item);

        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_page.lb.account_name") + ":\n" + account.accountName, null);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_page.lb.incoming_mail_server"), null, Fonts.boldFont);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("host_info_page.lb.host") + ":" + settings.getStringOr(Keys.ISPCONNECTOR_SERVICENAME, null), null);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("host_info_page.lb.port") + ":" + settings.getInt(Keys.ISPCONNECTOR_SERVICEPORT, -1), null);
        item.markChanged(true);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_creds_page.lb.text_username") + ":" + settings.getStringOr(Keys.ISPCONNECTOR_CONNECTORNAME, null), null);
        item.setParent(this);
        setItem(pos++, item);
        if (settings.getBoolean(Keys.ISPCONNECTOR_SERVICESECURE, false) || settings.getBoolean(Keys.ISPCONNECTOR_AUTHMETHOD, false)) {
            e = settings.getBoolean(Keys.ISPCONNECTOR_SERVICESECURE, false) ? Strings.get("opi_page.lb.use_ssl") : "";
            // Example: with both SSL and NTLM set the line is the SSL label, a comma, then the
            // NTLM label; with NTLM alone it is just the NTLM label, with no comma.
            e += settings.getBoolean(Keys.ISPCONNECTOR_AUTHMETHOD, false) ? ((e.length() == 0) ? "" : ", ") + Strings.get("opi_page.lb.use_ntlm_auth") : "";
            item = new ImageTextItem(getInnerWidth(), null, e, null);
            item.setParent(this);
            setItem(pos++, item);
        }

        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_page.lb.outgoing_mail_server"), null, Fonts.boldFont);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("host_info_page.lb.host") + ":" + settings.getStringOr(Keys.ISPCONNECTOR_OPI_MAILSERVER, null), null);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("host_info_page.lb.port") + ":" + settings.getInt(Keys.ISPCONNECTOR_OPI_PORT, -1), null);
        item.setParent(this);
        setItem(pos++, item);
        item = new ImageTextItem(getInnerWidth(), null, Strings.get("opi_creds_page.lb.text_username") + ":" + settings.getStringOr(Keys.ISPCONNECTOR_OPI_USERNAME, null), null);
        item.setParent(this);
        setItem(pos++, item);
        if (settings.getBoolean(Keys.ISPCONNECTOR_OPI_SSL, false) || settings.getBoolean(Keys.ISPCONNECTOR_OPI_AUTH, false)) {
            e = settings.getBoolean(Keys.ISPCONNECTOR_OPI_SSL, false) ? Strings.get("opi_page.lb.use_ssl") : "";
            e += settings.getBoolean(Keys.ISPCONNECTOR_OPI_AUTH, false) ? ((e.length() == 0) ? "" : ", ") + Strings.get("opi_page.lb.requires_auth") : "";
            item = new ImageTextItem(getInnerWidth(), null, e, null);
            item.setParent(this);
            setItem(pos, item);
        }
        clearCommands();
        addCommand(Commands.signInCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * Builds one asterisk per character, so a length of 5 gives "*****" and 0 gives an empty
     * string; only the length of the password reaches the summary.
     */
    private static String maskPassword(int length) {
        StringBuffer temp = new StringBuffer();
        for (int i = 0; i < length; ++i) {
            temp.append('*');
        }
        return temp.toString();
    }


    /**
     * Sign-up page: a two-entry list, get an account or sign in, whose cursor is restored from
     * choiceHistory. Item 1 holds help text that handle swaps as the cursor moves, and Next reads
     * the cursor from item 0.
     */
    private void showSignUp() {
        phase = STEP_SIGNUP;
        int sel = 0;
        if(!choiceHistory.empty())
        {
            sel = ((Integer)choiceHistory.pop()).intValue();
        }

        clearItems();
        int w = getInnerWidth();
        setTitle(settings.getStringOr(11, null));
        setTitleImage(UiHelper.loadTitleImage(account.iconName));
        {
            String choices[] = new String[2];
            boolean selected[] = new boolean[2];
            choices[0] = Strings.get("sign_up_page.bt.get");
            selected[0] = true;
            choices[1] = Strings.get("sign_up_page.bt.sign_in");
            selected[1] = false;
            ChoiceList item = new ChoiceList(choices, selected, w, 3);
            item.setCursor(sel);
            item.setParent(this);
            setItem(0, item);
        }

        String e;
        e = Strings.get("sign_up_page.lb.instructions_get");
        {
            ImageTextItem item = new ImageTextItem(w, null, e, null);
            setItem(1, item);
        }
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
        setProgress(3, 2);
    }

    /**
     * Lists the substores under key 63 by their key 11 names, plus a final sign-up entry; the
     * first substore starts selected. Next treats the last index as sign-up, so with two substores
     * index 2 leads to the email page and 0 or 1 picks a connector.
     */
    private void showOwaChoice() {
        phase = STEP_ISP_CHOICE;
        clearItems();
        // List of substores is in settings.
        ObjectList oList = settings.getList(63);
        ObjectIterator it = oList.iterator();

        String stores[] = new String[oList.size() + 1];
        boolean selState[] = new boolean[oList.size() + 1];

        IntObjectMap substore;

        for (int i = 0; it.hasNext(); ++i) {
            substore = (IntObjectMap) it.next();
            stores[i] = substore.getStringOr(11, null);
            selState[i] = (i == 0);
        }
        stores[stores.length -1] = Strings.get("sign_up_page.bt.sign_up_now");
        selState[selState.length -1 ] = false;

        int sel = 0;
        if (!choiceHistory.empty()) {
            sel = ((Integer)choiceHistory.pop()).intValue();
        }
        ChoiceList item = new ChoiceList(stores, selState, getInnerWidth(), 3);
        item.setCursor(sel);
        item.setParent(this);
        setItem(0, item);
        ImageTextItem itemInd = new ImageTextItem(getInnerWidth(), null, Strings.get("sign_up_page.lb.instructions_owa"), null);
        setItem(1, itemInd);
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
        setProgress(3, 2);
    }


    /**
     * Three-field page: user name, password and connector id at items 1 to 3, all of which the
     * work-login branch of sign-in requires. The connector id comes from key 38 when provisioning
     * and from account.status otherwise, which the ISP choice sets from the chosen connector.
     */
    private void showConnectorCredentials() {
        String text;
        Hashtable params;

        phase = STEP_CREDENTIALS;
        clearItems();

        params = new Hashtable();
        params.put("{0}", Strings.getWithNamespace("credentials_page.lb.user_name", settings.getStringOr(49, null)));
        text = Strings.getFormatted("credentials_page.lb.prompt", params);
        setItem(0, new ImageTextItem(getInnerWidth(), null, text, null));

        account.label = settings.getStringOr(20, "");
        FormField logon = new FormField(getInnerWidth(), Strings.getWithNamespace("credentials_page.lb.user_name", settings.getStringOr(49, null)), account.label, 2, TextField.ANY, !provisioning);
        setItem(1, logon);

        account.userName = settings.getStringOr(15, "");
        FormField password = new FormField(getInnerWidth(),
                Strings.get("credentials_page.lb.password"),
                (fullyStaged ? "tempPassword" : account.userName), 2, TextField.PASSWORD, !fullyStaged);
        setItem(2, password);

        FormField connectorId = new FormField(getInnerWidth(),
                Strings.get("credentials_page.lb.connectorid"),
                (provisioning ?
                    settings.getStringOr(38, null) : account.status),
                2, TextField.ANY, !provisioning);
        setItem(3, connectorId);
        setStep(-1, -1);
        setProgress(3, 3);
        if (provisioning) {
            selectItem(2);
        }
        clearCommands();
        addCommand(Commands.signInCommand);
        if (!fullyStaged) {
            addCommand(Commands.backCommand);
        }
    }


    /**
     * Email page on the get-an-account path. Next reads the address from item 2, checks it and
     * sends it.
     */
    private void showEnterEmail() {
        phase = STEP_EMAIL;
        setTitle(settings.getStringOr(11, null));
        setTitleImage(UiHelper.loadTitleImage(account.iconName));
        clearItems();

        String l = Strings.get("sell_enter_email_page.lb.text1");

        setItem(0, new ImageTextItem(getInnerWidth(), null, l, null));
        setItem(2, new FormField(getInnerWidth(), Strings.get("general.email"), sellEmail, 2, TextField.EMAILADDR, true));

        setStep(3, 1);
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * Sets the account's generation to 3, which sign-in and the enrollment request then carry.
     * Both Next and OK lead to the server address page.
     */
    private void showOwaInfo() {
        log.trace("ShowOWAInfo()"+Strings.get("owa_url_page.lb.info"));
        phase = STEP_OWA_INFO;

        account.generation = 3;
        setTitle("");
        clearItems();
        setItem(0, new ImageTextItem(getInnerWidth(), null, Strings.get("owa_url_page.lb.info"), null));
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * Server address page. Items 20 and 21 hold the field and its help text, and Next reads item
     * 20 to validate the address.
     */
    private void showOwaUrl() {
        phase = STEP_OWA_URL;
        setTitle(settings.getStringOr(11, null));

        clearItems();

        //At this point the account.description is expected to hold the server address
        setItem(20, new FormField(getInnerWidth(), Strings.get("owa_url_page.lb.enter_server_address"), account.description, 2, TextField.URL, true));
        setItem(21, new ImageTextItem(getInnerWidth(), null, Strings.get("owa_url_page.lb.server_address_info"), null));

        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);

    }


    /**
     * Text-only page reached after the server address is accepted. It explains the user name
     * format, with a backslash passed as {1}, and Next opens showOwaCredentials.
     */
    private void showOwaLimitedCredentials() {
        phase = STEP_OWA_CRED_LIMITED;
        String s;

        Hashtable params;

        setTitle("");
        clearItems();
        params = new Hashtable();
        params.put("{0}", Strings.get("credentials_page.lb.user_name"));
        params.put("{1}", "\\");
        s = Strings.getFormatted("owa_creds_page.lb.info_limited", params);
        setItem(0, new ImageTextItem(getInnerWidth(), null, s, null));
        clearCommands();
        addCommand(Commands.nextCommand);
        addCommand(Commands.backCommand);
    }


    /**
     * User name and password at items 1 and 2. Before building the fields it resets label, ISP
     * server id and password text from keys 20, 34 and 15. It sets phase to STEP_OWA_CRED, so
     * callers that need a different phase set it after this call.
     */
    private void showOwaCredentials() {
        phase = STEP_OWA_CRED;
        setTitle("");
        clearItems();

        account.label = settings.getStringOr(20, "");
        account.lastErrorCode = settings.getInt(34, -1);

        account.userName = settings.getStringOr(15, "");

        FormField logon = new FormField(getInnerWidth(), Strings.getWithNamespace("credentials_page.lb.user_name", settings.getStringOr(49, null)), account.label, 2, TextField.ANY, !provisioning);
        setItem(1, logon);

        FormField password = new FormField(getInnerWidth(),
                Strings.get("credentials_page.lb.password"),
                (fullyStaged ? "tempPassword" : account.userName), 2, TextField.PASSWORD, !fullyStaged);
        setItem(2, password);

        clearCommands();
        addCommand(Commands.signInCommand);
        if (!fullyStaged) {
            addCommand(Commands.backCommand);
        }
    }


    /**
     * Shows the instructions on infoForm instead of this screen. Next from there goes to
     * showConnectorCredentials, and Back depends on sellMode.
     */
    private void showInstructions() {
        phase=STEP_INSTRUCTIONS;
        infoForm=new Form2();
        infoForm.setTitle(settings.getStringOr(11, null));
        showInfo(Strings.get("credentials_instruction_page.lb.text"), Commands.nextCommand, Commands.backCommand);
    }


    /**
     * Confirms the sent email by inserting sellEmail as {0}. The method is not private, so other
     * classes in the package can call it.
     */
    void showEmailSent() {
        phase=STEP_EMAIL_SENT;
        String s1=Strings.get("sell_email_sent_page2.lb.text2");
        Hashtable params;
        params= new Hashtable();
        params.put("{0}", sellEmail);
        String s="";
        s=Strings.getFormatted("sell_email_sent_page2.lb.text1", params);
        s+="\n\n";
        s+=s1;
        infoForm=new Form2();
        infoForm.setTitle(settings.getStringOr(11, null));
        infoForm.setProgress(3,2);
        infoForm.setStep(3,2);
        showInfo(s, Commands.nextCommand, Commands.backCommand);
    }


    /**
     * Last text page of the get-an-account path. Next sets sellMode and shows the credential
     * instructions; Back returns to the email-sent page.
     */
    private void showFinalInstructions() {
        String s1=Strings.get("sell_final_instructions_page.lb.text2");
        String s=Strings.get("sell_final_instructions_page.lb.text1");
        s+="\n\n"; s+=s1;
        phase=STEP_FINAL_INSTRUCTIONS;
        infoForm=new Form2();
        infoForm.setTitle(settings.getStringOr(11, null));
        infoForm.setProgress(3,2);
        infoForm.setStep(3,3);
        showInfo(s, Commands.nextCommand, Commands.backCommand);
    }


    /**
     * Shows the text on infoForm and makes it the current screen. Because this object is its
     * listener, the cases that come back to this screen must call showScreen(this) themselves, as
     * the Back and Next cases do.
     */
    private void showInfo(String text, Command okCommand, Command cancelCommand) {
        infoForm.setTitleImage(UiHelper.loadTitleImage(account.iconName));
        infoForm.setText(text, false);
        infoForm.addCommand(okCommand);
        infoForm.addCommand(cancelCommand);
        infoForm.setCommandListener(this);
        Z7Socrates.showScreen(infoForm);
    }


    /**
     * Handles commands from dialogs that name this object as parent listener, such as the
     * certificate question from setData. Only in phase STEP_OWA_CRED does the secondary command
     * retry: it sets provisioningFlag, which the enrollment request sends, takes a new sequence
     * number and reschedules with loginStep unchanged, so the same step is sent again. Every other
     * case only closes the dialog.
     */
    public final void onCommand(Command cmd, Dialog dialog) {

        if (phase == STEP_OWA_CRED) {
            if (cmd == dialog.secondaryCommand) {
                // yes
                account.provisioningFlag = true;
                request = new ValueHolder();
                request.first = Z7Socrates.nextSequence();
                CommandCanvas.popPopup(dialog);
                TaskScheduler.getInstance().schedule(this);
            } else {
                CommandCanvas.popPopup();
            }
        } else {
            CommandCanvas.popPopup(dialog);
        }
    }


    /**
     * Receives events from items whose parent is this screen. On the sign-up and ISP choice pages,
     * events 1 and 6 swap the help text at item 1, and event 8 acts as Next. On the server pages,
     * event 8 from the SSL box rebuilds the port field, replacing any port typed by hand.
     */
    public final void handle(UiComponent e, int d) {
        if (phase == STEP_SIGNUP || phase == STEP_ISP_CHOICE) {
            switch(d) {
                case 1:
                    String l;
                    if (phase == STEP_SIGNUP) {
                        l = Strings.get("sign_up_page.lb.instructions_get");
                    } else {
                        l = Strings.get("sign_up_page.lb.instructions_owa");
                    }
                    setItem(1, new ImageTextItem(getInnerWidth(), null, l, null));
                    break;
                case 6:
                    String e1;
                    if (phase == STEP_SIGNUP) {
                        e1 = Strings.get("sign_up_page.lb.instructions_sign_in");
                    } else {
                        e1 = Strings.get("sign_up_page.lb.instructions_get");
                    }
                    setItem(1, new ImageTextItem(getInnerWidth(), null, e1, null));
                    break;
                case 8:
                    commandAction(Commands.nextCommand, this);
                    break;
            }
        }
        if (phase == STEP_OPISERVERS_IN) {
            if ((e == getItemAt(Keys.ISPCONNECTOR_SERVICESECURE)) && (d == 8)) {
                boolean checked = ((CheckBoxItem) e).checked;
                // Example: POP3 with SSL checked gives 995 and unchecked gives 110; IMAP gives 993
                // or 143.
                int port = checked ? ((protocol == PROTOCOL_POP3) ? 995 : 993) : (protocol == PROTOCOL_POP3) ? 110 : 143;
                FormField field = new FormField(getInnerWidth(),
                        Strings.get("host_info_page.lb.port"), port + "",
                        2, TextField.NUMERIC, true);
                setItem(Keys.ISPCONNECTOR_SERVICEPORT, field);
            }
        } else if (phase == STEP_OPISERVERS_OUT) {
            if ((e == getItemAt(Keys.ISPCONNECTOR_OPI_SSL)) && (d == 8)) {
                boolean checked = ((CheckBoxItem) e).checked;
                // The outgoing port becomes 465 with SSL checked and 25 without.
                FormField field = new FormField(getInnerWidth(),
                        Strings.get("host_info_page.lb.port"), (checked ? 465 : 25) + "",
                        2, TextField.NUMERIC, true);
                setItem(Keys.ISPCONNECTOR_OPI_PORT, field);
            }
        }
    }


    /**
     * Page controller for this screen and for infoForm. It dispatches first on the command and
     * then, for Next and Back, on phase. Sign In and Register collect the form into the account,
     * check for duplicates, show a progress dialog and schedule the login chain at UPDATE_LOGIN.
     */
    public final void commandAction(Command cmd, Displayable disp) {
        int sel;
        ChoiceList cl;

        // okCommand2 comes from the disclaimer. For the brand compared here it opens the OWA
        // credentials with that brand's own phase; for any other brand it opens showCredentials.
        if (cmd == okCommand2)
        {
            if (settings.getStringOr(49, "").toLowerCase().equals("terra")) {
                showOwaCredentials();
                // phase is set after showOwaCredentials, which leaves STEP_OWA_CRED, so Back takes
                // the brand's own case.
                phase = STEP_TERRA_CRED;
                return;
            }

            clearItems();
            showCredentials();
            setProgress(3, 3);


        } else if (cmd == Commands.exitCommand) {
            Z7Socrates zm = Z7Socrates.getInstance();
            zm.exit();
        } else if ((cmd == Commands.registerCommand) || (cmd == Commands.signInCommand)) {
            // Provisioned sign-in takes the email from key 12 when present and label and connector
            // id straight from keys 20 and 38. Only the password comes from the form, and it is
            // empty when fully staged.
            if (provisioning) {
                account.accountKey = settings.getStringOr(12, account.accountKey);

                if (fullyStaged) {
                    account.userName = "";
                } else {
                    account.userName = getItemAt(2).title;
                }

                account.label = settings.getString(20);
                account.status = settings.getString(38);
                loginStep = LOGIN_STEP_UPDATE_LOGIN;

            } else {

                // login
                loginStep = LOGIN_STEP_UPDATE_LOGIN;
                // Values from the chosen substore, when there is one, override the base settings;
                // generation defaults to 1.
                if (ispConnector != null) {
                    account.lastErrorCode = ispConnector.getInt(34, -1);
                    account.status = ispConnector.getStringOr(38, "");
                    account.generation = ispConnector.getShort(10, (short) 1);
                } else {
                    account.lastErrorCode = settings.getInt(34, -1);
                    account.status = settings.getStringOr(38, "");
                    account.generation = settings.getShort(10, (short) 1);
                }

                log.info("Login w/connector " + settings.getStringOr(11, null) + " isp server id:" + account.lastErrorCode);

                // Covers the credentials page, which leaves phase at STEP_START_LOGIN, and both
                // generation 3 credential pages. An empty user name or an invalid email stops here
                // with a dialog, and nothing is scheduled.
                if (phase == STEP_START_LOGIN || phase == STEP_OWA_CRED || phase == STEP_TERRA_CRED)
                {
                    log.trace("OWA Login");

                    account.label = getItemAt(1).title.trim();
                    if (account.label.length() == 0) {
                        Dialog dialog = new Dialog(Strings.get("fillInValues"), 1024);
                        dialog.setCommands(Commands.okCommand, null);
                        CommandCanvas.pushPopup(dialog);
                        return;
                    }

                    // The email field exists only when showCredentials added it for key 68. Its
                    // text is copied into settings first and then read back as accountKey.
                    if(getItemAt(Keys.LOCPORT_DRA2SHARE) != null) {
                        setItemValue(Keys.LOCPORT_DRA2SHARE);
                        account.accountKey = settings.getStringOr(Keys.LOCPORT_DRA2SHARE, "");
                        if (!EmailValidator.isValidEmail(account.accountKey)) {
                            Dialog dialog = new Dialog(Strings.get("checkEmail"), 1024);
                            CommandCanvas.pushPopup(dialog);
                            return;
                        }
                    }

                    ObjectList serviceList;
                    if (ispConnector == null) {
                        serviceList = settings.getList(46);
                    } else {
                        serviceList = ispConnector.getList(46);
                    }

                    int sel2 = 0;
                    // Without an @ in the user name, the chosen service description is appended:
                    // user name u with service s becomes u@s. If the user typed an @, the list is
                    // not read and sel2 stays 0, so the first service entry supplies the server
                    // id.
                    if (getItemAt(4) != null && account.label.indexOf("@") == -1) {
                        ChoiceItem opisrv = (ChoiceItem) getItemAt(4);
                        sel2 = opisrv.getSelectedIndex();
                        account.label += "@" + opisrv.getItem(sel2);
                    }

                    if (serviceList != null) {
                        ispServerId = ((IntObjectMap) serviceList.get(sel2)).getInt(34, -1);
                    }

                    if (fullyStaged) {
                        account.userName = "";
                    } else {
                        account.userName = getItemAt(2).title;
                    }

                    account.lastErrorCode = ispServerId;

                } else if (phase > STEP_OPICREDENTIALS) {
                    // Past the incoming credentials page, on the server and summary pages, the
                    // values are already in settings from setItemValue, so only label and email
                    // are read back.
                    account.label = settings.getString(Keys.ISPCONNECTOR_CONNECTORNAME);
                    account.accountKey = settings.getString(Keys.LOCPORT_DRA2SHARE);
                } else if (phase == STEP_OPICREDENTIALS) {
                    String e;
                    e = getItemAt(Keys.LOCPORT_DRA2SHARE).title;
                    if (!EmailValidator.isValidEmail(e)) {
                        Dialog dialog = new Dialog(Strings.get("checkEmail"), 1024);
                        CommandCanvas.pushPopup(dialog);
                        return;
                    }
                    setItemValue(Keys.LOCPORT_DRA2SHARE);
                    setItemValue(Keys.ISPCONNECTOR_RSCPASSWORD);
                    setItemValue(Keys.ISPCONNECTOR_CONNECTORNAME);
                    if (settings.getStringOr(Keys.ISPCONNECTOR_OPI_MAILSERVER, "").length() == 0) { // at least fill the servers
                        // For an email user@host the outgoing server becomes smtp.host, and the
                        // incoming server pop.host or, in ispMode 3, imap.host. The ports get
                        // their plain defaults and every security flag is false.
                        settings.put(Keys.ISPCONNECTOR_OPI_MAILSERVER, "smtp." + e.substring(e.indexOf('@') + 1));
                        if (account.ispMode == 3) { // imap
                            settings.put(Keys.ISPCONNECTOR_SERVICENAME, "imap." + e.substring(e.indexOf('@') + 1));
                        } else {
                            settings.put(Keys.ISPCONNECTOR_SERVICENAME, "pop." + e.substring(e.indexOf('@') + 1));
                        }
                        settings.put(Keys.ISPCONNECTOR_SERVICEPORT, (protocol == PROTOCOL_POP3 ? 110 : 143) + "");
                        settings.put(Keys.ISPCONNECTOR_OPI_PORT, "25");
                        settings.put(Keys.ISPCONNECTOR_SERVICESECURE, new Boolean(false));
                        settings.put(Keys.ISPCONNECTOR_OPI_SSL, new Boolean(false));
                        settings.put(Keys.ISPCONNECTOR_OPI_AUTH, new Boolean(false));
                        settings.put(Keys.ISPCONNECTOR_AUTHMETHOD, new Boolean(false));
                    }

                    account.label = settings.getString(Keys.ISPCONNECTOR_CONNECTORNAME);
                    account.accountKey = settings.getString(Keys.LOCPORT_DRA2SHARE);
                    // account.userName takes the incoming password text, as it does on the other
                    // credential pages.
                    account.userName = settings.getString(Keys.ISPCONNECTOR_RSCPASSWORD);
                } else {
                    // Remaining phases, such as STEP_CREDENTIALS from showConnectorCredentials:
                    // user name, password and connector id must all be non-blank after trimming.
                    // The password is checked trimmed but stored as typed.
                    log.trace("WORK LOGIN");
                    if (getItemAt(3).title.trim().length() <= 0 || getItemAt(1).title.trim().length() <= 0 || getItemAt(2).title.trim().length() <= 0){
                        Dialog dialog = new Dialog(Strings.get("fillInValues"), 1024);
                        CommandCanvas.pushPopup(dialog);
                        return;
                    } else {
                        account.accountName = settings.getString(11);
                        account.label = getItemAt(1).title.trim();
                        account.status = getItemAt(3).title.trim();
                        if (fullyStaged) {
                            account.userName = "";
                        } else {
                            account.userName = getItemAt(2).title;
                        }
                        loginStep = LOGIN_STEP_UPDATE_LOGIN;
                    }
                }
            }

            if (phase != STEP_REAUTHENTICATE) { // for reauthentication login has no check since account exists
                Z7Socrates zm = Z7Socrates.getInstance();
                // The duplicate check runs before anything is sent; a duplicate shows a dialog and
                // leaves the page as it is.
                if (zm.getStore().isDuplicateAccount(account)) {
                    Dialog dialog = new Dialog(Strings.get("alreadyProvisioned"), 1024);
                    CommandCanvas.pushPopup(dialog);
                    return;
                }
            }
            // A fresh request number is taken before scheduling. The progress dialog is bound to
            // this object, and the scheduled run starts with the loginStep set above.
            request = new ValueHolder();
            request.first = Z7Socrates.nextSequence();
            Dialog dialog;
            dialog = new Dialog(Strings.get("finalize_login_page.lb.text"), this);
            CommandCanvas.pushPopup(dialog);
            TaskScheduler.getInstance().schedule(this);
        } else if (cmd == cancelCommand2 || cmd == Commands.cancelCommand) {
            if (phase != STEP_REAUTHENTICATE) {
                accountStore.cycleTempAccount(account);
            } else {
                account.setRequestPending(false);
                // When returning to a mail list that has no current account, its contact manager
                // is told it is hidden before the list is shown again.
                if (getDisplayable() instanceof MailListScreen
                        && ((MailListScreen) getDisplayable()).currentAccount() == null
                        && ((MailListScreen) getDisplayable()).contactManager != null) {
                    ((MailListScreen) getDisplayable()).contactManager.onHide();
                }
            }

            Z7Socrates.showScreen(getDisplayable());
        } else if (cmd == backCommand3) {
            account.setRequestPending(false);
            CommandCanvas.popPopup();
            // Outside reauthentication, if the brand has a disclaimer it is shown again and the
            // user stays on this screen.
            if (phase != STEP_REAUTHENTICATE && showDisclaimer()) {
                return;
            }

            setTitleImage((Image) null);
            Z7Socrates.showScreen(getDisplayable());
        } else if (cmd == Commands.okCommand) {
            // In reauthentication, OK saves the save-password box when it is shown, then starts
            // the login at REGISTER_FOR_NOTIFICATION with a progress dialog. In STEP_OWA_INFO, OK
            // acts as Next.
            if (phase == STEP_REAUTHENTICATE)
            {
                if (getItemAt(3) != null) {
                    account.dirty = ((CheckBoxItem) getItemAt(3)).isChecked();
                }
                //do normal login
                startLogin(true,false);
            } else if (phase == STEP_OWA_INFO) {
                showOwaUrl();
            }
        } else if (cmd == Commands.backCommand) {
            // Each case rebuilds the previous page. Going from an infoForm page back to a page on
            // this screen needs showScreen(this). Cases that leave the wizard hand the placeholder
            // to cycleTempAccount and return to the earlier screen.
            switch (phase) {
            case STEP_INSTRUCTIONS:
                if (sellMode) {
                    showFinalInstructions();
                } else {
                    phase = STEP_SIGNUP;
                    showSignUp();
                    Z7Socrates.showScreen(this);
                }
                break;
            case STEP_CREDENTIALS:
                if (provisioning) {
                    showStagedInfo();
                } else {
                    showInstructions();
                }
                break;
            case STEP_DISCLAIMER:
                showFinalInstructions();
                break;
            case STEP_EMAIL:
                // With substores, the email page was reached from the ISP choice, so the chosen
                // connector and its connector id are cleared before the list is rebuilt; otherwise
                // it was reached from sign-up.
                if (settings.get2(63) != null) {
                    ispConnector = null;
                    account.status = "";
                    showOwaChoice();
                } else {
                    showSignUp();
                }
                Z7Socrates.showScreen(this);
                break;
            case STEP_EMAIL_SENT:
                showEnterEmail();
                Z7Socrates.showScreen(this);
                break;
            case STEP_OPISERVERS_IN:
                showOpiCredentials();
                break;
            case STEP_OPISERVERS_OUT:
                showIncomingServer();
                break;
            case STEP_OPI_SUMMARY:
                showOutgoingServer();
                break;
            case STEP_REAUTHENTICATE:
                // cancel login
                CommandCanvas.popPopup();
                account.setRequestPending(false);
                Z7Socrates.showScreen(getDisplayable());
                break;
            case STEP_FINAL_INSTRUCTIONS:
                showEmailSent();
                break;
            case STEP_ISP_CHOICE:
                showSignUp();
                break;
            case STEP_OWA_INFO:
            case STEP_TERRA_DISCLAIMER:
            case STEP_TERRA_CRED:
                // Without substores these pages were the first page, so Back leaves the wizard;
                // with substores they came from the ISP choice, whose connector is cleared.
                if (settings.get2(63) == null) {
                    accountStore.cycleTempAccount(account);
                    Z7Socrates.showScreen(getDisplayable());
                } else {
                    ispConnector = null;
                    account.status = "";
                    showOwaChoice();
                }
                break;
            case STEP_OWA_CRED_LIMITED:
                if (provisioning) {
                    accountStore.cycleTempAccount(account);
                    Z7Socrates.showScreen(getDisplayable());
                } else {
                    showOwaUrl();
                }
                break;
            case STEP_OWA_CRED:
                if (provisioning) {
                    showStagedInfo();
                } else {
                    showOwaLimitedCredentials();
                }
                break;
            case STEP_OWA_URL:
                showOwaInfo();
                break;
            default:
                accountStore.cycleTempAccount(account);
                Z7Socrates.showScreen(getDisplayable());
                break;
            }
        } else if (cmd == Commands.nextCommand) {  //Next-Continue-Connect-Log In
            switch (phase) {
            // The cursor is pushed before moving on, so showSignUp can restore it after Back.
            // Entry 0 goes to the ISP choice when key 63 has a list, to the email page for
            // generation 0, or to the server address for generation 3; otherwise nothing happens.
            // Entry 1 clears sellMode and shows the sign-in instructions.
            case STEP_SIGNUP:
                sel = ((ChoiceList)getItemAt(0)).getCursor();
                choiceHistory.push(new Integer(sel));
                if(sel == 0) {
                    if (settings.getList(63) != null) {
                        showOwaChoice();
                    } else if (account.generation == 0) {
                        showEnterEmail();
                    } else if (account.generation == 3) {
                        showOwaUrl();
                    }
                } else {
                    sellMode = false;
                    showInstructions();
                }
                break;
            case STEP_ISP_CHOICE:
                cl= (ChoiceList)getItemAt(0);
                sel = cl.getCursor();
                choiceHistory.push(new Integer(sel));
                // getSelectedFlags has one entry per row, so its last index is the sign-up entry
                // appended by showOwaChoice.
                if (sel == cl.getSelectedFlags().length - 1) {
                    showEnterEmail();
                } else {
                    // The chosen substore becomes ispConnector, whose values override settings at
                    // sign-in. Generation 3 substores take the OWA path; the others show connector
                    // credentials, with the connector id from key 38.
                    ispConnector = (IntObjectMap)settings.getList(63).get(sel);
                    if (ispConnector.getInt(10, 1) == 3) {
                        showOwaInfo();
                    } else {
                        account.status = ispConnector.getString(38);
                        showConnectorCredentials();
                    }
                }
                break;
            case STEP_INSTRUCTIONS:
                phase = STEP_CREDENTIALS;
                showConnectorCredentials();
                Z7Socrates.showScreen(this);
                break;
            case STEP_EMAIL:
                // A valid address schedules a MarketingEmailCallback, not this object, and the
                // waiting dialog is bound to that callback; an invalid address only shows an
                // error.
                sellEmail = getItemAt(2).title ;
                if (EmailValidator.isValidEmail(sellEmail)) {
                    request = new ValueHolder();
                    MarketingEmailCallback callback = new MarketingEmailCallback(this);
                    request.first = Z7Socrates.nextSequence();
                    TaskScheduler.getInstance().schedule(callback);
                    Dialog dialog = new Dialog(Strings.get("sell_enter_email_page.lb.sending_email"), callback);
                    CommandCanvas.pushPopup(dialog);
                } else {
                    Dialog dialog = new Dialog(Strings.get("sell_enter_email_page.error.invalid_email"), 1024);
                    CommandCanvas.pushPopup(dialog);
                }
                break;
            case STEP_EMAIL_SENT:
                showFinalInstructions();
                break;
            case STEP_FINAL_INSTRUCTIONS:
                sellMode = true;
                showInstructions();
                break;
            // This page offers Sign In rather than Next, so nothing is done here.
            case STEP_OPICREDENTIALS:
                break;
            case STEP_OPISERVERS_IN:
                // The server name is copied into settings first because the check reads it from
                // there. For an invalid domain the other fields are not copied and the page stays.
                setItemValue(Keys.ISPCONNECTOR_SERVICENAME);
                if (!EmailValidator.isValidDomain(settings.getString(Keys.ISPCONNECTOR_SERVICENAME))) {
                    Dialog dialog = new Dialog(Strings.get("invalidServer"), 1024);
                    CommandCanvas.pushPopup(dialog);
                    return;
                }
                setItemValue(Keys.ISPCONNECTOR_SERVICEPORT);
                setItemValue(Keys.ISPCONNECTOR_SERVICESECURE);
                setItemValue(Keys.ISPCONNECTOR_AUTHMETHOD);
                showOutgoingServer();
                break;
            case STEP_OPISERVERS_OUT:
                setItemValue(Keys.ISPCONNECTOR_OPI_MAILSERVER);
                if (!EmailValidator.isValidDomain(settings.getString(Keys.ISPCONNECTOR_OPI_MAILSERVER))) {
                    Dialog dialog = new Dialog(Strings.get("invalidServer"), 1024);
                    CommandCanvas.pushPopup(dialog);
                    return;
                }
                setItemValue(Keys.ISPCONNECTOR_OPI_PORT);
                setItemValue(Keys.ISPCONNECTOR_OPI_SSL);
                setItemValue(Keys.ISPCONNECTOR_OPI_AUTH);
                setItemValue(Keys.ISPCONNECTOR_OPI_USERNAME);
                setItemValue(Keys.ISPCONNECTOR_OPI_PASSWORD);

                if (settings.getBoolean(Keys.ISPCONNECTOR_OPI_AUTH, false)) { // if user and pass not defined take them from incoming mail connection
                    log.debug("SMTP USERNAME:" + settings.getString(Keys.ISPCONNECTOR_OPI_USERNAME));
                    setItemValue(Keys.ISPCONNECTOR_OPI_USERNAME);
                    setItemValue(Keys.ISPCONNECTOR_OPI_PASSWORD);
                    // A missing outgoing user name is always filled from the incoming one. With
                    // POP3, a different outgoing user name is replaced as well: outgoing a and
                    // incoming b ends as b, together with the incoming password. IMAP keeps a
                    // distinct outgoing user.
                    if ((settings.get2(Keys.ISPCONNECTOR_OPI_USERNAME) == null) ||
                            (!settings.getString(Keys.ISPCONNECTOR_OPI_USERNAME).equals(settings.getString(Keys.ISPCONNECTOR_CONNECTORNAME)) && (protocol == PROTOCOL_POP3))) {
                        settings.put(Keys.ISPCONNECTOR_OPI_USERNAME, settings.get2(Keys.ISPCONNECTOR_CONNECTORNAME));
                        settings.put(Keys.ISPCONNECTOR_OPI_PASSWORD, settings.get2(Keys.ISPCONNECTOR_RSCPASSWORD));
                    }
                }
                // The same-settings box exists only in ispMode 3. When checked, it overrides any
                // outgoing credentials typed on the page.
                if ((getItemAt(6) != null) && (getItemAt(6) instanceof CheckBoxItem) && (((CheckBoxItem) getItemAt(6)).isChecked())) {
                    settings.put(Keys.ISPCONNECTOR_OPI_USERNAME, settings.get2(Keys.ISPCONNECTOR_CONNECTORNAME));
                    settings.put(Keys.ISPCONNECTOR_OPI_PASSWORD, settings.get2(Keys.ISPCONNECTOR_RSCPASSWORD));
                }
                showSummary();
                break;
            case STEP_OWA_INFO:
                showOwaUrl();
                break;
            case STEP_OWA_CRED_LIMITED:
                showOwaCredentials();
                break;
            case STEP_OWA_URL:
                //verify the server address
                loginStep = LOGIN_STEP_CHECK_SERVER_TPADDRESS;
                // loginStep and a fresh request are set even when the address is rejected; then
                // only the error dialog is pushed and nothing is scheduled. Example: an address
                // starting with http passes without the domain check, while a bare host must pass
                // isValidDomain.
                request = new ValueHolder();
                request.first = Z7Socrates.nextSequence();
                account.description = getItemAt(20).title;
                account.description = account.description.trim();
                Dialog d;
                //url with or without the protocol are accepted
                if (!account.description.startsWith("http") && !EmailValidator.isValidDomain(account.description)) {
                    d = new Dialog(Strings.get("owa.err.invalid_url_form"), 1024);
                } else {
                    d = new Dialog(Strings.get("owa_url_page.validating"), this);
                    TaskScheduler.getInstance().schedule(this);
                }
                CommandCanvas.pushPopup(d);
                break;
            case STEP_STAGED_INFO:
                // Provisioned accounts continue by generation. Generation 3 takes its server
                // address from key 60 before the OWA credentials, other generations except 0 and 1
                // use showCredentials, and 0 or 1 use the connector credentials.
                if (account.generation != 0 && account.generation != 1) {
                    if (account.generation == 3) {
                        account.description = settings.getString(60);
                        showOwaCredentials();
                    } else {
                        showCredentials();
                    }
                } else {
                    showConnectorCredentials();
                }
                break;
            case STEP_TERRA_DISCLAIMER:
                showOwaCredentials();
                phase = STEP_TERRA_CRED;
                break;
            default:
                break;
            }
        }
    }


    /**
     * Starts the chain for an account that already exists. The password text at item 2 is stored
     * and persisted first. Without register, the chain begins at REGISTER_FOR_NOTIFICATION and
     * shows the progress dialog when oriented is true; with register it begins at
     * TOKEN_PUSH_CONFIG and shows no dialog.
     */
    public final void startLogin(boolean oriented, boolean register){
        //Save the account credentials before trying to login
        account.userName = getItemAt(2).title;
        accountStore.updateAccount(account);

        request = new ValueHolder();
        request.first = Z7Socrates.nextSequence();

        if (!register) {
            loginStep = LOGIN_STEP_REGISTER_FOR_NOTIFICATION;
        } else {
            loginStep = LOGIN_STEP_TOKEN_PUSH_CONFIG;
        }

        if(!register && oriented){
            Dialog dialog = new Dialog(Strings.get("finalize_login_page.lb.text"), this);
            CommandCanvas.pushPopup(dialog);
        }
        TaskScheduler.getInstance().schedule(this);
    }


    /**
     * Copies the value of the item at the given position into the settings under the same key.
     * @param option constant
     */
    private void setItemValue(int option) {
        // The same int is both the item position on this screen and the settings key. FormFields
        // with flags TextField.NUMERIC are stored as Integer when they parse ("993" becomes 993)
        // and as text otherwise ("abc"). CheckBoxItems become Boolean. An absent item leaves
        // settings untouched.
        UiComponent e = getItemAt(option);
        if (getItemAt(option) != null) {
            if (e instanceof FormField) {
                if (e.flags == TextField.NUMERIC) {
                    try {
                        int i = Integer.parseInt(e.title);
                        settings.put(option, new Integer(i));
                    } catch (NumberFormatException exc) {
                        settings.put(option, getItemAt(option).title);
                    }
                } else {
                    settings.put(option, getItemAt(option).title);
                }
            } else if (e instanceof CheckBoxItem) {
                boolean checked = ((CheckBoxItem) e).checked;
                settings.put(option, new Boolean(checked));
            }
        }
    }


    /**
     * Final step for a new account. It sends profile updates, closes the progress dialog and moves
     * to the main canvas under label. When PushSettings.active is set, a notice is shown, worded
     * by whether any account is listed, and every other listed account gets its own settings
     * request. The account connects last.
     */
    private void activateAccount(String label){
        accountStore.sendProfileUpdates();
        CommandCanvas.popPopup();
        app.continueToMainCanvas(label);
        if (accountStore.loadSettings().active) {
            ObjectList accounts = accountStore.getAccountList();
            if (accounts.size() == 0) {
                CommandCanvas.pushPopup(new Dialog(Strings.get("exclusive_account.enable_without_previous_text"), 256));
            } else {
                CommandCanvas.pushPopup(new Dialog(Strings.get("exclusive_account.enable_text"), 256));
            }
            for (int i = 0; i < accounts.size(); i++) {
                MailAccount other = (MailAccount) accounts.get(i);
                if (!account.equals(other)) {
                    AccountSettingsScreen update = new AccountSettingsScreen(accountStore, other);
                    update.startRequest(true);
                }
            }
        }
        account.connect();
    }


    /**
     * Cancels the pending request by its number and resumes the poller. Except during
     * reauthentication or on the server address page, it then schedules device detection, where
     * onShow hands the account to cycleTempAccount and gives it a new temporary id.
     */
    public final void onHide() {
        TaskScheduler.getInstance().cancelTask(request.first);
        request = null;
        Z7Socrates.getInstance().getPoller().resume();
        if (phase != STEP_REAUTHENTICATE && phase != STEP_OWA_URL) {
            // Inform the device
            loginStep = LOGIN_STEP_DO_DEVICE_DETECTION;
            request = new ValueHolder();
            request.setValue(0);
            request.first = Z7Socrates.nextSequence();
            TaskScheduler.getInstance().schedule(this);
        }
    }

    /**
     * Moves the account to a new callback address and points its ping handler and sync connection
     * at it. A null or unchanged address is only logged.
     */
    private void updateAddress(CompositeId callback) {
        if (callback == null) {
            log.trace("trying to update with null address");
        } else if (callback.equals(account.callback)) {
            log.trace("trying to update with equal address");
        } else {
            log.debug("Updating "+account.accountName+" address to:" + callback);
            account.callback = callback;

            if (account.getPingHandler() != null) {
                account.getPingHandler().onAccountRemoved(callback);
            }

            if (account.getSyncTask() != null && account.getSyncTask().getConnection() != null) {
                ((MailSyncServiceInfo)account.getSyncTask().getConnection()).setConnection(callback);
            }
        }
    }


    /**
     * Receives the reply for loginStep and first resumes the poller that onShow paused. A
     * ServiceException is handled per step and always returns. Otherwise the first switch applies
     * the result, and the second switch picks the next step and schedules it, stopping at
     * SHOW_DIALOG.
     */
    public final void setData(Object result) {
        log.trace("LOGIN TASK DONE CALLED" + " Phase:"+loginStep+" RES:"+result);
        Z7Socrates.getInstance().getPoller().resume();
        String desc;
        if (result instanceof ServiceException) {
            EventCode code = ((ServiceException) result).getCode();
            desc = Strings.getErrorText(code, account.iconName);

            switch (loginStep) {
                case LOGIN_STEP_CHECK_SERVER_TPADDRESS:
                    CommandCanvas.popPopup();
                    CommandCanvas.pushPopup(new Dialog(desc, 1024, code));
                    return;

                // A failed registration is retried after the stored endpoint for this account and
                // callback is removed and the channel cleared. loginStep stays the same, so the
                // same step runs again; a second failure finds no endpoint and reports the error.
                case LOGIN_STEP_REGISTER_FOR_NOTIFICATION:
                    TransportSettings trSettings = Z7Socrates.getInstance().getSettingsStore();
                    if (trSettings.getEndpointInfo((byte)account.accountId, account.callback) != null) {
                        trSettings.removeEndpoint((byte)account.accountId, account.callback);
                        account.channel = null;

                        request = new ValueHolder();
                        request.first = Z7Socrates.nextSequence();
                        TaskScheduler.getInstance().schedule(this);
                        return;
                    }
                    CommandCanvas.popPopup();

                    if (fullyStaged) {
                        showFullyStagedError(desc);
                        return;
                    }
                    CommandCanvas.pushPopup(new Dialog(desc, 1024, code));
                    return;

                case LOGIN_STEP_TOKEN_PUSH_CONFIG:
                case LOGIN_STEP_SAVE_IN_STORE:
                    // Code510 asks the user to confirm certificates. The yes/no dialog reports to
                    // onCommand, which retries only in STEP_OWA_CRED. Fully staged accounts get
                    // the error page instead.
                    if(code.equals(EventCode.Code510)){

                        String message = Strings.get("certConfirm");
                        if (fullyStaged) {
                            CommandCanvas.popPopup();
                            showFullyStagedError(message);
                            return;
                        }
                        Dialog d = new Dialog(message, 32);
                        d.setCommands(Commands.yesCommand, Commands.noCommand);
                        d.setParentListener(this);
                        CommandCanvas.pushPopup(d);
                        return;
                    }
                    // Code308 is handled as a redirect. A new address in request.second that
                    // differs from the current one updates the account and resends
                    // TOKEN_PUSH_CONFIG with a new number. A missing or equal address is only
                    // logged, and the code goes on to device detection below without a dialog.
                    if(code.equals(EventCode.Code308)) {
                        log.trace("RedirectRequested " + request.second);
                        if (request.second != null && !request.second.equals(account.callback)) {
                            updateAddress((CompositeId) request.second);
                            loginStep =  LOGIN_STEP_TOKEN_PUSH_CONFIG;
                            request = new ValueHolder();
                            request.first = Z7Socrates.nextSequence();
                            TaskScheduler.getInstance().schedule(this);
                            return;
                        }
                        log.warn("Requested redirect to same address. Failing to avoid infinite loop");
                    } else if (phase == STEP_OPICREDENTIALS && code.equals(EventCode.Code100) ||
                               code.equals(EventCode.Code304)) {
                        // Reached for Code304 in any phase, and for Code100 only on the incoming
                        // credentials page, because && binds tighter than ||. The branch takes the
                        // pending task, closes the progress dialog and asks for the server
                        // details.
                        log.debug("No ISP, forwarding to extra details");
                        TaskScheduler.getInstance().takeTask(request.first);
                        CommandCanvas.popPopup();
                        showIncomingServer();
                    } else if (phase == STEP_REAUTHENTICATE && code.equals(EventCode.Code301)) {
                        CommandCanvas.popPopup();
                        account.setAccountState((byte) 4);
                        showReauthenticate();
                        Z7Socrates.showScreen(this);

                        Hashtable ts = new Hashtable();
                        ts.put("{0}", account.accountName);
                        String e = Strings.getFormatted("authenticationFailed", ts);
                        Dialog dlg = new Dialog(e, 1024);
                        dlg.setCommands(Commands.okCommand, null);
                        CommandCanvas.pushPopup(dlg);
                    } else {
                        account.provisioningFlag = false;
                        CommandCanvas.popPopup();
                        if (fullyStaged) {
                            showFullyStagedError(desc);
                            return;
                        }
                        CommandCanvas.pushPopup(new Dialog(desc, 1024, code));
                    }
                    // Outside reauthentication, every error handled in this case except a retried
                    // redirect ends by scheduling device detection, which resets the temporary
                    // account.
                    if (phase != STEP_REAUTHENTICATE) {
                        loginStep = LOGIN_STEP_DO_DEVICE_DETECTION;
                        request = new ValueHolder();
                        request.first = Z7Socrates.nextSequence();
                        TaskScheduler.getInstance().schedule(this);
                        return;
                    }
                    break;

                default:
                    CommandCanvas.popPopup();
                    if (fullyStaged) {
                        showFullyStagedError(desc);
                        return;
                    }
                    CommandCanvas.pushPopup(new Dialog(desc, 1024, code));
                    break;
            }
            return;
        }

        // request was done properly
        switch (loginStep) {
            // The checked server address replaces what the user typed. The second switch then sets
            // loginStep to 0, which onShow answers only by resuming the poller.
            case LOGIN_STEP_CHECK_SERVER_TPADDRESS:
                account.description = (String) result;
                CommandCanvas.popPopup();
                showOwaLimitedCredentials();
                break;
            // Merges the first-time login reply into settings and takes the ISP server id from its
            // key 34.
            case LOGIN_STEP_DO_FIRST_TIME_LOGIN:
                settings.putAll((IntObjectMap) result);
                ispServerId = settings.getInt(34, -1);
                account.lastErrorCode = ispServerId;
                break;
            case LOGIN_STEP_REGISTER_FOR_NOTIFICATION:
                log.debug(account.callback + "-Registration complete.");
                break;
            // Keys 16 and 17 of the reply give the callback address. If the reply reports
            // generation 1 while another stored account already has generation 1, the chain stops
            // with a dialog and the address is not applied.
            case LOGIN_STEP_UPDATE_LOGIN: {
                IntObjectMap providerInfo = (IntObjectMap) result;
                int a1 = providerInfo.getInt(16, -1);
                int a2 = providerInfo.getInt(17, -1);
                CompositeId addr = new CompositeId(a1, a2, (byte) 0);

                if (providerInfo.getInt(10, -1) != -1) {
                    account.generation = providerInfo.getInt(10, -1);
                    if (account.generation == 1) {
                        ObjectIterator it = accountStore.getAccountList().iterator();
                        while (it.hasNext()) {
                            MailAccount a = (MailAccount) it.next();
                            if ((a != account) && (a.generation == 1)) {
                                CommandCanvas.popPopup();
                                CommandCanvas.pushPopup(new Dialog(Strings.get("ee_existing_account"), 1024));
                                return;
                            }
                        }
                    }
                }
                account.callback = addr;
                break;
            }
            // For reauthentication a successful reply only reconnects: the ping handler and sync
            // connection move to the current callback, the account is marked ready and pending
            // sync transactions resume. The chain stops here without saving.
            case LOGIN_STEP_TOKEN_PUSH_CONFIG: {
                if(this.phase == STEP_REAUTHENTICATE)
                {
                    CommandCanvas.popPopup();
                    if (account.getPingHandler() != null) {
                        account.getPingHandler().onAccountRemoved(account.callback);
                        DataTransferService handler = (DataTransferService)account.getPingHandler().createSink((short) 256, (byte) account.accountId, account.callback);
                        handler.clearListeners();
                    }
                    if (account.getSyncTask() != null && account.getSyncTask().getConnection() != null) {
                        ((MailSyncServiceInfo)account.getSyncTask().getConnection()).setConnection(account.callback);
                    }
                    Z7Socrates.showScreen(getDisplayable());
                    account.setRequestPending(false);
                    account.setAccountState((byte) 3);
                    account.setConnectionState((byte) 1);
                    Z7Socrates zm = Z7Socrates.getInstance();

                    if(account.getSyncTask() != null)
                    {
                        account.getSyncTask().beginSyncTransaction(1);
                        account.getSession().resumePendingTx();
                        account.getSyncTask().endSyncTransaction();
                    }
                    // Parked retries of this account go back to the queue.
                    TaskScheduler.getInstance().sendRetries(account.accountId);
                    return;
                }
                // A new account takes the address from request.second, if any. The reply holds a
                // Boolean exclusive setting, the service list and a per-service settings map. The
                // Boolean is saved into PushSettings only when it differs.
                updateAddress((CompositeId) request.second);

                Object[] info = (Object[]) result;
                // register services
                boolean serviceState = ((Boolean) info[0]).booleanValue();
                services = (ObjectList) info[1];
                // active
                PushSettings otherSettings = accountStore.loadSettings();
                if (otherSettings.active != serviceState) {
                    otherSettings.active = serviceState;
                    accountStore.saveSettings(otherSettings);
                }
                IntObjectMap exclusivity = (IntObjectMap) info[2];

                applyStorePassword(exclusivity);
                log.debug("isExclusive: " + serviceState + " services: " + services + " storePassword:" + account.authenticated);
                // The MSISDN check runs only when the validation protocol string is exactly "sms"
                // and the flag string exactly "0".
                if("sms".equals(Strings.get("general.msisdn_validation_protocol")) && "0".equals(Strings.get("j2me.sms_validation_7.3_hack")))
                {
                    Z7Socrates.msisdn = Z7Socrates.settings.msisdn;
                    Z7Socrates.validateMsisdn();
                }

                MailAccount newAccount = account;
                try {
                    // make the account name unique among the stored accounts
                    int suffix = 1;
                    // Each clash raises the suffix and restarts the scan at i = -1, so earlier
                    // accounts are checked again. Example: with Mail and Mail 2 stored, a new Mail
                    // first becomes Mail 2, clashes again and ends as Mail 3.
                    String name = newAccount.accountName;
                    for (int i = 0; i < accountStore.accounts.size(); i++) {
                        MailAccount other = (MailAccount) accountStore.accounts.valueAt(i);
                        if (other != newAccount && other.accountName.equals(name)) {
                            name = newAccount.accountName + " " + (++suffix);
                            i = -1;
                        }
                    }
                    newAccount.accountName = name;
                    accountStore.log.info("[SDC.addAccount] Saving account with id: " + newAccount.accountId + " ADDRESS:" + newAccount.callback  + " info:" + newAccount.channel);
                    byte[] data = ObjectSerializer.serialize(newAccount);
                    // The placeholder id equals the store's next id until a record is added, so
                    // the first save adds a record and later saves overwrite that id.
                    if (accountStore.stores[0].getNextRecordId() == newAccount.accountId) {
                        accountStore.stores[0].addRecord(data, 0, data.length);
                    } else {
                        accountStore.stores[0].setRecord(newAccount.accountId, data, 0, data.length);
                    }
                    // If initAccount runs out of record space, the saved account is deleted and,
                    // when a CommandCanvas is current, a memory notice is shown; listeners are
                    // still notified and the chain continues.
                    try {
                        ((MailAccount) accountStore.accounts.get2(newAccount.accountId)).initAccount();
                    } catch (RecordStoreFullException rsfe) {
                        if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
                            CommandCanvas.pushPopup(new Dialog(Strings.get("notEnoughMemory"), 2048));
                        }
                        accountStore.deleteAccount(newAccount);
                    }
                } catch (RecordStoreFullException rsfe) {
                    // A full store on the first save only warns and logs, and the chain goes on.
                    // IO and data errors close the dialog and stop the chain.
                    if (Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
                        CommandCanvas.pushPopup(new Dialog(Strings.get("notEnoughMemory"), 2048));
                    }
                    accountStore.log.error("Not able to save account ", rsfe);
                } catch (IOException ioe) {
                    accountStore.log.error("Not able to save account ", ioe);
                    CommandCanvas.popPopup();
                    return;
                } catch (DataException se) {
                    accountStore.log.error("Not able to save account ", se);
                    CommandCanvas.popPopup();
                    return;
                }

                accountStore.notifyListeners(newAccount.accountId, 3);
                break;
            }
            default:
                break;
        }

        // advance to the next login step
        int id;
        // Moves loginStep along the chain. Registration leads to DO_FIRST_TIME_LOGIN, which sends
        // the server details, only after STEP_OPI_SUMMARY. A step without a case becomes 0.
        switch (loginStep) {
            case LOGIN_STEP_DO_FIRST_TIME_LOGIN:
                id=LOGIN_STEP_TOKEN_PUSH_CONFIG;
                break;
            case LOGIN_STEP_REGISTER_FOR_NOTIFICATION:
                id=(phase==STEP_OPI_SUMMARY)?LOGIN_STEP_DO_FIRST_TIME_LOGIN:LOGIN_STEP_TOKEN_PUSH_CONFIG;
                break;
            case LOGIN_STEP_UPDATE_LOGIN:
                id=LOGIN_STEP_REGISTER_FOR_NOTIFICATION;
                break;
            case LOGIN_STEP_TOKEN_PUSH_CONFIG:
                id=LOGIN_STEP_SAVE_IN_STORE;
                break;
            case LOGIN_STEP_SAVE_IN_STORE:
                id=LOGIN_STEP_SHOW_DIALOG;
                break;
            default:
                id=0;
                break;
        }
        loginStep = id;

        // SHOW_DIALOG stops the chain. Every other value, including 0, schedules one more run with
        // a fresh request number.
        if (loginStep != LOGIN_STEP_SHOW_DIALOG) {
            request = new ValueHolder();
            request.first = Z7Socrates.nextSequence();
            TaskScheduler.getInstance().schedule(this);
        }
    }

    /**
     * Sets account.authenticated from the services in order, for each service whose exclusivity
     * entry carries the store-authentication key, and stops at the first true value. Example:
     * services A then B with A false and B true ends true; A false alone ends false. A null map
     * leaves the flag unchanged.
     */
    private void applyStorePassword(IntObjectMap exclusivity) {
        if (exclusivity != null) {
            short key;
            for (ObjectIterator iterator = services.iterator(); iterator.hasNext(); ) {
                key = ((Short)iterator.next()).shortValue();
                IntObjectMap s;
                if (exclusivity.containsKey(key) && (s = exclusivity.getMap(key)).containsKey(Keys.SETTINGS_SERVICE_STOREAUTHENTICATIONKEY)) {
                    // this setting overrides values entered by user during login
                    account.authenticated = s.getBoolean(Keys.SETTINGS_SERVICE_STOREAUTHENTICATIONKEY, false);
                    if (account.authenticated) {
                        return;
                    }
                }
            }
        }
    }


    /**
     * Runs as the scheduled task. The poller is paused here and resumed when a reply arrives, in
     * SAVE_IN_STORE, in device detection, or when no request is sent.
     * Every request carries request.first, so replies can be matched and cancelled.
     */
    public final void onShow() {
        AccountCallbacks otask = Z7Socrates.getInstance().getScheduler();
        Z7Socrates.getInstance().getPoller().pause();

        //Login
        log.trace("Running LoginTask in phase " + loginStep);
        // Only the steps with a case send something; 0 and SHOW_DIALOG fall to the default, which
        // resumes the poller.
        switch (loginStep) {
            case LOGIN_STEP_CHECK_SERVER_TPADDRESS:
                request.setValue(2);
                // Sends the typed server address; setData stores the reply string back into
                // account.description.
                otask.requestRemoval((byte) 0, request.first, account.description);
                break;
            case LOGIN_STEP_DO_FIRST_TIME_LOGIN:
                request.setValue(2);
                // Sends the whole settings map, which holds the incoming and outgoing server
                // fields copied in by setItemValue.
                otask.requestConfigUpdate((byte) account.accountId, request.first, settings);
                break;
            case LOGIN_STEP_REGISTER_FOR_NOTIFICATION:
                request.setValue(2);
                otask.sendRegisterDiffieHellman((byte) account.accountId, request.first, account.callback);
                break;
            case LOGIN_STEP_UPDATE_LOGIN:
                request.setValue(2);
                // Sends the generation and the connector id; the reply supplies the callback
                // address.
                otask.requestDeviceInfo((byte) account.accountId, request.first, (short) account.generation, account.status);
                break;
            case LOGIN_STEP_TOKEN_PUSH_CONFIG:
                request.setValue(2);
                StringBuffer tmp = new StringBuffer();
                tmp.append("AccountId:" + account.accountId);
                tmp.append(" Scope:" + account.generation);
                tmp.append(" Token:" + request.first);
                tmp.append(" 7TPAddress from account:" + account.callback);
                tmp.append(" enterprise:" + account.status);
                tmp.append(" username:" + account.label);
                // The password itself is not logged, only ok or fail depending on whether it is
                // empty.
                tmp.append(" password:" + (account.userName.length() > 0 ? "ok" : "fail"));
                tmp.append(" fully_staged:" + fullyStaged);
                tmp.append(" email:" + account.accountKey);
                tmp.append(" OWA Url:" + account.description);
                tmp.append(" ispServerId:" + account.lastErrorCode);
                tmp.append(" ISP mode:" + account.ispMode);
                tmp.append(" Do Certs:" + account.provisioningFlag);
                log.debug(tmp.toString());
                Object token = request.first;
                // An empty email or server address is sent as null, and the expiry time only for
                // fully staged accounts. The password argument is account.userName, taken from
                // item 2 or empty when fully staged.
                otask.requestEnrollment((byte) account.accountId, token, account.callback, account.status, (short) account.generation, account.label, account.userName,
                                        (account.accountKey.length() > 0) ? account.accountKey : null,
                                        account.lastErrorCode,
                                        ((account.description.length() > 0) ? account.description : null),
                                         settings.getStringOr(Keys.ISPCONNECTOR_OPI_USERNAME, null),
                                         settings.getStringOr(Keys.ISPCONNECTOR_OPI_PASSWORD, null),
                                         account.ispMode,
                                         account.provisioningFlag,
                                         fullyStaged ? new Long(expiryTime) : null);
                break;
            case LOGIN_STEP_DO_DEVICE_DETECTION:
                // Device detection resets the placeholder. cycleTempAccount gets it under the old
                // id, then the account is registered again under the store's next record id and
                // its services are dropped. The poller is resumed here rather than in setData.
                accountStore.cycleTempAccount(account);

                // give the account a new temporary id
                account.accountId = accountStore.stores[0].getNextRecordId();
                accountStore.log.debug("Incremented Temp Account ID to " + account.accountId);
                accountStore.accounts.put(account.accountId, account);
                services = null;
                otask.requestEndpoint((byte) account.accountId, otask, request.first, account.callback);
                Z7Socrates.getInstance().getPoller().resume();
                break;
            case LOGIN_STEP_SAVE_IN_STORE:
                // Activates the services from the enrollment reply and opens the session, then,
                // outside reauthentication, hands over to activateAccount. The label is the
                // account name for generations other than 0 and 1 and the product name for those.
                account.initServices();
                account.activateServices(services);
                account.getSession();
                Z7Socrates.getInstance().getPoller().resume();

                if(phase != STEP_REAUTHENTICATE){
                    if (account.generation != 0 && account.generation != 1) {
                        activateAccount(account.accountName);
                    } else {
                        activateAccount(Strings.get("general.product_name"));
                    }
                }

                log.trace("Login done");
                break;
            default:
                Z7Socrates.getInstance().getPoller().resume();
                break;
        }
    }


    /**
     * Returns the current request holder. It is replaced before each step, and onHide sets it to
     * null before device detection makes a new one.
     */
    public final ValueHolder getModel() {
        return request;
    }


    /**
     * Returns the account id, which changes when device detection assigns a new temporary id.
     */
    public final int getCount() {
        return account.accountId;
    }
}
