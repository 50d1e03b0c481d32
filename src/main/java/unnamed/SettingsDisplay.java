package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Two views share this screen: mode 0 lists the status line, a separator and the accounts (rows
 * from index 2), and mode 1 lists connectors one page at a time. extraFlag records which popup is
 * open: 1 forced upgrade, 2 optional upgrade, 3 remove confirmation, 4 exit confirmation.
 */
public final class SettingsDisplay extends BaseScreen implements Commands, Screen, CommandListener2, Listener, CommandListener {
    private LogViewer log = LogViewer.getInstance();
    private AccountStore accounts;
    private Z7Socrates midlet;
    private ObjectList connectorList;

    /**
     * Set to this screen when the screen starts the update check itself, or to a ProvisioningWizard
     * during provisioning. The ProvisioningWizard stage is moved back or forward as the check fails or
     * finishes. Guarded by this object's lock.
     */
    private Object pendingTask;

    private int page = 1;
    private int mode = 0;
    private int count;
    private int accountIndex = 0;

    private int scrollPosition = 0;
    private long upgradeId;

    private boolean canAddAccount;

    private ValueHolder updateCheck;

    private final Command removeAccountMenuCommand = new Command(Strings.get("menu_item.remove_account"), Command.SCREEN, 2);
    private final Command removeAccountCommand = new Command(Strings.get("menu_item.remove_account"), Command.SCREEN, 1);
    private final Command backToMessagesCommand = new Command(Strings.get("commandBackToMessages"), 2, 1);

    public SettingsDisplay(AccountStore accounts, Z7Socrates midlet) {
        super(Z7Socrates.getCurrentScreen());

        this.midlet = midlet;
        this.accounts = accounts;
        this.mode = 0;
        this.setCommandListener(this);
        this.initState();
        this.pendingTask = this;
    }

    public SettingsDisplay(AccountStore accounts, Z7Socrates midlet, ObjectList connectorList) {
        super(Z7Socrates.getCurrentScreen());
        this.mode = 1;

        this.connectorList = connectorList;
        this.midlet = midlet;
        this.accounts = accounts;
        this.setCommandListener(this);
        this.initState();
        this.pendingTask = this;
    }

    public final synchronized void setPendingTask(Object task) {
        this.pendingTask = task;
    }

    /**
     * Builds the current page of connectors. Only connectors whose field 39 equals page are shown,
     * so each page holds its own subset of connectorList.
     */
    private void populateList() {
        String moreChoicesText;
        this.clearItems();
        this.clearCommands();

        int position = 0;
        // Page 1 starts with a header row, which shifts its connectors down by one;
        // findSelectedConnector counts the same way.
        if (this.page == 1) {
            this.setItem(0, new ImageTextItem(this.getInnerWidth(), null, Strings.get("connector_list.get_email_from"), null));
            ++position;
        }

        this.count = 0;
        ObjectIterator iterator = this.connectorList.iterator();

        while(iterator.hasNext()) {
            IntObjectMap connector = (IntObjectMap)iterator.next();
            if (this.page == connector.getInt(39, -1)) {
                Image icon;
                ++this.count;
                String iconName;
                // When field 10 is 0 or 3 and there is no icon name, the "brand" image is used.
                if (connector.getInt(10, 1) == 0 || connector.getInt(10, 1) == 3) {
                    if (connector.getStringOr(49, null) == null) {
                        iconName = "brand";
                    } else {
                        iconName = connector.getStringOr(49, null);
                    }
                } else {
                    iconName = connector.getStringOr(49, null);
                }

                String label = connector.getStringOr(11, null);

                Resource resource;
                // Icons are looked up in downloaded resources first, then in the jar, and last the
                // tinted generic image, so a row always gets an icon.
                if ((resource = this.accounts.getResource(iconName)) != null) {
                    this.log.trace("Getting image + '" + iconName + "' from resources");
                    icon = Image.createImage(resource.data, 0, resource.data.length);
                } else {
                    try {
                        icon = Image.createImage("/" + iconName + ".png");
                        this.log.trace("Image + /" + iconName + ".png opened from jar");
                    } catch (IOException e) {
                        this.log.debug("couldn't find image " + "/" + iconName + ".png" + ", using " + "generic_isp.png");
                        icon = ImageLoader.loadImage("generic_isp.png");
                        icon = UiHelper.tintIcon(icon, -1);
                    }
                }

                ImageTextItem item = new ImageTextItem(this.getInnerWidth(), null, label, icon);
                item.addCommand(nextCommand);
                item.setParent(this);
                this.setItem(position, item);
                ++position;
            }
        }

        // The more-choices row appears only on page 1, and only while some connectors are not on
        // this page.
        if (this.connectorList.size() > this.count && this.page == 1) {
            Image moreIcon = ImageLoader.loadImage("boxes.png");
            moreChoicesText = Strings.get("general.more_choices_text");
            ImageTextItem moreItem = new ImageTextItem(this.getInnerWidth(), null, moreChoicesText, moreIcon);
            moreItem.setParent(this);
            this.setItem(position, moreItem);
        }

        // With no accounts on the first page there is nowhere to go back to, so Exit replaces
        // Back.
        if (this.accounts.getAccountList().size() <= 0 && this.page <= 1) {
            this.addCommand(exitCommand);
        } else {
            this.addCommand(backCommand);
        }

    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode, ObjectList connectorList) {
        if (connectorList != null) {
            this.connectorList = connectorList;
        }

        this.mode = mode;
    }

