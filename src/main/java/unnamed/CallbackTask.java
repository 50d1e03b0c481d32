/*
 * Runnable that, when run, looks up the owner account's session and prunes its old messages.
 */
package unnamed;

/*
 * callback background task
 */
final class CallbackTask implements Runnable {

    private final MailAccount owner;

    CallbackTask(MailAccount owner) {
        this.owner = owner;
    }

    public final void run() {
        MailAccount.getSessionOf(owner).pruneOldMessages();
    }
}
