package unnamed;

/**
 * One sync change in its protocol map form: the item and its parent, the operation, the change
 * counts of both sides, the data type and the item data. The parent id is the mail's own
 * FOLDER_ID entry, so a mail copied into an ItemChange gives its folder as the parent.
 */
public class ItemChange extends IntObjectMap {
    private static final LogViewer log = LogViewer.getDefault();

    public ItemChange() {
    }

    public ItemChange(IntObjectMap map) {
        super(map);
    }

    public ItemChange(int parentId, int itemId, short changeCount, short remoteCount, short dataType) {
        setParentId(parentId);
        setItemId(itemId);
        setChangeCount(changeCount);
        setRemoteCount(remoteCount);
        setDataType(dataType);
    }

    public final int getItemId() {
        return getInt(Keys.CHANGE_ITEM_ID, 0);
    }

    public final void setItemId(int id) {
        put(Keys.CHANGE_ITEM_ID, new Integer(id));
    }

    public final int getParentId() {
        return getInt(Keys.FOLDER_ID, 0);
    }

    public final void setParentId(int id) {
        put(Keys.FOLDER_ID, new Integer(id));
    }

    /**
     * 1 add, 2 update, 3 delete, 4 request, 5 response, 6 prune, 7 status.
     */
    public final int getOperation() {
        return getInt(Keys.CHANGE_OPERATION, 0);
    }

    public final void setOperation(int operation) {
        put(Keys.CHANGE_OPERATION, new Integer(operation));
    }

    /**
     * The sender's change count.
     */
    public final short getChangeCount() {
        return getShort(Keys.CHANGE_COUNT, (short)0);
    }

    public final void setChangeCount(short count) {
        put(Keys.CHANGE_COUNT, new Short(count));
    }

    /**
     * The receiver's change count as the sender last knew it.
     */
    public final short getRemoteCount() {
        return getShort(Keys.CHANGE_REMOTE_COUNT, (short)0);
    }

    public final void setRemoteCount(short count) {
        put(Keys.CHANGE_REMOTE_COUNT, new Short(count));
    }

    /**
     * 1 folder, 101 PIM item.
     */
    public final short getDataType() {
        return getShort(Keys.CHANGE_DATA_TYPE, (short)0);
    }

    public final void setDataType(short type) {
        put(Keys.CHANGE_DATA_TYPE, new Short(type));
    }

    /**
     * Item data that arrived as a plain map is read as a SyncItem.
     */
    public final SyncItem getItemData() {
        IntObjectMap data = getMap(Keys.CHANGE_ITEM_DATA);
        if (data == null || data instanceof SyncItem) {
            return (SyncItem)data;
        }
        return new SyncItem(data);
    }

    public final void setItemData(SyncItem data) {
        put(Keys.CHANGE_ITEM_DATA, data);
    }

    /**
     * Bits: 1 search for a duplicate, 2 merge it, 4 the local copy wins.
     */
    public final int getDuplicateFlags() {
        return getInt(Keys.CHANGE_DUPLICATE_FLAGS, 0);
    }

    public final void setFlag(int flags) {
        put(Keys.CHANGE_FLAGS, new Integer(flags));
    }

    public final void setTimestamp(int timestamp) {
        put(Keys.CHANGE_TIMESTAMP, new Integer(timestamp));
    }

    /**
     * Each field, when present, must have its type, and the item data must be valid.
     */
    public boolean validate(MessageSink sink) {
        if (!isType(Keys.CHANGE_ITEM_ID, Integer.class) || !isType(Keys.FOLDER_ID, Integer.class)
                || !isType(Keys.CHANGE_OPERATION, Integer.class)
                || !isType(Keys.CHANGE_COUNT, Short.class)
                || !isType(Keys.CHANGE_REMOTE_COUNT, Short.class)
                || !isType(Keys.CHANGE_DATA_TYPE, Short.class)
                || !isType(Keys.CHANGE_DUPLICATE_FLAGS, Integer.class)
                || !isType(Keys.CHANGE_FLAGS, Integer.class)
                || !isType(Keys.CHANGE_ITEM_DATA, IntObjectMap.class)) {
            return false;
        }
        SyncItem data = getItemData();
        return data == null || data.validate();
    }

    private boolean isType(int key, Class type) {
        Object value = get2(key);
        if (value != null && !type.isInstance(value)) {
            log.error("ItemChange key " + key + " is invalid type");
            return false;
        }
        return true;
    }
}