    /**
     * Updates only the status line and the per-account status icons in place, without rebuilding
     * the list. It does nothing in mode 1.
     */
    public final synchronized void refreshStatus() {
        if (this.mode == 0) {
            long connectedSince = Z7Socrates.getInstance().getPoller().getConnectedSince();
            Hashtable params;
            (params = new Hashtable()).put("{0}", UiHelper.formatDate(new Date(connectedSince)));
            String status;
            if (connectedSince != -1L) {
                status = Strings.getFormatted("connectedSince", params);
            } else {
                status = Strings.get("disconnected");
            }

            this.setItem(0, new ImageTextItem(this.getInnerWidth(), null, status, null, Fonts.boldFont));

            // account rows follow the status line and the separator
            for(int index = 0; index < this.accounts.getAccountList().size(); ++index) {
                MailAccount account = (MailAccount)this.accounts.getAccountList().get(index);
                ImageTextItem item;
                (item = (ImageTextItem)this.getItemAt(index + 2)).setSecondaryIcon(UiHelper.getStatusIcon(account.errorCode, connectedSince != -1L ? account.connectionState : (byte)2, account.serviceStateBytes()));
            }

            this.repaint();
        }
    }

    /**
     * Rebuilds the whole screen for the current mode. It is called again after every page or mode
     * change.
     */
    public final synchronized void initState() {
        this.setTitleImage(UiHelper.loadTitleImage("brand"));
        switch(this.mode) {
            case 0:
                this.setSubtitle(Strings.get("settings"));
                this.clearItems();
                this.clearCommands();
                long connectedSince = Z7Socrates.getInstance().getPoller().getConnectedSince();
                Hashtable params;
                (params = new Hashtable()).put("{0}", UiHelper.formatDate(new Date(connectedSince)));
                String status;
                if (connectedSince != -1L) {
                    status = Strings.getFormatted("connectedSince", params);
                } else {
                    status = Strings.get("disconnected");
                }

                this.setItem(0, new ImageTextItem(this.getInnerWidth(), null, status, null, Fonts.boldFont));
                this.setItem(1, new ListSeparator(this.getInnerWidth()));

                int index;
                ImageTextItem item;
                // Account i goes to row i + 2. The manage, remove and select handlers subtract 2
                // to get back to the account.
                for(index = 0; index < this.accounts.getAccountList().size(); ++index) {
                    MailAccount account = (MailAccount)this.accounts.getAccountList().get(index);
                    item = new ImageTextItem(this.getInnerWidth(), null, account.accountName, account.getIcon(index));
                    item.setSecondaryIcon(UiHelper.getStatusIcon(account.errorCode, connectedSince != -1L ? account.connectionState : (byte)2, account.serviceStateBytes()));
                    item.setParent(this);
                    item.addCommand(manageAccountCommand);
                    item.addCommand(this.removeAccountMenuCommand);
                    this.setItem(index + 2, item);
                }

                ++index;
                int accountCount = this.accounts.getAccountList().size();
                this.log.debug("Count: " + accountCount + " excl: " + this.accounts.loadSettings().active);
                // canAddAccount is true only when the loaded settings are active and at least one
                // account exists. The add-account row is shown only when it is false and there are
                // fewer than 3 accounts.
                this.canAddAccount = this.accounts.loadSettings().active && accountCount > 0;
                if (!this.canAddAccount && accountCount < 3) {
                    item = new ImageTextItem(this.getInnerWidth(), null, Strings.get("menu_item.add_account"), ImageLoader.loadImage("addAcct.png"));
                    item.setParent(this);
                    this.setItem(index + 1, item);
                }

                this.addCommand(checkForUpdateCommand);
                this.addCommand(aboutCommand);
                this.addCommand(generalSettingsCommand);
                if (Strings.get("show_online_help_option").equals("1")) {
                    this.addCommand(helpCommand);
                }

                if (this.accounts.getAccountList().size() > 0) {
                    this.addCommand(this.backToMessagesCommand);
                } else {
                    this.addCommand(exitCommand);
                }

                // Restores the row that was selected when the last command or selection was
                // handled in mode 0.
                this.selectItem(this.scrollPosition);
                this.repaint();
                return;
            case 1:
                this.setSubtitle((String)null);
                this.populateList();
                this.setProgress(3, 2);
                return;
            default:
                this.log.warn("SettingsDisplay.initState: Bad state " + this.mode);
                return;
        }
    }

