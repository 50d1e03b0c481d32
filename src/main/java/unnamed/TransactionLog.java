/*
 * Keeps a persisted list of item changes, each with a sync state, and merges a newly logged change
 * with an earlier one for the same item through the UpdateMerger. Each entry is an IntObjectMap
 * holding TX_ENTRY_STATE and TX_ENTRY_CHANGE. The entries live in the ObjectList at key 0 of
 * txLogs, which is stored under "tx_logs" in the ContextMap. logChange, revertChange, updateChange
 * and clearLog end with commit.
 */
package unnamed;

public class TransactionLog {

    private static final LogViewer log = LogViewer.getDefault();

    private ContextMap store;
    private UpdateMerger resolver;
    private IntObjectMap txLogs;

    /**
     * Reuses the txLogs map already under "tx_logs" in the given ContextMap, so logs built on the
     * same context share their entries. A null context gets a private empty store.
     */
    public TransactionLog(ContextMap contextMap, UpdateMerger updateMerger) {
        resolver = updateMerger;
        if (contextMap != null) {
            store = contextMap;
        } else {
            store = new ContextMap();
        }
        txLogs = (IntObjectMap) store.get("tx_logs");
        if (txLogs == null) {
            txLogs = new IntObjectMap();
            store.put("tx_logs", txLogs);
        }
    }

    public final ValueType logChange(short channel, ItemChange change) {
        // curr is a one-slot holder handed to resolveUpdate. Whatever it holds afterwards is what
        // gets logged, so the resolver can replace the change or clear it to null.
        ItemChange[] curr = new ItemChange[1];
        curr[0] = change;
        boolean removeExisting = false;

        ObjectList changeList = getChangeList((short) 0);
        int[] idx = new int[1];
        idx[0] = -1;
        int pendingCount = 0;
        int i = 0;
        // count pending entries for the same item, remembering the first one
        for (int size = changeList.size(); i < size && pendingCount <= 1; i++) {
            IntObjectMap map = (IntObjectMap) changeList.get(i);
            int state = map.getInt(Keys.TX_ENTRY_STATE, 0);
            if (state == 1) {
                ItemChange containedChange = (ItemChange) map.get2(Keys.TX_ENTRY_CHANGE);
                if (change.getItemId() == containedChange.getItemId()) {
                    pendingCount++;
                    if (idx[0] == -1) {
                        idx[0] = i;
                    }
                }
            }
        }

        // With exactly one pending entry for this item, the new change is merged into it. Example:
        // with entries [A state 1, B state 1], logging A2 finds idx 0. If the merge succeeds, the
        // old A entry is removed and the merged change is reinserted at index 0 below.
        if (pendingCount <= 1 && idx[0] != -1) {
            IntObjectMap entry = (IntObjectMap) changeList.get(idx[0]);
            ItemChange existingChange = (ItemChange) entry.get2(Keys.TX_ENTRY_CHANGE);
            boolean success = resolver.resolveUpdate(existingChange, change, curr, false);
            if (success) {
                changeList.removeAt(idx[0]);
                removeExisting = true;
            }
        } else {
            // With no pending match, or with two or more, the first state-3 entry for the item is
            // merged with the flag set to true. That entry is removed whatever the merge returns,
            // and its slot is kept in idx for the reinsert.
            for (int i2 = 0; i2 < changeList.items.size(); i2++) {
                IntObjectMap obj1 = (IntObjectMap) changeList.get(i2);
                int flag = obj1.getInt(Keys.TX_ENTRY_STATE, 0);
                if (3 == flag) {
                    ItemChange keyValue = (ItemChange) obj1.get2(Keys.TX_ENTRY_CHANGE);
                    if (change.getItemId() == keyValue.getItemId()) {
                        resolver.resolveUpdate(keyValue, change, curr, true);
                        idx[0] = i2;
                        changeList.removeAt(idx[0]);
                        removeExisting = true;
                        break;
                    }
                }
            }
        }

        // The new entry starts in state 1. It takes the removed entry's index when one was
        // replaced and otherwise goes to the end. If the resolver left curr empty, a removed entry
        // is not replaced.
        if (curr[0] != null) {
            IntObjectMap newEntry = new IntObjectMap();
            newEntry.put(Keys.TX_ENTRY_STATE, new Integer(1));
            newEntry.put(Keys.TX_ENTRY_CHANGE, curr[0]);
            if (removeExisting) {
                changeList.insert(idx[0], newEntry);
            } else {
                changeList.add(newEntry);
            }
        } else {
            log.error("Trying to log a null change to the transaction log, this would cause later spinning and invalid operation so ignoring");
        }

        // Storing the list back is needed because getChangeList hands out a new, unstored list
        // when key 0 is empty.
        txLogs.put(0, changeList);
        return commit();
    }

    /**
     * Removes the first entry at or after startIndex whose change matches on item id, change count
     * and remote count. Returns CODE_1_5 when none matches.
     */
    public final ValueType revertChange(short channel, ItemChange change, int startIndex) {
        ObjectList changeList = getChangeList((short) 0);
        int[] idx = new int[1];
        idx[0] = -1;
        if (findMatchingChange(changeList, change, idx, startIndex)) {
            changeList.removeAt(idx[0]);
            return commit();
        }
        return ValueType.CODE_1_5;
    }

    /**
     * Sets the state of the first entry matched as in revertChange. Returns CODE_1_5 when none
     * matches.
     */
    public final ValueType updateChange(short channel, ItemChange change, int state, int startIndex) {
        ObjectList changeList = getChangeList((short) 0);
        int[] idx = new int[1];
        idx[0] = -1;
        if (findMatchingChange(changeList, change, idx, startIndex)) {
            IntObjectMap entry = (IntObjectMap) changeList.get(idx[0]);
            entry.put(Keys.TX_ENTRY_STATE, new Integer(state));
            return commit();
        }
        return ValueType.CODE_1_5;
    }

