package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Account management class that provides access to the account selected
 * by the user in this particular application.
 */
public final class AccountCacheHolder implements Commands
{
    public AccountStore cache;
    private LogViewer logger = LogViewer.getInstance();
    /**
     * Position of the active account in cache.getAccountList(). getCurrentAccount() reads it
     * with no range check.
     */
    public int accountIndex;

    /**
     * Default initializer.
     */
    public AccountCacheHolder()
    {
        logger.trace("BaseCacheHolder initializing");
        cache = new AccountStore();
        accountIndex = 0;

        // load every stored account and open its session
        for (int i = 0; cache.getAccountList().size() > i; i++)
        {
            // A full record store fails only the account being loaded. The loop then goes on with
            // the next account.
            try
            {
                MailAccount account = (MailAccount) cache.getAccountList().get(i);
                account.initAccount();
                account.getSession();
            }
            catch (RecordStoreFullException e)
            {
                e.printStackTrace();
            }
        }

        logger.trace("BaseCacheHolder initialized");
    }

    /**
     * Allows to switch active account.
     */
    public final void switchAccount(int newIndex, MailListScreen listener)
    {
        // Set first, so every getCurrentAccount() call below, including the command labels, reads
        // the new account.
        this.accountIndex = newIndex;

        long start = System.currentTimeMillis();
        getCurrentAccount().getSession();

        if (listener != null)
        {
            // A null listener leaves the session's current listener in place.
            getCurrentAccount().getSession().addListener(listener);
        }

        long duration = System.currentTimeMillis() - start;
        logger.debug("Account changed to " + accountIndex + " in " + duration + "ms");

        // rebuild the localized commands of the current screen
        if (Z7Socrates.getCurrentScreen() instanceof MailListScreen)
        {
            ((MailListScreen) Z7Socrates.getCurrentScreen()).removeCommand(MailListScreen.composeCommand);

            // Recreated with the new account's localized label after the old command was removed,
            // so the screen keeps just one. Type 1 is Command.SCREEN.
            MailListScreen.composeCommand = new Command(getCurrentAccount().localizeKey("commandCompose"), 1, 2);
            ((MailListScreen) Z7Socrates.getCurrentScreen()).addCommand(MailListScreen.composeCommand);

            MailListScreen.markUnreadCommand = new Command(getCurrentAccount().localizeKey("commandMarkUnread"), 1, 8);
        }
    }

    /**
     * Selects the first account, if there is any.
     */
    public final void selectFirstAccount()
    {
        // With no stored accounts, accountIndex is left unchanged.
        if (cache.getAccountList().size() > 0)
        {
            switchAccount(0, null);
        }
    }

    /**
     * Returns account object.
     *
     * @return active account as derived from {@link MailAccount} class.
     */
    public final MailAccount getCurrentAccount()
    {
        return (MailAccount) cache.getAccountList().get(accountIndex);
    }
}
