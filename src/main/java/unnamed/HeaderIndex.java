package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * an index of headers for a FolderItem
 * every header has
 * - an id = the value in headerIds
 * - a timestamp = the value in timestamps at the same position
 * the most recent timestamp of a message in the folder is the first timestamp value
 */
// The serialized data contains pairs of (short id, long timestamp); free ids
// follow with a timestamp of -1.
public final class HeaderIndex extends FolderItem {
    /**
     * Shared logger, used only to report an empty index in getOldestHeaderId and mismatched or
     * unknown ids in removeHeader.
     */
    private LogViewer log = LogViewer.getInstance();
    public short folderId;
    public short parentId;
    /**
     * list of free header ids, in order to allow reuse, by definition no timestamp entry
     * is associated with these
     */
    public Vector freeHeaderIds;

    /**
     * sequence number of this index
     */
    public short sequence = 0;

    /**
     * header ids are ordered according to timestamps
     */
    public Vector headerIds;

    /**
     * contains the timestamps associated with header ids for messages in this block,
     * always in descending order!
     */
    public Vector timestamps;

    /**
     * count of how many times this index was acquired and not yet released
     */
    public short refCount = 0;

    public boolean dirty = true;

    public boolean locked = false;

    /**
     * inits an empty index
     */
    HeaderIndex(short sequence, short folderId, short parentId) {
        super();
        this.sequence = sequence;
        this.parentId = parentId;
        this.folderId = folderId;
        headerIds = new Vector();
        timestamps = new Vector();
        freeHeaderIds = new Vector();
        // Both constructors clear dirty, so only the field default leaves it true.
        dirty = false;
        refCount = 0;
    }

    /**
     * inits the index from the given item data
     */
    HeaderIndex(SyncItem data, short parentId, short folderId, short sequence) {
        super(data);
        this.sequence = sequence;
        this.parentId = parentId;
        this.folderId = folderId;
        timestamps = new Vector();
        headerIds = new Vector();
        freeHeaderIds = new Vector();
        dirty = false;
        refCount = 0;
    }

    /**
     * creates an empty index record of 100 free ids (2 to 101), each with timestamp -1
     *
     * @return the empty index record data
     */
    public static byte[] createEmptyIndex() {
        final ByteArrayOutputStream bos;
        final DataOutputStream dos;

        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);

        try {
            short i;
            // Each record is a 2-byte id plus an 8-byte timestamp, so this yields 100 x 10 = 1000
            // bytes with ids 2 to 101. The layout is the same one serialize writes for free ids.
            for (i = 0; i < 100; i++) {
                dos.writeShort(i + 2);
                dos.writeLong(-1);
            }
        } catch (final IOException e1) {
            e1.printStackTrace();
        }

