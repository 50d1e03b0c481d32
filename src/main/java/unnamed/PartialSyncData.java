/*
 * Wraps an IntObjectMap that holds partial-sync sizes. Typed setters and getters cover the full
 * size and the estimated size, and validate type-checks four keys. Each setter stores an Integer,
 * and each getter reads 0 when its key is absent.
 */
package unnamed;

/**
 * Size data for a partial sync: the full size and the estimated size. The start position and the
 * requested size are only type-checked.
 */
public final class PartialSyncData extends IntObjectMap {

    private static final LogViewer log = LogViewer.getDefault();

    public PartialSyncData() {
    }

    public PartialSyncData(IntObjectMap map) {
        super(map);
    }

    /**
     * Stores the full size and always returns NULL_CODE.
     */
    public final ValueType setFullSize(int i) {
        put(Keys.SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(i));
        return ValueType.NULL_CODE;
    }

    public final int getFullSize() {
        // An absent key reads as 0, so an unset size and a zero size look the same.
        return getInt(Keys.SYNC_PARTIAL_DATA_FULL_SIZE, 0);
    }

    public final ValueType setEstSize(int i) {
        put(Keys.SYNC_PARTIAL_DATA_EST_SIZE, new Integer(i));
        return ValueType.NULL_CODE;
    }

    public final int getEstSize() {
        return getInt(Keys.SYNC_PARTIAL_DATA_EST_SIZE, 0);
    }

    /**
     * Each of the four keys may be absent or hold an Integer. The first key holding anything else
     * is logged and makes the result false, and the keys after it are not checked.
     */
    public final boolean validate() {
        if (get2(Keys.SYNC_PARTIAL_DATA_FULL_SIZE) != null && !(get2(Keys.SYNC_PARTIAL_DATA_FULL_SIZE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_PARTIAL_DATA_EST_SIZE) != null && !(get2(Keys.SYNC_PARTIAL_DATA_EST_SIZE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_PARTIAL_DATA_START_POS) != null && !(get2(Keys.SYNC_PARTIAL_DATA_START_POS) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
            return false;
        }
        if (get2(Keys.SYNC_PARTIAL_REQUESTED_SIZE) != null && !(get2(Keys.SYNC_PARTIAL_REQUESTED_SIZE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
            return false;
        }
        return true;
    }
}
