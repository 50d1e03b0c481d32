package unnamed;

import javax.microedition.lcdui.Command;

public interface AlertHandler {
   /**
    * Called with the chosen command and the dialog it came from.
    */
   void onCommand(Command command, Alert2 dialog);
}
