/*
 * Plays a media attachment in a full screen and shows its progress. The first call to play
 * creates, realizes and prefetches a Player from the locator, sizes and centres any video, and
 * registers this screen as the listener. Later calls only restart playback. playerUpdate reacts to
 * start, stop and end events: it swaps the play and stop commands and runs a one-second timer
 * task. It also works out the media length when the player could not report it. hideNotify and
 * showNotify pause and resume playback through the pausedByHide flag, and closePlayer releases the
 * player and the timer.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Screen that plays a media attachment.
 */
public final class MediaPlayerScreen extends BaseScreen implements PlayerListener
{
    /**
     * Locator handed to Manager.createPlayer on the first play.
     */
    private String mediaLocator;
    public Player player;
    private VideoControl videoControl;
    private TimerTask progressTask;
    private Timer progressTimer;
    private boolean playerPrepared;
    /**
     * The length in microseconds, or -1 while unknown; paintBody leaves out the total and the
     * progress bar until it is positive.
     */
    private long mediaDuration = -1;
    private boolean backgroundCleared;

    /**
     * Stays false until the length is known, either from prefetch or from the fallback measured at
     * end of media.
     */
    private boolean durationKnown = false;
    private long startTime;

    /**
     * Set only when hideNotify stops a running player; the stopped and started events check it so
     * that a pause caused by hiding keeps the media time and the commands.
     */
    private boolean pausedByHide = false;

    public MediaPlayerScreen(String locator, Displayable previousScreen)
    {
        super(previousScreen);

        mediaLocator = locator;
    }

    /**
     * Listener for the player created in play. Only started, stopped and endOfMedia are handled;
     * all other events are ignored.
     */
    public final void playerUpdate(Player plyer, String event, Object eventData)
    {
        if ("started".equals(event))
        {
            // A new task is created on every start because a cancelled TimerTask cannot be
            // scheduled again.
            progressTask = new PlaybackProgressTask(this);

            // a restart after hideNotify keeps the current commands
            if (pausedByHide)
            {
                pausedByHide = false;
            }
            else
            {
                removeCommand(Commands.playCommand);
                addCommand(Commands.stopCommand);
            }

            // One Timer is kept across stops and restarts and is cancelled only in closePlayer.
            if (progressTimer == null)
            {
                progressTimer = new Timer();
            }
            progressTimer.scheduleAtFixedRate(progressTask, 0, 1000);
            
            // Records the wall-clock start so that elapsed time can stand in for an unknown length
            // when the media ends.
            if (!durationKnown)
            {
                startTime = System.currentTimeMillis();
            }
        }
        else if ("stopped".equals(event))
        {
            progressTask.cancel();

            try
            {
                // A stop caused by hideNotify skips the rewind so that showNotify resumes from the
                // same point.
                if (!pausedByHide)
                {
                    player.setMediaTime(0);
                    removeCommand(Commands.stopCommand);
                    addCommand(Commands.playCommand);
                }
            }
            catch (MediaException e)
            {
                e.printStackTrace();
            }
        } else if ("endOfMedia".equals(event))
        {
            progressTask.cancel();

            try
            {
                player.setMediaTime(0);
            }
            catch (MediaException e1)
            {
                e1.printStackTrace();
            }

            // if end of media received and we couldn't figure out time duration from prefetch,
            // then manually calculate duration of played media.
            if (!durationKnown)
            {
                durationKnown = true;
                mediaDuration = player.getDuration();
                if (mediaDuration <= 0)
                {
                    // Elapsed milliseconds times 1000 gives microseconds; for example, 12,000 ms
                    // of playing time becomes a length of 12,000,000.
                    mediaDuration = (System.currentTimeMillis() - startTime) * 1000; //by default it's micro-seconds
                }
            }

            removeCommand(Commands.stopCommand);
            addCommand(Commands.playCommand);
            repaint();
        }
    }

