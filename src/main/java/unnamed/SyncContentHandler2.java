/*
 * Applies item changes received from a remote endpoint to the local data store and sync map, and
 * collects local adds, changes, removes and prunes into packages sent through the connection's
 * owner. Incoming bytes go from submitData into a SyncPackage, which calls processReceivedItem;
 * that method dispatches by operation to the request, response, existing-item or new-item
 * handlers. Local changes enter through addOrUpdateItem, removeItem and pruneItem, which update
 * the sync map, log an ItemChange to the change log and nudge the connection through
 * recordTransactionType. The send entry points drain pendingPackage through sendNextPackage, and
 * tracked packages wait in packageMap until completeSend or handleDeliveryFailure settles each
 * item against the data store and the log. beginSyncTransaction and endSyncTransaction nest
 * through pendingCount, and a change made inside an open transaction arms a forced send that runs
 * when the outermost transaction ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies item changes received from the remote endpoint to the local data store
 * and packages local changes for sending.
 */
public class SyncContentHandler2 implements SendListener {

    private static final LogViewer logger = LogViewer.getDefault();

    /**
     * Created by connection.createTask() in the constructor; holds one ChangeRecord per synced
     * item, found by item id through findItem or by local payload through getItemIndex, and turns
     * parent ids into container keys.
     */
    private SyncEngine syncMap;
    private AccountDataCache dataStore;
    /**
     * Source of the sync map and of the address and owner used for every send; also receives the
     * onTimeout nudges from recordTransactionType and onComplete after a failed delivery that was
     * kept for resending.
     */
    private OutboundTask connection;
    /**
     * Every local change is logged under log id 0 as an ItemChange; entries are reverted once a
     * result settles them, or updated for resending after a failure when resendOnError is set.
     */
    private TransactionLog changeLog;
    /**
     * The single package being filled for sending. Each entry point first drains any pending
     * package of another type, then creates one if none is pending; sendNextPackage sets this
     * field back to null before the bytes go out, so anything queued during the send starts a
     * fresh package.
     */
    private SyncPackage pendingPackage;
    /**
     * Sum of the txCount values passed to beginSyncTransaction since the outermost begin reset it
     * to zero.
     */
    private int transactionCount;
    /**
     * Reset to zero at the outermost begin and lowered by decrementDirty, which clamps it at zero.
     */
    private int dirtyCount;
    /**
     * Nesting depth of open sync transactions; changed through incrementPending and
     * decrementPending, except in resetSync, which sets it straight to zero.
     */
    protected int pendingCount;
    /**
     * Operation type kept for the current transaction, chosen by the priority rule in
     * recordTransactionType and cleared when the outermost transaction ends with changes.
     */
    private int pendingType;
    /**
     * Set when a change is logged or a send is held back inside an open transaction; when the
     * depth returns to zero, endTransaction forces a send through recordTransactionType.
     */
    private boolean needsResend;
    private boolean resendOnError;
    /**
     * Set together with needsResend by the change methods. If it is still set while no transaction
     * is open, sendChanges clears bit 1 so that even an empty package is sent.
     */
    private boolean hasChanges;
    private boolean unusedFlag;
    /**
     * The sync_state given to the constructor. With 0, conflicting remote changes are refused with
     * CODE_6_4 so the server resolves them first, and startSync also calls getStatusOf(0).
     */
    private int mode;
    /**
     * Packages sent with delivery tracking, keyed by the Integer hash code that goes out as the
     * send context; completeSend and handleDeliveryFailure remove an entry when they settle it.
     */
    private ContextMap packageMap;
    private ObjectSet waitQueue;

    /**
     * Creates sync content handler.
     *
     * @param connection packet layer, also provides the sync map
     * @param dataStore local data store
     * @param changeLog transaction log
     * @param resendOnError if true, changes whose delivery failed are kept in the log for resending
     */
    public SyncContentHandler2(short sync_state, AccountDataCache session, AccountDataCache dataStore, OutboundTask connection,
        TransactionLog changeLog, boolean resendOnError) {
        this.mode = sync_state;
        this.dataStore = dataStore;
        this.connection = connection;
        this.changeLog = changeLog;
        pendingPackage = null;
        transactionCount = 0;
        dirtyCount = 0;
        pendingCount = 0;
        pendingType = 0;
        needsResend = false;
        this.resendOnError = resendOnError;
        hasChanges = false;
        unusedFlag = false;
        packageMap = new ContextMap();
        waitQueue = new ObjectSet();
        // Must follow the assignment of connection, since the sync map is created from it.
        syncMap = this.connection.createTask();

        // The same log id 0 and value 1 are passed to updateChange when a failed change is kept
        // for resending; a match here only produces a warning.
        if (this.changeLog.hasChange((short) 0, 1)) {
            logger.warn("Recovering items that were in delivery during last shutdown");
        }
    }

