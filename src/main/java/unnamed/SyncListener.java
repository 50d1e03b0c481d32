package unnamed;

/**
 * Callbacks for a sync. The per-item callbacks pass a ServiceException only when that item failed.
 * onError carries no detail, and onFinished follows completion of all items.
 */
public interface SyncListener
{

    /**
     * Called when all sync items are finished.
     */
    void onFinished();

    /**
     * Called when a sync item is complete.
     *
     * @param serviceException the error of the sync item, if any.
     */
    void onItemReceived(ServiceException serviceException);

    /**
     * Called when receiving a piece of data.
     * @param type type of sync data
     * @param data the data
     * @param isComplete whether or not there are more pieces of data expected for this type
     */
    void onDataReceived(int type, byte[] data, boolean isComplete);

    /**
     * Called periodially while syncing some items
     * @param totalSize total size of all items to sync
     * @param remainingSize size of items remaining to sync
     */
    void onProgress(int totalSize, int remainingSize, ServiceException serviceException);

    /**
     * Called when an error occurs during sync.
     */
    void onError();

    /**
     * Called as a notification when an item (like a message) is actually sent.
     * @param serviceException the error of the sent item, if any.
     */
    void onItemSent(ServiceException serviceException);
}
