package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text editor for a FormField. OK writes the text back and returns to the screen that was shown
 * before.
 */
public final class TextInputScreen extends TextBox implements Commands, CommandListener {
    private Displayable displayable;
    private FormField listener;

    public TextInputScreen(final FormField listener) {
        // At most 20000 characters; input constraints come from the field's flags.
        super(listener.labelText, listener.title, 20000, listener.flags);
        this.listener = listener;
        this.setCommandListener(this);
        this.addCommand(Commands.okCommand);
        // Captured at construction, so OK returns to the screen that opened the editor.
        this.displayable = Z7Socrates.getCurrentScreen();
        this.setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    public final void commandAction(final Command cmd, final Displayable d) {
        LogViewer.getDefault().debug(new StringBuffer().append(this.isShown()).append("EE Command:").append(cmd.getLabel()).append(" D:").append(d.getClass().getName()).toString());
        // Only OK is handled; other commands do nothing.
        if (cmd == Commands.okCommand) {
            this.listener.setTextAndMeasure(this.getString());
            // A Canvas is set back to full screen before it is shown again.
            if (this.displayable instanceof Canvas) {
                ((Canvas)this.displayable).setFullScreenMode(true);
            }
            Z7Socrates.showScreen(this.displayable);
        }
    }
}
