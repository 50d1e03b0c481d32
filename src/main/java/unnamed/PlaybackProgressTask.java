package unnamed;

import java.util.TimerTask;

/**
 * One-second tick of the media player: each run repaints it so the playback position moves on.
 */
final class PlaybackProgressTask extends TimerTask {
    private final MediaPlayerScreen screen;

    PlaybackProgressTask(MediaPlayerScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        this.screen.repaint();
    }
}