    /**
     * Back first moves to the previous page, then leaves mode 1 for mode 0, and only then returns
     * to the parent screen.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.mode == 0) {
            // Kept so that initState can select the same row again.
            this.scrollPosition = super.getItemIndex();
        }

        AccountSetupScreen reloginTask;
        SettingsPage settingsPage;
        AboutScreen aboutScreen;
        if (command == backCommand || command == this.backToMessagesCommand) {
            if (this.page > 1) {
                --this.page;
                this.initState();
            } else if (this.mode == 1) {
                this.mode = 0;
                this.initState();
            } else {
                Z7Socrates.showScreen(this.getDisplayable());
            }
        } else if (command == exitCommand) {
            this.extraFlag = 4;
            CommandCanvas.pushPopup(new Dialog(UiHelper.tutorialMessage(this.midlet.getAppProperty("install_folder")), 1));
        } else if (command == nextCommand) {
            Z7Socrates.showScreen(reloginTask = new AccountSetupScreen(this.findSelectedConnector(), false));
        } else if (command == helpCommand) {
            Z7Socrates.openHelpUrl("help");
        } else if (command != infoCommand) {
            if (command == generalSettingsCommand) {
                Z7Socrates.showScreen(settingsPage = new SettingsPage(this.accounts, Z7Socrates.settings));
            } else if (command == aboutCommand) {
                Z7Socrates.showScreen(aboutScreen = new AboutScreen(this));
            } else if (command == manageAccountCommand) {
                AccountSettingsScreen accountSettings = null;
                // The selected row minus 2 gives the account index, because of the status line and
                // separator.
                Z7Socrates.showScreen(accountSettings = new AccountSettingsScreen(this.accounts, (MailAccount)this.accounts.getAccountList().get(this.getSelectedIndex() - 2)));
            } else if (command != this.removeAccountMenuCommand && command != this.removeAccountCommand) {
                if (command == checkForUpdateCommand) {
                    this.checkForUpdates();
                }
            } else {
                // Kept in accountIndex because the removal runs later, in onCommand, after the
                // user confirms.
                this.accountIndex = super.getSelectedIndex() - 2;
                Hashtable params;
                (params = new Hashtable()).put("{0}", ((MailAccount)this.accounts.getAccountList().get(this.accountIndex)).accountName);
                Dialog confirm;
                (confirm = new Dialog(Strings.getFormatted("settings.remove_account", params), 32)).parentListener = this;
                this.extraFlag = 3;
                CommandCanvas.pushPopup(confirm);
            }
        }

        this.repaint();
    }

    /**
     * Each check gets a new sequence number in updateCheck.first, so replies belong to the newest
     * check. A progress popup is shown only when this screen is on display, or when provisioning
     * is in progress.
     */
    public final void checkForUpdates() {
        this.updateCheck = new ValueHolder();
        this.updateCheck.first = Z7Socrates.nextSequence();
        TaskScheduler.getInstance().schedule(this);
        Displayable current = Z7Socrates.getCurrentScreen();
        synchronized(this) {
            if (current == this) {
                Dialog progress;
                CommandCanvas.pushPopup(progress = new Dialog(Strings.get("checkUpdate"), this));
            } else if (this.pendingTask instanceof ProvisioningWizard) {
                Dialog progress;
                CommandCanvas.pushPopup(progress = new Dialog(Strings.get("connecting"), this));
            }

        }
    }

