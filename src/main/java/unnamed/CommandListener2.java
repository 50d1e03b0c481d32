package unnamed;

import javax.microedition.lcdui.Command;

public interface CommandListener2 {
   /**
    * Called with the chosen command and the dialog it came from.
    */
   void onCommand(Command command, Dialog dialog);
}
