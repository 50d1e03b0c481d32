package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.control.ToneControl;

/**
 * Plays the new-mail notification sound: one short tone, a step above middle C for each sound id.
 */
public final class PlayTask implements Runnable
{
    private byte soundId;

    public PlayTask(byte soundId)
    {
        this.soundId = soundId;
    }

    public final void run()
    {
        try
        {
            Manager.playTone(ToneControl.C4 + soundId, 300, 100);
        }
        catch (Exception e)
        {
            LogViewer.getDefault().debug("Unable to play notification sound " + soundId, e);
        }
    }
}
