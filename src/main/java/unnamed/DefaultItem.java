package unnamed;

/**
 * Declares nothing of its own; all members come from SyncItem.
 */
public final class DefaultItem extends SyncItem {}