    private synchronized ValueType handleRetryResult(Object context, int state, ObjectList[] resultList) {
        // Only in state 2 does a non-empty result list from processReceivedData become a retry
        // package; resultList[0] is cleared afterwards so the same list is not queued twice. The
        // return value is always NULL_CODE.
        if (state == 2 && resultList[0] != null) {
            queueRetry(context, resultList);
            resultList[0] = null;
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Builds an incoming package of type 0 with the caller's state and the current map size, then
     * lets it parse the input. Returns the parse result when parsing fails; otherwise the last
     * flagged code seen while processing, or the parse result if none was flagged.
     */
    public final synchronized ValueType submitData(Object context, InputStream input, int state) {
        try {
            // available() only feeds this trace line, so an IOException is ignored.
            logger.trace(input.available() + " bytes data received");
        } catch (IOException ex) {
        }
        SyncPackage pkg = new SyncPackage(this, (short) 0, state, syncMap.getSize());
        pkg.setContext(context);
        ValueType res = pkg.deserialize(input);
        if (ValueType.isPlain(res)) {
            ValueType[] responseCode = new ValueType[1];
            responseCode[0] = ValueType.NULL_CODE;
            ObjectList[] resultList = new ObjectList[1];
            // processReceivedData is called with this handler until it returns false, and each
            // round may fill responseCode and resultList. A later plain code never overwrites an
            // earlier flagged one, but a later flagged code does.
            while (pkg.processReceivedData(this, responseCode, resultList)) {
                if (ValueType.isFlagged(responseCode[0])) {
                    res = responseCode[0];
                }
                // Gives other threads CPU time between rounds; the handler's lock stays held.
                Thread.yield();
            }
            // In state 2, a leftover result list is sent back as a type 5 package.
            handleRetryResult(context, state, resultList);
        }
        return res;
    }

    public final synchronized SyncItemResult processReceivedItem(Object context, ItemChange item) {
        // Any flagged result from dataStore.noOp() aborts the item before it is looked at.
        ValueType res = dataStore.noOp();
        if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
        // Operation 4 is a request for an item, 5 a response to a local change, and anything
        // else a regular incoming change.
        switch (item.getOperation()) {
        case 4:
            // A request is answered by sending this item's local data back.
            return processItemRequest(context, item);

        case 5:
            return processItemChangedResponse(item);

        default:
            // Every other operation, including add (1), change (2), delete (3) and prune (6), is
            // applied as a remote change; unknown values are rejected further down.
            return processReceivedItemChange(context, item);
        }
    }

    private synchronized SyncItemResult processItemRequest(Object context, ItemChange item) {
        // Answers a request for an item's data. An unknown item yields NULL_CODE and nothing is
        // sent; a mapped item whose local value is null yields CODE_1_5.
        ValueType res = ValueType.NULL_CODE;
        ChangeRecord existingItem = syncMap.findItem(item.getItemId());
        if (existingItem != null) {
            if (existingItem.getValue() == null) { return new SyncItemResult(ValueType.CODE_1_5); }
            ConditionalAction[] parentKey = new ConditionalAction[1];
            // Resolves the request's parent id to the data store's container key, which is needed
            // to read the item.
            res = syncMap.getContainerKey(item.getParentId(), parentKey);
            if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
            ConditionalAction parentValue = parentKey[0];
            SyncItem[] data = new SyncItem[1];
            item.getItemData();
            res = dataStore.getItem(parentValue, existingItem.getValue(), data);
            if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
            // The response carries the local counts, the type and the item's data as operation 5.
            ItemChange responseChange = new ItemChange(item.getParentId(), existingItem.getSlot(), existingItem.getLowerCount(), existingItem.getUpperCount(), existingItem.getType());
            responseChange.setOperation(5);
            responseChange.setItemData(data[0]);
            // With flags 6, a pending package of any type other than 7 is sent now, while a
            // pending type 7 package is kept so this response joins it. Example: a pending type 2
            // package is flushed first, then a new type 7 one is started.
            res = drainSendQueue(6, 7);
            if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
            if (pendingPackage == null) {
                // Status 3 makes sendNextPackage send it with sendResponseBase and the stored
                // context, without entering it in packageMap.
                pendingPackage = new SyncPackage(this, (short) 7, 3, syncMap.getSize());
                pendingPackage.setContext(context);
            }
            pendingPackage.addItem(responseChange);
            // Sends the response package at once, whatever its size.
            res = flushPending(2);
        }
        return new SyncItemResult(res);
    }

    private synchronized SyncItemResult processItemChangedResponse(ItemChange item) {
        // Handles the remote side's answer carrying an item's data. The item must be mapped, else
        // ITEM_NOT_MAPPED, and still have a local value, else CODE_1_5.
        ChangeRecord existingItem = syncMap.findItem(item.getItemId());
        if (existingItem == null) { return new SyncItemResult(ValueType.ITEM_NOT_MAPPED); }
        if (existingItem.getValue() == null) { return new SyncItemResult(ValueType.CODE_1_5); }
        ConditionalAction[] parentKey = new ConditionalAction[1];
        ValueType res = syncMap.getContainerKey(item.getParentId(), parentKey);
        if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
        ConditionalAction parentValue = parentKey[0];
        Payload[] changedItem = new Payload[1];
        BooleanField[] changedParentValue = new BooleanField[1];
        item.getItemData();
        res = dataStore.processReceivedItemResponse(parentValue, existingItem.getValue());
        if (ValueType.isFlagged(res)) { return new SyncItemResult(res); }
        Payload valueToSend = changedItem[0];
        BooleanField dataToSend = changedParentValue[0];
        // Records the response's change count for the item in the sync map. A failure is logged,
        // then returned like any other result.
        res = syncMap.changeItem(item.getParentId(), item.getItemId(), valueToSend, dataToSend, item.getChangeCount());
        if (ValueType.isFlagged(res)) {
            logger.warn("itemRemotelyChanged failed in processReceivedItemResponse, result: " + res);
        }
        return new SyncItemResult(res);
    }

    /**
     * Decides how a conflicting change proceeds. needsPendingInfo makes the caller end with
     * CODE_6_5. receivedNotice additionally makes it re-send the local version after applying
     * the remote one.
     */
    private synchronized SyncItemResult resolveConflict(ItemChange item, ChangeRecord existingItem,  boolean[] needsPendingInfo, boolean[] receivedNotice) {
        // Both outputs are reset first, so the caller only sees values set by this call.
        needsPendingInfo[0] = false;
        receivedNotice[0] = false;
        // a remote add or change of an item that was also changed locally
        if (!(existingItem.hasLockOrDirty()) && item.getOperation() != 3 && item.getOperation() != 6) {
            // Reached when the local record is neither deleted nor pruned and the remote operation
            // is an add or change. In mode 0 the remote change is refused with CODE_6_4 and a
            // change carrying the local lower count and the remote change count; completeSend uses
            // that count to raise the record's upper count and resend.
            if (mode == 0) {
                // leave the conflict for the server to resolve first
                logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], detected conflict.  Ignoring change so that it can be resolved on the server first.");
                ItemChange conflictChange = new ItemChange(item.getParentId(), item.getItemId(), existingItem.getLowerCount(), item.getChangeCount(), item.getDataType());
                SyncItemResult nextLoc = new SyncItemResult(ValueType.CODE_6_4, conflictChange);
                return nextLoc;
            }
            // Outside mode 0 the remote change is applied, and the local version is sent again
            // afterwards.
            needsPendingInfo[0] = true;
            receivedNotice[0] = true;
            return new SyncItemResult(ValueType.NULL_CODE);
        } else {
            // Here either the local record is deleted or pruned, or the remote operation is a
            // delete or prune: the change goes on with only the CODE_6_5 ending and no local
            // re-send.
            if (existingItem.hasLockOrDirty()) {
                logger.info("Received conflict for item that was locally removed, ignoring change.");
            } else if (item.getOperation() == 3 || item.getOperation() == 6) {
                logger.info("Received conflict of delete or prune for item that was not locally removed, allowing change to go through.");
            }
            // The remote count is aligned with the local lower count before the change is applied.
            item.setRemoteCount(existingItem.getLowerCount());
            needsPendingInfo[0] = true;
            return new SyncItemResult(ValueType.NULL_CODE);
        }
    }

    private synchronized SyncItemResult processExistingItemChange(ItemChange item, ChangeRecord existingItem) {
        logger.trace("Z7SyncContentHandler processReceivedItemChangeForExistingItem called with item id " + item.getItemId());
        // An update is obsolete when its change count is not above the local upper count and the
        // record has state flags. Example: rc=5 with lrc=5 or lrc=7 is ignored, answering CODE_1_4
        // for a locally deleted or pruned record and CODE_6_2 otherwise, which the sender settles
        // as success.
        if (item.getChangeCount() <= existingItem.getUpperCount() && existingItem.getStateFlags() != 0) {
            logger.debug("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], rc <= lrc, received obsolete update, ignoring");
            return new SyncItemResult(existingItem.hasLockOrDirty() ? ValueType.CODE_1_4 : ValueType.CODE_6_2);
        } else if (existingItem.getValue() == null) {
            // A mapped record without a local value was dissociated here; CODE_1_4 tells the
            // remote side the item is no longer synced.
            logger.debug("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], was dissociated locally, informing remote server");
            return new SyncItemResult(ValueType.CODE_1_4);
        }

        ValueType res;
        // These two flags are filled by resolveConflict and read after the operation switch.
        boolean[] needsPendingInfo = new boolean[1];
        needsPendingInfo[0] = false;
        boolean[] receivedNotice = new boolean[1];
        receivedNotice[0] = false;
        ConditionalAction existingItemParentKey = null;
        ConditionalAction[] existingParent = new ConditionalAction[1];
        // The record's key is its parent container id, as removeItemsOfType also relies on; the
        // resulting key is the folder used for delete, update and the conflict re-send.
        res = syncMap.getContainerKey(existingItem.getKey(), existingParent);
        if (ValueType.isFlagged(res)) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], failed to get native folder id from sync folder id, result: " + res);
            return new SyncItemResult(res);
        }
        existingItemParentKey = existingParent[0];
        // rlc is the local count the sender last saw. rlc below lc means both sides changed the
        // item, rlc equal to lc is a plain update, and rlc above lc cannot follow from local
        // state. Example: with lc=4, rlc=3 goes to conflict handling, rlc=4 goes straight to the
        // switch and rlc=5 is rejected.
        if (item.getRemoteCount() < existingItem.getLowerCount()) {
            // both sides changed the item
            if (item.getItemData() != null) {
                SyncItemResult loc = resolveConflict(item, existingItem, needsPendingInfo, receivedNotice);
                // Only a flagged result stops here; otherwise the flags it set decide how the
                // method ends.
                if (ValueType.isFlagged(loc.getItemResult())) { return loc; }
            }
        } else if (item.getRemoteCount() > existingItem.getLowerCount()) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], rlc > lc, invalid state and update.  We should force a full refresh to get the state consistent again but we do not yet so some issues may appear.");
            // Answers CODE_1_4 for a deleted or pruned record and CODE_6_1 otherwise; nothing is
            // changed locally.
            return new SyncItemResult(existingItem.hasLockOrDirty() ? ValueType.CODE_1_4 : ValueType.CODE_6_1);
        }
        ConditionalAction updatedItemParentKey = null;
        ConditionalAction[] updatedParentKey = new ConditionalAction[1];
        // The parent id sent with the change must also resolve; a failure here aborts before
        // anything is changed.
        res = syncMap.getContainerKey(item.getParentId(), updatedParentKey);
        if (ValueType.isFlagged(res)) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], failed to get native updated folder id from updated sync folder id, result: " + res);
            return new SyncItemResult(res);
        }
        updatedItemParentKey = updatedParentKey[0];
        // The re-send after a conflict uses the record's own folder, falling back to the received
        // parent.
        ConditionalAction parentKey = existingItemParentKey != null ? existingItemParentKey : updatedItemParentKey;
        switch (item.getOperation()) {

        case 3:
            // A delete is applied only if the record is not already deleted. For a folder (type
            // 1), its descendants leave the sync map before the data store deletes the folder.
            if (!existingItem.isLocked()) {
                if (existingItem.getValue().getType() == 1) {
                    removeItemsOfType(item.getItemId());
                    res = dataStore.deleteFolder((ConditionalAction) existingItem.getValue());
                    if (ValueType.isFlagged(res)) {
                        logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], deleteFolder failed, result: " + res);
                        return new SyncItemResult(res);
                    }
                } else {
                    res = dataStore.deleteItem(existingItemParentKey, existingItem.getValue());
                    if (ValueType.isFlagged(res)) {
                        logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], deleteItem failed, result: " + res);
                        return new SyncItemResult(res);
                    }
                }
                // The sync map entry is removed last, versioned by the remote change count, so a
                // data store failure above leaves the mapping in place.
                ValueType mapRes = syncMap.removeItemVersioned(item.getItemId(), item.getChangeCount());
                if (ValueType.isFlagged(mapRes)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], itemRemotelyDeleted failed, result: " + mapRes);
                    return new SyncItemResult(mapRes);
                }
            } else {
                logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], received delete for item that has already been deleted, ignoring");
                res = ValueType.NULL_CODE;
            }
            break;

        case 1:
        case 2:
            // Adds and changes apply only to records that are neither deleted nor pruned.
            if (!existingItem.hasLockOrDirty()) {
                Payload[] changedItem = new Payload[1];
                ConditionalAction[] changedItemParentKey = new ConditionalAction[1];
                BooleanField[] changedItemParentValue = new BooleanField[1];
                if (existingItem.getValue().getType() == 1) {
                    new FolderItem(item.getItemData());
                    res = dataStore.updateFolder();
                    if (ValueType.isFlagged(res)) {
                        logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], updateFolder call failed, result: " + res);
                        return new SyncItemResult(res);
                    } else {
                        changedItem[0] = changedItemParentKey[0];
                    }
                } else {
                    // updateItem returns the item's new payload and flag through the two arrays,
                    // which changeItem then stores with the remote change count.
                    res = dataStore.updateItem(existingItemParentKey, existingItem.getValue(), item.getItemData(), changedItem, changedItemParentValue);
                    if (ValueType.isFlagged(res)) {
                        logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], updateItem call failed, result: " + res);
                        return new SyncItemResult(res);
                    }
                }
                Payload valueToSend = changedItem[0];
                BooleanField dataToSend = changedItemParentValue[0];
                ValueType mapRes = syncMap.changeItem(item.getParentId(), item.getItemId(), valueToSend, dataToSend, item.getChangeCount());
                if (ValueType.isFlagged(mapRes)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], itemRemotelyChanged failed, result: " + mapRes);
                    return new SyncItemResult(mapRes);
                }
                // When the data store answered CODE_1_4, the mapping is dropped but the local item
                // stays, after the change has been recorded.
                if (res.equals(ValueType.CODE_1_4)) {
                    syncMap.removeItemKeepLocal(existingItem.getSlot(), true);
                }
            } else {
                logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], received update or add for item that has already been removed, ignoring");
                // An update for a deleted or pruned item is answered with CODE_1_4.
                res = ValueType.CODE_1_4;
            }
            break;

        case 6:
            // A prune applies only if the record is not already pruned. A folder keeps its own
            // mapping and only its non-folder children are dissociated; any other item has its
            // state changed with the remote change count.
            if (!existingItem.isDirty()) {
                if (existingItem.getValue().getType() == 1) {
                    res = dissociateItemsOfType(item.getItemId());
                } else {
                    res = syncMap.changeItemState(item.getItemId(), item.getChangeCount());
                    if (ValueType.isFlagged(res)) {
                        logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], itemRemotelyPruned failed, result: " + res);
                        return new SyncItemResult(res);
                    }
                }
            } else {
                logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], received prune for item that has already been pruned, ignoring");
                // A repeated prune counts as done.
                res = ValueType.NULL_CODE;
            }
            break;

        default:
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], item received with unknown operation type " + item.getOperation() + ", ignoring");
            // Unknown operations are rejected without touching local state.
            return new SyncItemResult(ValueType.CODE_6_1);
        }

        // A detected conflict ends with CODE_6_5, telling the sender the conflict was resolved
        // here. CODE_1_4 takes precedence because the item is no longer synced.
        if (needsPendingInfo[0] && res != ValueType.CODE_1_4) {
            // The log entry takes the remote change count, the item's current data is read back
            // from the data store, and addOrUpdateItem with flag 1 logs and queues it again; flag
            // 1 also dissociates a pruned record first.
            if (receivedNotice[0]) {
                // send the local version again so the remote side resolves the conflict
                changeLog.updateChangeState((short) 0, existingItem.getSlot(), item.getChangeCount());
                SyncItem[] returnVal = new SyncItem[1];
                dataStore.getItemFromTemplate(parentKey, existingItem.getValue(), returnVal, null);
                res = addOrUpdateItem(parentKey, existingItem.getValue(), existingItem.getRootDescriptor(), null, returnVal[0], 1);
                if (ValueType.isFlagged(res)) {
                    // A failed re-send is only logged; the result stays CODE_6_5.
                    logger.error("Error trying to notify of local change for conflict resolution.  Change shouldn't be lost but a problem has been encountered.");
                }
            }

            // Any result from the switch or the re-send is replaced, so the sender sees the
            // conflict as settled.
            res = ValueType.CODE_6_5;
        }
        return new SyncItemResult(res);
    }

    private synchronized SyncItemResult processNewItemChange(ItemChange item) {
        logger.trace("Z7SyncContentHandler processReceivedItemChangeForNewItem called with item id " + item.getItemId());
        // A new item must carry data and be an add (operation 1); anything else answers CODE_6_1.
        if (item.getItemData() == null) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], item data was null, update invalid");
            return new SyncItemResult(ValueType.CODE_6_1);
        } else if (item.getOperation() != 1) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], update type: " + item.getOperation() + " not an add in the add case, update invalid");
            return new SyncItemResult(ValueType.CODE_6_1);
        }

        ValueType res;
        // For folders the name is decoded only for the debug line.
        if (item.getDataType() == 1) {
            FolderItem data = new FolderItem(item.getItemData());
            String name = data.getName();
            logger.debug("About to try adding folder name=" + name + " id=" + item.getItemId() + " parent_id=" + item.getParentId());
        }
        ConditionalAction targetKey = null;
        ConditionalAction[] targetParent = new ConditionalAction[1];
        // The target container must already be mapped; its key is needed both for the duplicate
        // handling and for the add.
        res = syncMap.getContainerKey(item.getParentId(), targetParent);
        if (ValueType.isFlagged(res)) {
            logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to get native folder id from sync folder id, result: " + res);
            return new SyncItemResult(res);
        }
        targetKey = targetParent[0];
        Payload[] returnVal = new Payload[1];
        returnVal[0] = null;
        // Duplicate flag bit 1 asks for a search for a local duplicate; a flagged search result
        // aborts.
        if ((item.getDuplicateFlags() & 1) != 0) {
            item.getItemData();
            res = dataStore.noOp();
            if (ValueType.isFlagged(res)) {
                logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to search for a duplicate item, result: " + res);
                return new SyncItemResult(res);
            }
        }
        Payload duplicate = returnVal[0];
        // When a duplicate is found, the received item is merged into it rather than creating a
        // second local copy.
        if (duplicate != null) {
            // a local duplicate exists: merge it with the received item
            res = removeItem(targetKey, duplicate);
            // CODE_1_5, meaning the duplicate was not mapped, is tolerated and the merge goes on.
            if (ValueType.isFlagged(res)) {
                if (!res.equals(ValueType.CODE_1_5)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to mark the duplicate item as deleted in the client side, result: " + res);
                    return new SyncItemResult(res);
                }
            }
            SyncItem[] clientDuplicate = new SyncItem[1];
            res = dataStore.getItem(targetKey, duplicate, clientDuplicate);
            if (ValueType.isFlagged(res)) {
                logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to retrieve the data of local duplicate item, result: " + res);
                return new SyncItemResult(res);
            }
            SyncItem[] mergeItemResult = new SyncItem[1];
            mergeItemResult[0] = null;
            // Bit 2 merges the two versions with mergeEntries, with bit 4 choosing the argument
            // order. Without bit 2, bit 4 picks the local duplicate's data, and otherwise the
            // received data is used unchanged.
            if ((item.getDuplicateFlags() & 2) != 0) {
                if ((item.getDuplicateFlags() & 4) != 0) {
                    dataStore.mergeEntries(clientDuplicate[0], item.getItemData());
                } else {
                    dataStore.mergeEntries(item.getItemData(), clientDuplicate[0]);
                }
            } else {
                mergeItemResult[0] = (item.getDuplicateFlags() & 4) != 0 ? clientDuplicate[0] : item.getItemData();
            }
            Payload[] remoteStore = new Payload[1];
            remoteStore[0] = null;
            BooleanField[] dirty = new BooleanField[1];
            dirty[0] = null;
            Payload[] mergedStore = new Payload[1];
            BooleanField[] mergedDirty = new BooleanField[1];
            // Writes the chosen data into the duplicate and returns its new payload and flag
            // through remoteStore and dirty.
            ValueType updateRes = dataStore.updateItemDelegate(targetKey, duplicate, mergeItemResult[0], remoteStore, dirty);
            if (ValueType.isFlagged(updateRes)) {
                logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to update item, result: " + updateRes);
                return new SyncItemResult(updateRes);
            }
            Payload changedItem = remoteStore[0];
            BooleanField changedParentValue = dirty[0];
            Payload mergedItem = mergedStore[0];
            BooleanField mergedParentValue = mergedDirty[0];
            // Re-associates the duplicate in the sync map; CODE_1_5 is again tolerated.
            res = syncMap.fetchItemAs(duplicate, mergedItem);
            if (ValueType.isFlagged(res)) {
                if (!res.equals(ValueType.CODE_1_5)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], Failed to re-associate duplicate item, result: " + res);
                    return new SyncItemResult(res);
                }
            }
            // Maps the remote item id to the updated local payload with the remote count,
            // preferring the merged flag when one is set.
            res = syncMap.addItemWithState(item.getParentId(), item.getItemId(), changedItem, mergedParentValue != null ? mergedParentValue : changedParentValue, item.getDataType(), item.getRemoteCount(), false);
            if (ValueType.isFlagged(res)) {
                logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], failed to update item in the sync map, result: " + res);
                return new SyncItemResult(res);
            }
            // A CODE_1_4 answer from the update dissociates the new mapping while keeping the
            // local item.
            if (updateRes.equals(ValueType.CODE_1_4)) {
                syncMap.removeItemKeepLocal(item.getItemId(), true);
            }
            SyncItem clientDataItem[] = new SyncItem[1];
            clientDataItem[0] = null;
            res = dataStore.getItem(targetKey, changedItem, clientDataItem);
            if (ValueType.isFlagged(res)) {
                logger.warn("Failed to retrieve the reformatted data from data store, result: " + res);
                return new SyncItemResult(res);
            }
            SyncItem clientDataForTheItem = clientDataItem[0];
            // The merged data is read back and logged as a local change with flag 1, so the remote
            // side receives the merged version.
            res = addOrUpdateItem(targetKey, duplicate, changedParentValue, null, clientDataForTheItem, 1);

        } else {
            Payload destinationItem[] = new Payload[1];
            ConditionalAction changedParentKey[] = new ConditionalAction[1];
            BooleanField itemModFlag[] = new BooleanField[1];
            // Folders are created through addFolderRequest; other items through addItem, which
            // returns the new payload and change flag.
            if (item.getDataType() == 1) {
                // create new folder in the client side
                FolderItem data = new FolderItem(item.getItemData());
                res = dataStore.addFolderRequest(data);
                if (ValueType.isFlagged(res)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], addFolder failed");
                    return new SyncItemResult(res);
                } else {
                    destinationItem[0] = changedParentKey[0];
                }
            } else {
                // add a new item in the client side
                res = dataStore.addItem(targetKey, item.getItemData(), destinationItem, itemModFlag);
                if (ValueType.isFlagged(res)) {
                    logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], addItem failed");
                    return new SyncItemResult(res);
                }
            }
            Payload destinationToSend = destinationItem[0];
            BooleanField itemModToSend = itemModFlag[0];
            // A mapping is added only when the data store returned a change flag; without one, the
            // item exists locally but stays unsynced.
            if (itemModToSend != null) {
                try {
                    short itemType = destinationToSend.getType();
                    // The last argument is true when the add answered CODE_1_3; a CODE_1_4 answer
                    // dissociates the mapping right after.
                    ValueType mapRes = syncMap.addItemWithState(item.getParentId(), item.getItemId(), destinationToSend, itemModToSend, itemType, item.getChangeCount(), res.equals(ValueType.CODE_1_3));
                    if (ValueType.isFlagged(mapRes)) {
                        logger.warn("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], itemRemotelyAdded failed, result: " + mapRes);
                        return new SyncItemResult(mapRes);
                    }
                    if (res.equals(ValueType.CODE_1_4)) {
                        syncMap.removeItemKeepLocal(item.getItemId(), true);
                    }
                } catch (Exception e) {
                    // Any exception from the mapping step is logged, and the data store's result
                    // is returned, because the local add has already happened.
                    logger.error("Adding a new item to syncMap failed, although mail was send successfully.  This is a critical problem that should be reported immediately.  Exception is caught: " + e);
                    return new SyncItemResult(res);
                }
            } else {
                logger.warn("Adding a new item did not yield a change key - could not add mapping for the item");
            }
        }
        return new SyncItemResult(res);
    }

    private synchronized SyncItemResult processReceivedItemChange(Object context, ItemChange item) {
        ChangeRecord existingItem = null;
        // A null item is rejected with CODE_6_1.
        if (item == null) {
            logger.warn("Warning, received invalid (null) change item, ignoring.");
            return new SyncItemResult(ValueType.CODE_6_1);
        }
        logger.trace("Z7SyncContentHandler::processReceivedItemChange called with item id " + item.getItemId());
        existingItem = syncMap.findItem(item.getItemId());
        // Unknown ids take the new-item path, as does an add for a record whose isFlagged is true;
        // everything else updates the existing record.
        if (existingItem == null || (existingItem.isFlagged() && item.getOperation() == 1)) {
            logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " rlc=" + item.getRemoteCount() + "], processing received change for yet unknown item");
            return processNewItemChange(item);
        } else {
            logger.info("[itm=" + item.getItemId() + " rc=" + item.getChangeCount() + " lrc=" + existingItem.getUpperCount() + " rlc=" + item.getRemoteCount() + " lc=" + existingItem.getLowerCount() + "], processing received change");
            return processExistingItemChange(item, existingItem);
        }
    }

    public final synchronized ValueType startSync() {
        // Prepares the map root and the data store's folders, flushes any pending package except a
        // type 3 one, then sends a type 3 package at once.
        syncMap.getRoot();
        dataStore.syncFolders();
        ValueType res = drainSendQueue(6, 3);
        if (ValueType.isFlagged(res)) { return res; }
        if (mode == 0) { syncMap.getStatusOf(0); }
        if (pendingPackage == null) {
            // Status 1 is neither request, response nor untracked, so the package goes out through
            // sendData with a responder and is tracked in packageMap.
            pendingPackage = new SyncPackage(this, (short) 3, 1, syncMap.getSize());
        }
        return flushPending(2);
    }

    public final synchronized ValueType resetSync() {
        // Drops the change log and any unsent pending package and sets the depth to zero without
        // going through endTransaction, so no forced send follows; the data store's reset result
        // is returned.
        syncMap.getRoot();
        changeLog.clearLog();
        pendingCount = 0;
        pendingPackage = null;
        return dataStore.resetData();
    }

    public final synchronized ValueType finishStore() {
        return dataStore.checkForUpdatesRequested();
    }

    public final synchronized ValueType requestSyncRefresh() {
        // Same pattern as startSync, with package type 8.
        ValueType res = drainSendQueue(6, 8);
        if (ValueType.isFlagged(res)) { return res; }
        if (pendingPackage == null) {
            pendingPackage = new SyncPackage(this, (short) 8, 1, syncMap.getSize());
        }
        return flushPending(2);
    }

    public final synchronized ValueType beginSyncTransaction(int txCount) {
        logger.info("beginSyncTransaction(" + txCount + "), pending(" + pendingCount + ")");
        // Only the outermost begin resets the counters and the pending type and starts a new pass
        // on the sync map; nested begins only add to transactionCount and the depth. Always
        // returns NULL_CODE.
        if (!hasPendingTransactions()) {
            dirtyCount = 0;
            transactionCount = 0;
            pendingType = 0;
            this.syncMap.beginPass();
        }
        transactionCount += txCount;
        incrementPending();
        return ValueType.NULL_CODE;
    }

    public final ValueType endSyncTransaction() {
        // Delegates to the synchronized endTransaction, so this method takes no lock itself.
        return endTransaction(false);
    }

    private synchronized ValueType endTransaction(boolean endSync) {
        logger.info("endSyncTransaction() (" + pendingCount + ")");
        if (hasPendingTransactions()) {
            // Only the end that brings the depth to zero, with a change or held-back send
            // recorded, forces the connection: recordTransactionType(true, 0) leaves pendingType
            // as it is and calls onTimeout(true). Example: begin, begin, change, end, end forces a
            // send on the second end only.
            if (decrementPending() == 0 && (needsResend || hasChanges)) {
                recordTransactionType(true, 0);
                needsResend = false;
                hasChanges = false;
                pendingType = 0;
            }
        } else {
            // An unmatched end only warns; the depth stays at zero.
            logger.warn("Warning: endSyncTransaction called when there were no more pending transactions to end");
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Protected hooks for the transaction depth; each returns the new value.
     */
    protected int incrementPending() {
        return ++pendingCount;
    }

    protected int decrementPending() {
        return --pendingCount;
    }

    /**
     * Reads pendingCount without taking the lock; the callers in this class already hold it.
     */
    public boolean hasPendingTransactions() {
        if (pendingCount > 0) { return true; }
        return false;
    }

    public final synchronized int getDirtyCount() {
        return dirtyCount;
    }

    public final synchronized void decrementDirty(int cnt) {
        // Lowers the count by one and clamps it at zero.
        dirtyCount--;
        if (dirtyCount < 0) { dirtyCount = 0; }
    }

    public final synchronized ValueType addOrUpdateItem(ConditionalAction containerKey, Payload payload, BooleanField itemMod,
        Payload remoteStore, SyncItem data, int flags) {
        // Flag bits: 1 lets a pruned record be dissociated and passes allowRemoteChange for an
        // existing record; 2 also dissociates a pruned record; 4 sets flag 1 on the logged change;
        // 8 suppresses logging. Returns CODE_2_1 for an unmapped container, RAW_1_1 when nothing
        // was logged, NULL_CODE when a change was logged, and a failing dissociation or id
        // allocation returns its own code.
        int[] destinationParentId = new int[1];
        ValueType res = syncMap.getContainerIndex(containerKey, destinationParentId);
        if (ValueType.isFlagged(res)) { return ValueType.CODE_2_1; }
        res = ValueType.RAW_1_1;
        int[] destination = new int[1];
        ChangeRecord destinationRecord = null;
        // The payload is looked up by value; a miss means the item has never been synced.
        if (ValueType.isPlain(syncMap.getItemIndex(payload, destination))) {
            destinationRecord = syncMap.findItem(destination[0]);
            logger.debug("Existing item, sync ID found in the map ");
        } else {
            logger.debug("New item, sync ID not found in the map");
        }
        Payload pendingData = payload;
        // A pruned record ignores plain local changes and returns RAW_1_1; flag 1 or 2 dissociates
        // it with fetchItem so it is re-added below as a new item. Example: flags 4 on a pruned
        // record change nothing.
        if (destinationRecord != null && destinationRecord.isDirty()) {
            // pruned item: only flagged changes dissociate it from the sync server
            if ((flags & 1) != 0 || (flags & 2) != 0) {
                logger.debug("Forcing update by dissociating the item " + payload);
                res = syncMap.fetchItem(payload);
                destinationRecord = null;
            } else {
                logger.debug("Item: " + destination[0] + "(" + destinationParentId[0] + ") ignoring change for pruned item");
                return ValueType.RAW_1_1;
            }
        }
        else if (destinationRecord != null && destinationRecord.isLocked()) {
            // A locally deleted record is always dissociated, so the change re-adds the item.
            logger.info("Forcing update of deleted item by dissociating the item " + payload);
            res = syncMap.fetchItem(payload);
            destinationRecord = null;
        }
        if (ValueType.isFlagged(res)) {
            logger.info("Operation failed: " + res);
            return res;
        }
        // New or non-persistent records take the add path; only a record with no entry at all
        // needs a new id from getCount.
        if (destinationRecord == null || !destinationRecord.isPersistent()) {
            if (destinationRecord == null) {
                res = syncMap.getCount(destination);
                if (ValueType.isFlagged(res)) { return res; }
            }
            syncMap.addItem(destinationParentId[0], destination[0], pendingData, itemMod, pendingData.getType());
            logger.info("Item " + destination[0] + " (" + destinationParentId[0] + ") of type " + pendingData.getType() + " was added");
            ItemChange emission = null;
            // The record is looked up again to read the counts assigned by addItem.
            destinationRecord = syncMap.findItem(destination[0]);
            if (destinationRecord != null) {
                emission = new ItemChange(destinationParentId[0], destination[0], destinationRecord.getLowerCount(), destinationRecord.getUpperCount(), destinationRecord.getType());
                emission.setOperation(1);
                // Item data is attached only when the SyncItem has its flag set.
                if (data != null && data.isFlagSet()) {
                    emission.setItemData(data);
                }
                if ((flags & 4) != 0) {
                    emission.setFlag(1);
                }
                // Without bit 8, the add is logged as operation 1 and counted as a transaction of
                // type 1.
                if ((flags & 8) == 0) {
                    logger.trace("Logging add for item " + emission.getItemId());
                    changeLog.logChange((short) 0, emission);
                    res = recordTransactionType(false, 1);
                }
            }
        } else {
            // The lower count before the update; a change is emitted only if addItemFlagged moved
            // it. Example: lower count 4 before and 5 after logs an operation 2 change, while 4
            // and 4 logs nothing and leaves RAW_1_1.
            short expectedUpperCount = destinationRecord.getLowerCount();

            boolean allowRemoteChange = (flags & 1) != 0;

            // Bit 8 is passed on as force and also keeps the update out of the log.
            boolean force = (flags & 8) != 0;
            syncMap.addItemFlagged(destinationParentId[0], destination[0], pendingData, itemMod, allowRemoteChange, force);
            logger.info("Item " + destination[0] + " (" + destinationParentId[0] + ") of type " + (pendingData == null ? -1 : (int) pendingData.getType()) + " was changed");
            if (expectedUpperCount != destinationRecord.getLowerCount()) {
                ItemChange update = new ItemChange(destinationParentId[0], destination[0], destinationRecord.getLowerCount(), destinationRecord.getUpperCount(), destinationRecord.getType());
                update.setOperation(2);
                update.setItemData(data);
                if ((flags & 4) != 0) {
                    update.setFlag(1);
                }
                if (!force) {
                    logger.trace("Logging update for item " + update.getItemId());
                    changeLog.logChange((short) 0, update);
                    res = recordTransactionType(false, 2);
                }
            }
        }
        // RAW_1_1 marks a call that logged nothing; any other result inside an open transaction
        // arms the forced send at its end.
        if (!res.equals(ValueType.RAW_1_1) && hasPendingTransactions()) {
            // the change is force-sent when the transaction ends
            needsResend = true;
            hasChanges = true;
        }
        return res;
    }

    public final synchronized ValueType removeItem(ConditionalAction containerKey, Payload payload) {
        // Returns CODE_2_1 for an unmapped container and CODE_1_5 for an unmapped payload. A
        // record already deleted or pruned is left alone and RAW_1_1 is returned; otherwise the
        // entry is removed and an operation 3 change is logged with the counts of the record
        // fetched before removal.
        int[] destinationParentId = new int[1];
        ValueType res = syncMap.getContainerIndex(containerKey, destinationParentId);
        if (ValueType.isFlagged(res)) { return ValueType.CODE_2_1; }
        res = ValueType.RAW_1_1;
        int[] destination = new int[1];
        if (ValueType.isPlain(syncMap.getItemIndex(payload, destination))) {
            ChangeRecord destinationRecord = syncMap.findItem(destination[0]);
            if (destinationRecord != null && !destinationRecord.hasLockOrDirty()) {
                syncMap.removeItem(destination[0]);
                ItemChange emission = new ItemChange(destinationParentId[0], destination[0], destinationRecord.getLowerCount(), destinationRecord.getUpperCount(), destinationRecord.getType());
                emission.setOperation(3);
                changeLog.logChange((short) 0, emission);
                res = recordTransactionType(false, 3);
            }
            logger.debug("Item: " + destination[0] + " removed");
            // Same transaction arming as in addOrUpdateItem.
            if (!res.equals(ValueType.RAW_1_1) && hasPendingTransactions()) {
                needsResend = true;
                hasChanges = true;
            }
        } else {
            return ValueType.CODE_1_5;
        }
        return res;
    }

    /**
     * Returns CODE_2_1 or CODE_1_5 like removeItem. A folder (type 1) keeps its mapping:
     * its non-folder children are dissociated and its payload is cleared. Any other item is
     * dissociated but kept locally. A prune (operation 6) is logged either way.
     */
    public final synchronized ValueType pruneItem(ConditionalAction containerKey, Payload payload) {
        int[] destinationParentId = new int[1];
        ValueType res = syncMap.getContainerIndex(containerKey, destinationParentId);
        if (ValueType.isFlagged(res)) { return ValueType.CODE_2_1; }
        res = ValueType.RAW_1_1;
        int[] destination = new int[1];
        if (ValueType.isPlain(syncMap.getItemIndex(payload, destination))) {
            ChangeRecord destinationRecord = syncMap.findItem(destination[0]);
            // Records already deleted or pruned are left alone, and RAW_1_1 is returned.
            if (destinationRecord != null && !destinationRecord.hasLockOrDirty()) {
                if (destinationRecord.getType() == 1) {
                    dissociateItemsOfType(destination[0]);
                    // The folder's entry is rewritten with a null payload and flag, so its mapping
                    // stays but holds no payload.
                    syncMap.addItemFlagged(destinationParentId[0], destination[0], null, null, false, false);
                } else {
                    syncMap.removeItemKeepLocal(destination[0], false);
                }
                ItemChange emission = new ItemChange(destinationParentId[0], destination[0], destinationRecord.getLowerCount(), destinationRecord.getUpperCount(), destinationRecord.getType());
                emission.setOperation(6);
                changeLog.logChange((short) 0, emission);
                // Counted as type 6, which recordTransactionType ranks below every other type.
                res = recordTransactionType(false, 6);
            }
            logger.debug("Item: " + destination[0] + " pruned");
            if (!res.equals(ValueType.RAW_1_1) && hasPendingTransactions()) {
                needsResend = true;
                hasChanges = true;
            }
        } else {
            return ValueType.CODE_1_5;
        }
        return res;
    }

    private synchronized ValueType drainSendQueue(int flags, int packageType) {
        // Calls sendNextPackage until it reports no further round and returns early on the first
        // flagged code. Flag bits: 1 with 2 drops an empty package, 2 sends at once regardless of
        // size, and 4 leaves a pending package of packageType in place. The initial CODE_2_1 is
        // always overwritten, since sendNextPackage starts by setting NULL_CODE.
        ValueType[] responseCode = new ValueType[1];
        responseCode[0] = ValueType.CODE_2_1;
        while (sendNextPackage(responseCode, flags, packageType)) {
            if (ValueType.isFlagged(responseCode[0])) { return responseCode[0]; }
            // Gives other threads CPU time between rounds while the lock stays held.
            Thread.yield();
        }
        return responseCode[0];
    }

    private synchronized ValueType flushPending(int mode) {
        // Sends any pending package now, whatever its type or size.
        return drainSendQueue(2, 0);
    }

    private synchronized boolean sendNextPackage(ValueType[] responseCode, int force, int packageType) {
        // cont is filled by generate and returned, telling drainSendQueue whether another round is
        // needed; dropped or failed packages set it to false.
        boolean[] cont = new boolean[1];
        cont[0] = false;
        responseCode[0] = ValueType.NULL_CODE;
        // With bit 4 set, a pending package of packageType stays untouched and nothing is sent.
        if (pendingPackage != null && ((force & 4) == 0 || ((force & 4) != 0 && pendingPackage.getPackageType() != packageType))) {
            if (ValueType.isPlain(responseCode[0] = pendingPackage.generate(cont))) {
                // an empty package is dropped instead of sent
                if ((force & 1) != 0 && (force & 2) != 0 && pendingPackage.getItemList().size() == 0) {
                    // Requires both bits 1 and 2; sendChanges clears bit 1 when it wants even an
                    // empty package sent.
                    pendingPackage = null;
                    cont[0] = false;
                } else if ((force & 2) != 0 || ((force & 2) == 0 && pendingPackage.isLimitReached())) {
                    // Without bit 2, a package goes out only once isLimitReached is true. It is
                    // detached first, so anything queued during the send starts a new package.
                    SyncPackage tmpPendingPackage = pendingPackage;
                    pendingPackage = null;
                    logger.info("===> Sending sync package" + "(bytes=" + tmpPendingPackage.getPendingBytes() + ") of type " + tmpPendingPackage.getPackageType() + ", content id " + AbstractPacketConnection.describeService((short) 256) + " to " + Integer.toHexString(connection.getAddress().getId()) + "-" + Integer.toHexString(connection.getAddress().getValue()) + "-" + Integer.toHexString(connection.getAddress().getSubtype()) + " force=" + ((force & 2) != 0) + " reachedThreshold=" + (tmpPendingPackage != null ? tmpPendingPackage.isLimitReached() : false) + " itemListSize=" + (tmpPendingPackage != null && tmpPendingPackage.getItemList() != null ? tmpPendingPackage.getItemList().size() : 0));
                    tmpPendingPackage.logPackage(connection);
                    if (tmpPendingPackage.getStatus() == 3) {
                        // not tracked for delivery results
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Responses are serialized and sent with the package's stored context and
                        // no responder.
                        tmpPendingPackage.serialize(out);
                        byte[] bytesToSend = out.toByteArray();
                        responseCode[0] = connection.getOwner().sendResponseBase(connection.getType(), connection.getAddress(), (short) 256, tmpPendingPackage.getPackageType(), bytesToSend, tmpPendingPackage.getContext(), false, (byte) 1);
                    } else {
                        // The boxed hash code is the delivery context. completeSend and
                        // handleDeliveryFailure look the package up in packageMap by this key, and
                        // onSendFailed and onSendTimedOut cast the context back to Integer.
                        Integer context = new Integer(tmpPendingPackage.hashCode());
                        // Status 4 packages are sent without a responder or context and are never
                        // tracked. All others are registered before sending, so an early callback
                        // can find them, and the data store is told that delivery is pending.
                        if (tmpPendingPackage.getStatus() != 4) {
                            packageMap.put(context, tmpPendingPackage);
                            dataStore.dataDeliveryPending(context);
                        }
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        tmpPendingPackage.serialize(out);
                        byte[] bytesToSend = out.toByteArray();

                        boolean containsNewItem = false;
                        // For type 2 packages the items are scanned for an add (operation 1), and
                        // the result is passed to the sender.
                        if (tmpPendingPackage.getPackageType() == 2) {
                            for (int i = 0; i < tmpPendingPackage.getItemList().size(); i++) {
                                ItemChange ic = new ItemChange((IntObjectMap) tmpPendingPackage.getItemList().get(i));
                                if (ic.getOperation() == 1) {
                                    containsNewItem = true;
                                    break;
                                }
                            }
                        }
                        boolean responseHasNewItem = containsNewItem;

                        if (tmpPendingPackage.getStatus() == 2) {
                            // Status 2 packages go out as requests, whose response package is
                            // handled by completeSend.
                            responseCode[0] = connection.getOwner().sendRequest(connection.getType(), connection.getAddress(), (short) 256, tmpPendingPackage.getPackageType(), bytesToSend, getResponder(), context, false, (byte) 1, responseHasNewItem);

                        } else {
                            responseCode[0] = connection.getOwner().sendData(connection.getType(), connection.getAddress(), (short) 256, tmpPendingPackage.getPackageType(), bytesToSend,
                                    (tmpPendingPackage.getStatus() != 4) ? getResponder() : null, tmpPendingPackage.getStatus() != 4 ? context : null, false, false, (byte) 1, responseHasNewItem);

                        }
                        // A send that fails at once settles a tracked package immediately through
                        // handleDeliveryFailure and stops the drain.
                        if (ValueType.isFlagged(responseCode[0])) {
                            cont[0] = false;
                            if (tmpPendingPackage.getStatus() != 4) {
                                handleDeliveryFailure(context, responseCode[0]);
                            }
                        }
                    }
                }
            } else {
                // When generate fails, the package is dropped; a tracked status is still
                // registered so that handleDeliveryFailure can settle its items and notify the
                // data store.
                logger.warn("Error preparing changes for sending");
                SyncPackage tmpPendingPackage = pendingPackage;
                pendingPackage = null;
                cont[0] = false;
                if (tmpPendingPackage.getStatus() != 3 && tmpPendingPackage.getStatus() != 4) {
                    Integer intg = new Integer(tmpPendingPackage.hashCode());
                    packageMap.put(intg, tmpPendingPackage);
                    dataStore.dataDeliveryPending(intg);
                    handleDeliveryFailure(intg, responseCode[0]);
                }
            }
        }
        return cont[0];
    }

    private synchronized boolean sendNext(ValueType[] responseCode, int force) {
        // Passes packageType 0, which matters only when bit 4 is set.
        return sendNextPackage(responseCode, force, 0);
    }

    private synchronized ValueType recordTransactionType(boolean force, int txType) {
        // Lower type numbers win, except that 6 (prune) yields to any other type and 0 never
        // changes the value. Examples: pending 0 with 6 gives 6; pending 6 with 3 gives 3; pending
        // 2 with 1 gives 1; pending 1 with 6 stays 1.
        if (txType != 0 && (pendingType == 0 || (txType < pendingType && txType != 6) || pendingType == 6)) {
            pendingType = txType;
        }
        // Every call nudges the connection; force is true only at the end of the outermost
        // transaction and for a conflict re-send in completeSend.
        connection.onTimeout(force);
        return ValueType.NULL_CODE;
    }

    public final synchronized boolean sendChanges(boolean partialChanges) {
        ValueType[] responseCode = new ValueType[1];
        // Flushes a pending package of any other type first; a flagged result returns false
        // without queuing anything.
        responseCode[0] = drainSendQueue(6, 2);

        if (ValueType.isFlagged(responseCode[0])) { return false; }
        if (pendingPackage == null) {
            // Type 2 with status 2: changes go out as a tracked request, and their log entries are
            // settled by completeSend.
            pendingPackage = new SyncPackage(this, (short) 2, 2, syncMap.getSize());
            pendingPackage.addFlags((short) 1);
        }
        // Bit 1 lets an empty package be dropped; it is cleared when changes were recorded and no
        // transaction is open.
        int force = 1;
        if (hasChanges && !hasPendingTransactions()) {
            force = 0;
        }
        // Bit 2 sends now. Inside an open transaction a full send waits for the size limit unless
        // partialChanges asks for it; the end of the transaction then sends what waits.
        if (partialChanges || !hasPendingTransactions()) {
            force |= 2;
        } else {
            needsResend = true;
        }

        // Returns whether sendNextPackage asked for another round.
        return sendNext(responseCode, force);
    }

    private synchronized boolean queueRetry(Object context, ObjectList[] resultList) {
        if (resultList[0] == null) { return false; }
        // Flushes a pending package of any type but 5, then builds a type 5 package from the
        // result list. With a context it gets status 3 and goes out as an untracked response to
        // that context; without one it gets status 4 and goes out untracked with no callbacks.
        ValueType responseCode = drainSendQueue(6, 5);
        if (ValueType.isFlagged(responseCode)) { return false; }
        if (pendingPackage == null) {
            pendingPackage = new SyncPackage(this, (short) 5, context != null ? 3 : 4, syncMap.getSize());
            pendingPackage.setContext(context);
            // Items are copied only into a newly created package.
            for (int i = 0, ct = resultList[0].size(); i < ct; i++) {
                pendingPackage.addItem(new ItemChange((IntObjectMap) resultList[0].get(i)));
            }
        }
        flushPending(2);
        return false;
    }

    private synchronized void handleDeliveryFailure(Object context, ValueType responseCode) {
        // Extended codes come from the transport and are logged by their byte value.
        if (ValueType.isExtended(responseCode)) {
            logger.info("Delivering data (" + context + ") failed on a transport level with error code " + ValueType.getByte(responseCode));
        } else {
            logger.info("Delivering data (" + context + ") failed with error code " + responseCode);
        }
        // Removing the entry means a later result for the same context finds nothing to settle.
        SyncPackage tmpPendingPackage = (SyncPackage) packageMap.remove(context);
        boolean dropNotice = false;
        if (tmpPendingPackage != null) {
            ObjectList itemList = tmpPendingPackage.getItemList();

            for (int i = 0, ct = itemList.size(); i < ct; i++) {
                ItemChange item = (ItemChange) itemList.get(i);
                if (item != null) {
                    // An item the data store does not accept as delivered is kept for resending
                    // when resendOnError is set, which for type 2 packages marks its log entry and
                    // later calls connection.onComplete. Otherwise the log entry of a type 2
                    // package is reverted and the item's pending mark is cleared. Example: with
                    // resendOnError false, every item is reverted.
                    if (!deliverItemResult(item, responseCode) && resendOnError) {
                        if (tmpPendingPackage.getPackageType() == 2) {
                            changeLog.updateChange((short) 0, item, 1, 0);
                            dropNotice = true;
                        }
                    } else {
                        if (tmpPendingPackage.getPackageType() == 2) {
                            changeLog.revertChange((short) 0, item, 0);
                        }
                        syncMap.clearItemPending(item.getItemId());
                    }
                    Thread.yield();
                }
            }
        }
        // An unknown context still notifies the data store, with type 0.
        short dataType = 0;
        if (tmpPendingPackage != null) {
            dataType = tmpPendingPackage.getPackageType();
        }
        drainAck(tmpPendingPackage, responseCode);
        dataStore.onPackageDeliveryNotification(dataType, context, responseCode);
        // The connection hears about the failure only when at least one change was kept for
        // resending.
        if (dropNotice) {
            connection.onComplete(responseCode);
        }
    }

    private synchronized boolean deliverItemResult(ItemChange change, ValueType result) {
        Payload value[] = new Payload[1];
        // Returns true, meaning the item needs no further handling, when the item or its container
        // is no longer mapped; otherwise returns the data store's answer to the delivery result.
        ValueType res = syncMap.getItemKey(change.getItemId(), value);
        if (ValueType.isFlagged(res)) {
            return true;
        }
        ConditionalAction keyValue[] = new ConditionalAction[1];
        res = syncMap.getContainerKey(change.getParentId(), keyValue);
        if (ValueType.isFlagged(res)) {
            return true;
        }
        return dataStore.itemDataDeliveryNotification(keyValue[0], value[0], change, result);
    }

    public final SyncEngine getSyncMap() {
        return syncMap;
    }

    public final AccountDataCache getDataStore() {
        return dataStore;
    }

    public final OutboundTask getConnection() {
        return connection;
    }

    public final TransactionLog getChangeLog() {
        return changeLog;
    }

    public final int getState() {
        return mode;
    }

    public final synchronized void onSendSucceeded(CompositeId destination, Object context) {
        logger.trace("Delivering data for " + destination + ", token " + context + " succeeded at packet level, waiting for app level ack message before processes as successful");
        // A packet-level ack is passed on with no response; completeSend keeps a package that
        // still has more data until its response arrives.
        completeSend(context, (SyncPackage) null);
    }

    /**
     * Processes the results for a sent package, either from a packet level ack
     * (response is null) or from the response package of the remote endpoint.
     */
    public final synchronized boolean completeSend(Object context, SyncPackage response) {
        // Peeks first, so a multi-part package survives a packet-level ack.
        SyncPackage sentPackage = context != null ? (SyncPackage) packageMap.get(context) : null;
        if (sentPackage != null && sentPackage.hasMoreData() && response == null) {
            return false;
        }
        boolean resend = false;
        if (context != null) {
            sentPackage = (SyncPackage) packageMap.remove(context);
        }
        if (sentPackage != null) {
            ObjectList sentItems = sentPackage.getItemList();
            // Without a response, the sent items themselves act as results, each settled with
            // NULL_CODE.
            ObjectList results = response != null ? response.getResultList() : sentItems;
            boolean conflictUpdated = false;
            int count = results.size();
            for (int i = 0; i < count; i++) {
                ItemChange item = new ItemChange((IntObjectMap) results.get(i));
                ValueType result = ValueType.NULL_CODE;
                SyncItemResult itemResult = null;
                if (response != null) {
                    // Each result is matched to the sent change by item id, parent id, change
                    // count and remote count; a result with no match is skipped.
                    itemResult = new SyncItemResult(item);
                    result = itemResult.getItemResult();
                    int j = 0;
                    int sentCount = sentItems.size();
                    for (; j < sentCount; j++) {
                        ItemChange sent = new ItemChange((IntObjectMap) sentItems.get(j));
                        if (sent.getItemId() == item.getItemId() && sent.getParentId() == item.getParentId()
                                && sent.getChangeCount() == item.getChangeCount() && sent.getRemoteCount() == item.getRemoteCount()) {
                            item = sent;
                            break;
                        }
                    }
                    if (j == sentCount) {
                        logger.warn("Received result for item (" + item.getItemId() + ") for a change we no longer have");
                        continue;
                    }
                }
                resend = false;
                ValueType finalResult = result;
                // CODE_6_5, CODE_6_2 and CODE_6_1 are all settled as success for the local
                // change.
                if (result.equals(ValueType.CODE_6_5)) {
                    logger.info("Remote endpoint resolved conflict for item " + item.getItemId());
                    finalResult = ValueType.NULL_CODE;
                } else if (result.equals(ValueType.CODE_6_4)) {
                    // The remote side refused a conflicting change. If its change count is newer
                    // than the local upper count, the record and its log entry take that count and
                    // the item is resent instead of settled. Example: upper count 3 and conflict
                    // count 5 update both to 5 and mark a resend.
                    ItemChange conflictChange = itemResult.getItem();
                    ChangeRecord record = syncMap.findItem(item.getItemId());
                    if (record != null && record.getUpperCount() < conflictChange.getChangeCount()) {
                        syncMap.changeItem(record.getKey(), record.getSlot(), record.getValue(), record.getRootDescriptor(), conflictChange.getChangeCount());
                        changeLog.updateChangeState((short) 0, record.getSlot(), conflictChange.getChangeCount());
                        resend = true;
                        conflictUpdated = true;
                    }
                    finalResult = ValueType.NULL_CODE;
                } else if (result.equals(ValueType.CODE_6_2)) {
                    logger.info("Remote endpoint received old update for item " + item.getItemId());
                    finalResult = ValueType.NULL_CODE;
                } else if (result.equals(ValueType.CODE_6_1)) {
                    logger.info("Remote endpoint received an invalid update for item  " + item.getItemId() + ".  We should really do something more such as force a full refresh.");
                    finalResult = ValueType.NULL_CODE;
                }
                if (!resend) {
                    // A delivered item has its log entry reverted for type 2 packages and its
                    // counts stored; a CODE_1_4 answer then advances its state to the remote count
                    // plus one.
                    if (deliverItemResult(item, finalResult)) {
                        if (sentPackage.getPackageType() == 2) {
                            changeLog.revertChange((short) 0, item, 0);
                        }
                        syncMap.setItemFlags(item.getItemId(), item.getChangeCount(), item.getRemoteCount());
                        if (result.equals(ValueType.CODE_1_4)) {
                            syncMap.changeItemState(item.getItemId(), (short) (item.getRemoteCount() + 1));
                        }
                    } else if (ValueType.isFlagged(finalResult)) {
                        // A failed item is kept for resending or reverted, depending on
                        // resendOnError; only type 2 packages touch the log.
                        if (sentPackage.getPackageType() == 2) {
                            if (resendOnError) {
                                changeLog.updateChange((short) 0, item, 1, 0);
                            } else {
                                changeLog.revertChange((short) 0, item, 0);
                            }
                        }
                    } else {
                        // Neither settled nor failed: the log entry stays until a later result
                        // arrives.
                        logger.info("Remote endpoint processed item (" + item.getItemId() + ") successfully but hasn't completed final processing of the item yet, deferring change removal until fully consumed");
                    }
                }
                Thread.yield();
            }
            // The per-item flag only held back settling; whether to resend now depends only on a
            // conflict update.
            resend = conflictUpdated;
            drainAck(sentPackage, ValueType.NULL_CODE);
            dataStore.onPackageDeliveryNotification(sentPackage.getPackageType(), context, ValueType.NULL_CODE);
            // Without resendOnError and without a conflict update, the whole log is cleared once a
            // tracked package is settled.
            if (!resendOnError && !conflictUpdated) {
                changeLog.clearLog();
            }
        } else if (sentPackage == null && response != null) {
            // Results for a package that is no longer tracked are applied only when the record's
            // lower count equals the result's remote count, so results about an older local
            // version are ignored.
            ObjectList results = response.getResultList();
            int count = results.size();
            for (int i = 0; i < count; i++) {
                SyncItemResult itemResult = new SyncItemResult((IntObjectMap) results.get(i));
                ChangeRecord record = syncMap.findItem(itemResult.getItemId());
                if (record != null && record.getLowerCount() == itemResult.getRemoteCount()) {
                    deliverItemResult(itemResult, itemResult.getItemResult());
                    // CODE_1_4 reverts the log entry and advances the record's state to the change
                    // count plus one.
                    if (itemResult.getItemResult().equals(ValueType.CODE_1_4)) {
                        changeLog.revertChange((short) 0, itemResult, 0);
                        syncMap.setItemFlags(itemResult.getItemId(), itemResult.getChangeCount(), itemResult.getRemoteCount());
                        syncMap.changeItemState(itemResult.getItemId(), (short) (itemResult.getChangeCount() + 1));
                    }
                }
                Thread.yield();
            }
        }
        if (resend) {
            logger.info("Resending data to resolve received conflict notice");
            // Forces the connection so the updated conflicting change goes out again, ranked as
            // type 2.
            recordTransactionType(true, 2);
        }
        return true;
    }

    public final synchronized void onSendFailed(CompositeId destination, Object context, byte error) {
        // Contexts registered by sendNextPackage are Integer hash codes; the error byte is turned
        // into a ValueType.
        handleDeliveryFailure((Integer) context, ValueType.fromByte(error));
    }

    public final synchronized void onSendTimedOut(CompositeId destination, Object context) {
        // A timeout is settled like a failure, with CODE_5_6.
        handleDeliveryFailure((Integer) context, ValueType.CODE_5_6);
    }

    public final synchronized void packageCompleted(SyncPackage pkg) {
        ObjectIterator waiting = waitQueue.iterator();
        while (waiting.hasNext()) {
            waiting.next();
        }
    }

    private synchronized void drainAck(SyncPackage pkg, ValueType result) {
        ObjectIterator waiting = waitQueue.iterator();
        while (waiting.hasNext()) {
            waiting.next();
        }
    }

    private synchronized SendListener getResponder() {
        // Callbacks go to the connection's listener when it has one, else to this handler.
        if (connection.getListener() != null) {
            return connection.getListener();
        }
        return this;
    }

    /**
     * Removes all items of the given folder from the sync map, descending into subfolders.
     */
    private synchronized ValueType removeItemsOfType(int folderId) {
        // Scans every record and matches on its key, the parent container id.
        ObjectIterator items = syncMap.getCursor();
        while (items.hasNext()) {
            ChangeRecord record = (ChangeRecord) items.next();
            if (!record.hasLockOrDirty() && record.getKey() == folderId) {
                // Subfolders (type 1) are emptied before their own entry is removed.
                // Records already deleted or pruned are skipped.
                if (record.getType() == 1) {
                    // Recursion depth follows the folder nesting.
                    removeItemsOfType(record.getSlot());
                }
                syncMap.removeItem(record.getSlot());
            }
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Dissociates all non-folder items of the given folder, keeping them locally.
     */
    private synchronized ValueType dissociateItemsOfType(int folderId) {
        ObjectIterator items = syncMap.getCursor();
        while (items.hasNext()) {
            ChangeRecord record = (ChangeRecord) items.next();
            // Subfolders are neither dissociated nor descended into; deleted or pruned records are
            // skipped.
            if (!record.hasLockOrDirty() && record.getKey() == folderId && record.getType() != 1) {
                syncMap.removeItemKeepLocal(record.getSlot(), true);
            }
        }
        return ValueType.NULL_CODE;
    }

    public final synchronized void clearChangeLog() {
        // Drops every entry, including changes kept for resending after failures.
        changeLog.clearLog();
    }
}
