package unnamed;

/**
 * Saves the contact selected in the given ContactManager and reports the result.
 */
final class SaveContactTask implements Runnable
{
    private final ContactManager target;
    
    SaveContactTask(final ContactManager target) {
        this.target = target;
    }
    
    @Override
	public final void run() {
        final ContactManager target;
        final int saveContact = PimContactManager.getInstance().saveContact((IntObjectMap)(target = this.target).selectedContact);
        // Status 0 means saved and 1 means already present, and both get the same message level.
        // Any other status, including codes not listed here, is reported as a failure.
        if (saveContact == 0) {
            final ContactManager target2 = this.target;
            final String value = Strings.get("contactSaved");
            final int n = 256;
            ContactManager.showMessage(value, n, null);
            return;
        }
        if (saveContact == 1) {
            final ContactManager target3 = this.target;
            final String value2 = Strings.get("contactAreadyInPim");
            final int n2 = 256;
            ContactManager.showMessage(value2, n2, null);
            return;
        }
        final ContactManager target4 = this.target;
        final String value3 = Strings.get("contactSaveFailed");
        final int n3 = 1024;
        ContactManager.showMessage(value3, n3, null);
    }
}
