package unnamed;

import java.util.TimerTask;

/**
 * Fires the delayed resend of an account's pending sync data.
 */
public final class ResendTask extends TimerTask
{
    private MailSyncServiceInfo info;

    public ResendTask(MailSyncServiceInfo info)
    {
        this.info = info;
    }

    public final void run()
    {
        info.ensurePending();
    }
}
