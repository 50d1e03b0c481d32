/*
 * Shows a tabbed settings screen for editing a PushSettings built from the caller's settings.
 * onTabEnter fills a tab's items from settingsData and onTabLeave copies them back, so leaving a
 * tab has to come before rebuilding or saving. Save pulls the current tab, checks that the mobile
 * number is not empty when editing is allowed, then passes settingsData to
 * parentListener.saveSettings and starts an OwnerRunnable thread. Back opens a
 * discard-confirmation Dialog, and its answer arrives in onCommand.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SettingsPage extends BaseScreen implements Commands, CommandListener2, CommandListener
{
    /**
     * Edits stay in settingsData until save hands it to parentListener.
     */
    private PushSettings settingsData;
    private Image[] icons;
    AccountStore parentListener;
    
    public SettingsPage(final AccountStore parentListener, final PushSettings pushSettings) {
        super(Z7Socrates.getCurrentScreen());
        this.parentListener = parentListener;
        (this.icons = new Image[2])[0] = ImageLoader.loadImage("phone.png");
        this.icons[1] = ImageLoader.loadImage("settings.png");
        this.setTitle(Strings.get("settings"));
        this.settingsData = new PushSettings(pushSettings);
        this.setCommandListener(this);
        this.setTabs(this.icons, new String[this.icons.length]);
        this.addCommand(Commands.backCommand);
        this.addCommand(Commands.saveCommand);
        // Builds the phone items straight away as the first content. settingsData has to be set
        // before this call.
        this.buildPhoneItems();
    }
    
    /**
     * Slot 0 holds the phone field only when the string "enter_number_page.vr.allow_mobile_edit"
     * is "1". Otherwise slot 0 stays empty, and onTabLeave treats that null as "keep msisdn". The
     * field is created only when editable is true, so it is always editable. The shutdown checkbox
     * is always in slot 4.
     */
    private void buildPhoneItems() {
        this.setTitle(Strings.get("menu_item.phone_data"));
        this.clearItems();
        final boolean editable;
        if (editable = "1".equals(Strings.get("enter_number_page.vr.allow_mobile_edit"))) {
            this.setItem(0, new FormField(this.getInnerWidth(), Strings.get("phoneNumber"), this.settingsData.msisdn, 2, TextField.PHONENUMBER, editable));
        }
        this.setItem(4, new CheckBoxItem(this.getInnerWidth(), 0, Strings.get("settings.shutdown_after_selfstart_text"), this.settingsData.shutdownAfterStart));
    }
    
    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        // Returns without showing the screen again. onCommand handles the dialog's answer, because
        // this page is the dialog's parentListener.
        if (command == Commands.backCommand) {
            final Dialog dialog = new Dialog(Strings.get("settings.discard_confirmation"), 8);
            dialog.parentListener = this;
            CommandCanvas.pushPopup(dialog);
            return;
        }
        if (command == Commands.saveCommand) {
            // Pulls the open tab's values into settingsData, so the check and the save see what is
            // on screen.
            this.onTabLeave();
            // An empty number is rejected only while mobile editing is allowed. The screen then
            // switches to tab 0, rebuilds it and shows an error instead of saving.
            if ("1".equals(Strings.get("enter_number_page.vr.allow_mobile_edit")) && this.settingsData.msisdn.length() <= 0) {
                super.selectedTab = 0;
                this.onTabEnter();
                CommandCanvas.pushPopup(new Dialog(Strings.get("error.empty_mobile"), 1024));
                this.repaint();
                return;
            }
            this.parentListener.saveSettings(this.settingsData);
            new Thread(new OwnerRunnable(this)).start();
        }
        // Reached after a successful save and for any command other than back.
        Z7Socrates.showScreen(this.getDisplayable());
    }
    
    @Override
    public final void onCommand(final Command command, final Dialog dialog) {
        // For the dialog's primary command, a ticked dialog checkbox adds the dialog's type to the
        // global settings flags, and those settings are saved to the cache. Popups are cleared
        // either way.
        if (command == dialog.primaryCommand) {
            if (dialog.isChecked()) {
                Z7Socrates.settings.addFlags(dialog.type);
                Z7Socrates.getInstance().appModel.cache.saveSettings(Z7Socrates.settings);
            }
            Z7Socrates.showScreen(this.getDisplayable());
        }
        CommandCanvas.clearPopups();
    }
    
    @Override
	public final void onTabEnter() {
        // For tab -1 the ChoiceList lists Monday to Sunday. Monday to Saturday read bits 0x02 to
        // 0x40, and Sunday reads bit 0x01. For example, workingDays 0x41 ticks Saturday and
        // Sunday.
        switch (super.selectedTab) {
            case -1: {
                this.setTitle(Strings.get("weekendDays"));
                this.clearItems();
                this.setItem(0, new ImageTextItem(this.getInnerWidth(), null, Strings.get("settings.weekend_label"), null));
                this.setItem(1, new ChoiceList(new String[] { Strings.get("settings.weekend_monday"), Strings.get("settings.weekend_tuesday"), Strings.get("settings.weekend_wednesday"), Strings.get("settings.weekend_thursday"), Strings.get("settings.weekend_friday"), Strings.get("settings.weekend_saturday"), Strings.get("settings.weekend_sunday") }, new boolean[] { (this.settingsData.workingDays & 2) > 0, (this.settingsData.workingDays & 4) > 0, (this.settingsData.workingDays & 8) > 0, (this.settingsData.workingDays & 0x10) > 0, (this.settingsData.workingDays & 0x20) > 0, (this.settingsData.workingDays & 0x40) > 0, (this.settingsData.workingDays & 0x1) > 0 }, this.getInnerWidth(), 2));
                break;
            }
            case 0: {
                this.buildPhoneItems();
                break;
            }
            case 1: {
                this.clearItems();
                this.setTitle(Strings.get("popUpPrefs"));
                // The reset checkbox is added only when some popup flags are set, so it always
                // starts unticked.
                if (this.settingsData.flags != 0) {
                    this.setItem(0, new ImageTextItem(this.getInnerWidth(), null, Strings.get("settings.prefs_popup_label"), null));
                    this.setItem(1, new CheckBoxItem(this.getInnerWidth(), 0, Strings.get("settings.prefs_reset_popups"), this.settingsData.flags == 0));
                }
                // The six log levels give indices 0 to 5. The first selection comes from
                // settingsData.
                this.setItem(2, new ChoiceItem(Strings.get("settings.prefs_log_level_label"), new String[] { Strings.get("settings.prefs_log_level_trace"), Strings.get("settings.prefs_log_level_debug"), Strings.get("settings.prefs_log_level_info"), Strings.get("settings.prefs_log_level_warning"), Strings.get("settings.prefs_log_level_error"), Strings.get("settings.prefs_log_level_fatal_error") }, this.getInnerWidth(), (short)5, this.settingsData.logLevel));
                break;
            }
        }
        this.repaint();
    }
    
    @Override
	public final void onTabLeave() {
        // Reverses onTabEnter for the tab being left, reading widgets from the same slots.
        switch (super.selectedTab) {
            case 0: {
                final UiComponent itemAt;
                // A null slot 0 means the phone field was not shown, so msisdn stays as it was.
                if ((itemAt = this.getItemAt(0)) != null) {
                    this.settingsData.msisdn = ((FormField)itemAt).title;
                }
                // The cast relies on buildPhoneItems having put a CheckBoxItem in slot 4.
                this.settingsData.shutdownAfterStart = ((CheckBoxItem)this.getItemAt(4)).checked;
                break;
            }
            case -1: {
                final boolean[] selected;
                byte b = 0;
                final boolean[] array = selected = ((ChoiceList)this.getItemAt(1)).selected;
                for (int i = 0; i < array.length; ++i) {
                    if (array[i]) {
                        // Index i maps to bit (i + 1) % 7, which is the inverse of onTabEnter.
                        // Monday (i = 0) sets 0x02, Saturday (i = 5) sets 0x40, and Sunday (i = 6)
                        // wraps to 0x01. Bit 0x80 is never set.
                        b |= (byte)(1 << ((i + 1) % 7));
                    }
                }
                this.settingsData.workingDays = b;
                break;
            }
            case 1: {
                // Slot 1 exists only if popup flags were set on entry. Ticking it clears every
                // flag.
                if (this.getItemAt(1) != null && ((CheckBoxItem)this.getItemAt(1)).checked) {
                    this.settingsData.flags = 0;
                }
                // onTabEnter always fills slot 2 on tab 1, so this cast has no null check.
                final ChoiceItem choiceItem = (ChoiceItem)this.getItemAt(2);
                // The chosen log-level index is stored in logLevel.
                this.settingsData.logLevel = (byte)choiceItem.getSelectedIndex();
                break;
            }
        }
    }
}
