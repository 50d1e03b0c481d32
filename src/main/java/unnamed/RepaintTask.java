/*
 * Timer task that re-renders the owning dialog, then repaints the current screen if it is a
 * CommandCanvas.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
   private final Dialog owner;

   RepaintTask(Dialog owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.render(true);
      if(Z7Socrates.getCurrentScreen() instanceof CommandCanvas) {
         ((CommandCanvas)Z7Socrates.getCurrentScreen()).repaint();
      }

   }
}
