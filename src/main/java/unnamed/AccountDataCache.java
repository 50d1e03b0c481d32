package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This class tracks all of the data objects (headers and messages), including
 * read/unread status for a single account.  It's used to track and update read/unread
 * status, and it also is responsible for maintaining the correlation between objects
 * on the handset and objects on the Z7 server.
 *
 * CACHES:
 * 1. Generates and stores sync ids.  This maps a sync id to a local object id.
 * 2. Stores data objects
 * 3. Stores a table containing information on sync status
 */
public final class AccountDataCache implements Screen {
    private LogViewer log = LogViewer.getDefault();

    private final String[] storeNames = {"Z7Sync", "Z7Folders", "Z7SyncTxLog", "Z7PendingTx"};

    private static String headersStoreName = "Z7Headers";
    private static String messagesStoreName = "Z7Messages";

    private Vector listeners;

    private Hashtable mapItemsBySyncId = new Hashtable(29);
    private Hashtable mapItemsByKey = new Hashtable(29);
    private int currentSyncId;
    ContextMap syncCache;

    private int windowStart = 0;
    private IntObjectMap stores;
    private long storeTimeoutMs = 10000;

    private int accountId;
    private MailAccount account;

    public IntObjectMap folders;

    public boolean indexOpened = false;

    /**
     * -1 means no consecutive extended errors since the last success or popup.
     */
    private int nackCount = -1;
    private static int maxNackCount = 5;

    private ValueHolder pendingTxTask = null;

    /**
     * Constructor - only creates basic stores.
     */
    public AccountDataCache(MailAccount account) throws RecordStoreFullException {
    	this.accountId = account.accountId;
    	this.account = account;
        stores = new IntObjectMap(storeNames.length);

        folders = new IntObjectMap();

        PersistentStore store;

        for (int i = 0; i < storeNames.length; i++) {
            log.trace("Getting persistent Store " + accountId + storeNames[i]);
            // Each account gets its own base stores named by account id plus base name, so account
            // 3 uses "3Z7Sync".
            store = new PersistentStore(accountId + storeNames[i], storeTimeoutMs);
            // Base stores are keyed -1 to -4 in the order of storeNames: -1 sync map items, -2
            // folders, -3 sync id and tx log, -4 pending transactions. Per-folder stores use
            // folderId for headers and folderId + 10000 for bodies, so folder ids must stay
            // non-negative and below 10000 to avoid clashing keys.
            stores.put(-(i+1), store);
        }

        listeners = new Vector();

        initStores();
    }

    public final void initCache() {
        // The per-folder stores are keyed by folderId and folderId + 10000, the same keys
        // createFolderStores uses.
        folders = getFolders(true);
        for (int i = 0; i < folders.size(); i++) {
            HeaderIndex header = (HeaderIndex)folders.valueAt(i);
            this.stores.put(header.folderId, new PersistentStore(headerStoreKey(header.folderId), this.storeTimeoutMs));
            this.stores.put(header.folderId + 10000, new PersistentStore(messageStoreKey(header.folderId), this.storeTimeoutMs));
        }
        log.debug(account.accountName + " cache init done");
    }

    private PersistentStore getStore(int key) {
        return (PersistentStore)stores.get2(key);
    }

    /**
     * Opens the base stores, creating the sync tx store and the default folders if needed.
     */
    private void initStores() throws RecordStoreFullException {
        /** OPEN/CREATE THE SYNC TX STORE */
        PersistentStore txStore = getStore(-3);

        // When ensureOpen reports false, the store is treated as new and seeded with records 1 and
        // 2.
        if (!txStore.ensureOpen()) {

            log.debug("Initializing the sync Tx store.");
            txStore.addRecord(null, 0, 0); // records 1 and 2 hold the currentSyncId and the txLog.

            currentSyncId = -1;
            // Record 1 must already exist because persistSyncId overwrites it with setRecord. A
            // new store therefore starts at -1, so the first id handed out is -2.
            persistSyncId();

            // Record 2 holds the tx log that saveTxLog, clearTxLog and rebuildSyncCache use.
            txStore.addRecord(null, 0, 0);
        }

        /** OPEN/CREATE THE FOLDER STORE */
        PersistentStore folderStore = getStore(-2);

        // A new folder store gets folders 1, 2, 5 and 4 (Inbox, Outbox, Sent, Drafts). Other
        // methods rely on these ids.
        if (!folderStore.ensureOpen()) {
            // Create base folders here
            log.debug("Initializing Folder store");

            // Incoming
            HeaderIndex incomingFolder = new HeaderIndex((short)-1, (short)1, (short)0);
            incomingFolder.setName(Strings.getOrDefault("folder.inbox", this.account.iconName, "Inbox"));

            incomingFolder.locked = true;
            addFolder(incomingFolder, false, (short)0);

            // Outgoing
			HeaderIndex outgoingFolder = new HeaderIndex((short)-1, (short)2, (short)0);
            outgoingFolder.setName(Strings.getOrDefault("folder.outbox", this.account.iconName, "Outbox"));
            addFolder(outgoingFolder, false, (short)0);

            // Sent
            HeaderIndex sentFolder = new HeaderIndex((short)-1, (short)5, (short)0);
            sentFolder.setName(Strings.getOrDefault("folder.sent", this.account.iconName, "Sent"));
            addFolder(sentFolder, false, (short)0);

            // Draft
            HeaderIndex draftFolder = new HeaderIndex((short)-1, (short)4, (short)0);
            draftFolder.setName(Strings.getOrDefault("folder.drafts", this.account.iconName, "Drafts"));
            addFolder(draftFolder, false, (short)0);
        }

        folders = getFolders(true);
    }

    /**
     * Clears all cached stores.
     */
    public final synchronized void flushStores() {
        int[] storeIds = stores.keyArray();
        for (int i = 0; i < storeIds.length; i++) {
            getStore(storeIds[i]).clear();
        }
    }

    /**
     * Closes all open stores.
     */
    public final synchronized void closeStores() {
        int[] storeIds = stores.keyArray();
        for (int i = 0; i < storeIds.length; i++) {
            getStore(storeIds[i]).close();
        }
    }

    /**
     * Retrieve folders from the cache.
     * <p>
     * Note: if refresh==false and m_folders has entries, they will be
     * returned without checking for changes.
     * @param refresh
     * @return
     */
    public final synchronized IntObjectMap getFolders(boolean refresh) {
        if (folders == null) {
            folders = new IntObjectMap();
        }

        // With refresh false, a non-empty cached map is returned without reading the store.
        if (folders.size() == 0 || refresh) {

            IntObjectMap tmpFolders;

            RecordEnumeration enumeration =
                getStore(-2).enumerateRecords();

            tmpFolders = new IntObjectMap(enumeration.numRecords());

            HeaderIndex folder;

            while (enumeration.hasNextElement()) {
                try {
                    // A record that cannot be read is logged and left out; the rest still load.
                    folder = (HeaderIndex)ObjectSerializer
                    .deserialize(enumeration.nextRecord());

                    tmpFolders.put(folder.folderId, folder);

                    log.debug("Folder got:" + folder.getName());

                } catch (InvalidRecordIDException e) {
                    log.error("[AccountDataCache.getFolders]", e);
                } catch (RecordStoreNotOpenException e) {
                    log.error("[AccountDataCache.getFolders]", e);
                } catch (DataException e) {
                    log.error("[AccountDataCache.getFolders]", e);
                } catch (IOException e) {
                    log.error("[AccountDataCache.getFolders]", e);
                } catch (RecordStoreException e) {
                    log.error("[AccountDataCache.getFolders]", e);
                }
            }

            getStore(-2).touch();

            enumeration.destroy();

            folders = sortFolders(tmpFolders);
        }

        return folders;
    }

    /**
     * Sorts the folders by id, placing each folder after its parent.
     *
     * @param folders
     * @return
     */
    private static IntObjectMap sortFolders(IntObjectMap folders) {
        IntObjectMap sorted = new IntObjectMap();
        HeaderIndex next;
        boolean placed;

        Vector vector = new Vector();

        while (folders.size() > 0) {
            /**
             * Find the first folder that does not have an unsorted parent,
             * by walking up the tree from the first folder.
             */
            next = (HeaderIndex)folders.valueAt(0);

            // This picks the first folder that has no parent or whose parent is already placed.
            // When the loop runs out of candidates, the last one tried is taken, so every pass
            // removes one folder and the outer loop ends.
            for (int i = 1;
            	next.parentId != 0
            	&& folders.containsKey(next.parentId)
            	&& i < folders.size()
            	;i++) {
                next = ((HeaderIndex)folders.valueAt(i));
            }

            placed = false;

            /**
             * Now that we have the correct folder, walk the vector
             * until we find the correct location to place it.
             */
            for (int i = 0; i < vector.size(); i++) {
                HeaderIndex thisFolder = (HeaderIndex)vector.elementAt(i);
                // A folder goes before the first placed folder with a larger id, or, for a child,
                // before the first folder whose id is above its parent's. With folders 1, 2, 4 and
                // 5 and no parents, the order is 1, 2, 4, 5.
                if (thisFolder.folderId > next.folderId
                		||
                		(next.parentId != 0
                				&&
                				next.parentId < thisFolder.folderId
                		)
                ){
                    vector.insertElementAt(next, i);
                    placed = true;
                    folders.remove(next.folderId); // remove the placed children.
                    break;
                }
            }

            if (!placed) {
                vector.addElement(next);
                folders.remove(next.folderId); // remove the placed children.
            }
        }

        for (int i = 0; i < vector.size(); i++) {
            next = (HeaderIndex)vector.elementAt(i);
			sorted.put(next.folderId, next);
        }

		return sorted;
    }

