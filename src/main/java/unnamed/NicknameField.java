/*
 * Form field whose OK command is ignored while the entered text is empty.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class NicknameField extends FormField
{
    NicknameField(final AccountSettingsScreen accountSettingsScreen, final int n, final String s, final String s2, final int n2, final int n3, final boolean b) {
        super(n, s, s2, 2, 0, true);
    }
    
    /**
     * Any other command, and OK with non-empty text, goes on to FormField's handling.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == Commands.okCommand) {
            final String string;
            if ((string = ((TextBox)displayable).getString()).length() == 0) {
                return;
            }
        }
        super.commandAction(command, displayable);
    }
}
