/*
 * Wraps an IntObjectMap of sync data, giving typed access to a flags word and an attachment list.
 * validate checks the value type of each known key and checks every attachment entry.
 */
package unnamed;

public class SyncItem extends IntObjectMap {
  public SyncItem() {}
  public SyncItem(IntObjectMap map) { super(map); }
  /**
   * A missing flags value reads as 0.
   */
  private int getSyncFlags() { return getInt(Keys.syncDataFlags, 0); }
  public final boolean isFlagSet() { if ((getSyncFlags() & 0x1) != 0) return true; else return false; }
  /**
   * -1 ^ 0x1 is a mask of every bit except bit 0, so flags 0x5 become 0x4 and the other bits are
   * kept.
   */
  public final void clearFlag() { put(Keys.syncDataFlags, new Integer(getSyncFlags() & (-1 ^ 0x1))); }
  public final ObjectList getAttachmentList() { return getList(Keys.syncAttachmentList); }
  public final void setAttachmentList(ObjectList entries) { put(Keys.syncAttachmentList, entries); }
  public final boolean hasAttachments() { ObjectList l = getList(Keys.syncAttachmentList);
    // A list that is present but empty counts as no attachments.
    if (l != null && !l.items.isEmpty()) return true; else return false; }

  /**
   * Each key may be absent, but when present it must hold its expected type; the first mismatch is
   * logged and validation fails.
   */
  public boolean validate() {
    if (get2(Keys.syncDataFlags) != null && !(get2(Keys.syncDataFlags) instanceof Integer)) {
      logger.error("get(Z7Constants.Z7_KEY_SYNC_DATA_FLAGS) is invalid type");
      return false;
    }
    if (get2(Keys.syncRequestId) != null && !(get2(Keys.syncRequestId) instanceof Integer)) {
      logger.error("get(Z7Constants.Z7_KEY_SYNC_REQUEST_ID) is invalid type");
      return false;
    }
    if (get2(Keys.syncIsResponseEnd) != null && !(get2(Keys.syncIsResponseEnd) instanceof Boolean)) {
      logger.error("get(Z7Constants.Z7_KEY_SYNC_IS_RESPONSE_END) is invalid type");
      return false;
    }
    if (get2(Keys.syncUpdatePriority) != null && !(get2(Keys.syncUpdatePriority) instanceof Short)) {
      logger.error("get(Z7Constants.Z7_KEY_SYNC_UPDATE_PRIORITY) is invalid type");
      return false;
    }
    if (get2(Keys.syncAttachmentList) != null && !(get2(Keys.syncAttachmentList) instanceof ObjectList)) {
      logger.error("get(Z7Constants.Z7_KEY_SYNC_ATTACHMENT_LIST) is invalid type");
      return false;
    }
    ObjectList l = (ObjectList) get2(Keys.syncAttachmentList);
    if (l != null) {
      int size = l.size();
      for (int i = 0; i < size; i++) {
        // A null entry also fails here, because null is an instance of no type.
        if (!(l.get(i) instanceof IntObjectMap)) {
          logger.error("Z7SyncItemData attachmentList entry is invalid type or null");
          return false;
        }

        SyncAttachment cur = new SyncAttachment((IntObjectMap)l.get(i));

        // Each attachment must also pass SyncAttachment.isValid; a failure returns false without
        // logging anything here.
        if (!cur.isValid()) return false;

      }
    }

    return true;
  }

  private static final LogViewer logger = LogViewer.getInstance();
}
