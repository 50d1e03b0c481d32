/*
 * Describes one synced attachment as an IntObjectMap keyed by Keys constants, holding a file name,
 * a content type, size information and optionally the raw bytes. The main constructor fills these
 * entries. The getters read them back, with null as the default for strings, and isValid checks
 * that each present entry has the expected type.
 */
package unnamed;

public final class SyncAttachment extends IntObjectMap
{

    private static final LogViewer log = LogViewer.getDefault();

    public SyncAttachment() {}

    public SyncAttachment(String syncFilename, int maxAttachmentSizeInK, int estimatedAttachmentSizeInK, String attachmentContentType)
    {
        this();
        put(Keys.SYNC_FILENAME, syncFilename);
        PartialSyncData attachmentDataInfo = new PartialSyncData();
        // A negative size leaves that field unset in the size record instead of storing it.
        if (maxAttachmentSizeInK >= 0)
        {
            attachmentDataInfo.setFullSize(maxAttachmentSizeInK);
        }
        if (estimatedAttachmentSizeInK >= 0)
        {
            attachmentDataInfo.setEstSize(estimatedAttachmentSizeInK);
        }
        put(Keys.SYNC_ATTACHMENT_DATA_INFO, attachmentDataInfo);
        put(Keys.SYNC_CONTENT_TYPE, attachmentContentType);
    }

    public SyncAttachment(IntObjectMap data)
    {
        super(data);
    }

    public final String getSyncFilename()
    {
        return getStringOr(Keys.SYNC_FILENAME, null);
    }

    public final String getContentType()
    {
        return getStringOr(Keys.SYNC_CONTENT_TYPE, null);
    }

    public final PartialSyncData getAttachmentDataInfo()
    {
        // Each call wraps the stored map in a new PartialSyncData, so changes to the returned
        // object are not written back through this method.
        return new PartialSyncData((IntObjectMap) get2(Keys.SYNC_ATTACHMENT_DATA_INFO));
    }

    public final void setAttachmentData(byte[] attachmentData)
    {
        put(Keys.SYNC_ATTACHMENT_DATA, attachmentData);
    }

    public final boolean isAttachmentEnabled()
    {
        // An attachment counts as enabled when the key is absent.
        return getBoolean(Keys.ATTACHMENT_ENABLED, true);
    }

    public final boolean isValid()
    {
        // Each key may be absent, but if it is present it must have its expected type; the first
        // mismatch is logged and ends the check with false.
        if (get2(Keys.SYNC_FILENAME) != null && !(get2(Keys.SYNC_FILENAME) instanceof String))
        {
            log.error("get(Z7Constants.Z7_KEY_SYNC_FILENAME) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_CONTENT_TYPE) != null && !(get2(Keys.SYNC_CONTENT_TYPE) instanceof String))
        {
            log.error("get(Z7Constants.Z7_KEY_SYNC_CONTENT_TYPE) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_ATTACHMENT_DATA_INFO) != null && !(get2(Keys.SYNC_ATTACHMENT_DATA_INFO) instanceof IntObjectMap))
        {
            log.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA_INFO) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_ATTACHMENT_DATA) != null && !(get2(Keys.SYNC_ATTACHMENT_DATA) instanceof byte[]))
        {
            log.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_DATA) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_ATTACHMENT_DATA_INFO) != null)
        {
            // When all types match, the result depends on the size record's own validate; without
            // a size record the attachment is valid.
            PartialSyncData pdi = new PartialSyncData((IntObjectMap) get2(Keys.SYNC_ATTACHMENT_DATA_INFO));
            return pdi.validate();
        }
        return true;
    }

}
