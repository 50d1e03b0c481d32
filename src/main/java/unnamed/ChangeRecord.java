/*
 * Holds one keyed change entry plus a singly linked chain of pending entries reached through the
 * pending field. Setters compare the old and new values and OR a bit into changeFlags only when
 * something actually differs, while copy makes a duplicate with no chain. State queries such as
 * isLocked read the flags of the chain's tail rather than of the record they are called on.
 * completeChange and completeChangeKeep trim the chain up to the newest pending entry whose lower
 * count does not exceed a target. completeChange also merges that entry's key, descriptor and
 * state flags into the head.
 */
package unnamed;

/**
 * A single change: a keyed value with a descriptor, a type, lower and upper change counters
 * and state flags, followed by a chain of pending changes.
 */

public final class ChangeRecord {

    private static final LogViewer log = LogViewer.getDefault();

	/**
	 * Bits for changeFlags, one for each field a setter can alter; they are combined with OR so
	 * several can be set at once.
	 */
	public static final byte VALUE_CHANGED = 1;
	public static final byte DESCRIPTOR_CHANGED = 2;
	public static final byte KEY_CHANGED = 4;
	public static final byte LOWER_COUNT_CHANGED = 16;
	public static final byte UPPER_COUNT_CHANGED = 32;
	public static final byte FLAGS_CHANGED = 64;

	/**
	 * Bits for stateFlags; for example a value of 21 means persistent, locked and dirty (1 + 4 +
	 * 16).
	 */
	public static final short IS_PERSISTENT = 1;
	public static final short IS_LOCKED = 4;
	public static final short IS_DIRTY = 16;
	public static final short IS_FLAGGED = 32;

	private int key;

	private int slot;

	private Payload value;

	private short type;

	private short lowerCount = 0;

	private short upperCount = 0;

	protected BooleanField descriptor;

	private byte changeFlags = 0;


    /**
     * State flag bits, see the IS_* constants.
     */
	private short stateFlags;

	/**
	 * Next entry in the pending chain, or null when this record is the tail.
	 */
	private ChangeRecord pending;

	public ChangeRecord(int objKey, int changeKey, 
			Payload newValue, BooleanField newDescriptor, short newType) {

		key = objKey;
		slot = changeKey;
		value = newValue;
		descriptor = newDescriptor;
		type = newType;

		// These should be 0 by definition
		lowerCount = 0;
		upperCount = 0;
		stateFlags = 0;
		pending = null;
	}

	/**
	 * Used only by copy to carry over the counters and state flags; the new record starts with no
	 * chain and no change flags.
	 */
	private ChangeRecord(int objKey, int changeKey, Payload newValue, 
			BooleanField newDescriptor, short newType, short lctc, short rctt, short sflags) {

		key = objKey;
		slot = changeKey;
		value = newValue;
		descriptor = newDescriptor;
		type = newType;

		lowerCount = lctc;
		upperCount = rctt;
		stateFlags = sflags;
		pending = null;
	}

	/**
	 * The value and descriptor references are shared with the copy, not duplicated.
	 */
	public final Object copy() {
		return new ChangeRecord(key, slot, value, descriptor, type, lowerCount,	upperCount, stateFlags);
	}
	
	private static boolean equalsNullSafe(Object o1, Object o2) {
	    return (o1 == o2) || (o1 != null && o2 != null && o1.equals(o2));
	}

	/**
	 * Compares every field except the change flags and the pending chain; value is compared with
	 * equals here, not with isEqualTo.
	 */
	public final boolean matches(ChangeRecord rightSide) {

		if (rightSide == null) {
			return false;
		}

		return (
				key == rightSide.key 
				&& slot == rightSide.slot
				&& equalsNullSafe(value, rightSide.value)
		     	&& type == rightSide.type 
		     	&& lowerCount == rightSide.lowerCount
		     	&& upperCount == rightSide.upperCount 
		     	&& equalsNullSafe(descriptor, rightSide.descriptor)
		     	&& stateFlags == rightSide.stateFlags
		);
	}

