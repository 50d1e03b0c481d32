/*
 * Drives the per-account settings screen, a small state machine keyed by the static mode field: 0
 * shows the account menu, 1 the tabbed email and push settings, 2 connection status details and 3
 * the nickname and account information form. handle turns a menu selection into a mode,
 * commandAction answers back, save, log and refresh commands, and onCommand completes confirmation
 * dialogs. Edits go into the mailSettings working copy, are checked on save and then replace
 * account.serviceSettings. Background work is chosen by taskMode and carried out in onShow for
 * removing the account (1), refreshing data (2) or pushing changed settings (3); pendingTask holds
 * its sequence number so onHide and onSendFailed can cancel it.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class AccountSettingsScreen extends BaseScreen implements SendListener, Commands, Screen, CommandListener2, Listener, CommandListener {

    private LogViewer log;
    /**
     * Selects the branch onShow runs: 1 removes the account, 2 restarts sync, 3 sends the changed
     * settings; 0 means none, and onShow only logs a warning for it.
     */
    private int taskMode;
    /**
     * Holds the scheduled task's sequence number in first and, after an account removal request,
     * its result in second; null when nothing is pending.
     */
    private ValueHolder pendingTask;
    /**
     * Static, so it is shared by every instance of this screen; the constructor resets it to 0,
     * and it always matches the menu index that opened the current view.
     */
    private static int mode;
    /**
     * tabNames, tabTypes and tabIcons are parallel arrays indexed by selectedTab; the type codes 0
     * (email) and 3 (push) are the cases onTabLeave and onTabEnter switch on.
     */
    private String[] tabNames;
    private int[] tabTypes;
    private Image[] tabIcons;
    /**
     * Working copy built from account.serviceSettings; the form is read back into it on tab
     * changes and it only replaces the stored settings when a save passes validation.
     */
    private AccountSettings mailSettings;
    public MailAccount account;
    private AccountStore accountStore;
    /**
     * Snapshot of mailSettings.pushEnabled taken when the push tab is built; the save path
     * compares against it to decide whether a settings update must be sent.
     */
    private boolean pushEnabled;


    /**
     * Builds the working settings and both tab definitions, then opens on the account menu; the
     * screen that is current at construction time is passed to the base class.
     */
    public AccountSettingsScreen(AccountStore as, MailAccount acc) {
        super(Z7Socrates.getCurrentScreen());
        log = LogViewer.getInstance();
        taskMode = 0;
        tabTypes = null;
        // Resets the shared static mode so a new screen never inherits the view left open by an
        // earlier instance.
        mode = 0;
        accountStore = as;
        account = acc;
        mailSettings = new AccountSettings(account.serviceSettings);
        pushEnabled = mailSettings.pushEnabled;
        tabNames = new String[2];
        tabTypes = new int[2];
        tabIcons = new Image[2];
        tabNames[0] = "Email";
        tabTypes[0] = 0;
        tabIcons[0] = ImageLoader.loadImage("email.png");
        tabIcons[1] = ImageLoader.loadImage("push.png");
        tabTypes[1] = 3;
        tabNames[1] = "Push";
        setTitle(Strings.get("settings"));
        setCommandListener(this);
        buildMenu();
    }

    /**
     * Rebuilds the account menu: a non-selectable header at index 0 and entries at 1, 2 and 3,
     * whose indices are the mode values handle reads back through getSelectedIndex.
     */
    private void buildMenu() {
        setTitle(account.accountName);
        setTitleImage(UiHelper.loadTitleImage(account.iconName));
        clearItems();
        // The header sits at index 0 so that choosing it leaves mode at 0 in handle and opens
        // nothing.
        setItem(0, new ImageTextItem(getInnerWidth(), null, Strings.get("settings.account_options_menu_title"), null));
        ImageTextItem i = null;
        i = new ImageTextItem(getInnerWidth(), null, Strings.get("menu_item.settings"), ImageLoader.loadImage("settings.png"));
        i.setParent(this);
        setItem(1, i);
        i = new ImageTextItem(getInnerWidth(), null, Strings.get("menu_item.status_details"), ImageLoader.loadImage("general.png"));
        i.setParent(this);
        setItem(2, i);
        i = new ImageTextItem(getInnerWidth(), null, Strings.get("menu_item.account_information"), ImageLoader.loadImage("aInfo.png"));
        i.setParent(this);
        setItem(3, i);
        clearCommands();
        addCommand(Commands.backCommand);
    }

    /**
     * Fills the email tab from mailSettings and not from the stored account, so values edited in
     * earlier visits survive a tab switch; indices 1, 2, 5 to 8 and 11 are the ones onTabLeave
     * reads back.
     */
    private void buildEmailSettings() {
        setTitle(Strings.get("settings.email_settings_menu_title"));
        clearItems();

        int maxDays;
        try {
            // The per-namespace message limit is capped at 100, and a missing or non-numeric
            // string also falls back to 100; for example "250" shows 100 and "40" shows 40.
            maxDays = Integer.parseInt(Strings.getWithNamespace("mail.sync_max_messages", account.iconName));
            if (maxDays > 100) maxDays = 100;
        } catch (Exception e) {
            maxDays = 100;
        }

        Hashtable args = new Hashtable();
        args.put("{0}", (new StringBuffer()).append("").append(maxDays).toString());
        setItem(0, new ImageTextItem(getInnerWidth(), null, Strings.getFormatted("settings.mail_messages_amount_info", args), null));
        // A keepDays of 0 or less shows an empty field, which onTabLeave turns back into 0; fields
        // are editable only while the matching isLocked bit is clear.
        setItem(1, new FormField(getInnerWidth(), Strings.get("settings.mail_messages_keep_days"), mailSettings.keepDays <= 0 ? "" : (new StringBuffer()).append("").append(mailSettings.keepDays).toString(), 2, TextField.NUMERIC, !mailSettings.isLocked(1)));
        setItem(2, new FormField(getInnerWidth(), Strings.get("settings.lb.trunc_limit"), mailSettings.truncateLimit <= 0 ? "" : (new StringBuffer()).append("").append(mailSettings.truncateLimit).toString(), 2, TextField.NUMERIC, !mailSettings.isLocked(2)));
        setItem(4, new ImageTextItem(getInnerWidth(), null, Strings.get("settings.how_to_notify_text"), null));
        CheckBoxItem cbi = new CheckBoxItem(getInnerWidth(), 0, Strings.get("settings.lb.audio_notification"), mailSettings.audioNotification);
        cbi.setParent(this);
        setItem(5, cbi);
        cbi = new CheckBoxItem(getInnerWidth(), 0, Strings.get("settings.lb.visual_notification"), mailSettings.visualNotification);
        cbi.setParent(this);
        setItem(6, cbi);
        cbi = new CheckBoxItem(getInnerWidth(), 0, Strings.get("settings.lb.vibrate_notification"), mailSettings.vibrateNotification);
        cbi.setParent(this);
        setItem(7, cbi);
        // Signature controls appear only when a signature is in use or the setting is unlocked;
        // when locked but in use, the text field shows and the checkbox at 11 is left out, so
        // onTabLeave finds it null.
        if (mailSettings.useSignature || !mailSettings.isLocked(4)) {
            if (!mailSettings.isLocked(4))
                setItem(11, new CheckBoxItem(getInnerWidth(), 0, Strings.get("settings.lb.use_signature"), mailSettings.useSignature));
            setItem(8, new FormField(getInnerWidth(), Strings.get("settings.lb.signature_text"), (new StringBuffer()).append("").append(mailSettings.signature).toString(), 2, TextField.ANY, !mailSettings.isLocked(8)));
        }
        clearCommands();
        addCommand(Commands.saveCommand);
        addCommand(Commands.backCommand);
    }

    /**
     * Shows the connection status line with its icon, the account error text and its active
     * services, and offers log, refresh and back commands.
     */
    private void showStatusDetails() {
        boolean connected = Z7Socrates.getInstance().getPoller().getState() == 2;
        setTitle(Strings.get("menu_item.status_details"));
        clearItems();
        int bar = getInnerWidth();
        StringBuffer buffer = new StringBuffer();
        byte state = Z7Socrates.getInstance().getPoller().getState();
        buffer.append(Strings.get("status")).append(" ");
        // Poller states 0 and 3 read as disconnected and 1 as registering; state 2 reads as
        // connected only when the account's own connectionState is 1.
        switch (state) {
            case 0:
            case 3:
                buffer.append(Strings.get("disconnected"));
                break;
            case 1:
                buffer.append(Strings.get("registering"));
                break;
            case 2:
                if (account.connectionState != 1) {
                    buffer.append(Strings.get("disconnected"));
                    break;
                }
                buffer.append(Strings.get("connected"));
                break;
            default:
                break;
        }
        buffer.append(' ');
        // The icon gets the account connectionState only while the poller is in state 2; otherwise
        // it is passed 2 in its place.
        ImageTextItem i = new ImageTextItem(bar, null, buffer.toString(), UiHelper.getStatusIcon(account.errorCode, connected ? account.connectionState : (byte) 2, account.serviceStateBytes()));
        setItem(0, i);
        i = new ImageTextItem(getInnerWidth(), null, account.getErrorText(), null);
        setItem(1, i);
        i = new ImageTextItem(getInnerWidth(), Strings.get("settings.active_services"), account.getStatusText(), null);
        setItem(2, i);
        clearCommands();
        addCommand(Commands.viewLogCommand);
        addCommand(Commands.sendLogCommand);
        addCommand(Commands.refreshDataCommand);
        addCommand(Commands.backCommand);
    }
   
    /**
     * Only redraws while status details are open, so showNotify can call it at any time without
     * replacing another view.
     */
    public final void refreshStatus() {
        if (mode == 2) {
            showStatusDetails();
            repaint();
        }
    }

    /**
     * Handles the primary command of a confirmation dialog; whatever was chosen, dialog d is
     * popped at the end.
     */
    public final void onCommand(Command c, Dialog d) {
        if (c == d.primaryCommand) {
            // In status mode the confirmation came from the refresh data command: a refresh task
            // is queued with taskMode 2 behind a please-wait dialog.
            if (mode == 2) {
                log.debug("REFRESH DATA");
                pendingTask = new ValueHolder();
                pendingTask.first = Z7Socrates.nextSequence();
                taskMode = 2;
                pushPopup(new Dialog(Strings.get("pleaseWait"), this));
                TaskScheduler.getInstance().schedule(this);
            } else if (mode == 1 || mode == 3) {

                // In modes 1 and 3 the dialog was the discard confirmation; if its box is checked,
                // its type is added to the global settings flags and saved.
                if (d.isChecked()) {
                    Z7Socrates.settings.addFlags(d.type);
                    Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
                }
                
                // Edits are dropped by rebuilding mailSettings from the stored settings, then the
                // menu is restored with the item that was open selected again.
                clearTabs();
                mailSettings = new AccountSettings(account.serviceSettings);
                buildMenu();
                selectItem(mode);
                mode = 0;
                repaint();
            }
        }
        popPopup(d);
    }

    /**
     * Runs when a menu item is activated; the title icon is set from the account's position in the
     * store, looked up by identity.
     */
    public final void handle(UiComponent i, int context) {
        setTitleImage((Image) null);
        ObjectList accounts = accountStore.getAccountList();
        for (int l = 0; l < accounts.size(); l++) {
            if (accounts.get(l) == account) {
                setTitleIcon(account.getIcon(l));
                break;
            }
        }
         
        // Only the menu view dispatches; in any other mode, activating an item changes nothing
        // beyond the title icon.
        if (mode == 0) {
            mode = getSelectedIndex();
            if (mode == 1) {
                // Enabling tabs with icons and null labels shows the tab bar; selectedTab 0
                // matches the email view just built.
                setTabs(tabIcons, new String[tabIcons.length]);
                buildEmailSettings();
                selectedTab = 0;
            }
            if (mode == 3) {
                setTitle(Strings.get("menu_item.account_information"));
                clearItems();
                NicknameField nf = new NicknameField(this, getInnerWidth(), Strings.get("msg_storage.lb.account_nickname"), account.accountName, 2, 0, true);
                // At least the stored name, which may be a longer connector name: a TextBox refuses
                // initial text over its maximum size.
                nf.maxLength = Math.max(16, account.accountName.length());
                setItem(0, nf);
                String userName = null;
                // The second field is labelled as an email when account.label holds a valid
                // address, otherwise with the namespaced user name label; it is read-only.
                userName = EmailValidator.isValidEmail(account.label) ? Strings.get("general.email") : Strings.getWithNamespace("credentials_page.lb.user_name", account.iconName);
                setItem(1, new FormField(getInnerWidth(), userName, account.label, 2, TextField.ANY, false));
                // The connector id field is added only for accounts of generation 0 or 1.
                if (account.generation == 0 || account.generation == 1)
                    setItem(2, new FormField(getInnerWidth(), Strings.get("credentials_page.lb.connectorid"), account.status, 2, TextField.ANY, false));
                clearCommands();
                addCommand(Commands.saveCommand);
                addCommand(Commands.backCommand);
                selectedTab = 0;
            } else if (mode == 2)
                showStatusDetails();
        }
    }

    /**
     * Only a failed send clears the pending task; success and timeout just log, leaving
     * pendingTask in place.
     */
    public final void onSendFailed(CompositeId id, Object msg, byte reason) {
       log.debug("SettingsDisplayAccount: Send Failed");
       if(pendingTask != null)
        {
            TaskScheduler.getInstance().takeTask(pendingTask.first);
            pendingTask = null;
        }
    }

    public final void onSendSucceeded(CompositeId id, Object msg) {
        log.debug("SettingsDisplayAccount: Send Succeeded");  
    }

    public final void onSendTimedOut(CompositeId id, Object msg) {
        log.debug("SettingsDisplayAccount: Send Timed Out");
    }

    /**
     * Routes the screen commands; dialogs pushed here with parentListener set to this report back
     * through onCommand.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == Commands.backCommand) {
            // Leaving an editable view (mode 1 or 3) asks for discard confirmation; status details
            // return to the menu directly; from the menu the stored displayable is shown.
            if (mode != 0 && mode != 2) {
                Dialog d2 = new Dialog(Strings.get("settings.discard_confirmation"), 8);
                d2.parentListener = this;
                pushPopup(d2);
            } else if (mode != 0) {
                buildMenu();
                selectItem(mode);
                mode = 0;
            } else {
                Z7Socrates.showScreen(getDisplayable());
            }
            return;
        } else if (c == Commands.saveCommand) {
            // A trimmed nickname must be non-empty; once stored, execution falls through to the
            // shared commit block below, which also writes mailSettings back.
            if (mode == 3) {
                String name = getItemAt(0).title.trim();
                if (name.length() == 0) {
                    pushPopup(new Dialog(Strings.get("error.empty_nickname"), 1024));
                    return;
                } else {
                    account.accountName = name;
                    accountStore.updateAccount(account);
                }
            }else {
               // Email or push save: the current tab is read into mailSettings first so the checks
               // see the latest input; l2 drops to 0 when a check fails.
               int l2 = 1;
               onTabLeave();

               Dialog d2 = null;

               Hashtable Hashtable = new Hashtable();

               // Every failing check builds its own dialog but only the last one is shown, since
               // d2 is overwritten and the table keys reused; with keepDays too low and a
               // signature too long, only the signature message appears.
               if (mailSettings.keepDays < AccountSettings.MIN_KEEP_DAYS) {
                    Hashtable.put("{1}", (new StringBuffer()).append("").append(AccountSettings.MIN_KEEP_DAYS).toString());
                    Hashtable.put("{0}", Strings.get("settings.lb.keep_mails"));
                    d2 = new Dialog(Strings.getFormatted("settings.value_too_low.text", Hashtable), 256);
               }
               if (mailSettings.keepDays > AccountSettings.MAX_KEEP_DAYS) {
                    Hashtable.put("{1}", (new StringBuffer()).append("").append(AccountSettings.MAX_KEEP_DAYS).toString());
                    Hashtable.put("{0}", Strings.get("settings.lb.keep_mails"));
                    d2 = new Dialog(Strings.getFormatted("settings.value_too_high.text", Hashtable), 256);
               }
               if (mailSettings.truncateLimit < AccountSettings.MIN_TRUNCATE_LIMIT) {
                    Hashtable.put("{1}", (new StringBuffer()).append("").append(AccountSettings.MIN_TRUNCATE_LIMIT).toString());
                    Hashtable.put("{0}", Strings.get("settings.lb.trunc_limit"));
                    d2 = new Dialog(Strings.getFormatted("settings.value_too_low.text", Hashtable), 256);
               }
               if (mailSettings.truncateLimit > AccountSettings.MAX_TRUNCATE_LIMIT) {
                    Hashtable.put("{1}", (new StringBuffer()).append("").append(AccountSettings.MAX_TRUNCATE_LIMIT).toString());
                    Hashtable.put("{0}", Strings.get("settings.lb.trunc_limit"));
                    d2 = new Dialog(Strings.getFormatted("settings.value_too_high.text", Hashtable), 256);
               }
               if (mailSettings.signature.length() > AccountSettings.MAX_SIGNATURE_LENGTH) {
                    Hashtable.put("{0}", (new StringBuffer()).append("").append(AccountSettings.MAX_SIGNATURE_LENGTH).toString());
                    d2 = new Dialog(Strings.getFormatted("settings.too_long_signature.text", Hashtable), 256);
               }
               if (d2 != null) {
                    pushPopup(d2);
                    l2 = 0;
               }
               if (l2 == 0) {
                    return;
               }
               int maxDays;
               try {
                    // The namespaced day limit is capped at 365, with 365 also used when the
                    // string is missing or not numeric.
                    maxDays = Integer.parseInt(Strings.getWithNamespace("mail.sync_maxdays_limit", account.iconName));
                    if (maxDays > 365) maxDays = 365;
               } catch (Exception e) {
                    maxDays = 365;
               }
               // A keepDays of 0 or above the limit blocks the save; with a limit of 30 and 45
               // entered, the message is filled with "30", and an empty field gets the generic
               // check message.
               if (mailSettings.keepDays <= 0 || mailSettings.keepDays > maxDays) {
                    log.debug("SHOW DIALOG");
                    if (mailSettings.keepDays > maxDays) {
                         Hashtable args2 = (new Hashtable());
                         args2.put("{0}", (new StringBuffer()).append("").append(maxDays).toString());
                         pushPopup(new Dialog(Strings.getFormatted("settings.mail_messages_keep_days.timeWindowLess", args2), 1024));
                    } else {
                         pushPopup(new Dialog(Strings.get("checkValues"), 1024));
                    }
                    // The email tab is rebuilt and selected so the offending field is in view
                    // behind the dialog.
                    selectedTab = 0;
                    onTabEnter();
                    repaint();
                    return;
               }
          }

          // Old values are read before the stored settings are replaced, so the change test
          // compares the saved state with the edit.
          try {
               boolean refresh = false;
               int oldKeepDays = account.serviceSettings.keepDays;
               byte oldTruncateLimit = account.serviceSettings.truncateLimit;
               String oldSignature = account.serviceSettings.signature;
               boolean oldPushEnabled = account.serviceSettings.pushEnabled;
               boolean oldUseSignature = account.serviceSettings.useSignature;
               // A shorter keep period triggers a background sync after the save.
               if (mailSettings.keepDays < account.serviceSettings.keepDays) refresh = true;
               // From here the account and this screen share one settings object, so later edits
               // to mailSettings also change the account.
               account.serviceSettings = mailSettings;
               accountStore.updateAccount(account);
               // Compares against the pushEnabled snapshot taken when the push tab was entered. If
               // that tab was never opened the snapshot holds the stored value from construction.
               if (oldKeepDays != mailSettings.keepDays || !oldSignature.equals(mailSettings.signature) || oldUseSignature != mailSettings.useSignature || mailSettings.pushEnabled != oldPushEnabled || oldTruncateLimit != mailSettings.truncateLimit || pushEnabled != mailSettings.pushEnabled) {
                    pendingTask = new ValueHolder();
                    taskMode   =  3;
                    pendingTask.first = Z7Socrates.nextSequence();
                    TaskScheduler.getInstance().schedule(this);
               }
               // When the displayable is a SettingsDisplay its state is reinitialised so it
               // reflects the updated account.
               if(getDisplayable() instanceof SettingsDisplay)
                    ( (SettingsDisplay)(getDisplayable())).initState();
               if (refresh)
                    account.startBackgroundSync();
          } catch (Exception x) {
               // Any exception while committing keeps the user on this screen with a connection
               // failure dialog.
               pushPopup(new Dialog(Strings.get("connectionFailure"), 1024));
               return;
          }

            Z7Socrates.showScreen(getDisplayable());
        } else if (c == Commands.viewLogCommand)
            log.show(Display.getDisplay(Z7Socrates.getInstance()));
        else if (c == Commands.sendLogCommand) {
            // Logs are sent on a separate thread with a please-wait dialog shown and painted
            // first.
            pushPopup(new Dialog(Strings.get("pleaseWait"), 128));
            repaint();
            (new Thread(new SendLogsTask(this))).start();
        } else if (c == Commands.refreshDataCommand) {
            Hashtable h = new Hashtable();
            h.put("{0}", account.accountName);
            // The refresh needs confirmation; onCommand schedules it once the primary command is
            // chosen.
            Dialog d2 = new Dialog(Strings.getFormatted("settings.refresh_data", h),32);
            d2.parentListener = this;
            pushPopup(d2);
        } else{
            Z7Socrates.showScreen(getDisplayable());
        }
    }

    /**
     * Copies the visible tab's widgets into mailSettings; the numeric fields are parsed with
     * Integer.parseInt and the truncate limit is cast to byte, keeping only its low 8 bits.
     */
    public final void onTabLeave() {
        switch (tabTypes[selectedTab]) {
            case 0:
                if (((FormField) getItemAt(1)).title.length() > 0)
                    mailSettings.keepDays = Integer.parseInt(((FormField) getItemAt(1)).title);
                else
                    mailSettings.keepDays = 0;
                // Each numbered flag stays set only if the stored settings had it and the value is
                // unchanged; entering a different keepDays clears flag 1.
                mailSettings.setFlag(1, account.serviceSettings.hasFlag(1) && mailSettings.keepDays == account.serviceSettings.keepDays);
                if (((FormField) getItemAt(2)).title.length() > 0)
                    mailSettings.truncateLimit = (byte) Integer.parseInt(((FormField) getItemAt(2)).title);
                else
                    mailSettings.truncateLimit = 0;
                mailSettings.setFlag(2, account.serviceSettings.hasFlag(2) && mailSettings.truncateLimit == account.serviceSettings.truncateLimit);
                // Signature widgets may be absent (see buildEmailSettings), so they are read only
                // when present and the other settings keep their values.
                if (getItemAt(11) != null) {
                    mailSettings.useSignature = ((CheckBoxItem) getItemAt(11)).checked;
                    mailSettings.setFlag(4, account.serviceSettings.hasFlag(4) && mailSettings.useSignature == account.serviceSettings.useSignature);
                }
                if (getItemAt(8) != null) {
                    mailSettings.signature = ((FormField) getItemAt(8)).title;
                    mailSettings.setFlag(8, account.serviceSettings.hasFlag(8) && mailSettings.signature.equals(account.serviceSettings.signature));
                }
                mailSettings.audioNotification = ((CheckBoxItem) getItemAt(5)).checked;
                mailSettings.visualNotification = ((CheckBoxItem) getItemAt(6)).checked;
                mailSettings.vibrateNotification = ((CheckBoxItem) getItemAt(7)).checked;
                break;

            case 3:
                // The push tab has a single checkbox at index 9.
                mailSettings.pushEnabled = ((CheckBoxItem) getItemAt(9)).checked;
                break;
        }
        repaint();
    }

    /**
     * Builds the widgets for the selected tab from mailSettings, the reverse of onTabLeave.
     */
    public final void onTabEnter() {
        switch (tabTypes[selectedTab]) {
            case 0:
                buildEmailSettings();
                break;
            case 3:
                clearItems();
                setTitle(Strings.get("settings.push.title"));
                CheckBoxItem item = new CheckBoxItem(getInnerWidth(), 0, Strings.get("settings.push.enable_label"), mailSettings.pushEnabled);
                // Refreshes the snapshot that the save compares against, so a new snapshot is
                // taken each time the push tab is shown.
                pushEnabled = mailSettings.pushEnabled;
                setItem(9, item);
                break;
        }
        repaint();
    }

    /**
     * Queues account removal as taskMode 1 under a new sequence number; silent skips the
     * please-wait dialog.
     */
    public final void startRequest(boolean silent) {
        pendingTask = new ValueHolder();
        pendingTask.first = Z7Socrates.nextSequence();

        taskMode = 1;
        if (!silent) pushPopup(new Dialog(Strings.get("pleaseWait"), this));
        TaskScheduler.getInstance().schedule(this);
    }

    /**
     * Does the work for the most recent taskMode; the connection check is made once up front for
     * every mode.
     */
    public final void onShow() {
        boolean connected = Z7Socrates.getInstance().getPoller().isConnected(false);
        switch (taskMode) {
            case 1:           
                if (connected)
                    pendingTask.second = Z7Socrates.getInstance().getScheduler().requestEndpoint((byte) account.accountId, this, pendingTask.first, account.callback);
                else pendingTask.second = ValueType.NULL_CODE;
                // The account is deleted and setData called when offline or when the endpoint
                // request did not return a ServiceException; on that exception the account is kept
                // and setData is not reached from here.
                if (!connected || !(pendingTask.second instanceof ServiceException)) {
                    accountStore.deleteAccount(account);
                    setData(pendingTask.second);
                }
                break;

            // Refresh: sync restarts, lastPingTime is zeroed and the app goes back to the main
            // canvas with all popups cleared.
            case 2:
                account.getSyncTask().startSync();
                account.lastPingTime = 0L;
                clearPopups();
                Z7Socrates.getInstance().continueToMainCanvas((String) null);
                break;

            case 3:
               {
                // Settings update: polling stops before updateServiceSettings is applied, and a
                // profile update follows unless push.j2me.enable_trigger is "0".
                Z7Socrates.getInstance().getPoller().stop();
                account.updateServiceSettings((short) 256);

                boolean pushEnabled1 = mailSettings.pushEnabled;

                 if (!"0".equals(Strings.get("push.j2me.enable_trigger"))) {

                    Z7Socrates zapp = Z7Socrates.getInstance();
                    ProvisioningHandler psh = zapp.getScheduler();

                    zapp.getPoller().isConnected(false);
                    pendingTask = new ValueHolder();
                    pendingTask.first = Z7Socrates.nextSequence();
                    TransportSettings ps = zapp.getSettingsStore();
                    AttributeSet prof = ps.getTransportProfile();
                    int triggerType = 0;
                    if (pushEnabled1)
                         triggerType = zapp.getTriggerType();
                    // With push off, trigger type 0 is written; the SMS port is sent in both
                    // cases.
                    prof.put(109, new Integer(triggerType));
                    prof.put(108, new Integer(Z7Socrates.getSmsPort()));
                    psh.sendUpdateProfile((byte) account.accountId, this, pendingTask.first, null, prof);
                 }
             }
            break;

            default:
                log.warn("[SettingsDisplayAccount] No task mode set");
                break;
        }
    }

    /**
     * Completes an account removal; the taskMode check makes it act only once per removal request
     * and ignore calls for other tasks.
     */
    public final void setData(Object obj) {
        if (taskMode != 1)
            return;

        taskMode = 0;
        if (obj instanceof Throwable) {
            log.error((new StringBuffer()).append("[SettingsDisplayAccont] Removing account failed, account=").append(account).toString(), (Throwable) obj);
        } else {
            log.debug((new StringBuffer()).append("[SettingsDisplayAccont] RemoveAccount(Logout) result:").append(obj).toString());
        }
        // With accounts left, the first is selected and the main canvas reloaded; with none,
        // autostart is unregistered and any exception from that is only logged.
        if (accountStore.getAccountList().size() > 0) {
            Z7Socrates.getInstance().appModel.selectFirstAccount();
            Z7Socrates.getInstance().mainCanvas.reload();
        } else {
           try {
                Z7Socrates.unregisterAutostart();
                }catch (Exception e) {
                    log.debug("Exception while unregistering autostart: " +  e.getMessage());
                }
        }

        SettingsDisplay sd = null;
        // The current screen is preferred over the stored displayable when looking for a
        // SettingsDisplay to return to.
        if (Z7Socrates.getCurrentScreen() instanceof SettingsDisplay)
            sd = (SettingsDisplay) Z7Socrates.getCurrentScreen();
        else if (getDisplayable() instanceof SettingsDisplay)
            sd = (SettingsDisplay) getDisplayable();

        if (sd != null) {
            // An empty account list puts the settings display into mode 0 with no list before it
            // is reinitialised and shown.
            if (accountStore.getAccountList().size() == 0)
                sd.setMode(0, (ObjectList) null);
            clearPopups();
            sd.initState();
            Z7Socrates.showScreen(sd);
            sd.repaint();
        } else {
            Z7Socrates.showScreen(getDisplayable());
        }
    }

    public final ValueHolder getModel() {
        return pendingTask;
    }

    /**
     * Leaving marks the pending task with value 3 and cancels it by its sequence number.
     */
    public final void onHide() {
        if (pendingTask != null) {
            pendingTask.setValue(3);
            TaskScheduler.getInstance().cancelTask(pendingTask.first);
        }
    }

    public final int getCount() {
        return account.accountId;
    }

    /**
     * Each time the screen is shown the status view is redrawn, if it is open.
     */
    protected final void showNotify() {
        refreshStatus();
    }

}
