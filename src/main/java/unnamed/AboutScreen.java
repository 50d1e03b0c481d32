/*
 * Builds a read-only about page from string-table entries plus the relay address from the client
 * settings. Any command returns to the screen the page was opened from.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class AboutScreen extends Form2 implements Commands, CommandListener {
    private Displayable previousScreen;

    AboutScreen(Displayable previousScreen) {
        super(true);
        this.setTitle(Strings.get("about_page.lb.title"));
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(Strings.get("general.product_name")).append("\n");
        buffer.append(Strings.get("general.brand_id")).append("\n");
        buffer.append(Strings.get("general.product_version")).append("\n");
        buffer.append(Strings.get("about_page.lb.build_number")).append("\n");
        buffer.append(Strings.get("general.build_label")).append(",\n");
        buffer.append(Strings.get("general.brand_label")).append("\n");
        // The client's own address follows the label after a space.
        buffer.append(Strings.get("about_page.lb.7tp_address")).append(' ').append(Z7Socrates.settings.relayAddress).append("\n\n");
        buffer.append(Strings.get("product_copyright"));
        buffer.append("\n");
        String text = buffer.toString();
        boolean flag = false;
        this.setText(text, flag);
        this.previousScreen = previousScreen;
        this.addCommand(okCommand);
        this.setCommandListener(this);
    }

    /**
     * Every command leads back to the stored screen, not only OK; this form keeps no other state.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Z7Socrates.showScreen(this.previousScreen);
    }
}
