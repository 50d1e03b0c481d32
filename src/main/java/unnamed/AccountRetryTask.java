/*
 * Repeats a ping every five minutes on its own thread while the account has between one and four
 * active requests and its ping request still holds value 2. Each round installs a new ping request
 * with a fresh sequence number, schedules the callback screen and counts one more active request.
 * Any exit from the loop resets the count.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

final class AccountRetryTask implements Runnable {

    private final Screen callback;
    private final MailAccount account;

    AccountRetryTask(MailAccount account, Screen callback) {
        this.account = account;
        this.callback = callback;
    }

    public final void run() {
        while (account.getActiveRequests() < 5
                && this.account.getActiveRequests() != 0) {
            try {
                // Waits five minutes. An interrupt is logged and ends the retries.
                Thread.sleep(300000L);
            } catch (InterruptedException e) {
                this.account.log.warn("Z7Account:Interrupted", e);
                Thread.currentThread().interrupt();
                break;
            }

            if (MailAccount.getPingRequestOf(this.account) == null || MailAccount.getPingRequestOf(this.account).getValue() != 2) {
                break;
            }

            MailAccount.setPingRequestOf(account, new ValueHolder());
            MailAccount.getPingRequestOf(account).first = Z7Socrates.nextSequence();
            TaskScheduler.getInstance().schedule(this.callback);
            MailAccount.incrementActiveOf(account);
        }
        this.account.resetActiveRequests();
    }
}
