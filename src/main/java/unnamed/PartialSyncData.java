package unnamed;

/**
 * Size data for a partial sync: full size under F and estimated size under L. G and H are only
 * type-checked.
 */
public final class PartialSyncData extends IntObjectMap {

    private static final LogViewer log = LogViewer.getDefault();

    public PartialSyncData() {
    }

    public PartialSyncData(IntObjectMap map) {
        super(map);
    }

    /**
     * Stores the full size under F and always returns NULL_CODE.
     */
    public final ValueType setFullSize(int i) {
        put(Keys.F, new Integer(i));
        return ValueType.NULL_CODE;
    }

    public final int getFullSize() {
        // 0 when unset.
        return getInt(Keys.F, 0);
    }

    public final ValueType setEstSize(int i) {
        put(Keys.L, new Integer(i));
        return ValueType.NULL_CODE;
    }

    public final int getEstSize() {
        return getInt(Keys.L, 0);
    }

    public final boolean validate() {
        // Each key may be absent, but a present value must be an Integer; the first bad key fails
        // validation.
        if (get2(Keys.F) != null && !(get2(Keys.F) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_SIZE) is invalid type");
            return false;
        }
        if (get2(Keys.L) != null && !(get2(Keys.L) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_EST_SIZE) is invalid type");
            return false;
        }
        if (get2(Keys.G) != null && !(get2(Keys.G) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_POS) is invalid type");
            return false;
        }
        if (get2(Keys.H) != null && !(get2(Keys.H) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_REQUESTED_SIZE) is invalid type");
            return false;
        }
        return true;
    }
}
