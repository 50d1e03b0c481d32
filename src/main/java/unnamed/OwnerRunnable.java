/*
 * Runnable that, when run, makes the given settings page's parentListener send profile updates.
 */
package unnamed;

final class OwnerRunnable implements Runnable {
    private final SettingsPage owner;

    OwnerRunnable(SettingsPage owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.parentListener.sendProfileUpdates();
    }
}
