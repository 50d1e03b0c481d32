/*
 * Timer task that closes its PersistentStore when it fires, but only while the store reports open
 * and cancel has not been called.
 */
package unnamed;

import java.util.TimerTask;

final class CancellableTask extends TimerTask
{
    private volatile boolean cancelled;
    private final PersistentStore owner;
    
    private CancellableTask(final PersistentStore owner, final byte b) {
        this.owner = owner;
        this.cancelled = false;
    }
    
    public final void run() {
        if (PersistentStore.isOpen(this.owner) && !this.cancelled) {
            this.owner.close();
        }
    }
    
    /**
     * The volatile flag is set first, so a run that has not yet checked it skips the close.
     */
    public final boolean cancel() {
        this.cancelled = true;
        return super.cancel();
    }
    
    CancellableTask(final PersistentStore persistentStore) {
        this(persistentStore, (byte) 0);
    }
}
