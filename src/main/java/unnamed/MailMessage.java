package unnamed;

import java.util.Date;

/**
 * A mail: the sync item data of a mail item, with every field kept as a map entry (Keys), so it
 * is stored (ObjectSerializer tag 0) and sent as the map itself.
 */
public final class MailMessage extends SyncItem {

    public MailMessage() {
    }

    public MailMessage(IntObjectMap map) {
        super(map);
    }

    public final String getSubject() {
        return getString(Keys.SUBJECT);
    }

    public final void setSubject(String subject) {
        put(Keys.SUBJECT, subject);
    }

    /**
     * A sender that arrived as a plain map is read as a MailAddress.
     */
    public final MailAddress getSender() {
        IntObjectMap sender = getMap(Keys.SENDER);
        if (sender == null || sender instanceof MailAddress) {
            return (MailAddress)sender;
        }
        return new MailAddress(sender);
    }

    public final void setSender(MailAddress sender) {
        put(Keys.SENDER, sender);
    }

    public final Date getDeliveryTime() {
        return getDate(Keys.DATE);
    }

    public final void setDeliveryTime(Date date) {
        put(Keys.DATE, date);
    }

    /**
     * A mail without the flag counts as unread.
     */
    public final boolean isUnread() {
        return getBoolean(Keys.UNREAD, true);
    }

    public final void setUnread(boolean unread) {
        put(Keys.UNREAD, new Boolean(unread));
    }

    /**
     * The last action taken on the mail: 1 reply, 2 reply to all, 3 forward, 0 none.
     */
    public final int getReadState() {
        return getInt(Keys.READ_STATE, 0);
    }

    public final String getBody() {
        return getString(Keys.BODY);
    }

    public final void setBody(String body) {
        put(Keys.BODY, body);
    }

    /**
     * Full and estimated size of a body that was only partly sent.
     */
    public final PartialSyncData getBodyInfo() {
        IntObjectMap info = getMap(Keys.BODY_INFO);
        if (info == null || info instanceof PartialSyncData) {
            return (PartialSyncData)info;
        }
        return new PartialSyncData(info);
    }

    public final boolean hasBodyInfo() {
        return getMap(Keys.BODY_INFO) != null;
    }

    /**
     * @param type 0 To, 1 CC, 2 BCC
     */
    public final int getRecipientCount(int type) {
        ObjectList list = getList(Keys.RECIPIENTS);
        int count = 0;
        for (int i = 0; list != null && i < list.size(); i++) {
            if (((IntObjectMap)list.get(i)).getInt(Keys.MAIL_ADDRESS_TYPE, 0) == type) {
                count++;
            }
        }
        return count;
    }

    public final MailAddress getRecipient(int type, int index) {
        ObjectList list = getList(Keys.RECIPIENTS);
        for (int i = 0; list != null && i < list.size(); i++) {
            IntObjectMap address = (IntObjectMap)list.get(i);
            if (address.getInt(Keys.MAIL_ADDRESS_TYPE, 0) == type && index-- == 0) {
                return address instanceof MailAddress ? (MailAddress)address : new MailAddress(address);
            }
        }
        return null;
    }

    public final void addRecipient(int type, MailAddress address) {
        ObjectList list = getList(Keys.RECIPIENTS);
        if (list == null) {
            list = new ObjectList();
            put(Keys.RECIPIENTS, list);
        }
        address.put(Keys.MAIL_ADDRESS_TYPE, new Integer(type));
        list.add(address);
    }

    /**
     * Sync id of the mail this one replies to or forwards.
     */
    public final int getOriginalMsgId() {
        return getInt(Keys.ORIGINAL_MSG_ID, -1);
    }

    public final void setOriginalMsgId(int id) {
        put(Keys.ORIGINAL_MSG_ID, new Integer(id));
    }

    /**
     * 1 reply, 3 forward.
     */
    public final int getOriginalMsgAction() {
        return getInt(Keys.ORIGINAL_MSG_ACTION, 0);
    }

    public final void setOriginalMsgAction(int action) {
        put(Keys.ORIGINAL_MSG_ACTION, new Integer(action));
    }
}