    public final void play()
    {
        try
        {
            // Only the first call builds the player; later calls go straight to start and reuse
            // the prepared player.
            if (!playerPrepared)
            {
                player = Manager.createPlayer(mediaLocator);
                player.realize();

                Control control;
                if ((control = player.getControl("VideoControl")) != null)
                {
                    videoControl = (VideoControl) control;
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                    int realHeight = videoControl.getSourceHeight();
                    int realWidth = videoControl.getSourceWidth();

                    // Reserves three pixels at the bottom for the progress bar drawn in paintBody.
                    int heightAvailable = getHeight() - 3; // 3 for extra space for timer display
                    int widthAvailable = getWidth();

                    // Each source dimension is capped at the space available: on a 176 by 208
                    // screen, 205 pixels of height remain, so a 320 by 240 source is shown at 176
                    // by 205.
                    int actualHeight = (realHeight > heightAvailable) ? heightAvailable : realHeight;
                    int actualWidth = (realWidth > widthAvailable) ? widthAvailable : realWidth;

                    // Centres the video: a 128 by 96 source on that screen gets x = (176 - 128) /
                    // 2 = 24 and y = (205 - 96) / 2 = 54.
                    int x = (widthAvailable - actualWidth) / 2;
                    int y = (heightAvailable - actualHeight) / 2;
                    videoControl.setDisplayLocation(x, y);
                    videoControl.setDisplaySize(actualWidth, actualHeight);
                    videoControl.setVisible(true);
                }

                player.prefetch();
                player.addPlayerListener(this);
                playerPrepared = true;

                // getDuration may return a value of 0 or less when the length cannot be found yet,
                // which leaves durationKnown false so that endOfMedia measures it.
                mediaDuration = player.getDuration();
                durationKnown = mediaDuration > 0;
            }

            player.start();
            Z7Socrates.showScreen(this);
        }
        catch (Exception e)
        {
            // The error popup is shown only when the current screen is a CommandCanvas; otherwise
            // the failure passes without notice.
            Displayable cs = Z7Socrates.getCurrentScreen();
            if (cs instanceof CommandCanvas)
            {
                // both failure cases show the same error
                if (player == null || e instanceof MediaException)
                {
                    CommandCanvas.pushPopup(new Dialog(Strings.get("cannotOpenAttachment"), 1024));
                }
                else
                {
                    CommandCanvas.pushPopup(new Dialog(Strings.get("cannotOpenAttachment"), 1024));
                }
            }
        }
    }

    public final void closePlayer()
    {
        try
        {
            if (player != null)
            {
                player.stop();
                player.removePlayerListener(this);
                // free the resources
                player.deallocate();
                player.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The finally block clears the player and stops the timer even when stop or close
            // throws.
            player = null;
            if (progressTimer != null)
            {
                progressTimer.cancel();
                progressTimer = null;
            }
        }
    }

    protected final void paintBody(Graphics g)
    {
        if (!backgroundCleared)
        {
            // clear the whole screen to white once, before the first paint
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            backgroundCleared = true;
        }

        int preOffset = 0;

        // Reads the player directly, so the screen expects play to have created it before the
        // first paint.
        long currentTimeInMicroSecond = player.getMediaTime();

        // paint background
        g.setColor(0xEEFEFE);
        g.fillRect(0, 0, getWidth(), getHeight());

        // -1 means the media time is unknown
        if (currentTimeInMicroSecond != -1)
        {
            if (mediaDuration > 0)
            {
                g.setColor(0x009900);
                g.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);
                // The marker is placed in proportion to the media time: with width 176, 5,000,000
                // of 20,000,000 microseconds gives x = 44, and the marker is drawn from 39 to 49.
                int location = (int) (getWidth() * currentTimeInMicroSecond / mediaDuration);
                g.fillRoundRect(location - 5, getHeight() - 3, 10, 3, 3, 3);
                // When the bar is drawn, the text is raised by three pixels so it sits above the
                // bar.
                preOffset = 3;
            }

            String message = null;
            if (player.getState() == Player.STARTED)
            {
                message = Strings.get("mmv_nowPlaying");
            }
            else
            {
                message = Strings.get("mmv_stopped");
            }
            g.setColor(0x000000);
            g.drawString(message, 0, getHeight() - preOffset, Graphics.BOTTOM | Graphics.LEFT);

            //length information if available
            String timeStamp = String.valueOf(currentTimeInMicroSecond / 1000000);
            // Shows whole seconds, for example "5/20" plus the localized seconds label, or just
            // "5" when the length is unknown.
            if (mediaDuration != -1)
            {
                timeStamp += "/" + String.valueOf(mediaDuration / 1000000) + " " + Strings.get("mmv_second");
            }

            g.setColor(0x000099);
            g.drawString(timeStamp, getWidth(), getHeight() - preOffset, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // resumes playback that hideNotify paused
    protected final void showNotify()
    {
        if (pausedByHide)
        {
            try
            {
                // Resumes only a playback that hideNotify stopped; the started event then clears
                // the flag.
                player.start();
            }
            catch (MediaException e)
            {
                //              there isn't annything we could do
            }
        }
    }

    // pauses playback while the screen is hidden
    protected final void hideNotify()
    {
        // if player is actually started, set as stopped, otherwise leave it alone
        if (player.getState() == Player.STARTED)
        {
            try
            {
                player.stop();
            }
            catch (MediaException e)
            {
                //              there isn't annything we could do
            }

            pausedByHide = true;
        }
    }
}
