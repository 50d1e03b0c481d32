/*
 * Implements the RMS RecordEnumeration over an IntObjectMap from record ids to byte arrays, walked
 * by a single index cursor. The next methods read at the cursor and then advance it, while the
 * previous methods step back first and then read, so a next followed by a previous returns the
 * same record. Record and id calls share the cursor, so nextRecord followed by nextRecordId yields
 * the id of the following record, not of the one just read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;

public final class RecordEnumerator implements RecordEnumeration {

	/**
	 * Entries are visited in the map's index order through valueAt and keyAt.
	 */
	IntObjectMap records = new IntObjectMap();
	Vector extraList = new Vector();
	/**
	 * Ranges from 0 to records.size() and equals the number of entries already stepped over.
	 */
	private int position = 0;

	RecordEnumerator() {

	}

	public final int numRecords() {
		return records.size();
	}

	public final byte[] nextRecord() throws InvalidRecordIDException {

		byte[] returnBuffer = null;

		if (position >= records.size()) {
			throw new InvalidRecordIDException();
		}

		returnBuffer = (byte[])records.valueAt(position++);

		return returnBuffer;
	}

	public final int nextRecordId() throws InvalidRecordIDException {

		if (position >= records.size()) {
			throw new InvalidRecordIDException();
		}

		return records.keyAt(position++);
	}

	public final byte[] previousRecord() throws InvalidRecordIDException {

		byte[] returnBuffer = null;

		if (position <= 0) {
			throw new InvalidRecordIDException();
		}

		returnBuffer = (byte[])records.valueAt(--position);

		return returnBuffer;
	}

	public final int previousRecordId() throws InvalidRecordIDException {

		if (position <= 0) {
			throw new InvalidRecordIDException();
		}

		return records.keyAt(--position);
	}

	public final boolean hasNextElement() {
		return position < records.size() ? true : false;
	}

	public final boolean hasPreviousElement() {
		return position > 0 ? true : false;
	}

	/**
	 * Later changes are not tracked: rebuild and keepUpdated do nothing, and isKeptUpdated always
	 * reports false.
	 */
	public final void rebuild() {
	}

	public final void keepUpdated(boolean inc) {
	}

	public final boolean isKeptUpdated() {
		return false;
	}

	public final void reset() {
		this.position = 0;
	}

	public final void destroy() {
		records = null;
	}
}
