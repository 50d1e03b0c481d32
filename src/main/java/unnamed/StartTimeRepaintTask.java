/*
 * On each timer run, sets the current account's lastPingTime to now and repaints the list, but
 * only while that value is still 0; later runs change nothing.
 */
package unnamed;

import java.util.TimerTask;

final class StartTimeRepaintTask extends TimerTask {
    private final MailListScreen canvas;

    public StartTimeRepaintTask(MailListScreen screen, MailListScreen screen1) {
        canvas = screen;
    }

    public void run() {
        if (canvas.accounts.getCurrentAccount().lastPingTime == 0L) {
            canvas.accounts.getCurrentAccount().lastPingTime = System.currentTimeMillis();
            canvas.repaint();
        }
    }
}
