/*
 * Runs on its own thread and moves each mail marked in a MailListScreen, using the given flags.
 * For each marked id it reads the header from the cache and calls moveMail. If the record store is
 * full, it frees space and retries once. Afterwards it clears all marks and refreshes the list.
 */
package unnamed;

import javax.microedition.rms.RecordStoreFullException;

final class RecordWriteThread extends Thread
{
    private final AccountDataCache store;
    private final short recordType;
    private final short flags;
    private final MailListScreen batch;
    
    RecordWriteThread(final MailListScreen batch, final AccountDataCache store, final short recordType, final short flags) {
        this.batch = batch;
        this.store = store;
        this.recordType = recordType;
        this.flags = flags;
    }
    
    @Override
	public final void run() {
        int failed = 0;
        // The marked-id count is read again on each pass instead of once.
        for (int n2 = 0; n2 < MailListScreen.getMarkedIds(this.batch).size(); ++n2) {
            final int id = (Integer)MailListScreen.getMarkedIds(this.batch).elementAt(n2);
            final MailSummary header = this.store.readHeader(id, this.recordType);
            try {
                this.store.moveMail(header, this.flags);
            }
            catch (RecordStoreFullException ex) {
                this.store.ensureFreeSpace();
                try {
                    this.store.moveMail(header, this.flags);
                }
                catch (RecordStoreFullException ex2) {
                    // A second failure shows the store-full dialog and stops the loop. The ids not
                    // yet moved still lose their marks below.
                    CommandCanvas.pushPopup(new Dialog(Strings.get("recordStoreFull"), 2048));
                    failed = 1;
                    break;
                }
            }
            MailListScreen.forceReload(this.batch, true);
        }
        MailListScreen.getMarkedIds(this.batch).removeAllElements();
        // After a failure the popups are left in place, so the store-full dialog stays on screen.
        if (failed == 0) {
            CommandCanvas.clearPopups();
        }
        MailListScreen.refresh(this.batch);
    }
}
