package unnamed;

import java.util.Timer;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * A record store that is opened on first use and closed again once it has been idle for the
 * given time. Every operation restarts the idle timer.
 */
public final class PersistentStore {
    private static LogViewer log = LogViewer.getDefault();

    /**
     * One timer closes every idle store.
     */
    private static Timer closeTimer = new Timer();

    private final String name;
    private final long timeoutMs;
    private RecordStore store;
    private CancellableTask closeTask;

    public PersistentStore(String name, long timeoutMs) {
        this.name = name;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Opens the store, creating it if needed.
     *
     * @return true if the store already holds at least one record, false for a new or empty
     *         store
     */
    public final synchronized boolean ensureOpen() {
        RecordStore rs = open();
        if (rs == null) {
            return false;
        }
        try {
            return rs.getNumRecords() > 0;
        } catch (RecordStoreException e) {
            log.error("[PersistentStore] " + name, e);
            return false;
        }
    }

    private RecordStore open() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (RecordStoreException e) {
                log.error("[PersistentStore] cannot open " + name, e);
                return null;
            }
        }
        touch();
        return store;
    }

    /**
     * @return the new record id, or -1 if the store cannot be written
     */
    public final synchronized int addRecord(byte[] data, int offset, int length)
            throws RecordStoreFullException {
        try {
            return open().addRecord(data, offset, length);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (Exception e) {
            log.error("[PersistentStore] addRecord " + name, e);
            return -1;
        }
    }

    public final synchronized void setRecord(int id, byte[] data, int offset, int length)
            throws RecordStoreFullException {
        try {
            open().setRecord(id, data, offset, length);
        } catch (RecordStoreFullException e) {
            throw e;
        } catch (Exception e) {
            log.error("[PersistentStore] setRecord " + name + " id:" + id, e);
        }
    }

    /**
     * @return the record, or null if it is missing or cannot be read
     */
    public final synchronized byte[] getRecord(int id) {
        try {
            return open().getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public final synchronized void deleteRecord(int id) {
        try {
            open().deleteRecord(id);
        } catch (Exception e) {
            log.error("[PersistentStore] deleteRecord " + name + " id:" + id, e);
        }
    }

    /**
     * Reads every record into a snapshot, in record id order.
     *
     * @return the snapshot, or null if the store cannot be opened
     */
    public final synchronized RecordEnumeration enumerateRecords() {
        RecordStore rs = open();
        if (rs == null) {
            return null;
        }
        RecordEnumerator snapshot = new RecordEnumerator();
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            IntObjectMap byId = new IntObjectMap(re.numRecords());
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                byId.put(id, rs.getRecord(id));
            }
            re.destroy();
            // The platform enumeration has no defined order, so the ids are sorted here.
            int[] ids = byId.keyArray();
            if (ids != null) {
                for (int i = 1; i < ids.length; i++) {
                    for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
                        int t = ids[j];
                        ids[j] = ids[j - 1];
                        ids[j - 1] = t;
                    }
                }
                for (int i = 0; i < ids.length; i++) {
                    snapshot.records.put(ids[i], byId.get2(ids[i]));
                }
            }
        } catch (RecordStoreException e) {
            log.error("[PersistentStore] enumerateRecords " + name, e);
        }
        return snapshot;
    }

    public final synchronized int getNextRecordId() {
        try {
            return open().getNextRecordID();
        } catch (Exception e) {
            return -1;
        }
    }

    public final synchronized int getNumRecords() {
        try {
            return open().getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public final synchronized int getSizeAvailable() {
        try {
            return open().getSizeAvailable();
        } catch (Exception e) {
            return 0;
        }
    }

    public final String getName() {
        return name;
    }

    /**
     * Restarts the idle timer.
     */
    public final synchronized void touch() {
        if (closeTask != null) {
            closeTask.cancel();
        }
        closeTask = new CancellableTask(this);
        closeTimer.schedule(closeTask, timeoutMs);
    }

    /**
     * Closes the record store; the next use opens it again.
     */
    public final synchronized void close() {
        if (closeTask != null) {
            closeTask.cancel();
            closeTask = null;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                log.error("[PersistentStore] close " + name, e);
            }
            store = null;
        }
    }

    /**
     * Deletes the record store. The next use creates it again, so record ids restart at 1.
     */
    public final synchronized void clear() {
        close();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
            log.error("[PersistentStore] delete " + name, e);
        }
    }

    static boolean isOpen(PersistentStore s) {
        return s.store != null;
    }
}
