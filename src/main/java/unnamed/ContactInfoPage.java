package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

/**
 * Screen whose items depend on the wizard stage. The hashtable supplies the values that stage
 * needs.
 */
public final class ContactInfoPage extends BaseScreen {
    public ContactInfoPage(final ProvisioningWizard provisioningWizard, final Hashtable hashtable) {
        super(Z7Socrates.getCurrentScreen());
        this.setTitleImage(UiHelper.loadTitleImage("brand"));
        // Only stages 8, 2 and 4 build items. Any other stage gives a page with only the title
        // image and no commands.
        switch (provisioningWizard.stage) {
            // Stage 8 leaves slot 0 empty and starts with an empty phone field.
            case 8: {
                final int innerWidth3 = this.getInnerWidth();
                final ImageTextItem item5 = new ImageTextItem(innerWidth3, null, Strings.get("msisdnTest"), null);
                final FormField item6 = new FormField(innerWidth3, Strings.get("phoneNumber"), "", 2, 3, true);
                this.setItem(1, item5);
                this.setItem(2, item6);
                this.addCommand(Commands.okCommand);
                this.addCommand(Commands.cancelCommand);
                break;
            }
            case 2: {
                // A missing "host" shows as empty, but "port" must be present: unboxing a null
                // Integer throws NullPointerException.
                final String s = (String) hashtable.get("host");
                final int n = (Integer) hashtable.get("port");
                final ContactInfoPage contactInfoPage = this;
                final int innerWidth = this.getInnerWidth();
                final String s2 = s;
                final String str = (s2 == null) ? "" : s2;
                final ImageTextItem setItem = new ImageTextItem(innerWidth, null, Strings.get("host_info_page.tb.text"), null);
                final FormField item = new FormField(innerWidth, Strings.get("host_info_page.lb.host"), str, 2, 1, true);
                final FormField setItem2 = new FormField(innerWidth, Strings.get("host_info_page.lb.port"), Integer.toString(n), 2, 2, true);
                contactInfoPage.setItem(0, setItem);
                contactInfoPage.setItem(1, item);
                contactInfoPage.setItem(2, setItem2);
                this.addCommand(Commands.nextCommand);
                this.addCommand(Commands.backCommand);
                break;
            }
            case 4: {
                final String s3 = (String) hashtable.get("phone");
                // "editable" must be present, or unboxing throws. It picks the label and whether
                // the phone field accepts edits.
                final boolean b = (Boolean) hashtable.get("editable");
                final ContactInfoPage contactInfoPage2 = this;
                final int innerWidth2 = this.getInnerWidth();
                final String s4 = s3;
                final ImageTextItem item2 = new ImageTextItem(innerWidth2, null, Strings.get("enter_number_page.wt.welcome_text"), null, Fonts.boldFont);
                ImageTextItem item3;
                FormField item4;
                if (b) {
                    item3 = new ImageTextItem(innerWidth2, null, Strings.get("enter_number_page.lb.mobile_number_label"), null);
                    item4 = new FormField(innerWidth2, Strings.get("phoneNumber"), s4, 2, 3, true);
                }
                else {
                    item3 = new ImageTextItem(innerWidth2, null, Strings.get("enter_number_page.lb.mobile_number_found_label"), null);
                    item4 = new FormField(innerWidth2, Strings.get("phoneNumber"), s4, 2, 3, false);
                }
                contactInfoPage2.setItem(0, item2);
                contactInfoPage2.setItem(1, item3);
                contactInfoPage2.setItem(2, item4);
                this.addCommand(Commands.nextCommand);
                this.addCommand(Commands.cancelCommand);
                break;
            }
        }
    }
    
    /**
     * The slot at n must hold an item, and that item's title is returned.
     */
    public final String getItemText(final int n) {
        return this.getItemAt(n).title;
    }
}
