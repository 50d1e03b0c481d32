package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Hands the upgrade URL to the platform (OTA install) on its own thread. When the platform needs
 * the MIDlet to exit first, the user is told so and the dialog's command shuts down.
 */
public final class UpdateDownloader extends Thread
{
    private Z7Socrates midlet;
    private String url;

    public UpdateDownloader(Z7Socrates midlet, String url)
    {
        this.midlet = midlet;
        this.url = url;
    }

    public final void run()
    {
        try
        {
            if (midlet.platformRequest(url))
            {
                Dialog dlg = new Dialog(Strings.get("appNeedsToBeClosed"), 32);
                dlg.parentListener = midlet;
                CommandCanvas.pushPopup(dlg);
            }
        }
        catch (ConnectionNotFoundException e)
        {
            LogViewer.getDefault().debug("Upgrade download failed. " + e.getMessage(), e);
            CommandCanvas.pushPopup(new Dialog(Strings.get("downloadFailed"), 1024));
        }
    }
}