        return bos.toByteArray();
    }

    /**
     * add entry at the right spot, maintains sorted order
     *
     * @param timeStamp
     * @param id
     * @return the updated index data, or null if timestamp or id are not positive
     */
    public final synchronized byte[] addHeader(final long timeStamp, final short id) {
        // Rejecting non-positive timestamps keeps stored entries apart from the -1 that marks free
        // ids in the serialized form.
        if (timeStamp <= 0 || id <= 0) {
            // invalid arguments
            return null;
        }

        long elem;
        boolean inserted = false;

        for (int j = 0; j < timestamps.size(); j++) {
            elem = ((Long) timestamps.elementAt(j)).longValue();
            // Strict comparison places a new entry after existing equal timestamps. Example: [30,
            // 20, 10] plus 20 inserts at position 2, giving [30, 20, 20, 10].
            if (elem < timeStamp) {
                timestamps.insertElementAt(new Long(timeStamp), j);
                // headerIds and timestamps are parallel and must always change at the same
                // position.
                headerIds.insertElementAt(new Short(id), j);

                inserted = true;
                break;
            }
        }

        if (!inserted) {
            // oldest timestamp so far, append at the end
            timestamps.addElement(new Long(timeStamp));
            headerIds.addElement(new Short(id));
        }

        return serialize();
    }

    /**
     * gets the id of the oldest header
     *
     * @return id of the oldest header
     * @throws NoSuchElementException if the index is empty
     */
    public final short getOldestHeaderId() {
        try {
            // timestamps are kept in descending order, so the last element is the oldest header.
            return ((Short) headerIds.lastElement()).shortValue();
        } catch (final NoSuchElementException e) {
            log.error("Z7EmailFolder.getOldestHeaderId: NoSuchElementException; m_headerIds.length;"
                    + headerIds.size() + " m_freeHeaderIds:" + freeHeaderIds.size(), e);
            // Logged and then rethrown, so callers still see the empty index.
            throw e;
        }
    }

    /**
     * whether this index has at least 100 entries and the given timestamp
     * is older than the oldest element
     *
     * @param timeStamp
     * @return false if one of those cases fails
     */
    public final boolean isFullAndOlder(final long timeStamp) {
        if (timestamps.isEmpty()) {
            return false;
        }
        if (timestamps.size() < 100) {
            return false;
        }
        // Strictly older only: a timestamp equal to the oldest gives false.
        return timeStamp < ((Long) timestamps.lastElement()).longValue();
    }

    /**
     * removes a header from its timestamp and id,  return the updated index
     *
     * @param timeStamp
     * @param id
     * @return raw index data
     */
    public final synchronized byte[] removeHeader(long timeStamp, short id) {
        // Short.equals compares values, so a freshly boxed id finds the stored one.
        int index = headerIds.indexOf(new Short(id));
        if (index != -1) {
            if (((Long) timestamps.elementAt(index)).longValue() == timeStamp) {
                // Only a matching timestamp returns the id to the free list, at the front, so the
                // most recently freed id is serialized first.
                freeHeaderIds.insertElementAt(new Short(id), 0);
            } else {
                log.error("Trying to remove entry from id " + id + " with timestamp " + timeStamp + " while the timestamp should be " +
                        ((Long) timestamps.elementAt(index)).longValue());
            }
            // The entry is removed from both parallel vectors whether or not the timestamp
            // matched.
            headerIds.removeElementAt(index);
            timestamps.removeElementAt(index);
        } else {
            log.warn("Trying to remove message entry with unknown id " + id + " failed");
        }
        return serialize();
    }

    /**
     * releases the index
     */
    public final void release() {
        // Clamped so extra releases never drive the count below 0.
        refCount = (refCount > 0) ? (short) (refCount - 1) : 0;
    }

    /**
     * acquires the index, i.e. increases refCount
     */
    public final void acquire() {
        refCount++;
    }

    /**
     * gets the header id for the given index
     *
     * @param index
     * @return the header id, or -1 if there is none at that index
     */
    public final synchronized short getHeaderId(final int index) {
        // Index equal to size, or a negative index, passes this check, but elementAt then throws
        // and the catch also returns -1.
        if (headerIds.size() < index) {
            return -1;
        }
        try {
            short r = ((Short) headerIds.elementAt(index)).shortValue();
            return r;
        } catch (final Exception e) {
            return -1;
        }
    }

    /**
     * two indexes are equal if their folder ids are equal
     */
    public final boolean equals(final Object o) {
        // Only folderId is compared; sequence, parentId and contents are ignored.
        if (o instanceof HeaderIndex) {
            if (((HeaderIndex) o).folderId == folderId) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final String toString() {
        final StringBuffer stringBuf = new StringBuffer();
        stringBuf.append("[Z7EmailFolder" + super.getName() + " INDEXING:\n");
        // Relies on headerIds and timestamps having equal size, so only the free ids are printed.
        for (int i = 0; i < headerIds.size() + freeHeaderIds.size(); i++) {
            if (i >= timestamps.size()) {
                stringBuf.append("FID" +
                        ((Short) freeHeaderIds.elementAt(i - timestamps.size())).shortValue()
                );
                stringBuf.append("-1\n");
            }
        }
        return stringBuf.toString();
    }

    /**
     * serializes the index: the id/timestamp pairs, then the free ids with timestamp -1
     *
     * @return raw entry data of this index record
     */
    private byte[] serialize() {
        byte[] data;
        final ByteArrayOutputStream bos;
        final DataOutputStream dos;

        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(bos);

        try {
            int i;
            // Uses timestamps.size() for both vectors, which holds only while they stay parallel.
            for (i = 0; i < timestamps.size(); i++) {
                dos.writeShort(((Short) headerIds.elementAt(i)).shortValue());
                dos.writeLong(((Long) timestamps.elementAt(i)).longValue());
            }

            for (i = 0; i < freeHeaderIds.size(); i++) {
                dos.writeShort(((Short) freeHeaderIds.elementAt(i)).shortValue());
                dos.writeLong(-1);
            }

        } catch (final IOException e1) {
            // A DataOutputStream over a ByteArrayOutputStream does not raise IOException in
            // practice.
            e1.printStackTrace();
        }
        data = bos.toByteArray();
        return data;
    }
}
