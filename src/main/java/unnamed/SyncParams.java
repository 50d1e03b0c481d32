/*
 * Holds sync parameters in an IntObjectMap and checks that the partial-data counters, when
 * present, have the right type.
 */
package unnamed;

public final class SyncParams extends IntObjectMap {
   private static final LogViewer log = LogViewer.getDefault();
   public SyncParams() {
   }
   public SyncParams(IntObjectMap syncKeyable) {
      super(syncKeyable);
   }


   /**
    * Each of the three partial-data keys may be absent. A present value that is not an Integer is
    * logged and fails the check at once, so later keys are not examined.
    */
   public final boolean isValid() {
      if (this.get2(Keys.SYNC_PARTIAL_DATA_FULL_COUNT) != null) {
         if (!(this.get2(Keys.SYNC_PARTIAL_DATA_FULL_COUNT) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_FULL_COUNT) is invalid type");
            return false;
         }
      }
      if (this.get2(Keys.SYNC_PARTIAL_DATA_START_INDEX) != null) {
         if (!(this.get2(Keys.SYNC_PARTIAL_DATA_START_INDEX) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_START_INDEX) is invalid type");
            return false;
         }
      }
      if (this.get2(Keys.SYNC_PARTIAL_DATA_REQUESTED_COUNT) != null) {
         if (!(this.get2(Keys.SYNC_PARTIAL_DATA_REQUESTED_COUNT) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_SYNC_PARTIAL_DATA_REQUESTED_COUNT) is invalid type");
            return false;
         }
      }
      return true;
   }
}
