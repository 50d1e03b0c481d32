package unnamed;

/**
 * Tracks local and remote changes of sync items and stores them through the
 * context's back end.
 */
public final class SyncEngine {
    private LogViewer logger = LogViewer.getDefault();

    // sync mode; a mode of 0 has no root
    private short mode;
    private OutboundTask context;

    // Whether we're enabled
    private boolean enabled;

    // Whether passes are counted and recorded per item
    private boolean tracing;

    // Number of passes we have processed
    private int passCount;

    // a Map to save pass records
    private ContextMap passHistory;


    /**
     * Constructs a new SyncEngine attached to the specified context
     *
     * @param mode of the sync table
     * @param context The context this engine is working with
     * @param enabled not used, the engine always starts enabled
     * @param tracking not used, the engine always starts tracking passes
     */
    public SyncEngine (short mode, OutboundTask context, boolean enabled, boolean tracking) {
        this.mode = mode;
        this.context = context;
        passCount = 0;
        this.enabled = true;
        this.tracing = true;
        passHistory = new ContextMap();

        // The back end is initialized before any other call, so every later lookup, insert or
        // update finds it set up.
        this.context.getErrorCallback().loadMap();
    }

    /**
     * Refreshes the back end and returns its root state.
     *
     * @return <code>NULL_CODE</code> when the mode is 0, otherwise the back end's root state
     */
    public final ValueType getRoot () {
        // The refresh runs even in mode 0, before the mode check.
        this.context.getErrorCallback().clearAll();
        if (mode == 0)
            return ValueType.NULL_CODE;

        return this.context.getErrorCallback().incrementPriority();
    }

    /**
     * Notifies the sync map of a new local item.
     *
     * @param nativeId nativeIdentity of the item
     * @param id identity of the new item
     * @param item item object
     * @param syncCategory sync category that the item goes into
     * @param attribs item attributes
     * @return the result of storing the item
     */
    public final ValueType addItem (
            int nativeId,
            int id,
            Payload item,
            BooleanField syncCategory,
            short attribs)
    {
        // The add flag is true: when the engine is enabled, the item is queued as a pending record
        // instead of being written into the stored record.
        return this.addLocal(true, nativeId, id, item, syncCategory, attribs, (short) 0, false);
    }


    public final ValueType addItemWithState (
            int nativeId,
            int id,
            Payload item,
            BooleanField syncCategory,
            short attribs,
            short upper,
            boolean complete)
    {
        // The add flag is false: fields are written into the record directly, and the upper count
        // comes from the caller instead of advancing the lower count.
        return this.addLocal(false, nativeId, id, item, syncCategory, attribs, upper, complete);
    }
    /**
     * Notifies the sync map of a local change of an item.
     *
     * @param nativeId nativeIdentity of the item
     * @param id identity of the item
     * @param item item object
     * @param syncCategory sync category that the item goes into
     * @param pending <code>true</code> forces the update
     * @return the result of storing the item, or <code>CODE_1_5</code> if it is not found
     */
    public final ValueType addItemFlagged (int nativeId, int id, Payload item, BooleanField syncCategory,
                              boolean pending, boolean complete)
    {
        // This is a local update; pending set to true records a change even when the key and
        // category are unchanged.
        return this.updateLocal(true, nativeId, id, item, syncCategory, pending, complete, (short) 0);
    }

    public final ValueType changeItem (int nativeId, int id, Payload item, BooleanField syncCategory,
                              short upper) {
        // This is a remote update: a differing upper count counts as a change and replaces the
        // stored one.
        return this.updateLocal(false, nativeId, id, item, syncCategory, false, false, upper);
    }


    /**
     * Notifies the sync map of a locally deleted item.
     *
     * @param id       item deleted
     * @return     the result of storing the item, or <code>CODE_1_5</code> if it is not found
     */
    public final ValueType removeItem (int id) {
        // A local deletion advances the lower count of the record.
        return this.deleteLocal(true, id, (short) 0);
    }