    /**
     * In mode 1 the last row on page 1 is "more choices", so it gets no next command. In mode 0
     * the last row can be add-account, which must not offer manage or remove.
     */
    public final boolean onSelectionChanged() {
        if (CommandCanvas.hasPopups()) {
            return false;
        } else {
            if (this.mode == 1) {
                if (this.getSelectedIndex() == this.getItemCount() - 1 && this.page == 1) {
                    this.removeCommand(nextCommand);
                } else {
                    this.addCommand(nextCommand);
                }
            } else if (!this.canAddAccount && this.getSelectedIndex() == this.getItemCount() - 1 && this.accounts.getAccountList().size() < 3) {
                this.removeCommand(this.removeAccountMenuCommand);
                this.removeCommand(this.removeAccountCommand);
                this.removeCommand(manageAccountCommand);
            } else {
                this.addCommand(manageAccountCommand);
                this.addCommand(this.removeAccountMenuCommand);
            }

            return false;
        }
    }

    /**
     * The primary command acts on extraFlag: it starts the download for either upgrade, removes
     * the confirmed account, or exits. Declining a forced upgrade (flag 1) exits the application.
     */
    public final void onCommand(Command command, Dialog alert) {
        if (command == alert.primaryCommand) {
            if (this.extraFlag == 1 || this.extraFlag == 2) {
                this.extraFlag = 0;
                alert.dismiss();
                Z7Socrates.getInstance().startUpdateDownload(this.upgradeId);
                return;
            }

            // The account count is checked again because the list may have changed while the
            // confirmation was open.
            if (this.extraFlag == 3 && this.accounts.getAccountList().size() > 0) {
                alert.dismiss();
                AccountSettingsScreen accountSettings;
                (accountSettings = new AccountSettingsScreen(this.accounts, (MailAccount)this.accounts.getAccountList().get(this.accountIndex))).startRequest(false);
                this.extraFlag = 0;
                return;
            }

            if (this.extraFlag == 4) {
                Z7Socrates.getInstance().exit();
                return;
            }

            this.log.warn("SettingsDisplay.dialogCommandAction: Bad dialog id " + this.extraFlag);
        } else {
            if (this.extraFlag == 1) {
                this.extraFlag = 0;
                Z7Socrates.getInstance().exit();
            }

            alert.dismiss();
        }

    }

    /**
     * Only event 8 is handled; all other events are ignored.
     */
    public final void handle(UiComponent item, int event) {
        if (event != 8) {
            return;
        }

        if (this.mode == 0) {
            this.scrollPosition = super.getItemIndex();
            if (item.title.equals(Strings.get("menu_item.add_account"))) {
                // Provisioning starts only when store 0 has more than 40960 bytes free; otherwise a
                // not-enough-memory alert is shown instead.
                if (40960 < this.accounts.stores[0].getSizeAvailable()) {
                    ProvisioningWizard request = new ProvisioningWizard(Z7Socrates.getInstance());
                    CommandCanvas.pushPopup(new Dialog(Strings.get("connecting"), request));
                    request.startProvisioning();
                    return;
                }

                CommandCanvas.pushPopup(new Dialog(Strings.get("notEnoughMemory"), 2048));
                return;
            }

            MailAccount account;
            // Accounts with error code 4 open the relogin flow instead of their settings.
            if ((account = (MailAccount)this.accounts.getAccountList().get(this.getSelectedIndex() - 2)).errorCode == 4) {
                AccountSetupScreen reloginTask;
                Z7Socrates.showScreen(reloginTask = new AccountSetupScreen(account.callback, account));
                return;
            }

            AccountSettingsScreen accountSettings = null;
            Z7Socrates.showScreen(accountSettings = new AccountSettingsScreen(this.accounts, account));
        } else if (this.mode == 1) {
            if (item.title.equals(Strings.get("general.more_choices_text"))) {
                ++this.page;
                this.initState();
                return;
            }

            Z7Socrates.showScreen(new AccountSetupScreen(this.findSelectedConnector(), false));
        }
    }

