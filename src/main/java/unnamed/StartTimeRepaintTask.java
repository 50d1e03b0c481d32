package unnamed;

import java.util.TimerTask;

final class StartTimeRepaintTask extends TimerTask {
    private final MailListScreen canvas;

    public StartTimeRepaintTask(MailListScreen screen, MailListScreen screen1) {
        canvas = screen;
    }

    /**
     * The start time is recorded and repainted only once, while it is still 0.
     */
    public void run() {
        if (canvas.state.current().startedAt == 0L) {
            canvas.state.current().startedAt = System.currentTimeMillis();
            canvas.repaint();
        }
    }
}
