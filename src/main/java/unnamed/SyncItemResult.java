package unnamed;

/**
 * Holds a result code under SYNC_ITEM_RESULT and, from the two-argument constructor, the affected
 * change under key B.
 */
public final class SyncItemResult extends ItemChange {

    private static final LogViewer log = LogViewer.getDefault();

    public SyncItemResult(ValueType valueType) {
        put(Keys.SYNC_ITEM_RESULT, new Integer(valueType.getValue()));
    }

    public SyncItemResult(ValueType valueType, ItemChange change) {
        put(Keys.SYNC_ITEM_RESULT, new Integer(valueType.getValue()));
        put(Keys.B, change);
    }

    public SyncItemResult(IntObjectMap map) {
        super(map);
    }

    public final void copyFrom(ItemChange change) {
        setItemId(change.getItemId());
        setParentId(change.getParentId());
        if (change.containsKey(Keys.CHANGE_DATA_TYPE))
            setDataType(change.getDataType());
        setChangeCount(change.getChangeCount());
        setRemoteCount(change.getRemoteCount());
    }

    public final ValueType getItemResult() {
        // Reads as NULL_CODE when SYNC_ITEM_RESULT is absent.
        return new ValueType(getInt(Keys.SYNC_ITEM_RESULT, ValueType.NULL_CODE.getValue()));
    }

    public final ItemChange getItem() {
        // Builds a new ItemChange around the map stored under key B.
        return new ItemChange((IntObjectMap) get2(Keys.B));
    }

    public final boolean validate(MessageSink sink) {
        if (!super.validate(sink))
            return false;
        // SYNC_ITEM_RESULT must hold an Integer here, even though getItemResult falls back to
        // NULL_CODE when it is missing.
        if (!(get2(Keys.SYNC_ITEM_RESULT) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_ITEM_RESULT) is invalid type");
            return false;
        }
        return true;
    }
}