    /**
     * Walks connectorList in the same order and with the same page filter as populateList, until
     * the running position equals the selected row. Example: on page 1, selected row 2 is the
     * second connector of page 1. If nothing matches, the last connector seen is returned, or null
     * for an empty list.
     */
    private IntObjectMap findSelectedConnector() {
        ObjectIterator iterator = this.connectorList.iterator();
        // on the first page the header row comes before the connectors
        int position = this.page == 1 ? 1 : 0;
        IntObjectMap connector = null;

        while(iterator.hasNext() && ((connector = (IntObjectMap)iterator.next()).getInt(39, -1) != this.page || position != this.getSelectedIndex())) {
            position += connector.getInt(39, -1) != this.page ? 0 : 1;
        }

        return connector;
    }

    /**
     * updateCheck must already be set by checkForUpdates, since it is used without a check. Value
     * 3 makes setData and onShow ignore the check from now on.
     */
    public final void onHide() {
        this.updateCheck.setValue(3);
        synchronized(this) {
            // Leaving during provisioning moves the ProvisioningWizard back one stage and detaches it
            // from this screen.
            if (this.pendingTask instanceof ProvisioningWizard) {
                CommandCanvas.clearPopups();
                ((ProvisioningWizard)this.pendingTask).stage = ((ProvisioningWizard)this.pendingTask).previousStage();
                ((ProvisioningWizard)this.pendingTask).showCurrentStage();
                this.pendingTask = null;
            }

        }
    }

    /**
     * Results are ignored once the check is marked 3. Any result other than
     * ValueType.NULL_CODE counts as "no upgrade"; only on NULL_CODE is the response read from
     * updateCheck.second.
     */
    public final void setData(Object result) {
        this.refreshStatus();
        this.log.debug("checkUpdate results: " + result);
        if (this.updateCheck != null && this.updateCheck.getValue() != 3) {
            this.updateCheck.setValue(4);
            Displayable current = Z7Socrates.getCurrentScreen();
            Dialog alert = null;
            if (result != ValueType.NULL_CODE) {
                if (current == this) {
                    Dialog noUpgrades = new Dialog(Strings.get("user_messages.no_new_upgrades"), 256);
                    CommandCanvas.clearPopups();
                    CommandCanvas.pushPopup(noUpgrades);
                    noUpgrades.parentListener = this;
                    return;
                }

                synchronized(this) {
                    if (this.pendingTask instanceof ProvisioningWizard) {
                        ((ProvisioningWizard)this.pendingTask).stage = ((ProvisioningWizard)this.pendingTask).nextStage();
                        ((ProvisioningWizard)this.pendingTask).showCurrentStage();
                    }
                }
                return;
            }

            IntObjectMap response;
            // Field 3 of the response is the upgrade type; -1 means none was given.
            int upgradeType = (response = (IntObjectMap)this.updateCheck.second).getInt(3, -1);
            this.log.debug("CheckUpdate Response: " + response);
            if (upgradeType != -1) {
                ObjectList resources = response.getList(4);
                this.log.debug("resources " + resources);
                if (resources != null && resources.size() > 0) {
                    // Only the first resource id is used, and it is the id later passed to
                    // startUpdateDownload.
                    this.upgradeId = (Long)resources.get(0);
                    AccountStore store;
                    PushSettings settings;
                    (settings = (store = Z7Socrates.getInstance().getStore()).loadSettings()).lastRunTime = this.upgradeId;
                    // Type 0 is forced. needsSync is set and saved only when it changes, and
                    // declining the alert exits.
                    if (upgradeType == 0) {
                        if (!settings.needsSync) {
                            settings.needsSync = true;
                            store.saveSettings(settings);
                        }

                        this.extraFlag = 1;
                        alert = new Dialog(Strings.get("user_messages.forced_upgrade"), 32);
                        CommandCanvas.clearPopups();
                        CommandCanvas.pushPopup(alert);
                    } else if (upgradeType == 1 || upgradeType == 2) {
                        if (settings.needsSync) {
                            settings.needsSync = false;
                            store.saveSettings(settings);
                        }

                        synchronized(this) {
                            // During provisioning an optional upgrade does not interrupt; the
                            // ProvisioningWizard just moves on. Outside provisioning, type 2 alerts only
                            // for a check started by this screen.
                            if (!(this.pendingTask instanceof ProvisioningWizard)) {
                                if (upgradeType == 1 || this.pendingTask instanceof SettingsDisplay) {
                                    this.extraFlag = 2;
                                    (alert = new Dialog(Strings.get("user_messages.optional_upgrade"), 32)).parentListener = this;
                                    CommandCanvas.clearPopups();
                                    CommandCanvas.pushPopup(alert);
                                }
                            } else {
                                ((ProvisioningWizard)this.pendingTask).stage = ((ProvisioningWizard)this.pendingTask).nextStage();
                                ((ProvisioningWizard)this.pendingTask).showCurrentStage();
                            }
                        }
                    }

                    if (alert != null) {
                        alert.parentListener = this;
                    }
                }

                return;
            }

            if (upgradeType == 2) {
                this.log.warn("No silent upgrade supported");
            }

            if (current == this) {
                Dialog noUpgrades = new Dialog(Strings.get("user_messages.no_new_upgrades"), 256);
                CommandCanvas.clearPopups();
                CommandCanvas.pushPopup(noUpgrades);
                return;
            }

            synchronized(this) {
                if (this.pendingTask instanceof ProvisioningWizard) {
                    ((ProvisioningWizard)this.pendingTask).stage = ((ProvisioningWizard)this.pendingTask).nextStage();
                    ((ProvisioningWizard)this.pendingTask).showCurrentStage();
                }
            }
        }
    }

