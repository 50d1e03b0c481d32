package unnamed;

import java.util.Date;

/**
 * The header of a stored mail: the row the mail list shows, and the ids that find the mail's
 * header record and body record. Persisted by ObjectSerializer (tag 19).
 */
public final class MailSummary {
    /**
     * Folder the mail is in: 1 Inbox, 2 Outbox, 4 Drafts, 5 Sent.
     */
    public short folderId;

    /**
     * Record id of the header in the folder's header store (2 to 101).
     */
    public short localId;

    /**
     * Record id of the body in the folder's message store.
     */
    public short mailId;

    /**
     * localId and folderId of the mail this one replies to or forwards, -1 if none.
     */
    public short sourceLocalId;
    public short sourceFolderId;

    /**
     * 0 compose, 2 reply, 3 forward, 5 reply to all, 6 returned to Drafts.
     */
    public byte type;

    public boolean unread;

    /**
     * Hidden, its delete is pending.
     */
    public boolean deletePending;

    /**
     * 5 is normal; higher is more important.
     */
    public short importance = 5;

    public boolean hasLargeBody;
    public boolean replied;
    public boolean forwarded;

    /**
     * The mail has attachments.
     */
    public boolean hasAttachments;

    public Date date;

    /**
     * First line of the row: the sender, or the recipients for mail the user sends.
     */
    public String addressLine = "";

    /**
     * Second line of the row: the mail's subject.
     */
    public String subject = "";

    /**
     * True while body pages are cached; their record ids and sequences are kept in the two lists.
     */
    public boolean bodyCached;
    public ObjectList toRecipients;
    public ObjectList ccRecipients;

    /**
     * Sync id of the mail a forward takes its attachments from; not persisted.
     */
    public int originalMsgId = -1;

    public MailSummary(short folderId) {
        this.folderId = folderId;
        this.localId = -1;
        this.mailId = -1;
        this.sourceLocalId = -1;
        this.sourceFolderId = -1;
        this.date = new Date();
    }

    /**
     * The header of a reply to or forward of other (its callers): a copy that names other as its
     * source.
     */
    public MailSummary(MailSummary other) {
        folderId = other.folderId;
        localId = other.localId;
        mailId = other.mailId;
        sourceLocalId = other.localId;
        sourceFolderId = other.folderId;
        type = other.type;
        unread = other.unread;
        deletePending = other.deletePending;
        importance = other.importance;
        hasLargeBody = other.hasLargeBody;
        replied = other.replied;
        forwarded = other.forwarded;
        hasAttachments = other.hasAttachments;
        date = other.date;
        addressLine = other.addressLine;
        subject = other.subject;
        bodyCached = other.bodyCached;
        toRecipients = other.toRecipients;
        ccRecipients = other.ccRecipients;
        originalMsgId = other.originalMsgId;
    }

    /**
     * Builds the header of a mail whose body is stored under mailId.
     */
    public MailSummary(MailMessage m, short mailId, short localId) {
        this((short)m.getInt(Keys.FOLDER_ID, -1));
        this.mailId = mailId;
        this.localId = localId;
        unread = m.isUnread();
        date = m.getDeliveryTime() != null ? m.getDeliveryTime() : new Date();
        subject = m.getSubject() != null ? m.getSubject() : "";
        hasAttachments = m.hasAttachments();
        hasLargeBody = m.hasBodyInfo();

        // Mail the user sends is listed by its recipients, other mail by its sender.
        StringBuffer sb = new StringBuffer();
        if (folderId == 2 || folderId == 4 || folderId == 5) {
            for (int t = 0; t < 3; t++) {
                for (int i = 0; i < m.getRecipientCount(t); i++) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(m.getRecipient(t, i).getAddress());
                }
            }
        } else if (m.getSender() != null) {
            MailAddress sender = m.getSender();
            String name = sender.getDisplayName();
            sb.append(name != null && name.length() > 0 ? name : sender.getAddress());
        }
        addressLine = sb.toString();
    }

    public MailSummary(short folderId, short localId, short mailId, boolean hasAttachments,
            short sourceLocalId, short sourceFolderId, boolean unread, short importance,
            String addressLine, String subject, Date date, boolean deletePending, byte type,
            boolean hasLargeBody) {
        this.folderId = folderId;
        this.localId = localId;
        this.mailId = mailId;
        this.hasAttachments = hasAttachments;
        this.sourceLocalId = sourceLocalId;
        this.sourceFolderId = sourceFolderId;
        this.unread = unread;
        this.importance = importance;
        this.addressLine = addressLine;
        this.subject = subject;
        this.date = date;
        this.deletePending = deletePending;
        this.type = type;
        this.hasLargeBody = hasLargeBody;
    }

    /**
     * The key the mail has in the sync map.
     */
    public final MailItemKey getItemKey() {
        return new MailItemKey(localId, folderId, -1);
    }

    public final String formatDeliveryTime() {
        return UiHelper.formatDate(date);
    }
}