    /**
     * Adds a folder to the folder store.
     *
     * Assumes that the folderItem does not yet have a localId,
     * but has a folderId that matches its position in the store.
     */
    private synchronized void addFolder(FolderItem folderItem, boolean createToUpdate, short toUpdate)
            throws RecordStoreFullException {
        HeaderIndex folder = (HeaderIndex)folderItem;

        // The record id is taken before the add so the serialized folder already carries the id
        // addRecord will assign. saveFolder later overwrites that record by this id.
        folder.sequence = (short)getStore(-2).getNextRecordId();
        folder.dirty = false;

        int id = -1;
        try {
            byte[] data = ObjectSerializer.serialize(folder);

            try {
                id = getStore(-2).addRecord(data, 0, data.length);

                // Now create the header and mail stores for this folder/account.
                createFolderStores(folder);

            } catch (RecordStoreFullException e) {
                throw e;
			}
        } catch (IOException e) {
            log.error("Not able to save folder " + folderItem, e);

        } catch (DataException e) {
            log.error("Not able to save folder " + folderItem, e);
        }

        // The folder is registered and given a stub map item even if serialization failed. In that
        // case its key holds -1.
        folders.put(folder.folderId, folder);

        log.debug("FolderAdded creating sync item for that");

        ItemChange itemChange = new ItemChange(folderItem);

        ByteValue itemKey = new ByteValue(id);

        /**
         * CREATE THE STUB SYNC ITEM FOR THIS ITEM.
         * The folder is just registered at this time so that we can track
         * whether or not the change was successful, etc.
         */
        ChangeRecord mapItem = new ChangeRecord(0, folder.folderId, itemKey, null, itemChange.getDataType());
        persistMapItem(mapItem);
        notifyListeners(mapItem, 0);
    }

    /**
     * Creates the header store (with an empty index) and the mail store of a folder.
     */
    private void createFolderStores(HeaderIndex folder) throws RecordStoreFullException {
        PersistentStore headerStore = new PersistentStore(headerStoreKey(folder.folderId), storeTimeoutMs);

        // The empty index becomes record 1 of the new header store, which loadIndex and
        // insertHeader rely on.
        byte[] data  = HeaderIndex.createEmptyIndex();

        headerStore.addRecord(data, 0, data.length);
        // Closed at once: initCache opens the folder's stores through new objects, and the
        // platform record store is shared by name.
        headerStore.close();

        stores.put(                     folder.folderId, headerStore);
        stores.put(folder.folderId + 10000, new PersistentStore(messageStoreKey(folder.folderId), storeTimeoutMs));
    }