	public final int getKey() {
		return key;
	}

	public final void setKey(int newKey) {
		if (newKey != key) {
			addChangeFlag(ChangeRecord.KEY_CHANGED);
		}
		key = newKey;
	}

	public final int getSlot() {
		return slot;
	}

	public final Payload getValue() {
		return value;
	}

	public final void setValue(Payload newValue) {

		// VALUE_CHANGED is set only when exactly one side is null or isEqualTo reports a
		// difference.
		if ((newValue != null && (value == null || !newValue.isEqualTo(value))) || (newValue == null && value != null)) {
			addChangeFlag(ChangeRecord.VALUE_CHANGED);
		}

		value = newValue;

		// The new value is pushed down the whole chain recursively, so every pending entry ends up
		// holding it and flags its own change.
		if (pending != null) {
			pending.setValue(newValue);
		}
	}

	public final short getType() {
		return type;
	}

	/**
	 * Pre-increment, so a count of 5 returns 6; at 32767 the short wraps to -32768.
	 */
	public final short nextLowerCount() {
		addChangeFlag(ChangeRecord.LOWER_COUNT_CHANGED);
		return ++lowerCount;
	}

	public final short getLowerCount() {
		return lowerCount;
	}

	public final void setLowerCount(short lctc) {

		if (lctc != lowerCount) {
			addChangeFlag(ChangeRecord.LOWER_COUNT_CHANGED);
		}
		lowerCount = lctc;
	}

	public final short getUpperCount() {
		return upperCount;
	}

	public final void setUpperCount(short rctc) {

		if (rctc != upperCount) {
			addChangeFlag(ChangeRecord.UPPER_COUNT_CHANGED);
		}
		upperCount = rctc;
	}

	public final BooleanField getDescriptor() {
		return descriptor;
	}

	/**
	 * Reads from the tail, which is this record itself when nothing is pending.
	 */
	public final BooleanField getRootDescriptor() {
		return getTail().descriptor;
	}

	public final void setDescriptor(BooleanField newDescriptor) {

		if ((newDescriptor != null && (descriptor == null || !newDescriptor.equalsValue(descriptor)))
				|| (newDescriptor == null && descriptor != null)) {
			addChangeFlag(ChangeRecord.DESCRIPTOR_CHANGED);
		}
		descriptor = newDescriptor;
	}

	public final short getStateFlags() {
		return stateFlags;
	}

	public final void addStateFlags(short flags) {
		addChangeFlag(ChangeRecord.FLAGS_CHANGED);
		stateFlags |= flags;
	}

	public final void removeStateFlags(short flags) {
		addChangeFlag(ChangeRecord.FLAGS_CHANGED);
		// The complement is taken as an int and narrowed back, so removing IS_LOCKED from 21
		// leaves 17.
		stateFlags &= (~flags);
	}

	/**
	 * This and the queries below read the tail's flags, so the last pending entry's state
	 * overrides this record's own.
	 */
	public final boolean isPersistent() {
		return (getTail().stateFlags & ChangeRecord.IS_PERSISTENT) != 0;
	}

	public final boolean isLocked() {
		return (getTail().stateFlags & ChangeRecord.IS_LOCKED) != 0;
	}

	public final boolean isDirty() {
		return (getTail().stateFlags & ChangeRecord.IS_DIRTY) != 0;
	}

	public final boolean hasLockOrDirty() {
		return isLocked() || isDirty() ? true : false;
	}

	public final boolean isFlagged() {
		return (getTail().stateFlags & ChangeRecord.IS_FLAGGED) != 0;
	}

	public final boolean hasPending() {
		return pending != null;
	}

	/**
	 * Attaches after the current tail, so the order of calls decides chain order; any chain the
	 * argument already carries stays attached behind it.
	 */
	public final ValueType appendPending(ChangeRecord changeRecord) {
		getTail().pending = changeRecord;
		return ValueType.NULL_CODE;
	}

