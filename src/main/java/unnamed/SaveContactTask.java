/*
 * Saves the ContactManager's selected contact through PimContactManager and shows a message chosen
 * by the result code: 0 means saved, 1 means already in the PIM, and anything else means failure,
 * shown with type 1024.
 */
package unnamed;

final class SaveContactTask implements Runnable
{
    private final ContactManager target;
    
    SaveContactTask(final ContactManager target) {
        this.target = target;
    }
    
    @Override
	public final void run() {
        final int saveContact = PimContactManager.getInstance().saveContact((IntObjectMap)this.target.selectedContact);
        if (saveContact == 0) {
            ContactManager.showMessage(Strings.get("contactSaved"), 256, null);
            return;
        }
        if (saveContact == 1) {
            ContactManager.showMessage(Strings.get("contactAreadyInPim"), 256, null);
            return;
        }
        ContactManager.showMessage(Strings.get("contactSaveFailed"), 1024, null);
    }
}
