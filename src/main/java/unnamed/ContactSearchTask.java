package unnamed;

import com.pelvitec.client.Z7Socrates;

/**
 * With a null searchCallback, it searches local PIM contacts. Otherwise it queries the server for
 * that account. doneFlag.first is the request token.
 */
final class ContactSearchTask implements Screen {
    MailAccount searchCallback;
    private ValueHolder doneFlag;
	private final ContactManager owner;

    ContactSearchTask(final ContactManager owner, final MailAccount callback) {
    	this.owner = owner;
        this.doneFlag = new ValueHolder();
        this.searchCallback = callback;
    }

    /**
     * Cancels the scheduled task for this token and sets state 3.
     */
    public final void onHide() {
        TaskScheduler.getInstance().cancelTask(this.doneFlag.first);
        this.doneFlag.setValue(3);
    }

    /**
     * Consumes the task and drops the model, so getModel returns null afterwards.
     */
    public final void setData(final Object replyObj) {
        TaskScheduler.getInstance().takeTask(this.doneFlag.first);
        this.doneFlag = null;
    }

    /**
     * Returns -1 for a local search.
     */
    public final int getCount() {
        if (this.searchCallback == null) {
            return -1;
        }
        return this.searchCallback.accountId;
    }

    public final ValueHolder getModel() {
        return this.doneFlag;
    }

    public final void onShow() {
        if (this.searchCallback == null) {//search contacts
            try {
                PimContactManager.getInstance().reset();
                PimContactManager.getInstance().searchContacts(owner.searchField.title, owner.contacts);
            }
            catch (SecurityException e) {
            	owner.log.error("No permission to access local contacts", e);
            }
            this.doneFlag.setValue(4);
            this.owner.pendingTokens.removeElement(this.doneFlag.first);
            // The contact list is shown only after the last pending local search finishes.
            if(this.owner.pendingTokens.isEmpty()){
            	owner.mode = 0;
            	CommandCanvas.removeClosedPopups();
            	owner.showContactList();
            }
            return;
        }
        
        
        // No progress popup is pushed on the account setup screen.
        if (!(Z7Socrates.getCurrentScreen() instanceof AccountSetupScreen))
            CommandCanvas.pushPopup(new Dialog(Strings.get("searchAll"), 128));
        doneFlag.setValue(1);
        final AbstractPacketConnection router = owner.client.getMessageRouter();
        final IntObjectMap result = new IntObjectMap();
        result.put(Keys.RESULT_START, new Integer(0));
        result.put(Keys.RESULT_SORT, new Integer(0));
        result.put(Keys.RESULT_ORDER, new Integer(0));

        final IntObjectMap payload = new IntObjectMap();
        payload.put(Keys.QUERY, owner.searchField.title);
        payload.put(Keys.RESULT_OPTIONS, result);
        payload.put(Keys.MAX_RESULTS, new Integer(25));
        payload.put(Keys.EXTENDED, new Boolean(true));
        payload.put(Keys.START_INDEX, new Integer(0));
        // The user name is sent only when it is non-empty and authenticated.
        if (this.searchCallback.userName.length() > 0 && this.searchCallback.authenticated) { 
            payload.put(Keys.USER_NAME,this.searchCallback.userName);
        } else if(payload.containsKey(Keys.USER_NAME)) {
        	payload.remove(Keys.USER_NAME);
        }
        
        
        // State 2 is set before the send: the reply may arrive before send returns.
        this.doneFlag.setValue(2);
        // Sent as 261/0. The reply goes to owner.self with this token.
        router.sendBasic((byte)this.searchCallback.accountId,this.searchCallback.callback, (short)261, (short)0, payload, owner.self, this.doneFlag.first);
    }
}