    public final synchronized void saveFolder(HeaderIndex folder) {
        PersistentStore folderStore = getStore(-2);

        try {
            byte[] data = ObjectSerializer.serialize(folder);
            folderStore.setRecord(folder.sequence, data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the name of a folder
     * @param folderId
     * @return
     */
    private String getFolderName(int folderId) {
        // Unknown ids give a placeholder name, which is used only in log text.
        if (!folders.containsKey(folderId)) {
            return "Error-" + folderId;
        }

        return ((HeaderIndex)folders.get2(folderId)).getName();
    }

    public final HeaderIndex getFolder(int id) {
        // id is a position in folders, not a folder id.
        return (HeaderIndex)folders.valueAt(id);
    }

    private String headerStoreKey(int folderId) {
        // The name is the account id, an underscore, the folder id and the suffix. Account 3,
        // folder 1 gives "3_1Z7Headers".
        return accountId + "_" + folderId + headersStoreName;
    }

    private String messageStoreKey(int folderId) {
        return accountId + "_" + folderId + messagesStoreName;
    }

    /**
     * Reloads the header index of every folder from its header store.
     */
    public final synchronized void rebuildHeaders() {
        long ms = System.currentTimeMillis();

        int[] keys = folders.keyArray();

        for (int i = 0; i < keys.length; i++) {
            loadIndex((HeaderIndex)folders.get2(keys[i]));
        }

        log.trace("Total header rebuild took " + (System.currentTimeMillis() - ms) + "ms");
    }

    /**
     * Reads the indexing data of a folder into its header index.
     */
    private synchronized void loadIndex(HeaderIndex folder) {
        byte[] data = getStore(folder.folderId).getRecord(1);

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        // The index record is pairs of a short id and a long value, 10 bytes each, with at most
        // 100 pairs. A negative value marks a free id; otherwise the value is the header date.
        int i = 0;
        short id = 0;
        long value = 0;

        try {
            // read the file until we're done reading.
            for (;i < 100; i++) {
                id = dis.readShort();
                value = dis.readLong();

                if (value < 0) {
                    folder.freeHeaderIds.addElement(new Short(id));
                } else {
                    folder.addHeader(value, id);
                }
            }

            // This is reached only when all 100 pairs were read. A shorter record ends in an
            // EOFException and leaves indexOpened false, while the pairs read so far are kept.
            indexOpened = true;
        } catch (IOException e) {
            log.error("ADC.openIndexingData, Count:" + i + " id:" + id, e);

            indexOpened = false;
        }
    }

    //-----------------------------------------------------
    // Z7 INTEGRATION AND SYNCHRONIZATION
    //-----------------------------------------------------

    private synchronized void rebuildSyncCache() {
        PersistentStore txStore = getStore(-3);

        /**
         * Get the SyncTransaction Id...
         * if it fails then it is set to -1.
         */
        try {
            // An unreadable record 1 restarts the counter at -1.
            currentSyncId = ByteUtils.readInt(txStore.getRecord(1), 0);
        } catch (Exception e) {
            log.error("ADC.rebuildSyncCache FAILED to read the stored sync id", e);
            currentSyncId = -1;
        }

        syncCache = new ContextMap();

        IntObjectMap txLog = null;

        try {
            byte[] data = txStore.getRecord(2);
            // clearTxLog empties record 2; getRecord gives an empty record as null, read here as an empty log.
            if (data != null) {
                txLog = (IntObjectMap) ObjectSerializer.deserialize(data);
            }
        } catch (Exception e) {
            log.error("ADC.rebuildSyncCache FAILED to read the Sync Tx Log", e);
        }

        if (txLog == null) {
            txLog = new IntObjectMap();
        }

        syncCache.put("tx_logs", txLog);

        log.trace("[SYNC] Rebuilding sync cache...");

        PersistentStore store = getStore(-1);
        RecordEnumeration re = store.enumerateRecords();

        if (re != null) {
            try {
                // An exception on one record ends the loop, so later map items are not loaded.
                while (re.hasNextElement()) {
                    byte[] data = re.nextRecord();

                    ChangeRecord record = (ChangeRecord)ObjectSerializer.deserialize(data);

                    // Both maps hold the same items and must be changed together on every add,
                    // update and delete.
                    mapItemsBySyncId.put(new Integer(record.getSlot()), record);
                    mapItemsByKey.put(record.getValue(), record);
                }

            } catch (InvalidRecordIDException e) {
                log.error("ADC.rebuildSyncCache ", e);
            } catch (RecordStoreNotOpenException e) {
                log.error("ADC.rebuildSyncCache ", e);
            } catch (RecordStoreException e) {
                log.error("ADC.rebuildSyncCache ", e);
            } catch (DataException e) {
                log.error("ADC.rebuildSyncCache ", e);
            } catch (IOException e) {
                log.error("ADC.rebuildSyncCache ", e);
            }
            re.destroy();
        }

        store.touch();

        log.debug(mapItemsByKey.size() + " items in sync cache");
    }

    /**
     * On failure the item stays only in memory and is gone after the next rebuildSyncCache.
     */
    private synchronized void persistMapItem(ChangeRecord mapItem) {
        PersistentStore store = (PersistentStore)stores.get2(-1);

        try {
            byte[] data = ObjectSerializer.serialize(mapItem);
            store.addRecord(data, 0, data.length);

        } catch (IOException e) { return;
        } catch (DataException e) { return;
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Z7FolderStoreInterface Methods
    ///////////////////////////////////////////////////////////////////////////

    public final short getFolderId(int index) {
        return ((HeaderIndex)folders.valueAt(index)).folderId;
    }

    /**
     * Retrieving headers always blocks for a little while, as at least
     * one entry must be read but several could be done.
     * @param headers : An array of MailSummary objects of size window
     * 					This method fills in the destination array with headers starting at window
     * 					according to the ordering of the HeaderIndex object of the folder at folderIndex
     * @param window
     * @param folderIndex
     * @param force
     * @return the filled copy of headers
     */
    public final MailSummary[] getHeaders(MailSummary[] headers,
			int window, int folderIndex, boolean force) {
        short folderId = getFolderId(folderIndex);
		HeaderIndex hi = (HeaderIndex)folders.get2(folderId);
    	MailSummary[] sublist = new MailSummary[headers.length];
		account.clearPendingUpdates();
		if (!force){

			// windowStart is one value for the whole account, not per folder. Without force, the
			// previous window is reused even if it came from another folder. For example, moving
			// from window 0 to 3 with 10 slots copies headers[3..9] into slots 0..6, and only
			// slots 7..9 are read below. The shift must be smaller than headers.length, or
			// arraycopy gets a negative length.
			if (windowStart < window){
				// Append to the header list
				System.arraycopy(headers, (window - windowStart), sublist, 0, (sublist.length - (window - windowStart)));
			} else if (windowStart > window){
				// Copy into the header list
				System.arraycopy(headers, 0, sublist, (windowStart - window), (sublist.length - (windowStart - window)));
			} else if (headers[0] != null) {
				// Same position, just send back the same list
				return headers;
			}
		}

		// i walks index positions while i - skipped is the next free slot. Synced (deleted)
		// headers are skipped so later headers close the gap. Positions with id -1 leave their
		// slot as is.
		for (int i = 0, skipped = 0; (i - skipped) < sublist.length; i++) {
			short headerId = hi.getHeaderId(i + window);

			if (headerId == -1) {
				continue;
			} else if (sublist[i - skipped] == null) {
				MailSummary hdr = readHeader(headerId, folderId);
				if (!hdr.deletePending) {
					sublist[i - skipped] = hdr;
				} else {
					skipped++;
				}
			}
		}

		windowStart = window;

		return sublist;
	}

	public final MailMessage getMail(int mailId, int folderId) {
        MailMessage message = null;
        int storeId = folderId + 10000;

        log.debug("[ADC] getting mail from " + getStore(storeId).getName()
                + " with id "+mailId);

        try {
            // A missing body record returns null; a body that cannot be read also returns null
            // after logging.
            byte[] data = getStore(storeId).getRecord(mailId);

            if (data == null) {
                return null;
            }
            message = (MailMessage)ObjectSerializer.deserialize(data);
        } catch (DataException e) {
            log.error("Couldn't get mail from records localId=" + mailId + " folderId=" + folderId, e);

        } catch (IOException e) {
            log.error("Couldn't get mail from records localId=" + mailId + " folderId=" + folderId, e);
        }

        return message;
    }

	/**
	 * Used to generate sub mail item on sync status update.  Also update the header mapItem
	 * @param mapItem
	 * @param h
	 * @param m
	 */
	public final synchronized void updateMail(ChangeRecord mapItem,
			MailSummary h, MailMessage m) throws RecordStoreFullException {
		// Folder 4 mails skip the map item update; only their body and header are written.
		if (h.folderId != 4){
			updateMapItem(mapItem);
		}

		writeMail(h, m);
        updateHeader(h);
	}

    private synchronized void writeMail(MailSummary h, MailMessage m) throws RecordStoreFullException {
    	int folderId = h.folderId + 10000;

    	try {
            byte[] data = ObjectSerializer.serialize(m);

            try {
                getStore(folderId).setRecord(h.mailId, data, 0, data.length);

            } catch (RecordStoreFullException e) {
                throw e;
			}
            this.log.info("Mail updated at id:"+h.mailId+" store:"+folderId+" delete:"+h.deletePending);
        } catch (IOException e) {
            this.log.error("Couldn't set header data to headerstore", e);

        } catch (DataException e) {
            this.log.error("Couldn't set header data to headerstore", e);
        }
    }

    public final synchronized void saveNewMail(MailSummary h, MailMessage m) throws RecordStoreFullException {
        m.setDeliveryTime(new Date(System.currentTimeMillis()));
        m.setSender(new MailAddress(1, this.account.accountKey, "", 1));
        // Folder 2 mail is stored through addItem and then sent or queued. It never reaches
        // saveMail below directly.
        if (h.folderId == 2) {// an outbox message, need to send the mail
            try {
                ByteValue[] folderKeys = new ByteValue[1];

                if (ValueType.isPlain(getItemKey(2, folderKeys))) {
                    Payload[] refItem = new Payload[1];
                    BooleanField[] mapData = new BooleanField[1];

                    if (ValueType.isPlain(addItem(folderKeys[0], m, refItem, mapData))) {
                        ByteValue templateKey = folderKeys[0];
                        Payload itemKey = refItem[0];
                        BooleanField unread = mapData[0];

                        // The add is queued instead of sent when there is no connection, while the
                        // account is in state 4 (set when a relogin starts) or 8 (where relogin is
                        // refused), or while the sync task has outgoing work.
                        if (!Z7Socrates.getInstance().getPoller().isConnected(false)
                                || this.account.errorCode == 4
                                || this.account.errorCode == 8
                                || isSyncActive()) {
                            PersistentStore store = getStore(-4);

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(baos);

                            // Pending add layout: type byte 1, a serialized Integer(0) marker, the
                            // folder key, the item key and the unread flag. onShow reads them back
                            // in exactly this order.
                            dos.writeByte(1);
                            ObjectSerializer.writeObject( dos, new Integer(0));
                            templateKey.write(dos);
                            itemKey.write(dos);
                            unread.writeTo(dos);

                            byte[] data = baos.toByteArray();
                            store.addRecord(data, 0, data.length);

                            startPendingTxTask();

                            log.debug("Sync task is currently active, persisting and submitting task to process Pending TX.");
                            return;
                        }

                        this.sendItemAdd(templateKey, itemKey, unread);
                    } else {
                        throw new RecordStoreFullException("Outbox item not saved");
                    }
                }
                return;
            } catch (RecordStoreFullException e) {
                throw e;
            } catch (Exception e) {
                this.log.error("[AccountDataCache.saveNewMail]", e);
                return;
            }
        }

        saveMail(m, h);
    }

    private boolean ensureRoom(MailMessage message){
        int folderId = message.getInt(Keys.FOLDER_ID, -1);
        HeaderIndex folder = (HeaderIndex)folders.get2(folderId);
        // A full folder rejects a mail older than all it holds. Otherwise the oldest mail is
        // deleted to free an index slot.
        if(folder.freeHeaderIds.isEmpty()){ //no space
            if(folder.isFullAndOlder(message.getDeliveryTime().getTime())){
                return false;
            }
            short oldest = folder.getOldestHeaderId();
            try {
                // Remove this message!
                this.log.trace("[ADC] Making room for newer message (" +
                        folder.folderId + "," + oldest + ")");
                this.deleteMailLocal(folder.folderId, oldest);

            } catch (Exception e) {
                e.printStackTrace();
                this.log.error("[ADC] Error deleting local mail(" +
                        folder.folderId + "," + oldest + "):" + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Saves a mail message and its corresponding summary, possibly deleting another
     * message to make space if allowed
     * @param message
     * @param summary
     * @return
     */
    private synchronized int saveMail(MailMessage message, MailSummary summary) throws RecordStoreFullException {
        ItemChange timestamp = new ItemChange(message);
        short folderId = (short)timestamp.getParentId();

        this.log.trace("[ADC] Saving mail to folder " + getFolderName(folderId));

        MailSummary header = null;

        try {
            PersistentStore messageStore = getStore(folderId + 10000);
            short msgLocalId = -1;
            boolean messageSaved = false;

            // Create the message in the folder store and get the localId
            try {
                // Save the message body in the message store.
                byte[] data = ObjectSerializer.serialize(message);

                // The body is stored first because the header stores its record id as mailId.
                msgLocalId = (short)messageStore.addRecord(data, 0, data.length);

                this.log.debug("[ADC] Message saved to folder:" + getFolderName(folderId) +
                        " store:" + messageStore.getName() + " id:" + msgLocalId);
                messageSaved = true;

                // Save the header in the header store with the localId saved
                header = new MailSummary(message, msgLocalId, (short)-1);

                // Read states 1 and 2 mark the header read. State 3 keeps it unread and sets the
                // flag.
                if (message.getReadState() != 1
                		&& message.getReadState() != 2){
                    if (message.getReadState() == 3){
                        header.forwarded = true;
                    }
                } else {
                    header.replied = true;
                }
                header.deletePending = false;
                if (summary != null){
                    header.sourceLocalId = summary.sourceLocalId;
                    header.sourceFolderId = summary.sourceFolderId;
                    header.type = summary.type;
                }

                // Saves our index file.
                this.insertHeader(header);

                // Now update the owning screen, only if we're looking at the new folder!
                MailListScreen listener;
                // Selects the first row only when the visible list is this account's folder and
                // this mail is the only record in its store.
                if (Z7Socrates.getCurrentScreen() instanceof MailListScreen
                        && (listener = (MailListScreen)Z7Socrates.getCurrentScreen()).currentAccount() == this.account
                        && ((HeaderIndex)folders.valueAt(listener.folderKey)).folderId == header.folderId
                        && messageStore.getNumRecords() == 1
                ) {
                    ((MailListScreen)Z7Socrates.getCurrentScreen()).onEnter(0);
                }

            } catch (RecordStoreFullException e) {
                // The body is removed only if it was actually written, so a full store never
                // leaves a body without a header.
                if (messageSaved) {
                    // Couldn't save the header so delete the record.
                    this.log.warn("Couldn't save header, message body deleted as well");
                    messageStore.deleteRecord(msgLocalId);
                }
                throw e;
            }
        } catch (IOException e) {
            this.log.error("Couldn't save mail data to headerstore", e);

        } catch (DataException e) {
            this.log.error("Couldn't save mail data to headerstore", e);
        }

        // Only unread mail arriving in folder 1 raises the account's new-mail flag.
        if (header.folderId == 1 &&
                header.unread){
            this.account.refreshFlag = true;
        }

        // header stays null if serialization failed above, so this line needs the save to have
        // succeeded.
        return header.localId;
    }

    /**
     * Adds the header in the header store and the index
     * @param h
     */
    private synchronized void insertHeader(MailSummary h) throws RecordStoreFullException {
        HeaderIndex fldrIndex = (HeaderIndex)folders.get2(h.folderId);

        if(h.unread){
            fldrIndex.acquire();
            this.saveFolder(fldrIndex);
        }

        /** If the number of messages is not below the maximum then we should
         *  make room by deleting the oldest message, but only if it's
         *  older than this one.
         */
        PersistentStore headerStore = getStore(fldrIndex.folderId);

        this.log.trace("[ADC] Saving Header...");

        if (fldrIndex.freeHeaderIds.isEmpty()) {
            // A full folder rejects a header older than everything it holds, rather than evicting
            // a newer one.
            if(fldrIndex.isFullAndOlder(h.date.getTime())){
                if(h.unread){
                    fldrIndex.release();
                    this.saveFolder(fldrIndex);
                }
                throw new RecordStoreFullException("Not saving, too many items in store and they are all newer");
            }

            short oldest = fldrIndex.getOldestHeaderId();
            try {
                // Remove this message!
                this.log.debug("[ADC] Making room for newer message (" +
                        fldrIndex.folderId + "," + oldest + ")");
                this.deleteMailLocal(fldrIndex.folderId, oldest);
            } catch (Exception e) {
                e.printStackTrace();
                this.log.error("Error deleting local mail(" +
                        fldrIndex.folderId + "," + oldest + "):" + e.getMessage());
            }
        }

        try {
            // freeIds must be non-empty at this point; the room-making step above is what refills
            // it when the folder is full.
            h.localId = ((Short)fldrIndex.freeHeaderIds.elementAt(0)).shortValue();

            byte[] data = ObjectSerializer.serialize(h);

            byte[] indexValue;
            int nextRecordId = headerStore.getNextRecordId();

            // Record ids are handed out in sequence, so an id equal to the next record id has no
            // record yet and must be added. Any smaller id is overwritten in place.
            if (nextRecordId == h.localId) {
                // There is no record for this so just add it and size the index.
                headerStore.addRecord(data, 0, data.length);

                fldrIndex.freeHeaderIds.removeElement(new Short(h.localId));
                indexValue = fldrIndex.addHeader(h.date.getTime(), h.localId);

            } else {
                headerStore.setRecord(h.localId, data, 0, data.length);

                fldrIndex.freeHeaderIds.removeElement(new Short(h.localId));
                indexValue = fldrIndex.addHeader(h.date.getTime(), h.localId);
            }

            data = indexValue;

            // Record 1 of every header store is the folder index. Header records therefore never
            // use id 1.
            headerStore.setRecord(1, data, 0, data.length);

            if(h.folderId == 1 &&
                   h.unread){
                this.account.addPendingUpdate(h.folderId, h.localId);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (DataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a mail message from one folder to another, updating all stores/indexes as necessary.
     * @param mail
     * @param toFolderId
     */
    public final synchronized void moveMail(final MailSummary mail, final short toFolderId)
            throws RecordStoreFullException {

        if(toFolderId == mail.folderId){
            return;
        }
        short oldFolderId = mail.folderId;
        int oldMailStoreId = mail.folderId + 10000;

        mail.type = 6;

        this.log.debug("Moving mail "+oldMailStoreId + "->" + (toFolderId + 10000));
        this.log.debug("Moving header "+oldFolderId + "->" + toFolderId);

        MailMessage message = getMail(mail.mailId, mail.folderId);

        ItemChange cat = new ItemChange(message);

        cat.setParentId(toFolderId); //reset the folder
        message.putAll(cat);
        // The copy is saved before the original is deleted. A failure while saving therefore
        // leaves the mail in its old folder. A failure while deleting is only printed, and both
        // copies remain.
        saveMail(message, null);

        this.log.debug("mapsize:" + message.size());

        try {
            this.deleteMailLocal(mail.folderId, mail.localId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the header of a map item whose key is a mail key.
     * @param mapItem
     * @return
     */
    public final MailSummary getHeaderByItem(ChangeRecord mapItem){
        if(mapItem.getValue() instanceof MailItemKey){
            MailItemKey mailId = (MailItemKey)mapItem.getValue();
            return readHeader(mailId.nativeId, mapItem.getKey());
        }
        return null;
    }

    /**
     * Gets the mail header at the given position in the folder at the given index.
     * @param position
     * @param folderId
     * @return
     */
    public final MailSummary getHeader(int position, int folderId){
        // folderId here is a position in folders, as valueAt takes. The folder id comes from the
        // HeaderIndex at that position.
        HeaderIndex hi = (HeaderIndex)folders.valueAt(folderId);
        return readHeader(hi.getHeaderId(position), hi.folderId);
    }

    /**
     * Reads an individual header.
     * @param localId
     * @param folderId
     * @return
     */
    public final MailSummary readHeader(int localId, int folderId) {
        byte[] data = getStore(folderId).getRecord(localId);

        try {
            return (MailSummary)ObjectSerializer.deserialize(data);
        } catch (DataException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Prunes old messages from the cache.
     */
    public final void pruneOldMessages(){
        // The long literals keep the product out of int range. For example, 30 days is
        // 2,592,000,000 ms, which is more than Integer.MAX_VALUE (2,147,483,647).
        long oldest = System.currentTimeMillis() - this.account.serviceSettings.keepDays * 24L * 3600000L;
        long valI;

        MailSummary h;

        int count = 0;

        this.log.debug("PRUNING OLD MESSAGES...");
        for (int i = 0; i < this.folders.size(); i++){
            HeaderIndex hi = (HeaderIndex)this.folders.valueAt(i);
            this.log.debug("CHECKING OLD MAIL:"+hi.getName() + " " + hi.timestamps.size());

            // j advances only when nothing is removed, because a delete shrinks headerDates and
            // moves the next entry into slot j. This relies on headerDates positions matching
            // getHeader positions.
            for (int j = 0; j < hi.timestamps.size(); ){
                valI = ((Long)hi.timestamps.elementAt(j)).longValue();
                if (valI < oldest){
                    h = getHeader(j, i);
                    // If its delete is not pending then go ahead and remove it...
                    if (!h.deletePending){
                        this.log.debug("REMOVING OLD MAIL:"+h.addressLine+" DATE:"+new Date(valI));
                        try {
                            MailItemKey mlid = new MailItemKey(h.localId, h.folderId, -1);
                            ByteValue fid = new ByteValue(h.folderId);

                            this.account.getSyncTask().pruneItem(fid, mlid);

                            deleteMailLocal(h.folderId, h.localId);
                            count++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            j++;
                        }
                    } else {
                        j++;
                    }
                } else {
                    j++;
                }

                // Allow prune to run at a lower i/o priority...
                try {
                    // This runs once per loop pass, including passes that remove a message, so
                    // pruning a large folder takes at least half a second per entry.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        this.log.debug("Removed " + count + " old messages");
    }

    /**
     * Deletes a mail message.  If possible, the delete happens on the server.  Otherwise
     * the delete is persisted and sent to the server later.
     *
     * @param h
     */
    public final void deleteMail(MailSummary h){
    	try {
            // A map item means the server knows this mail. Only then is the delete sent or queued.
            if (ValueType.isPlain(this.getMapItem(h.getItemKey(), new ChangeRecord[1]))){

                // Marking the header deletePending hides it from getHeaders at once, even when the
                // real delete is deferred.
                h.deletePending = true;

                boolean doLocalDelete;

                if (Z7Socrates.getInstance().getPoller().isConnected(false)
                    && this.account.errorCode != 4
                    && this.account.errorCode != 8
                    && !isSyncActive()) {

                    this.sendHeaderDelete(h);
                    doLocalDelete = true;

                } else {
                    PersistentStore store = this.getStore(-4);

                    // Pending delete layout, 9 bytes: type 0, localId as an int at offset 1,
                    // folderId as an int at offset 5.
                    byte[] data = new byte[9];
                    data[0] = 0; // 0 = delete
                    ByteUtils.writeInt(h.localId, data, 1);
                    ByteUtils.writeInt(h.folderId, data, 5);

                    store.addRecord(data, 0, data.length);

                    startPendingTxTask();

                    log.debug("Sync task is currently active, persisting and submitting task to process Pending TX.");
                    doLocalDelete = false;
                }

                if (doLocalDelete){
                    this.deleteMailLocal(h.folderId, h.localId);
                    return;
                }
                // In the deferred case only the hidden header is saved. The body and index entry
                // stay until onShow replays the delete.
                this.saveHeader(h);
                return;
            }
            // Without a map item the delete is local only for every folder. For folder 1 a warning
            // is logged first.
            if(h.folderId != 1){
                this.deleteMailLocal(h.folderId, h.localId);
                return;
            }
        	this.log.warn("[AccountDataCache.deleteMail] Delete failed FORCING, h.m_localId=" + h.localId +  "h.m_folderId=" + h.folderId);
            // Force delete for inbox only!
        	this.deleteMailLocal(h.folderId, h.localId);
    	} catch (Exception e) {
            this.log.error("[AccountDataCache.deleteMail]", e);
    	}
    }

    public final void deleteMailLocal(int folderId, int localId){
        this.log.debug("[ADC] deleteMailLocal(" + folderId + "," + localId + ")");
        MailSummary s = this.readHeader(localId, folderId);
        HeaderIndex folder = (HeaderIndex)folders.get2(folderId);
        int mailStoreId = folderId + 10000;

        // The header is marked and saved before the map item, index entry and body are removed, so
        // a failure partway leaves it hidden rather than visible.
        s.deletePending = true;
        if(s.unread){
            folder.release();
            saveFolder(folder);
        }

        saveHeader(s);

        // Initialize the keys.
        MailItemKey mailId = new MailItemKey(s.localId, s.folderId, -1);
        ChangeRecord mapItem = (ChangeRecord)this.mapItemsByKey.get(mailId);
        if(mapItem != null){
            deleteMapItem(mapItem.getSlot());
        }

        removeHeader(s);

        log.debug("Deleting Header:" + s.localId + " MLID:" + s.mailId + " MailStore:" + mailStoreId);
        getStore(mailStoreId).deleteRecord(s.mailId);
        MailAccount execAccount = Z7Socrates.getInstance().appModel.getCurrentAccount();
        // The counters are lowered only when another account is active. newMessageCount is used
        // first. messageCount is lowered only from 0 or above, so it can reach -1 but never go
        // lower.
        if(execAccount != this.account){ //message came from another account, need to reset current account too
            if (this.account.sequence > 0) {
                --this.account.sequence;
            } else if (this.account.accountIndex > -1) {
                --this.account.accountIndex;
            }
        }
        this.account.removePendingUpdate(s.folderId, s.localId);

        // When a map item existed, deleteMapItem already notified listeners with action 1.
        if (mapItem == null){
            this.notifyListeners(null, 1);
        }
    }

    /**
     * This method is used to get space in the message store ahead of the message
     * storing operation, since trying to free up space on a full message store
     * will fail due to not being able to get the storage lock (held by the MailStore
     * which called this method).
     *
     * The message store must have 2K bytes of free space available.
     */
    public final synchronized void ensureFreeSpace() {
        // Each step runs only if the folder store still has under 2048 bytes free. The steps grow
        // harsher in turn: clear the log, prune old mail, then delete every live Sent message.
        if (getStore(-2).getSizeAvailable() < 2048) {
            LogViewer.getDefault().clearLog();
        }

        if (getStore(-2).getSizeAvailable() < 2048) {
            this.pruneOldMessages();
        }

        if (getStore(-2).getSizeAvailable() < 2048) {
            // Delete the synced-off mails of the Sent folder
            HeaderIndex fldrIndex = (HeaderIndex)folders.get2(5);
            MailSummary hi;

            // get2 above looks folder 5 up by id, but getHeader needs its position in folders, so
            // the position is searched separately.
            short folderIndex = -1;
            for (short i = 0; i < folders.size(); i++) {
                if (((HeaderIndex)folders.valueAt(i)).folderId == 5) {
                    folderIndex = i;
                    break;
                }
            }
            if (folderIndex == -1){
        	    this.log.warn("Invalid folderId:" + 5);
            }

        	// i advances only past headers whose delete is already pending, because deleting shifts
        	// the next header into slot i.
        	for (int i = 0; i < fldrIndex.timestamps.size();){
                hi = getHeader(i, folderIndex);
                if (!hi.deletePending){
                    try {
        		        this.deleteMailLocal(hi.folderId, hi.localId);
        		    } catch (Exception e) {
        		        e.printStackTrace();
        		    }
        	    } else {
                    i++;
                }
        	}
        }

        if (getStore(-2).getSizeAvailable() < 2048) {
            this.log.warn("Still not enough space, requested:2048");
        }
    }

    public final synchronized ChangeRecord findMapItem(MailSummary h){
        MailItemKey itemKey = h.getItemKey();
        ChangeRecord[] tmp = new ChangeRecord[1];
        this.getMapItem(itemKey, tmp);
        return tmp[0];
    }

    ///////////////////////////////////////////////////////////////////////////
    // End Z7FolderStoreInterface Methods
    ///////////////////////////////////////////////////////////////////////////

    public final void updateHeader(final MailSummary h){
        this.saveHeader(h);
        MailItemKey itemKey = h.getItemKey();

        // Do an update in the map.
        ChangeRecord mapItem = findMapItem(h);

        if(mapItem != null){
            this.log.debug("[AccountDataCache.updateHeader] mail identidier= [" + itemKey +
                    "] map item " + CommonUtils.describeFolder(mapItem));
            boolean unreadValue = h.unread;
            this.log.debug("new message unread= " + unreadValue);

            BooleanField unread = new BooleanField(unreadValue);

            // This compares object references, and the BooleanField is created just above.
            if(mapItem.getDescriptor() != unread){
                try {
                    if (Z7Socrates.getInstance().getPoller().isConnected(false)
                        && this.account.errorCode != 4
                        && this.account.errorCode != 8
                        && !this.isSyncActive()
                    ){
                        this.sendHeaderUpdate(h);
                    } else {
                        PersistentStore store = this.getStore(-4);

                        // Pending update layout, 10 bytes: type 2, localId at offset 1, folderId
                        // at offset 5, and byte 9 set to 1 when the header is unread.
                        byte[] data = new byte[10];

                        data[0] = 2; // 2 = Header Update
                        ByteUtils.writeInt(h.localId, data, 1);
                        ByteUtils.writeInt(h.folderId, data, 5);
                        data[9] = (byte)(h.unread ? 1 : 0);

                        store.addRecord(data, 0, data.length);

                        this.startPendingTxTask();

                        log.debug("Sync task is currently active, persisting and submitting task to process Pending TX.");
                    }

                } catch (Exception e) {
                    this.log.error("[AccountDataCache.updateHeader]", e);
                }
            }

            this.notifyListeners(mapItem, 2);
        }
    }

    /**
     * Saves the header at its localId position in the folder's header store.
     * @param h
     */
    public final void saveHeader(MailSummary h) {
        // Once the header is read, it no longer needs a pending update.
        if(!h.unread){
            this.account.removePendingUpdate(h.folderId, h.localId);
        }
        short id = h.localId;
        short folderId = h.folderId;

        try {
            byte[] data = ObjectSerializer.serialize(h);

            try {
               // A full store is logged as an error, and the message below is logged only when the
               // write succeeded.
               getStore(folderId).setRecord(id, data, 0, data.length);

            } catch (RecordStoreFullException e) {
                this.log.error("Couldn't set header data to headerstore", e);
                return;
    		}
            this.log.debug("[ADC] Header updated at id:" + id +
                    " store:" + folderId + " delete:" + h.deletePending);

        } catch (IOException e) {
            this.log.error("Couldn't set header data to headerstore", e);

        } catch (DataException e) {
            this.log.error("Couldn't set header data to headerstore", e);
        }
    }

    /**
     * Removes the header from the index and saves the index.
     * @param h
     */
    private synchronized void removeHeader(MailSummary h) {
        HeaderIndex folder = (HeaderIndex)folders.get2(h.folderId);
        // The index returned by HeaderIndex is written back over record 1 of the folder's header
        // store.
        byte[] value = folder.removeHeader(h.date.getTime(), h.localId);

        try {
            getStore(h.folderId).setRecord(1, value, 0, value.length);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
    }

    public final void addListener(MailListScreen listener) {
        if (!this.listeners.contains(listener)) {
            this.listeners.addElement(listener);
        }
    }

    /**
     * Actions used in this class: 0 for add, 1 for delete, 2 for update. A null mapItem is passed
     * for local-only deletes.
     */
    private void notifyListeners(ChangeRecord mapItem, int action) {
        if (mapItem == null){
            this.log.debug("Notifying with null syncMapItem!");
        } else {
            this.log.debug("Notifying listeners" + mapItem.getClass().getName());
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            MailListScreen l = (MailListScreen)this.listeners.elementAt(i);
            l.onItemChanged(this.accountId, mapItem, action);
        }
    }

///////////////////////////////////////////////////////////////////////////
// Begin ContentHandler methods
///////////////////////////////////////////////////////////////////////////

    /**
     * Not used for mail; only logs the request.
     */
    public final ValueType addFolderRequest(FolderItem item) {
        this.log.debug("TODO [Z7SyncDataStore.addFolder] " + item);

        return ValueType.NULL_CODE;
    }

    /**
     * Saves a mail item delivered for the given folder.
     */
    public final ValueType addItem(ConditionalAction folder, SyncItem item,
            Payload[] syncItemKey, BooleanField[] changeNo) {

        // A null item still returns NULL_CODE and leaves both output arrays unset.
        if (item != null){
            MailMessage payload = new MailMessage(item);
            ByteValue folderId = (ByteValue)folder;
            int id = folderId.value;

            try {
                // ensureRoom and saveMail both read the folder from this attribute, so it must be
                // set first.
                payload.put(Keys.FOLDER_ID, new Integer(id));

                // A full folder whose mails are all newer refuses the item with CODE_1_4.
                if(!this.ensureRoom(payload)){
                    return ValueType.CODE_1_4;
                }
                int localId = this.saveMail(payload, null);
                int syncId = this.getStore(-1).getNextRecordId();

                // This is a MailItemKey so it can be lifted from the handset.
                syncItemKey[0] = new MailItemKey(localId, id, syncId);
                changeNo[0] = new BooleanField(payload.isUnread());

                this.log.trace("[ADC] addItem() saved mail item " + syncItemKey[0]);
            } catch (Exception e) {
                this.log.error("[ADC.addItem] returning Z7_E_FAIL", e);
                // CODE_1_5 is returned for any exception in this method.
                return ValueType.CODE_1_5;
            }
        }

        return ValueType.NULL_CODE;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listener methods
    ///////////////////////////////////////////////////////////////////////////

    public final void onPackageDeliveryNotification(
            short packageType,
        Object token,
            ValueType deliveryStatus) {
        this.log.trace("[AccountDataCache:packageDataDeliveryNotification] token = "
                + token + " Error " + deliveryStatus
                + " reason code:" + ValueType.getByte(deliveryStatus) +
                " Package type = " + packageType);

        // For package types other than 1 and 8, an error only affects the connection state and,
        // for status 25, login. Such errors never reach the nack counter.
        if (packageType != 1
                && packageType != 8
                && ValueType.isFlagged(deliveryStatus))
        {
            if (this.account.connectionState == 1){
                this.account.setConnectionState((byte)3);
            }
            byte statusCode = ValueType.getByte(deliveryStatus);
            if (statusCode == 25){
                // No relogin is attempted in state 8 or while a request is pending. Otherwise the
                // account moves to state 4 and a AccountSetupScreen starts.
                if (this.account.errorCode == 8){
                    this.log.debug("RELOGIN NOT POSSIBLE");
                    return;
                }
                if (!this.account.isRequestPending()){
                    this.account.setAccountState((byte)4);
                    Z7Socrates.showScreen(new AccountSetupScreen(this.account.callback, this.account));
                }
            }
            this.log.trace("Processing relogin?" + this.account.isRequestPending());
            return;
        }

        if (ValueType.isFlagged(deliveryStatus)){ //If an error occured
            byte statusCode = ValueType.getByte(deliveryStatus);
            if (ValueType.isExtended(deliveryStatus)){
                if (statusCode != 16 && statusCode != 19 && statusCode != 18
                        && statusCode != 24 && statusCode != 21) {
                    this.log.warn("Unknown nack reason code " + statusCode
                            + " received in packageDataDeliveryNotification");
                }
                switch (statusCode){
                    case 19:
                        CommandCanvas.removeClosedPopups();
                        CommandCanvas.pushPopup(
                                new Dialog(
                                    Strings.getErrorText(EventCode.Code107),
                                    1024));
                        break;
                    default:
                        break;
                }
                // nackCount starts at -1, so the first six consecutive extended errors only count
                // up to 5. The seventh shows the popup and resets the count.
                if (this.nackCount < maxNackCount) {
                    this.nackCount++;
                    return;
                }
                Hashtable data = new Hashtable();
                data.put("{0}", this.account.accountName);
                CommandCanvas.pushPopup(
                		new Dialog(
                			Strings.getErrorText(EventCode.Code106),
    						1024
    				));

                this.nackCount = -1;
                return;
            }
        }

        // A flagged status that is not extended also ends up here and resets the count.
        this.log.trace("SEND SUCCESSFUL");
        this.nackCount = -1;
    }

    public final int getNackCount(){
        return this.nackCount;
    }

    public final ValueType noOp() {
        return ValueType.NULL_CODE;
    }

    public final void dataDeliveryPending(Object token) {
        this.log.debug("[Z7SyncDataStore.dataDeliveryPending] token = "
                + token);
    }

    /**
     * Not valid for email since the UI doesn't delete folders on the service.
     */
    public final ValueType deleteFolder(ConditionalAction folder) {
        this.log.debug("TODO [Z7SyncDataStore.deleteFolder] "
                + folder);

        return ValueType.RAW_1_1;
    }

    /**
     * Deletes the item locally.
     *
     * @param folder
     * @param item
     */
    public final ValueType deleteItem(ConditionalAction folder, Payload item) {
        int fId = ((ByteValue)folder).value;
        int mId = ((MailItemKey)item).nativeId;

        this.log.debug("[Z7SyncDataStore.deleteItem] folder = "
                + fId + " native id " + mId);

        // Purely a local delete at this point.
        try {
            this.deleteMailLocal(fId, mId);
        } catch (Exception e) {
            this.log.error("[ADC.deleteItem] returning Z7_E_FAIL", e);
            return ValueType.CODE_1_5;
        }

        return ValueType.NULL_CODE;
    }

    public final ValueType refreshAllFolders() {
        return ValueType.NULL_CODE;
    }

    public final ValueType syncFolders() {
        return ValueType.NULL_CODE;
    }

    public final ValueType getItemTemplate(ConditionalAction folder, Payload item) {
        int folderId = ((ByteValue)folder).value;
        this.log.debug("TODO [Z7SyncDataStore.getItem, template] folder = "
                + getFolderName(folderId) + " item id " + item);

        return ValueType.NULL_CODE;
    }

    /**
     * Returns the mail of an item, uploading its local file attachments first.
     */
    public final ValueType getItem(ConditionalAction folder, Payload item,
            SyncItem[] itemTemplate) {

        int folderId = ((ByteValue)folder).value;
        MailItemKey mailId = (MailItemKey)item;

        this.log.trace("[Z7SyncDataStore.getItem] folder = "
                + getFolderName(folderId) + " item id " + item);

        /** Retrieve the header from the header store */
        MailSummary hdr = readHeader(mailId.nativeId, folderId);

        this.log.trace("[Z7SyncDataStore.getItem] found header subject = " + hdr.addressLine);

        SyncItem mail = getMail(hdr.mailId, hdr.folderId);
        if(mail == null){
            return ValueType.E_NOT_FOUND;
        }
        ObjectList attachments = mail.getAttachmentList();
        int count = 0;
        if(attachments != null){
            count = attachments.items.size();
        }
        Vector partialUploads = new Vector();

        for(int i = 0; i < count; i++){
            IntObjectMap part = (IntObjectMap)attachments.get(i);
            IntObjectMap data = part;
            String filename = part.getStringOr(Keys.FILE_NAME, null);
            if(filename.startsWith("file:")){ //attachment must be uploaded
                partialUploads.addElement(new SyncAttachment(data));
                data.put(Keys.CONTENT, null);
                String name = filename.substring(filename.lastIndexOf('/') + 1);
                data.put(Keys.FILE_NAME, name);
            }
        }

        if (partialUploads.size() > 0){
            AttachmentTransfer transfer;

            transfer = new AttachmentTransfer(hdr, Z7Socrates.getCurrentScreen(), this.account);

            transfer.setAttachments(partialUploads);

            this.log.trace("Attachment list set");
            try {
                transfer.startUpload();
            } catch (IOException e) {
                Displayable cur = Z7Socrates.getCurrentScreen();
                if(cur instanceof CommandCanvas){
                    CommandCanvas.pushPopup(
                        new Dialog(Strings.get("uploadError"), 1024));
                }
                this.log.error("Upload expception retunring Z7_E_FAIL", e);
                return ValueType.CODE_1_5;
            }
        }

        if (mail != null) {
            this.log.trace("[Z7SyncDataStore.getItem] found mail, summary = "
                    + CommonUtils.describeMessage(mail));
        }

        itemTemplate[0] = mail;

        return ValueType.NULL_CODE;
    }

    public final ValueType getItemFromTemplate(ConditionalAction folder,
            Payload itemTemplate, SyncItem[] item, SyncItem item2) {

        return getItemTemplate(folder, itemTemplate);
    }

    public final ValueType getItemKey(int nativeId,
            ConditionalAction[] itemKey) {
        itemKey[0] = new ByteValue(nativeId);
        return ValueType.NULL_CODE;
    }

    public final ValueType getNativeFolderId(ConditionalAction folder, int[] nativeId) {
        if (folder == null) {
            return ValueType.E_NOT_FOUND;
        }
        ByteValue folderKey = (ByteValue)folder;
        nativeId[0] = folderKey.value;
        return ValueType.NULL_CODE;
    }

    /**
     * @return - true = all good.  false = do not mutate the cache.
     */
    public final boolean itemDataDeliveryNotification(final ConditionalAction folder, final Payload localItemKey,
            final ItemChange timestamp, ValueType result) {
        this.log.debug("[ADC.itemDataDeliveryNotification] Z7Result: 0x" + result +
                " error?" + ValueType.isFlagged(result));

        int id = timestamp.getParentId();
        // False tells the caller not to change the cache for this result.
        if (ValueType.isFlagged(result)
                && ValueType.getCategory(result) == 5){

           return false;
        }

        // Handle the outbox: a sent message moves to Sent, a failed one back to Drafts.
        if (id == 2){
            boolean send = false;
            MailItemKey mailId = (MailItemKey)localItemKey;
            MailSummary h = this.readHeader(mailId.nativeId, id);
            MailMessage message = this.getMail(h.mailId, h.folderId);

            if(!ValueType.isFlagged(result)){
                send = true;

                // Attachments that still name a local file keep send false. Nothing is then saved
                // or deleted, and the folder and unread changes made below exist only in memory.
                if (message.hasAttachments()){
                    send = checkAttachments(message, true);
                }

                // With folderId no longer 2, saveNewMail stores the mail through saveMail instead
                // of sending it again.
                h.folderId = 5; //new folder id
                message.setUnread(false);
                h.unread = false;
                message.put(Keys.FOLDER_ID, new Integer(5));
            }else if(ValueType.isFlagged(result) && !ValueType.isSpecial(result)){
                this.log.error(result + " -- Error, received a permanent error for new outbound message "
                        + ".  We need handling for this case and should move back to Drafts, etc.");
            } else if (!this.account.isRequestPending()){
                send = true;
                h.folderId = 4; //new folder id
                h.type = 6;
                message.setUnread(true);
                h.unread = true;
                this.log.trace("RECIPIENT:"+message.getRecipient(0, 0));
                message.put(Keys.FOLDER_ID, new Integer(4));
                CommandCanvas.pushPopup(
                    new Dialog(Strings.get("emailSendingFailed")+ ". " +
                            Strings.get("messageSaved"), 1024));
            }

            if (send){
                try {
                    // The new copy is saved before the folder 2 copy is deleted, so a failed save
                    // keeps the original.
                    this.saveNewMail(h, message);
                    this.deleteItem(folder, localItemKey);
                } catch (Exception e) {
                     this.log.error("Failed to delete mail from Outbox " + localItemKey);
                }
            }
        } else if(result.equals(ValueType.CODE_1_4))
        {
            this.deleteItem(folder, localItemKey);
        } else if (ValueType.isFlagged(result)){ // Not a specific failure so just ignore it.
            this.log.error("Received error code: 0x " + result +
                    " from connector.  " +
                    "There is no recoverable action so removing change and ignoring error");
        }

        return true;
    }

    private static boolean checkAttachments(MailMessage message, boolean moveToSent){
        ObjectIterator iter = message.getAttachmentList().iterator();
        while(iter.hasNext()){ //check to see if any attachments to upload
            IntObjectMap part = (IntObjectMap)iter.next();
            String path = part.getStringOr(Keys.FILE_NAME, null);
            // A "file:" name means the attachment is still a local file that has not been
            // uploaded.
            if(path.startsWith("file:")){
                moveToSent = false;
                break;
            }
        }
        return moveToSent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sync interface methods
    ///////////////////////////////////////////////////////////////////////////

    public final ValueType mergeEntries(final SyncItem targetItem, final SyncItem sourceItem) {
        this.log.debug("TODO [Z7SyncDataStore.mergeEntries] primary = "
                + targetItem + " secondary " + sourceItem);

        return ValueType.NULL_CODE;
    }

    public final ValueType processReceivedItemResponse(ConditionalAction folder, Payload resultItem) {
        this.log.debug("TODO [Z7SyncDataStore.processReceivedItemResponse] folder = "
                + folder + " item id " + resultItem);

        return ValueType.NULL_CODE;
    }

    public final ValueType refreshAllRequested() {
        this.log.debug("TODO [Z7SyncDataStore.refreshAllRequested]");

        return ValueType.NULL_CODE;
    }

    /**
     * Resets the mail store: clears every folder's stores and rebuilds them.
     */
    public final ValueType resetData() {
        this.log.trace("Z7SyncDataStore.resetData");
        HeaderIndex fldr;

        for (int fldrIdx = 0; fldrIdx < this.folders.size(); fldrIdx++) {
            fldr = (HeaderIndex)this.folders.valueAt(fldrIdx);

            PersistentStore headerStore = (PersistentStore)stores.get2(fldr.folderId);
            PersistentStore mailBodyStore = (PersistentStore)stores.get2(fldr.folderId + 10000);

            // Each folder's stores are cleared and recreated with an empty index. rebuildHeaders
            // then reloads every folder's index from those stores.
            headerStore.clear();
            mailBodyStore.clear();

            try {
                this.createFolderStores(fldr);
            } catch (RecordStoreFullException e) {
                this.log.error("Cannot create folder stores.", e);
            }

            fldr.refCount = 0;

            this.saveFolder(fldr);
        }

        try {
            this.initStores();
        } catch (RecordStoreFullException e) {
            this.log.error("[ADC.resetdata] returning Z7_E_FAIL", e);
            return ValueType.CODE_1_5;
        }

        this.rebuildHeaders();

        return ValueType.NULL_CODE;
    }

    public final ValueType checkForUpdatesRequested() {
        this.log.debug("TODO [Z7SyncDataStore.checkForUpdatesRequested]");

        return ValueType.NULL_CODE;
    }

    public final ValueType updateFolder() {
        this.log.debug("TODO [Z7SyncDataStore.updateFolder]");

        return ValueType.NULL_CODE;
    }

    /**
     * Applies a read/unread change of an item to its header, mail and folder.
     */
    public final ValueType updateItem(ConditionalAction folder, Payload localItemId,
            SyncItem item, Payload[] syncItemKey, BooleanField[] changeNo) {

        int fId  = ((ByteValue)folder).value;
        int mailId = ((MailItemKey)localItemId).nativeId;
        this.log.debug("[Z7SyncDataStore.updateItem] folder = "
                + fId  + " native id " + mailId + " item data ");

        syncItemKey[0] = localItemId;

        MailMessage message = new MailMessage(item);
        final MailSummary h = this.readHeader(mailId, fId);

        // Handle read/unread status change.
        if (message.containsKey(Keys.READ_FLAG) &&
                h.unread != message.isUnread()) {
            // Counters and pending updates change only when the read flag is present and differs
            // from the header.
            HeaderIndex folder2 = (HeaderIndex)folders.get2(fId);
            if (message.isUnread()){
                folder2.acquire();
                this.account.addPendingUpdate(fId, mailId);
            } else {
                folder2.release();
                this.account.removePendingUpdate(fId, mailId);
            }
            this.saveFolder(folder2);

            int mailStoreId = fId + 10000;
            try {
                MailMessage mail = (MailMessage)ObjectSerializer
                    .deserialize(getStore(mailStoreId).getRecord(h.mailId));

                mail.putAll(message);
                h.unread = message.isUnread();
                this.writeMail(h, mail);

                this.saveHeader(h);

                // changeNo is set only when the read state actually changed and the write went
                // through.
                changeNo[0] = new BooleanField(message.isUnread());

            } catch (Exception e) {
                    this.log.error("FAILED to update item.", e);
            }
        }

        return ValueType.NULL_CODE;
    }

    public final ValueType updateItemDelegate(ConditionalAction folder,
            Payload localItemKey, SyncItem item, Payload[] syncItemKey, BooleanField[] changeNo) {
        return this.updateItem(folder, localItemKey, item, syncItemKey, changeNo);
    }

//////////////////////////////Z7SyncMapDataStore Methods////////////////////////////////////////
    public final ValueType addMapItem(ChangeRecord mapItem) {
        this.log.debug("[Z7SyncMapDataStore(AccountDataCache).addMapItem] " +
                CommonUtils.describeFolder(mapItem));

        mapItemsBySyncId.put(new Integer(mapItem.getSlot()), mapItem);
        mapItemsByKey.put(mapItem.getValue(), mapItem);
        this.persistMapItem(mapItem);

        // Push this change to the mail store.
        this.notifyListeners(mapItem, 0);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return ValueType.NULL_CODE;
    }

    public final ValueType deleteMapItem(int syncId) {
        this.log.debug("[ADC] [Z7SyncMapDataStore(AccountDataCache).deleteMapItem] " + syncId);

        ChangeRecord details = (ChangeRecord)mapItemsBySyncId.remove(new Integer(syncId));

        if (details != null){
            mapItemsByKey.remove(details.getValue());

            this.notifyListeners(details, 1);

            int index = getStoreIndex(details);

            if (index != -1){
                PersistentStore store = (PersistentStore)stores.get2(-1);
                store.deleteRecord(index);
            }
        }

        this.log.debug("deleted mapItem =  " +
                CommonUtils.describeFolder(details));

        if (details != null){
            return ValueType.NULL_CODE;
        }
        return ValueType.E_NOT_FOUND;
    }

    /**
     * Returns the data associated with the itemSyncId in the syncMap data store.
     * @param syncId
     * @param syncMapItem
     * @return result
     */
    public final ValueType getMapItem(int syncId, ChangeRecord[] syncMapItem) {
        this.log.trace("getMapItem itemSyncId:" + syncId);
        syncMapItem[0] = (ChangeRecord)mapItemsBySyncId.get(new Integer(syncId));

        this.log.debug("[Z7SyncMapDataStore(AccountDataCache).getMapItem(itemSyncId...)] syncId = " + syncId +
                " map item " + CommonUtils.describeFolder(syncMapItem[0]));

        if (syncMapItem[0] == null) {
            return ValueType.E_NOT_FOUND;
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Returns the data associated with the item key in the syncMap data store.
     * @param mibId
     * @param syncMapItem
     * @return result
     */
    public final ValueType getMapItem(Payload mibId, ChangeRecord[] syncMapItem) {

        this.log.trace("getMapItem nativeId:" + mibId);
        syncMapItem[0] = (ChangeRecord)this.mapItemsByKey.get(mibId);
        this.log.debug("[Z7SyncMapDataStore(AccountDataCache).getMapItem(Z7SyncItemIdentifier...)] mail identidier= [" + mibId +
                "] map item " + CommonUtils.describeFolder(syncMapItem[0]));

        if (syncMapItem[0] == null) {
            return ValueType.E_NOT_FOUND;
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Returns an iterator over all the map items currently in the data store.
     *
     * @return
     */
    public final ObjectIterator mapItemIterator() {
        return new EnumerationIterator(this.mapItemsByKey.elements());
    }

    /**
     * Loads the map data store.
     * @return
     */
    public final ValueType loadMap() {
        this.log.debug("[Z7SyncMapDataStore.loadMap()]");
        this.rebuildSyncCache();
        return ValueType.NULL_CODE;
    }

//////////////////////////////Z7SyncDataStore Methods////////////////////////////////////////
    /**
     *   Sync ids count down from -2, since -1 is a special value.
     *   When the counter reaches Integer.MIN_VALUE it restarts at -2.
     */
   public final int nextSyncId() {
       // Ids count down from -2. At Integer.MIN_VALUE the counter restarts at -1 and the decrement
       // below gives -2 again, so after a wrap, ids may repeat ones still in use.
       if (currentSyncId <= Integer.MIN_VALUE) {
           this.log.trace(
                   "Used up all sync ids, " +
                   "Wrapping to the start");
           currentSyncId = -1;
       }

       currentSyncId--;

       this.log.debug("[Z7SyncMapDataStore.nextSyncId()] = " + currentSyncId);

       // Every id handed out is persisted at once, so after a restart the counter resumes below
       // the last issued id.
       this.persistSyncId();

       return currentSyncId;
   }

   public final ValueType incrementPriority() {
       this.account.syncInterval++;
       Z7Socrates.getInstance().getStore().updateAccount(this.account);
       return ValueType.NULL_CODE;
   }

   public final ValueType setPriority(int _priority) {
       this.account.syncInterval = _priority;
       Z7Socrates.getInstance().getStore().updateAccount(this.account);
       return ValueType.NULL_CODE;
   }

   public final int getPriority() {
       return this.account.syncInterval;
   }

   /**
    * Clear the sync data store.
    */
   public final ValueType clearAll() {
       this.mapItemsByKey.clear();
       this.mapItemsBySyncId.clear();

       PersistentStore store = this.getStore(-1);

       store.clear();

       // With the map store emptied, the counter restarts so the next id is -2 again.
       this.currentSyncId = -1;
       this.persistSyncId();

       return ValueType.NULL_CODE;
   }

    public final ValueType updateMapItem(ChangeRecord mapItem) {
        if(!mapItem.isLocked()){
            this.log.debug("[Z7SyncMapDataStore.updateMapItem] mapItem = "
                    + CommonUtils.describeFolder(mapItem));

            mapItemsBySyncId.put(new Integer(mapItem.getSlot()), mapItem);
            mapItemsByKey.put(mapItem.getValue(), mapItem);

            this.notifyListeners(mapItem, 2);

            // And persist the data to the sync map store.
            int index = getStoreIndex(mapItem);

            if (index != -1){
                PersistentStore store = (PersistentStore)stores.get2(-1);

                try {
                        byte[] data = ObjectSerializer.serialize(mapItem);

                        store.setRecord(index, data, 0, data.length);
                } catch (Exception e) {
                    this.log.error("FAILED to updateMapItem in the store.", e);
                }
            }
        }

        return ValueType.NULL_CODE;
    }

    /**
     * Sends a header delete to the server
     * @param h
     */
    private void sendHeaderDelete(MailSummary h){
        MailItemKey mailId = h.getItemKey();
        ByteValue[] itemKey = new ByteValue[1];
        // Send to the connector.
        if (ValueType.isPlain(getItemKey(h.folderId, itemKey))){ //only do for valid key
            ByteValue folderKey = itemKey[0];
            this.account.getSyncTask().removeItem(folderKey, mailId);
        }
    }

    /**
     * Sends a header read status update to the server
     * @param h
     */
    private void sendHeaderUpdate(MailSummary h){
        MailMessage mail = new MailMessage();
        // Only the unread bit is set on the mail sent here.
        ByteValue typeCode = new ByteValue(h.folderId);
        BooleanField unread = new BooleanField(h.unread);

        mail.setUnread(unread.value); //only write the read bit

        this.account.getSyncTask().addOrUpdateItem(typeCode, h.getItemKey(), unread, null, mail, 1);
    }

    private void sendItemAdd(ByteValue folderId, Payload itemKey, BooleanField unread){
        this.account.getSyncTask().addOrUpdateItem(folderId, itemKey, unread, null, null, 0);
    }

    /**
     * Checks the store to see if there are any pending updates or pending deletions.
     */
    public final void resumePendingTx() {
    	int numRecords = this.getStore(-4).getNumRecords();
        this.log.debug(this.account.accountName +" has " + numRecords + " pending txs");
        if (numRecords > 0){
            this.startPendingTxTask();
        }
    }

   private void startPendingTxTask(){
       PersistentStore store = this.getStore(-4);
       // pendingTxTask is non-null while a pending-tx run is scheduled. Locking the store makes
       // check-and-set atomic, so at most one run is queued.
       synchronized (store) { //ensure only one pending tx task at a time
           if (this.pendingTxTask == null) {
                   this.pendingTxTask = new ValueHolder();
                   this.pendingTxTask.second = Z7Socrates.nextSequence();
                   this.pendingTxTask.setValue(0);

               // Queue this pending Tx sync if possible, otherwise
               // add it to the retriables.
               if(Z7Socrates.getInstance().getPoller().isReady()){
                   this.log.trace("Added PendingTXTask to queue");
                   TaskScheduler.getInstance().schedule(this);
               } else {
                   this.log.trace("Added PendingTXTask to retriables");
                   TaskScheduler.getInstance().scheduleRetry(this);
               }
           }
       }
   }

   ///////////////////////////////////////////////////////////////////////
   // Pending Tx processing
   //////////////////////////////////////////////////////////////////////
   public final void onShow() {
       try {
           if (Z7Socrates.getInstance().getPoller().isConnected(false)
               && this.account.errorCode != 4
               && this.account.errorCode != 8){

               PersistentStore store = this.getStore(-4);

               // Enumerate all records and process them by type. The store is not locked while
               // they are replayed: the replay locks this cache, and saveNewMail queues into the
               // store while it holds this cache.
               RecordEnumeration rs = store.enumerateRecords();

                   if (rs != null){

                       while (rs.hasNextElement()){
                           byte[] data = rs.nextRecord();

                           // No 0-len data.
                           if (data.length > 0){
                               // Record types match their writers: 0 comes from deleteMail, 1 from
                               // saveNewMail, 2 from updateHeader.
                               switch (data[0]) {
                               case 0: { // delete
                                   this.log.trace("delete pend");
                                   int headerId = ByteUtils.readInt(data, 1);
                                   int folderId = ByteUtils.readInt(data, 5);

                                   MailSummary header = new MailSummary((short)folderId);
                                   header.localId = (short)headerId;
                                   sendHeaderDelete(header);
                                   deleteMailLocal(folderId, headerId);
                                   break;
                               }
                               case 1: { // add
                                   this.log.trace("add pend");

                                   ByteArrayInputStream is = new ByteArrayInputStream(data);
                                   DataInputStream dis = new DataInputStream(is);
                                   dis.readByte();

                                   // An Integer marker means the current add layout written by
                                   // saveNewMail. A MailMessage is the other accepted layout and
                                   // is re-added through addItem into folder 2.
                                   Object value = ObjectSerializer.readObject(dis);

                                   if (value instanceof MailMessage) {
                                       this.log.trace("Calling old itemAdded");

                                       MailMessage mail = (MailMessage)value;
                                       this.log.trace("Calling Z7SyncContentHandler.itemChanged()");
                                       ByteValue[] folderKeys = new ByteValue[1];
                                       if (ValueType.isPlain(this.getItemKey(2, folderKeys))) {
                                           ByteValue folderKey = folderKeys[0];
                                           Payload[] itemKeys = new Payload[1];
                                           BooleanField[] unreadFlags = new BooleanField[1];
                                           if (ValueType.isPlain(this.addItem(folderKey, mail, itemKeys, unreadFlags))) {
                                               this.account.getSyncTask().addOrUpdateItem(folderKey, itemKeys[0], unreadFlags[0], null, null, 0);
                                           }
                                       }
                                   } else if(value instanceof Integer){
                                       this.log.trace("Calling new itemAdded");

                                       ByteValue itemKey = new ByteValue();
                                       itemKey.read(dis);

                                       MailItemKey sendItemKey = new MailItemKey(-1,-1,-1);
                                       sendItemKey.read(dis);

                                       BooleanField unread = new BooleanField(-1);
                                       unread.readFrom(dis);

                                       this.sendItemAdd(itemKey, sendItemKey, unread);
                                   } else {
                                       this.log.warn("Unrecognized data for adding in PENDING_TX_STORE: " + value.getClass().getName());
                                   }

                                   break;
                               }
                               case 2: { // update
                                   this.log.trace("update pend");
                                   int headerId = ByteUtils.readInt(data, 1);
                                   int folderId = ByteUtils.readInt(data, 5);
                                   // True here means unread, matching byte 9 as written in
                                   // updateHeader.
                                   boolean readStatus = data[9] == 1;

                                   MailSummary header = new MailSummary((short)folderId);
                                   header.localId = (short)headerId;
                                   header.unread = readStatus;
                                   this.sendHeaderUpdate(header);
                                   break;
                               }
                               default:
                                   break;
                               }
                           }
                       }
                   }

               // Every replayed record is dropped once the loop finishes, including zero-length
               // and unknown-type records. If any record throws, this drop and the reset of
               // pendingTxTask are both skipped. All records then stay for the next run, and
               // startPendingTxTask schedules nothing until setData or onHide clears the task.
               // A record queued while the replay ran stays, and gets a run of its own.
               synchronized (store) {
                   while (rs != null && rs.hasPreviousElement()) {
                       store.deleteRecord(rs.previousRecordId());
                   }
                   this.pendingTxTask = null;
                   if (store.getNumRecords() > 0) {
                       this.startPendingTxTask();
                   }
               }
           } else {
               // pendingTxTask stays set here, so no second run is queued while the retry waits.
               this.log.debug("No connection while trying to submit pending TXs, adding to retriables");
               TaskScheduler.getInstance().scheduleRetry(this);
           }
       } catch (Throwable t) {
           throw rethrow(t);
       }
   }

   public final void setData(Object data) {
       this.pendingTxTask = null;
   }

   public final void onHide() {
       this.pendingTxTask = null;
   }

   public final ValueHolder getModel() {
       return this.pendingTxTask;
   }

   public final int getCount() {
       return this.account.accountId;
   }

   private boolean isSyncActive(){
       // This checks to see if there is an active outgoing message
       MailSyncServiceInfo connection = (MailSyncServiceInfo)this.account.getSyncTask().getConnection();
       // Sync counts as active while a send is outstanding or the sync task still has
       // transactions.
       boolean outgoingPending = connection.pendingSend != null;

       boolean txPending = this.account.getSyncTask().hasPendingTransactions();

       return outgoingPending || txPending;
   }

   /**
    * Persists the currentSyncId into the store.
    */
   private void persistSyncId()
   {
       byte[] data = new byte[4];
       ByteUtils.writeInt(this.currentSyncId, data, 0);

       PersistentStore txStore = this.getStore(-3);

       try {
           txStore.setRecord(1, data, 0, 4);
           this.log.trace("persisted the m_currentSyncId");
       } catch (RecordStoreFullException e) {
           this.log.error("FAILED to save store m_currentSyncId", e);
       }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Sync Store methods
   ///////////////////////////////////////////////////////////////////////////

   public final void saveTxLog() throws IOException, RecordStoreFullException, DataException {
       IntObjectMap txLog =    (IntObjectMap)this.syncCache.get("tx_logs");

       // The record-store format keeps the ItemChange entries that TransactionLog casts back.
       byte[] data = ObjectSerializer.serialize(txLog);
       PersistentStore txStore = this.getStore(-3);

       txStore.setRecord(2, data, 0, data.length);
   }

   public final void clearTxLog() throws RecordStoreFullException {
       PersistentStore txStore = this.getStore(-3);

       txStore.setRecord(2, new byte[0], 0, 0);
   }

   /**
    * Gets the record store index based on the type of the key
    * @param mapItem
    * @return
    */
   private static int getStoreIndex(ChangeRecord mapItem) {
       Payload key = mapItem.getValue();
       int index = -1;

       // Only mail keys carry a record position. Folder map items return -1, so their records are
       // never updated or deleted through this method.
       if(key instanceof MailItemKey){
           MailItemKey mailId = (MailItemKey)key;
           index = mailId.position;
       }

       return index;
   }

   public final MailAccount getAccount() {
       return this.account;
   }

   /**
    * Rethrows any throwable without it having to be declared.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
       // The cast to T is unchecked and erased, so the original throwable propagates unchanged,
       // checked or not. The RuntimeException return type lets callers write "throw rethrow(t)" so
       // the compiler sees the path end.
       throw (T) thrown;
   }
}