    public final ValueType removeItemKeepLocal (int id, boolean keep) {
        // With keep set to true and no pending records, the item is marked in place instead of
        // being queued.
        return this.markDeletedLocal(true, id, (short) 0, keep);
    }

    public final ValueType removeItemVersioned (int id, short upper) {
        // A remote deletion stores the given upper count instead of advancing the lower count.
        return this.deleteLocal(false, id, upper);
    }

    public final ValueType changeItemState (int id, short upper) {
        return this.markDeletedLocal(false, id, upper, false);
    }
    /**
     * Searches for the sync item by the item key and fetches it by its slot.
     *
     * @return    the fetch result, or <code>CODE_1_5</code> if not found
     */
    public final ValueType fetchItem (Payload item) {
        // This one-element array is an out parameter; oldItem[0] is read only when the lookup
        // reports a plain status.
        ChangeRecord[] oldItem = new ChangeRecord[1];

        if (ValueType.isPlain(this.context.getErrorCallback().getMapItem(item, oldItem)))
            return this.context.getErrorCallback().deleteMapItem(oldItem[0].getSlot());

        logger.debug("Unable to find item : "+item);
        return ValueType.CODE_1_5;
    }

    public final ValueType fetchItemAs(Payload oldItem, Payload newItem) {
        // A null newItem turns this into a plain fetch, and nothing is rewritten.
        if (newItem == null)
            return this.fetchItem(oldItem);
        
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isPlain(this.context.getErrorCallback().getMapItem(oldItem, record))) {
            // The looked-up record takes the new value and is written back under the same record.
            record[0].setValue(newItem);
            return this.context.getErrorCallback().updateMapItem(record[0]);
        }
        