    /**
     * Returns the first state-1 change at or after startIndex[0], advancing startIndex[0] over
     * each skipped entry so that it is left on the returned entry. Example: states [2, 3, 1]
     * scanned from 0 return entry 2 with startIndex[0] == 2. With no state-1 entry, startIndex[0]
     * ends at the list size and null is returned.
     */
    public final ItemChange findNextChange(short channel, int targetState, int[] startIndex) {
        ObjectList changeList = getChangeList((short) 0);
        if (startIndex[0] < changeList.size()) {
            int reverseIndex = changeList.size();
            for (int i = startIndex[0]; i < reverseIndex; i++) {
                IntObjectMap entry = (IntObjectMap) changeList.get(i);
                int state = entry.getInt(Keys.TX_ENTRY_STATE, 0);
                if (1 == state) {
                    return (ItemChange) entry.get2(Keys.TX_ENTRY_CHANGE);
                }
                startIndex[0]++;
            }
        }
        return null;
    }

    /**
     * True when any entry is in state 1.
     */
    public final boolean hasChange(short channel, int targetState) {
        ObjectList changeList = getChangeList((short) 0);
        int size = changeList.size();
        for (int i = 0; i < size; i++) {
            IntObjectMap entry = (IntObjectMap) changeList.get(i);
            int state = entry.getInt(Keys.TX_ENTRY_STATE, 0);
            if (1 == state) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entries without a stored state count as state 0.
     */
    public final int countChanges(short channel, int targetState) {
        int count = 0;
        ObjectList changeList = getChangeList((short) 0);
        int size = changeList.size();
        for (int i = 0; i < size; i++) {
            IntObjectMap entry = (IntObjectMap) changeList.get(i);
            int state = entry.getInt(Keys.TX_ENTRY_STATE, 0);
            if (targetState == state) {
                count++;
            }
        }
        return count;
    }

    /**
     * Drops every stored list, not only list 0, then commits.
     */
    public ValueType clearLog() {
        txLogs.clear();
        return commit();
    }

    /**
     * Moves every state-2 entry back to state 1, editing the entries in place, and reports whether
     * any moved.
     */
    public final boolean markPendingSent(short channel) {
        boolean hasPending = false;
        ObjectList changeList = getChangeList((short) 0);
        int size = changeList.size();
        for (int i = 0; i < size; i++) {
            IntObjectMap entry = (IntObjectMap) changeList.get(i);
            int state = entry.getInt(Keys.TX_ENTRY_STATE, 0);
            if (2 == state) {
                entry.put(Keys.TX_ENTRY_STATE, new Integer(1));
                hasPending = true;
            }
        }
        return hasPending;
    }

    /**
     * For every entry whose change has this item id, sets the state to 1 and the change's remote
     * count to stateValue, editing the stored objects in place.
     */
    public final void updateChangeState(short channel, int itemId, short stateValue) {
        ObjectList changeList = getChangeList((short) 0);
        int size = changeList.size();
        for (int i = 0; i < size; i++) {
            IntObjectMap entry = (IntObjectMap) changeList.get(i);
            ItemChange change = (ItemChange) entry.get2(Keys.TX_ENTRY_CHANGE);
            if (itemId == change.getItemId()) {
                entry.put(Keys.TX_ENTRY_STATE, new Integer(1));
                change.setRemoteCount(stateValue);
            }
        }
    }

    /**
     * Entries before startIndex are skipped. A startIndex at or past the end gives false, with
     * matchIndex left at -1.
     */
    private static boolean findMatchingChange(ObjectList changeList, ItemChange targetChange, int[] matchIndex, int startIndex) {
        matchIndex[0] = -1;
        if (startIndex < changeList.size()) {
            int size = changeList.size();
            for (int i = startIndex; i < size; i++) {
                IntObjectMap entry = (IntObjectMap) changeList.get(i);
                ItemChange current = (ItemChange) entry.get2(Keys.TX_ENTRY_CHANGE);
                if (targetChange.getItemId() == current.getItemId() && targetChange.getChangeCount() == current.getChangeCount() && targetChange.getRemoteCount() == current.getRemoteCount()) {
                    matchIndex[0] = i;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A list created here is not stored; logChange is what puts it into txLogs.
     */
    private ObjectList getChangeList(short changeId) {
        ObjectList changeList = (ObjectList) txLogs.get2(changeId);
        if (changeList == null) {
            changeList = new ObjectList();
        }
        return changeList;
    }

    /**
     * Always returns NULL_CODE.
     */
    public ValueType commit() {
        store.put("tx_logs", txLogs);
        return ValueType.NULL_CODE;
    }

    public String toString() {
        ObjectList changeList = getChangeList((short) 0);
        return "<txlog m_txStore.size=" + store.map.size() + " " + "m_txLogs.size=" + txLogs.size() + " " + "getLog(0).size=" + (changeList != null ? changeList.size() : 0) + " " + "getChangeCount(0, SYNC_STATE_NONE)=" + countChanges((short) 0, 0) + " " + "getChangeCount(0, SYNC_STATE_PENDING)=" + countChanges((short) 0, 1) + " " + "getChangeCount(0, SYNC_STATE_SEND_PENDING)=" + countChanges((short) 0, 2) + " " + "getChangeCount(0, SYNC_STATE_ERROR)=" + countChanges((short) 0, 3) + "/>";
    }
}
