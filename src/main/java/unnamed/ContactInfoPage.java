/*
 * Builds one provisioning-wizard page whose title image is loaded as "brand" and whose items and
 * commands are chosen by the wizard's stage. The values in the hashtable fill those items. Each
 * built stage puts its widgets into slots 0 to 2 with setItem. getItemText later reads a slot's
 * title back, and for a FormField that title is the text the field holds, as SettingsPage also
 * relies on. The stage and the hashtable's keys must agree, since each stage reads only its own
 * keys.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.lcdui.TextField;

public final class ContactInfoPage extends BaseScreen {
    /**
     * For the relay stage the hashtable needs "host" (a String, or absent) and "port" (an
     * Integer). For the phone stage it needs "phone" and "editable" (a Boolean). A missing port or
     * editable entry unboxes null and throws NullPointerException.
     */
    public ContactInfoPage(final ProvisioningWizard provisioningWizard, final Hashtable hashtable) {
        super(Z7Socrates.getCurrentScreen());
        this.setTitleImage(UiHelper.loadTitleImage("brand"));
        // Only stages STAGE_ENTER_CODE, STAGE_RELAY_SETTINGS and STAGE_INPUT_PHONE_NUMBER build
        // items. Any other stage gives a page with only the title image and no commands.
        switch (provisioningWizard.stage) {
            // This stage leaves slot 0 empty and starts with an empty phone field.
            case ProvisioningWizard.STAGE_ENTER_CODE: {
                final int innerWidth = this.getInnerWidth();
                final ImageTextItem item5 = new ImageTextItem(innerWidth, null, Strings.get("msisdnTest"), null);
                // The last argument is the editable flag, in the same place where the phone stage
                // passes its editable value.
                final FormField item6 = new FormField(innerWidth, Strings.get("phoneNumber"), "", 2, TextField.PHONENUMBER, true);
                this.setItem(1, item5);
                this.setItem(2, item6);
                this.addCommand(Commands.okCommand);
                this.addCommand(Commands.cancelCommand);
                break;
            }
            case ProvisioningWizard.STAGE_RELAY_SETTINGS: {
                final String s = (String) hashtable.get("host");
                final int n = (Integer) hashtable.get("port");
                final int innerWidth = this.getInnerWidth();
                // A missing host is shown as an empty field instead of passing null on to
                // FormField.
                final String str = (s == null) ? "" : s;
                final ImageTextItem setItem = new ImageTextItem(innerWidth, null, Strings.get("host_info_page.tb.text"), null);
                final FormField item = new FormField(innerWidth, Strings.get("host_info_page.lb.host"), str, 2, TextField.EMAILADDR, true);
                // The port is shown as decimal text, so port 8080 shows as "8080". NUMERIC is the
                // MIDP constraint that limits entry to digits.
                final FormField setItem2 = new FormField(innerWidth, Strings.get("host_info_page.lb.port"), Integer.toString(n), 2, TextField.NUMERIC, true);
                this.setItem(0, setItem);
                this.setItem(1, item);
                this.setItem(2, setItem2);
                this.addCommand(Commands.nextCommand);
                this.addCommand(Commands.backCommand);
                break;
            }
            case ProvisioningWizard.STAGE_INPUT_PHONE_NUMBER: {
                final String s3 = (String) hashtable.get("phone");
                final boolean b = (Boolean) hashtable.get("editable");
                final int innerWidth = this.getInnerWidth();
                final ImageTextItem item2 = new ImageTextItem(innerWidth, null, Strings.get("enter_number_page.wt.welcome_text"), null, Fonts.boldFont);
                ImageTextItem item3;
                FormField item4;
                // When editable is true, the field can be changed and the label asks for the
                // number. When it is false, the label uses the "found" text and the field gets
                // false as its editable flag.
                if (b) {
                    item3 = new ImageTextItem(innerWidth, null, Strings.get("enter_number_page.lb.mobile_number_label"), null);
                    item4 = new FormField(innerWidth, Strings.get("phoneNumber"), s3, 2, TextField.PHONENUMBER, true);
                }
                else {
                    item3 = new ImageTextItem(innerWidth, null, Strings.get("enter_number_page.lb.mobile_number_found_label"), null);
                    item4 = new FormField(innerWidth, Strings.get("phoneNumber"), s3, 2, TextField.PHONENUMBER, false);
                }
                this.setItem(0, item2);
                this.setItem(1, item3);
                this.setItem(2, item4);
                this.addCommand(Commands.nextCommand);
                this.addCommand(Commands.cancelCommand);
                break;
            }
        }
    }
    
    /**
     * n must name a filled slot, and which slot holds what depends on the stage: slot 2 is the
     * phone field in the enter-code and phone stages but the port field in the relay stage. Slot 0
     * is never filled in the enter-code stage.
     */
    public final String getItemText(final int n) {
        return this.getItemAt(n).title;
    }
}
