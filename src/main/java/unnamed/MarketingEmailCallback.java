/*
 * Drives a request, held by AccountSetupScreen, that sends an email to sellEmail. onShow tags the
 * request with a new sequence and sends it, and onHide marks it cancelled and cancels that task.
 * setData reports the outcome and sets screen.request to null.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class MarketingEmailCallback implements Screen {
    
    private final AccountSetupScreen screen;

    MarketingEmailCallback(AccountSetupScreen parent) {
        screen = parent;
    }

    public void onShow() {
        ProvisioningContentHandler handler = Z7Socrates.getInstance().getScheduler();
        screen.request.first = Z7Socrates.nextSequence();
        Z7Socrates.getInstance().getPoller().isConnected(false);
        handler.requestAddress((byte) 0, screen.request.first, screen.sellEmail);
        // state 3 is set by onHide when the request is cancelled
        if (screen.request.getValue() != 3)
            screen.request.setValue(2);
    }

    public void setData(Object data) {
        if (data instanceof ServiceException) {
            screen.log.info("MarketingEmailTask.done result=" + data);
            // The error text is looked up from the exception code and the account's icon name.
            CommandCanvas.pushPopup(new Dialog(Strings.getErrorText(((ServiceException)data).code, screen.account.iconName), 
                1024, ((ServiceException)data).code));
        } else {
            CommandCanvas.clearPopups();
            screen.showEmailSent();
        }
        screen.request = null;
    }

    public void onHide() {
        screen.request.setValue(3);
        TaskScheduler.getInstance().cancelTask(screen.request.first);
    }

    public ValueHolder getModel() {
        return screen.request;
    }

    public int getCount() {
        return 0;
    }
}