	public final ChangeRecord getTail() {

		ChangeRecord cr = this;

		while (cr.pending != null) {
			cr = cr.pending;
		}
		return cr;
	}

	/**
	 * Walks the chain from the first pending entry, keeping prev one step behind cr, and stops at
	 * the end or at the first entry whose lower count exceeds lctc; prev is then the entry being
	 * completed. For example, with head→A(1)→B(2)→C(4) and lctc 2, A is unlinked, head.pending
	 * moves to B, the stop comes at C, and the result is head→C.
	 */
	private ValueType completePending(short lctc, short rctc, 
			boolean updateParameters) {

		ChangeRecord cr = this;
		ChangeRecord prev;
		ChangeRecord next;

		if ((next = cr.pending) == null) {
			log.trace("pendingChangeComplete - no pending items to flag as complete, ignoring completion request");
			return ValueType.CODE_1_5;
		}

		// Only the first entry's counts are checked against both targets; upper counts further
		// along the chain are never examined.
		if (next.lowerCount > lctc || next.upperCount > rctc) {
			log.warn("Warning, pendingChangeComplete - (lcc: " + next.lowerCount + ", rcc: " + next.upperCount
			+ ") is older than first list entry (lcc: " + lctc + ", rcc: " + rctc + ") so nothing to complete, ignoring completion request"
			);
			return ValueType.CODE_1_5;
		}

		ChangeRecord head = cr;
		cr = next;

		prev = head;
		short lowerCountNew = cr.lowerCount;

		boolean found = false;

		while (!found) {

			// stop at the end of the chain or where the lower count passes lctc
			if (cr == null || (lowerCountNew <= lctc && cr.lowerCount > lctc)) {

				// Merge mode: head takes prev's descriptor, flags and key through the setters so
				// the change flags are recorded, then links past prev.
				if (!updateParameters) {

					// copy the completed entry's values into this record
					head.setDescriptor(prev.descriptor);
					// Cleared first so that prev's flags replace the head's flags rather than add
					// to them.
					head.stateFlags = 0;
					head.addStateFlags(prev.stateFlags);
					head.setKey(prev.key);

					ChangeRecord tempEntry = head.pending;
					ChangeRecord detached = prev != head.pending ? prev : null;
					head.pending = prev.pending;

					// break the pending links
					if (prev.pending != null) {
						prev.pending = null;
					}

					if (tempEntry != null) {
						tempEntry.pending = null;
					}

					if (detached != null) {
						detached.pending = null;
					}

					return ValueType.NULL_CODE;
				}
				else {
					found = true;
				}
			}

			// Entries passed over are unlinked one by one as head.pending advances.
			if (prev != head) {
				prev.pending = null;
				prev = null;
			}

			head.pending = cr;

			// Keep mode returns NULL_CODE only when a newer entry remains after the completed
			// ones; reaching the end empties the chain and returns CODE_1_5.
			if (found) {
				if (cr != null) {
					return ValueType.NULL_CODE;
				}
				else {
					break;
				}
			}

			prev = cr;
			lowerCountNew = cr.lowerCount;
			cr = cr.pending;
		}

		return ValueType.CODE_1_5;
	}
	

	public final ValueType completeChange(short leftCountTargetComplete, short rightCountTargetComplete) {
		return completePending(leftCountTargetComplete, rightCountTargetComplete, false);
	}
	

	public final ValueType completeChangeKeep(short leftCountTargetComplete, short rightCountTargetComplete) {
		return completePending(leftCountTargetComplete, rightCountTargetComplete, true);
	}

	/**
	 * Drops the chain from this record only; the entries that were attached keep their own links.
	 */
	public final ValueType clearPending() {
		pending = null;
		return ValueType.NULL_CODE;
	}
	
    private void addChangeFlag(byte flag) {
        changeFlags |= flag;
    }

}
