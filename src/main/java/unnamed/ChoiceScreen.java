package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Picks the account to send from when several exist: one row per account, and FIRE on a row opens
 * a new mail to the choices on that account's session. Back returns to the parent screen.
 */
public final class ChoiceScreen extends BaseScreen implements Commands, Listener, CommandListener {
    // addresses the new mail goes to
    String[] choices;
    private final AccountStore store;

    public ChoiceScreen(AccountStore store, Z7Socrates midlet) {
        super(Z7Socrates.getCurrentScreen());
        this.store = store;
        setTitle(Strings.get("commandCompose"));
        ObjectList accounts = store.getAccountList();
        // Row key i is the account's position in getAccountList.
        for (int i = 0; i < accounts.size(); i++) {
            MailAccount account = (MailAccount) accounts.get(i);
            ImageTextItem row = new ImageTextItem(getInnerWidth(), null, account.accountName, account.getIcon(i));
            row.setParent(this);
            setItem(i, row);
        }
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void setChoices(String[] choices) {
        this.choices = choices;
    }

    public final void handle(UiComponent item, int event) {
        if (event != 8) {
            return;
        }
        MailAccount account = (MailAccount) this.store.getAccountList().get(getItemIndex());
        MessageComposer composer = new MessageComposer(null, account.getSession());
        composer.appendRecipients(this.choices);
        Z7Socrates.showScreen(composer);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            Z7Socrates.showScreen(getDisplayable());
        }
    }
}
