package unnamed;

/**
 * Declares nothing of its own; all members come from BaseItem.
 */
public final class DefaultItem extends BaseItem {}