        logger.debug("Unable to find item : "+ oldItem);
        return ValueType.CODE_1_5;
    }

    /**
     * Searches for the sync item by the item id and returns the sync item.
     * Used by the add, update and delete helpers.
     *
     * @return    sync item for the item id or <code>null</code> if not found
     */
    public final ChangeRecord findItem (int id) {
        ChangeRecord[] item = new ChangeRecord[1];

        if (ValueType.isPlain(this.context.getErrorCallback().getMapItem(id, item)))
            return item[0];
        else
            return null;
    }

    /**
     * Completes a change of the item with the given id, keeping the record
     * in place. Does nothing when the engine is disabled.
     *
     * @param id identity of the item
     * @return   <code>NULL_CODE</code> or the lookup error
     */
    public final ValueType setItemFlags (int id, short clear, short update) {
        // While the engine is disabled, this returns NULL_CODE, the same code as success.
        if (!this.enabled)
            return ValueType.NULL_CODE;

        ValueType stat = null;
        ChangeRecord[] item = new ChangeRecord[1];

        // The lookup status is kept in stat so a flagged status is returned to the caller
        // unchanged.
        if (ValueType.isFlagged(stat = this.context.getErrorCallback().getMapItem(id, item)))
            return stat;

        item[0].completeChangeKeep(clear, update);

        return ValueType.NULL_CODE;
    }

    /**
     * Clears an item off all pending flags.
     * Does nothing when the engine is disabled.
     *
     * @param id identity of the item
     *
     * @return <code>NULL_CODE</code> or the first error
     */
    public final ValueType clearItemPending (int id) {
        if (!this.enabled)
            return ValueType.NULL_CODE;

        ValueType ret = null;
        ChangeRecord[] sitem = new ChangeRecord[1];

        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(id, sitem)))
            return ret;

        if (ValueType.isFlagged(ret = sitem[0].clearPending()))
            return ret;

        return ValueType.NULL_CODE;
    }

    /**
     * Unlike setItemFlags, this runs even when disabled and writes the record back through update.
     */
    public final ValueType adjustItem (int slot, short lower, short upper) {
        ValueType ret = null;
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(slot, record)))
            return ret;

        if (ValueType.isFlagged(ret = record[0].completeChange(lower, upper)))
            return ret;

        return this.context.getErrorCallback().updateMapItem(record[0]);
    }
    
    // Retrieves the count of ChangeRecords from the back end
    public final ValueType getCount(int[] count) {
        // count must have at least one element; the back end's count is placed in slot 0.
        count[0] = this.context.getErrorCallback().nextSyncId();

        return ValueType.NULL_CODE;
    }

    public final ValueType getItemKey (int id, Payload[] key) {
        ValueType ret = null;
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(id, record)))
            return ret;

        // On success, ret still holds the lookup status, which is returned as is.
        key[0] = record[0].getValue();
        return ret;
    }

    public final ValueType getItemIndex (Payload key, int[] id) {
        // Keys of type 1 are containers; they are cast and resolved through getContainerIndex.
        if (key.getType() == 1)
            return this.getContainerIndex((ConditionalAction) key, id);

        ValueType ret = null;
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(key, record)))
            return ret;

        id[0] = record[0].getSlot();
        return ret;
    }

    public final ValueType getContainerKey (int id, ConditionalAction[] key) {
        // Folder ids are resolved by getCallback, not the sync store; any flagged result becomes
        // CODE_1_5.
        if (FolderItem.isFolderId(id)) {
            if (ValueType.isFlagged(this.context.getCallback().getItemKey(id, key)))
                return ValueType.CODE_1_5;

            return ValueType.NULL_CODE;
        }

        ValueType ret = null;
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(id, record)))
            return ret;

        key[0] = (ConditionalAction) record[0].getValue();
        return ret;
    }
    
    public final ValueType getContainerIndex (ConditionalAction container, int[] id) {
        // A null or satisfied container is resolved by getCallback; any flagged result becomes
        // CODE_1_5.
        if (container == null || container.isSatisfied()) {
            if (ValueType.isFlagged(this.context.getCallback().getNativeFolderId(container, id)))
                return ValueType.CODE_1_5;

            return ValueType.NULL_CODE;
        }

        ValueType ret = null;
        ChangeRecord[] record = new ChangeRecord[1];
        if (ValueType.isFlagged(ret = this.context.getErrorCallback().getMapItem(container, record)))
            return ret;

        id[0] = record[0].getSlot();
        return ret;
    }

    /**
     * Starts a new processing pass; when tracing, the pass counter is
     * increased and logged.
     *
     * @return NULL_CODE
     */
    public final ValueType beginPass() {
        // With tracing off, the counter stays unchanged and nothing is logged.
        if (this.tracing) {
            this.passCount++;
            
            logger.info("Beginning processing pass " + this.passCount);
        }

        return ValueType.NULL_CODE;
    }

    /**
     * Retrieves an iterator over the items from the back end.
     *
     * @return an iterator over the items in the sync map.
     */
    public final ObjectIterator getCursor() {
        return this.context.getErrorCallback().mapItemIterator();
    }
    
    // returns the back end's status of the item provided
    public final ValueType getStatusOf(int id) {
        return this.context.getErrorCallback().setPriority(id);
    }
    
    public final int getSize() {
        return this.context.getErrorCallback().getPriority();
    }

    // records the pass that we are currently processing for the item in question
    private void recordItemPass(int id) {
        if (!this.tracing)
            return;
        
        Integer iid = new Integer(id);
        // The same id is overwritten on every pass, so the map holds only the latest pass per
        // item.
        this.passHistory.put(iid, new Integer(this.passCount));
    }
    
    private ValueType addLocal(boolean add, int nativeId, int id, Payload item, BooleanField syncCategory,
            short attribs, short upper, boolean complete)
    {
        // marks the item as being processed in this pass if appropriate
        this.recordItemPass(id);

        boolean map = false;
        ChangeRecord oldItem = null;
        // An existing record makes this an update instead of an insert; map records which store
        // call is used.
        if ((oldItem = findItem(id)) != null) {
            map = true;
            // A persistent record means the item was added before; this is only logged, and
            // processing continues.
            if (oldItem.isPersistent()) {
                logger.warn("Warning, calling _itemAdded for an item(" +id+
                        ") already in the sync map");
            }
        }
        
        // A new record starts with no category; the category arrives through the pending record or
        // setDescriptor below.
        if (oldItem == null)
            oldItem = new ChangeRecord(nativeId, id, item, null, attribs);
        else if (add)
            oldItem.nextLowerCount();

        // An enabled local add queues a pending record with state flag 1, plus 32 when complete,
        // and leaves the base record's fields as they were.
        if (add && this.enabled) {
            ChangeRecord newItem = new ChangeRecord(nativeId, id, item, syncCategory, attribs);
            newItem.addStateFlags((short) 1);
            if (complete) newItem.addStateFlags((short) 32);
            oldItem.appendPending(newItem);
        } else {
            // This is only a warning; the existing pending records stay attached.
            if (oldItem.hasPending()) {
                logger.warn("WARNING: Processing a sync map item add for something "
                        +"that shouldn't have had local pending changes but did.  This "
                        +"could result in a duplicate item and shouldn't ever really happen.");
            }
            oldItem.setKey(nativeId);
            oldItem.setValue(item);
            oldItem.setDescriptor(syncCategory);
            oldItem.setUpperCount(upper);
            oldItem.addStateFlags((short) 1);
            if (complete) oldItem.addStateFlags((short) 32);
        }
        
        ValueType code = null;
        // New records are inserted and existing ones updated, based on the lookup above.
        if (!map) code = this.context.getErrorCallback().addMapItem(oldItem);
        else code = this.context.getErrorCallback().updateMapItem(oldItem);
        
        return code;
    }

    // Helper method for managing item update
    private ValueType updateLocal(boolean local, int nativeId, int id, Payload item, BooleanField syncCategory,
                               boolean completed, boolean noUpdate, short upper)
    {
        this.recordItemPass(id);

        ChangeRecord oldItem = null;
        if ((oldItem = findItem(id)) == null)
            return ValueType.CODE_1_5;

        // clone the old item before we modify anything for a later comparison
        ChangeRecord backup = (ChangeRecord) oldItem.copy();

        /* Record a change if
         *   - the key is different
         *   - the category descriptor is null or changed
         *   - the upper count has changed for a remote update
         *   - the update request is forced
         */
        if (nativeId != oldItem.getKey()
              || syncCategory == null || !syncCategory.equalsValue(oldItem.getRootDescriptor())
              || (!local && upper != oldItem.getUpperCount())
              || completed)
        {
            // With noUpdate set, neither count moves, but the change is still recorded below.
            if (!noUpdate) {
                if (local)
                    oldItem.nextLowerCount();
                else
                    oldItem.setUpperCount(upper);
            }

            // queue the change as a new pending record
            if (((local && !noUpdate) || oldItem.hasPending()) && this.enabled) {
                // Missing values are taken from the stored record, so the pending record is always
                // complete.
                if (item == null)
                    item = oldItem.getValue();
                
                if (syncCategory == null)
                    syncCategory = oldItem.getDescriptor();

                // keep the existing pending data and append a new record
                ChangeRecord newItem = new ChangeRecord(nativeId, id, item, syncCategory,
                                                        oldItem.getType());
                // The pending record starts with the counts of the base record after the increment
                // above.
                newItem.setLowerCount(oldItem.getLowerCount());
                newItem.setUpperCount(oldItem.getUpperCount());
                // Flags are inherited from the last pending record, not the base, so earlier state
                // carries forward, with flag 2 added.
                newItem.addStateFlags((short)(oldItem.getTail().getStateFlags()
                                        | 2));
                // Remote or forced updates clear flag 16, the flag that markDeletedLocal sets.
                if (!local || completed)
                    newItem.removeStateFlags((short) 16);
                oldItem.appendPending(newItem);
            } else {
                // no pending record is needed, so update the item in place
                oldItem.setKey(nativeId);
                // A null item keeps the stored value.
                if (item != null)
                    oldItem.setValue(item);

                // don't replace the sync category if none was given
                if (syncCategory != null)
                    oldItem.setDescriptor(syncCategory);
                
                oldItem.addStateFlags((short) 2);
                if (!local || completed)
                    oldItem.removeStateFlags((short) 16);
            }
        }

        // skip the store update if the item did not change
        if (oldItem.matches(backup)) {
            logger.trace("skipping update for syncItem " + oldItem.getSlot());
            return ValueType.NULL_CODE;
        }

        // Reached only when the record differs from the copy taken before any change.
        return this.context.getErrorCallback().updateMapItem(oldItem);
    }

    // Helper method for handling an inner item deletion
    private ValueType deleteLocal(boolean local, int id, short upper) {
        this.recordItemPass(id);

        ChangeRecord oldItem = null;
        if ((oldItem = findItem(id)) == null)
            return ValueType.CODE_1_5;

        ChangeRecord newItem = null;
        // Local deletions advance the lower count; remote ones take the caller's upper count.
        if (local)
            oldItem.nextLowerCount();
        else
            oldItem.setUpperCount(upper);

        // A pending delete record keeps the key and value, drops the category, and adds flag 4 to
        // the tail's flags.
        if ((local || oldItem.hasPending()) && this.enabled) {
            newItem = new ChangeRecord(oldItem.getKey(), id, oldItem.getValue(), null,
                                       oldItem.getType());
            newItem.setLowerCount(oldItem.getLowerCount());
            newItem.setUpperCount(oldItem.getUpperCount());
            newItem.addStateFlags((short)(oldItem.getTail().getStateFlags()
                                          | 4));
            oldItem.appendPending(newItem);
        } else {
            // The in-place delete is stored at once; a flagged result returns before the final
            // update.
            oldItem.setDescriptor(null);
            oldItem.addStateFlags((short) 4);

            ValueType stat = null;
            if (ValueType.isFlagged(stat = this.context.getErrorCallback().updateMapItem(oldItem)))
                return stat;
        }

        // Both branches end with this update, so the in-place branch writes the record twice.
        return this.context.getErrorCallback().updateMapItem(oldItem);
    }

    // Helper method for marking a sync entry deleted
    private ValueType markDeletedLocal(boolean local, int id, short upper, boolean keep) {
        this.recordItemPass(id);

        ChangeRecord oldItem = null;
        if ((oldItem = findItem(id)) == null)
             return ValueType.CODE_1_5;

        if (local) {
            oldItem.nextLowerCount();
        } else {
            oldItem.setUpperCount(upper);
        }

        // The item is marked in place when disabled, or when it is neither a local unkept deletion
        // nor has pending records. For example, local with keep set to true and nothing pending:
        // flag 16 is set and 32 cleared on the base record.
        if (!(local && !keep || oldItem.hasPending()) || !this.enabled) {
            oldItem.setDescriptor(null);
            oldItem.addStateFlags((short) 16);
            oldItem.removeStateFlags((short) 32);
        } else {
            // Otherwise a pending record is queued that inherits the tail's flags plus 0x10, with
            // 32 cleared.
            ChangeRecord newItem = new ChangeRecord(oldItem.getKey(), id, oldItem.getValue(), null,
                                                    oldItem.getType());
            newItem.setLowerCount(oldItem.getLowerCount());
            newItem.setUpperCount(oldItem.getUpperCount());
            newItem.addStateFlags((short)(oldItem.getTail().getStateFlags()
                                          | 0x10));
            newItem.removeStateFlags((short) 32);
            oldItem.appendPending(newItem);
        }

        return this.context.getErrorCallback().updateMapItem(oldItem);
    }
}