    public final ValueHolder getModel() {
        return this.updateCheck;
    }

    public final int getCount() {
        return 0;
    }

    /**
     * When disconnected, provisioning steps back. When connected, the update-check request is
     * sent, tagged with updateCheck.first.
     */
    public final void onShow() {
        if (!Z7Socrates.getInstance().getPoller().isConnected(false)) {
            synchronized(this) {
                if (this.pendingTask instanceof ProvisioningWizard) {
                    ((ProvisioningWizard)this.pendingTask).stage = ((ProvisioningWizard)this.pendingTask).previousStage();
                    ((ProvisioningWizard)this.pendingTask).showCurrentStage();
                }

            }
        } else {
            // Tells the server whether this screen started the check itself.
            boolean userInitiated = this.pendingTask == this;
            ResourceHandler tracer = Z7Socrates.getInstance().getEventHandler();
            Z7Socrates.getInstance().getMessageRouter().globalHandler((byte)0, (short)7, tracer);
            IntObjectMap binaryVersion = new IntObjectMap();
            binaryVersion.put(0, Integer.valueOf(Strings.get("general.binary_version_major")));
            binaryVersion.put(1, Integer.valueOf(Strings.get("general.binary_version_build_high")));
            binaryVersion.put(2, Integer.valueOf(Strings.get("general.binary_version_build_low")));
            binaryVersion.put(3, Integer.valueOf(Strings.get("general.brand_version_branch")));
            IntObjectMap brandVersion;
            (brandVersion = new IntObjectMap()).put(0, Integer.valueOf(Strings.get("general.brand_version_major")));
            brandVersion.put(1, Integer.valueOf(Strings.get("general.brand_version_build_high")));
            brandVersion.put(2, Integer.valueOf(Strings.get("general.brand_version_build_low")));
            brandVersion.put(3, Integer.valueOf(Strings.get("general.brand_version_branch")));
            IntObjectMap request = new IntObjectMap();
            request.put(1, binaryVersion);
            request.put(2, brandVersion);
            String locales;
            if ((locales = Z7Socrates.getInstance().getAppProperty("locales")) == null) {
                locales = "";
            }

            String platformModel = Z7Socrates.getInstance().getAppProperty("platform_model");
            // The locales are added to the platform model only when longer than one character. A
            // missing property is treated as empty.
            if (locales.length() > 1) {
                platformModel = platformModel + "-" + locales;
            }

            request.put(3, platformModel);
            request.put(4, Strings.get("general.brand_id"));
            request.put(5, locales);
            request.put(6, new Boolean(userInitiated));
            Z7Socrates.getInstance().getPoller().isConnected(false);
            Z7Socrates.getInstance().getMessageRouter().sendBasic((byte)0, tracer.resourceAddress, (short)7, (short)1, request, tracer, this.updateCheck.first);
            // State 2 is set unless the check was already marked 3 by onHide.
            if (this.updateCheck.getValue() != 3) {
                this.updateCheck.setValue(2);
            }

        }
    }

    protected final void showNotify() {
        this.refreshStatus();
    }
}
