/*
 * Keeps the application's persistent data in four record stores (accounts and settings, contacts,
 * resources, mail pages) and mirrors accounts and contacts in memory. The constructor opens the
 * stores and seeds settings and the page header on first start. It then loads settings, contacts
 * and accounts, and throws OutOfMemoryError when space is too low. Record 1 of the first store
 * holds settings, and the other records there are serialized MailAccount objects whose record id
 * is their accountId. Resources are found by linear scans over uid, and mail pages alternate
 * between two records behind a three-record header in the last store.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class AccountStore {
    public LogViewer log = LogViewer.getInstance();
    /**
     * Index order fixes each store's role: 0 accounts and settings, 1 contacts, 2 resources, 3
     * mail pages; the code below addresses them only by these indices.
     */
    private final String[] storeNames = {
        "Z7AccountsNSettings", "Z7Contacts", "Z7Resources", "Z7MailBody"
    };
    private int storeSize = 10000;
    public PersistentStore[] stores;
    private Vector listeners;
    /**
     * In-memory accounts keyed by accountId, which is also the account's record id in stores[0]
     * for updateAccount and deleteAccount.
     */
    public IntObjectMap accounts;
    /**
     * Contacts keyed by display name, so two contacts with the same name keep only the last one
     * added.
     */
    public Hashtable contacts;
    /**
     * slotA and slotB are the record ids in stores[3] of the previous and latest mail page,
     * persisted in header records 1 and 2.
     */
    private int slotA = 3;
    private int slotB = 3;
    /**
     * Counter stamped on each page and persisted in header record 3, so readPage can tell when a
     * slot has been overwritten.
     */
    public long pageSequence;

    public AccountStore() {
        stores = new PersistentStore[storeNames.length];
        for (int i = 0; i < stores.length; i++) {
            log.trace("Getting persistent Store " + storeNames[i]);
            stores[i] = new PersistentStore(storeNames[i], storeSize);
        }

        log.debug("ACCOUNTnSETTINGS_STORE CREATED? " + stores[0].ensureOpen());

        try {
            // A false result from ensureOpen is treated as first start: the settings record
            // written here becomes record 1, which loadSettings and saveSettings address directly.
            if (!stores[0].ensureOpen()) {
                log.trace("FIRST START");

                try {
                    // Below 81920 available the store is cleared and OutOfMemoryError thrown; that
                    // is an Error, not an Exception, so the catch below does not swallow it.
                    int available = stores[0].getSizeAvailable();
                    if (available < 81920) {
                        stores[0].clear();
                        stores[0] = null;
                        throw new OutOfMemoryError("Not enough memory to start application");
                    }
                } catch (Exception e) {
                    stores[0].clear();
                    throw new OutOfMemoryError("Not enough memory to start application");
                }

                PushSettings settings = new PushSettings();
                settings.loadKeys();
                byte[] data = ObjectSerializer.serialize(settings);
                int id = stores[0].addRecord(data, 0, data.length);
                log.debug("Settings saved to id:" + id);
            }

            // On first creation the three header records are added in order, so slotA, slotB and
            // pageSequence get record ids 1, 2 and 3, which writePage and the else branch rely on.
            if (!stores[3].ensureOpen()) {
                if (stores[3].getNumRecords() > 0) {
                    log.warn("Record store should NOT be created yet.");
                } else {
                    byte[] d1 = ObjectSerializer.serialize(new Integer(slotA));
                    stores[3].addRecord(d1, 0, d1.length);
                    byte[] d2 = ObjectSerializer.serialize(new Integer(slotB));
                    stores[3].addRecord(d2, 0, d2.length);
                    byte[] d3 = ObjectSerializer.serialize(new Long(pageSequence));
                    stores[3].addRecord(d3, 0, d3.length);
                }
            } else {
                // Existing store: restore the page header from records 1 to 3.
                slotA = ((Integer) ObjectSerializer.deserialize(stores[3].getRecord(1))).intValue();
                slotB = ((Integer) ObjectSerializer.deserialize(stores[3].getRecord(2))).intValue();
                pageSequence = ((Long) ObjectSerializer.deserialize(stores[3].getRecord(3))).longValue();
            }
        } catch (IOException e) {
            log.error("[SystemDataCache]", e);
        } catch (DataException e) {
            log.error("[SystemDataCache]", e);
        } catch (RecordStoreFullException e) {
            log.error("[SystemDataCache]", e);
        }

        int contactsNumber;

        // Sizes the contact table from the record count to avoid rehashing during the rebuild.
        if ((contactsNumber = stores[1].getNumRecords()) > 0) {
            contacts = new Hashtable(contactsNumber);
        } else {
            contacts = new Hashtable();
        }

        // Settings are loaded before accounts, since findAccount reads Z7Socrates.settings.
        Z7Socrates.settings = loadSettings();
        rebuildContactCache();
        listeners = new Vector();
        accounts = loadAccounts(true);

        // A null map, or no accounts with less than 81920 available, aborts start-up.
        if (accounts == null ||
            (accounts.size() == 0 &&
            stores[0].getSizeAvailable() < 81920)) {
            throw new OutOfMemoryError();
        }
    }

    // ////////////////////////////////////////////////////////////////////
    //                                               ACCOUNTS AND SETTINGS
    // ////////////////////////////////////////////////////////////////////
    public final ObjectList getAccountList() {
        // Returns accounts in ascending id order: it finds the largest key and probes every id up
        // to it, skipping gaps; for keys 9, 2 and 5 the list is 2, 5, 9.
        ObjectList list = new ObjectList();

        int[] keys = accounts.keyArray();

        // A null key array yields an empty list.
        if (keys == null) {
            return list;
        }

        int maxn = 0;

        for (int i = 0; i < keys.length; i++) {
            if (maxn < keys[i]) {
                maxn = keys[i];
            }
        }

        // Starts at 2 because record 1 of stores[0] holds settings, not an account.
        for (int i = 2; i <= maxn; i++) {
            if (accounts.get2(i) != null) {
                list.add(accounts.get2(i));
            }
        }

        return list;
    }

    /**
     * Reloads every contact record from stores[1] into contacts; a record that fails to read or
     * deserialize is logged and skipped. e1, e2 and e3 sum the time spent reading, deserializing
     * and inserting for the trace log.
     */
    private synchronized void rebuildContactCache() {
        IntObjectMap contact = null;
        RecordEnumeration enumeration;
        long e1;
        long e2;
        long e3;
        long start = System.currentTimeMillis();
        e1 = e2 = e3 = 0;

        log.info("Rebuilding contact cache...");
        enumeration = stores[1].enumerateRecords();

        if (enumeration != null) {
            byte[] data;
            log.debug("RecordEnum contains " + enumeration.numRecords() +
                " elements.");

            while (enumeration.hasNextElement()) {
                try {
                    long t1 = System.currentTimeMillis();
                    data = enumeration.nextRecord();
                    e1 += (System.currentTimeMillis() - t1);
                    t1 = System.currentTimeMillis();
                    contact = (IntObjectMap) ObjectSerializer.deserialize(data);
                    e2 += (System.currentTimeMillis() - t1);
                    t1 = System.currentTimeMillis();
                    addContact(contact);
                    e3 += (System.currentTimeMillis() - t1);
                } catch (InvalidRecordIDException e) {
                    log.error("[SystemDataCache.rebuildContactCache]", e);
                } catch (RecordStoreNotOpenException e) {
                    log.error("[SystemDataCache.rebuildContactCache]", e);
                } catch (RecordStoreException e) {
                    log.error("[SystemDataCache.rebuildContactCache]", e);
                } catch (DataException e) {
                    log.error("[SystemDataCache.rebuildContactCache]", e);
                } catch (IOException e) {
                    log.error("[SystemDataCache.rebuildContactCache]", e);
                }
            }

            // The enumeration is released once the loop ends.
            enumeration.destroy();
        }

        log.trace("Data get:" + e1 + "ms Deserializing:" + e2 + "ms cache add:" +
            e3 + "ms");
        stores[1].touch();
        log.trace("Total contact rebuild took " +
            (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * With refresh false and accounts already loaded, the cached map is returned unchanged.
     * Otherwise the map is rebuilt from stores[0], skipping record 1, and each account gets its
     * override map from its resource list. accounts is reset to an empty map first, so a store
     * holding only settings returns that empty map.
     */
    public final synchronized IntObjectMap loadAccounts(boolean refresh) {
        IntObjectMap newAccounts;
        RecordEnumeration enumeration;

        if (accounts == null || refresh) {
            accounts = new IntObjectMap();

            // One record means only the settings record exists.
            if ((enumeration = stores[0].enumerateRecords()).numRecords() == 1) {
                log.debug("No Accounts found");
                enumeration.destroy();

                return accounts;
            }

            log.debug((enumeration.numRecords() - 1) + " Accounts in accountStore");
            // Capacity excludes the settings record.
            newAccounts = new IntObjectMap(enumeration.numRecords() - 1);

            while (enumeration.hasNextElement()) {
                try {
                    int next;

                    if ((next = enumeration.nextRecordId()) != 1) {
                        MailAccount account = (MailAccount) ObjectSerializer.deserialize(stores[0]
                            .getRecord(next));
                        // Overrides come from the resource named accountId plus "_reslist"; a
                        // missing list gives an empty map.
                        account.overrides = loadResourceMap(account.accountId);
                        newAccounts.put(account.accountId, account);
                        log.debug("Account got:" + account.accountName);
                    }
                } catch (InvalidRecordIDException e) {
                    log.error("[SystemDataCache.getAccounts]", e);
                } catch (DataException e) {
                    log.error("[SystemDataCache.getAccounts]", e);
                } catch (IOException e) {
                    log.error("[SystemDataCache.getAccounts]", e);
                }
            }

            enumeration.destroy();
            stores[0].touch();
            // Swapped in only after the loop, so a record that failed is simply absent from the
            // new map.
            accounts = newAccounts;
        }

        return accounts;
    }

    public final MailAccount getAccount(int accountID) {
        return (MailAccount) accounts.get2(accountID);
    }

    /**
     * Relay-addressed destinations carry the account id as subtype and resolve by direct lookup.
     * Otherwise every account's callback is compared; when several match, a warning is logged and
     * the last match wins. Returns null when nothing matches.
     */
    public final MailAccount findAccount(CompositeId destination) {
        MailAccount account = null;
        log.debug("Getting account with address:" + destination);

        if (destination.equalsIgnoreSubtype(Z7Socrates.settings.relayAddress)) {
            account = (MailAccount) accounts.get2(destination.getSubtype());
        } else {
            for (int i = 0; i < accounts.size(); i++) {
                if (((MailAccount) accounts.valueAt(i)).callback.equals(
                        destination)) {
                    if (account != null) {
                        log.warn("Multiple accounts with same 7TPAddress: source:" +
                            destination + " account:" + account.callback);
                    }

                    account = (MailAccount) accounts.valueAt(i);
                }
            }
        }

        return account;
    }

    /**
     * Another account counts as a duplicate when status (ignoring case) and label match and either
     * accountKey or iconName is equal; the argument itself is skipped by reference. Example: same
     * status and label, different keys, equal iconName gives true.
     */
    public final boolean isDuplicateAccount(MailAccount ma) {
        boolean retval = false;

        for (int i = 0; i < accounts.size(); i++) {
            MailAccount other = (MailAccount) accounts.valueAt(i);

            if (other == ma) {
                continue;
            }

            if (!other.status.toLowerCase().equals(ma.status.toLowerCase())) {
                continue;
            }

            if (!other.label.equals(ma.label)) {
                continue;
            }

            if (other.accountKey != null) {
                if (other.accountKey.equals(ma.accountKey)) {
                    retval = true;

                    break;
                }
            }

            if (other.iconName != null) {
                if (other.iconName.equals(ma.iconName)) {
                    retval = true;
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * Removes the account from memory; if its id equals the store's next record id, no record
     * exists for it yet, and adding then deleting one uses up that id, since RMS record ids are
     * not reused.
     */
    public final void cycleTempAccount(MailAccount ma) {
        accounts.remove(ma.accountId);

        try {
            if (stores[0].getNextRecordId() == ma.accountId) { // account is temp
                byte[] data = ObjectSerializer.serialize(ma);
                stores[0].addRecord(data, 0, data.length);
                stores[0].deleteRecord(ma.accountId);

                log.trace("Cycled Temp Account");
            }
        } catch (Exception e) {
            log.warn("Failed to Cycle temp account : " + ma.accountId, e);
        }
    }

    /**
     * Session stores are flushed first, then the account leaves the map, its resource list, record
     * and endpoint are removed, and only then is a first account selected and listeners told.
     */
    public final void deleteAccount(MailAccount account) {
        log.debug("[SDC] Deleting account " + account);

        if (account.getSession() != null) {
            account.getSession().flushStores();
        }

        log.trace("data deleted");

        accounts.remove(account.accountId);
        log.trace("account removed");
        removeResource(account.accountId + "_reslist");
        log.trace("resource removed");
        stores[0].deleteRecord(account.accountId);
        log.trace("account removed from account store");

        Z7Socrates.getInstance().getSettingsStore().removeEndpoint((byte) account.accountId,
            account.callback);
        log.trace("endpoint removed");
        Z7Socrates.getInstance().appModel.selectFirstAccount();
        notifyListeners(account.accountId, 3);
    }

    /**
     * Overwrites the record with id accountId; errors are only logged, and the in-memory map is
     * not touched here.
     */
    public final void updateAccount(MailAccount account) {
        log.debug("Updating account " + account + " data");

        try {
            byte[] data = ObjectSerializer.serialize(account);
            stores[0].setRecord(account.accountId, data, 0, data.length);
            log.trace("Account data updated");
        } catch (IOException e) {
            log.error("[SystemDataCache.updateAccount]", e);
        } catch (DataException e) {
            log.error("[SystemDataCache.updateAccount]", e);
        } catch (RecordStoreFullException e) {
            log.error("[SystemDataCache.updateAccount]", e);
        }
    }

    // ////////////////////////////////////////////////////////////////////
    //                                                        CONTACTS
    // ////////////////////////////////////////////////////////////////////
    public final void addContact(IntObjectMap contact) {
        // An existing contact with the same display name is replaced.
        String name = ContactManager.getDisplayName(contact);
        log.debug("Adding contact to cache " + name);
        contacts.put(name, contact);
    }

    /**
     * Calls onItemChanged on every registered listener, each of which must be a MailListScreen.
     */
    public void notifyListeners(int mailboxID, int status) {
        for (int i = 0; i < listeners.size(); i++) {
            ((MailListScreen) listeners.elementAt(i)).onItemChanged(mailboxID, null,
                3);
        }
    }

    //settings
    public final PushSettings loadSettings() {
        // Reads record 1 of stores[0]; on any exception it returns fresh PushSettings with
        // loadKeys called, the same defaults the constructor stores on first start.
        PushSettings settings;

        try {
            byte[] data = null;
            data = stores[0].getRecord(1);
            return (PushSettings) ObjectSerializer.deserialize(data);
        } catch (DataException e) {
            log.error("[SystemDataCache.getSettings]", e);
        } catch (IOException e) {
            log.error("[SystemDataCache.getSettings]", e);
        } catch (Exception e) {
            // fall back to default settings
        }

        settings = new PushSettings();
        settings.loadKeys();

        return settings;
    }

    /**
     * Writes record 1, and only if that succeeds publishes the settings globally and refreshes the
     * transport profile.
     */
    public final void saveSettings(PushSettings settings) {
        byte[] data;

        try {
            data = ObjectSerializer.serialize(settings);
            stores[0].setRecord(1, data, 0, data.length);

            Z7Socrates.settings = settings;
            Z7Socrates.getInstance().getSettingsStore().updateTransportProfile();
        } catch (IOException e) {
            log.error("[SystemDataCache.saveSettings]", e);
        } catch (DataException e) {
            log.error("[SystemDataCache.saveSettings]", e);
        } catch (RecordStoreFullException e) {
            log.error("[SystemDataCache.saveSettings]", e);
        }
    }

    /**
     * Polls first and gives up if that fails. It then sends one profile update per account, with
     * 109 set to the trigger type when push is enabled or 0 otherwise and 108 set to the SMS port.
     * A final update goes out for account 0 with no callback.
     */
    public final void sendProfileUpdates() {
        Z7Socrates z7 = Z7Socrates.getInstance();
        ProvisioningHandler mScheduler = z7.getScheduler();
        TransportSettings settings = z7.getSettingsStore();
        AttributeSet set = settings.getTransportProfile();
        ObjectIterator it = getAccountList().iterator();

        try {
            z7.getPoller().poll(true);
        } catch (IOException e) {
            log.error("[SystemDataCache.sendProfileUpdates]", e);

            return;
        } catch (ServiceException e) {
            log.error("[SystemDataCache.sendProfileUpdates]", e);

            return;
        }

        while (it.hasNext()) {
            MailAccount account = (MailAccount) it.next();
            int polling = 0;

            if (account.serviceSettings.pushEnabled) {
                polling = z7.getTriggerType();
            }

            // The same set is reused, so the final account-0 update carries whatever 109 and 108
            // the last account wrote.
            set.put(109, new Integer(polling));
            set.put(108, new Integer(Z7Socrates.getSmsPort()));
            mScheduler.sendUpdateProfile((byte) account.accountId,
                Z7Socrates.getInstance().context, Z7Socrates.nextSequence(),
                account.callback, set);
        }

        mScheduler.sendUpdateProfile((byte) 0, Z7Socrates.getInstance().context,
            Z7Socrates.nextSequence(), null, set);
    }

    // ////////////////////////////////////////////////////////////////////
    //                                                        RESOURCES
    // ////////////////////////////////////////////////////////////////////
    public final void saveResource(Resource resource) {
        // Looks for a record with the same resourceUid and overwrites it in place; a new record is
        // appended only when none is found, keeping one record per uid.
        Resource tmp_resource;
        RecordEnumeration enumeration = stores[2].enumerateRecords();

        try {
            /**
             * NOTE: finding resource with this method will prevent having 
             * a single resource having more than one byte[] data rows.
             */
            while (enumeration.hasNextElement()) {
                int next = enumeration.nextRecordId();
                tmp_resource = (Resource) ObjectSerializer.deserialize(stores[2]
                        .getRecord(next));

                if (tmp_resource.resourceUid.equals(resource.resourceUid)) {
                    byte[] data = ObjectSerializer.serialize(resource);

                    try {
                        stores[2].setRecord(next, data, 0, data.length);
                    } catch (RecordStoreFullException e) {
                        log.error("Record store full exception at resource set",
                            e);
                    }

                    // The enumeration is released before the early return, because the trailing
                    // destroy is skipped on this path.
                    enumeration.destroy();
                    return; // this means we have already saved this resource
                }
            }
        } catch (DataException e) {
            log.error("NotSupportedTypeException deserializing resource", e);
        } catch (IOException e) {
            log.error("IOExcedption deserializing resource", e);
        } catch (InvalidRecordIDException e) {
            log.error("InvalidRecordIDException at saveResource", e);
        }

        enumeration.destroy();

        try {
            byte[] data = ObjectSerializer.serialize(resource);
            stores[2].addRecord(data, 0, data.length);
            log.debug("Resource saved:" + resource.resourceUid);
        } catch (RecordStoreFullException e) {
            log.error("record store full exception at resource add", e);
        } catch (DataException e) {
            log.error("NotSupportedTypeException at saveResource", e);
        } catch (IOException e) {
            log.error("IOException serializing resource for add", e);
        }
    }

    /**
     * Linear scan that returns the first record whose uid matches; records that fail to read are
     * logged and passed over. A null uid or no match gives null.
     */
    public final Resource getResource(String resourceUid) {
        if (resourceUid == null) {
            return null;
        }

        Resource tmp = null;
        RecordEnumeration enumeration = stores[2].enumerateRecords();

        while (enumeration.hasNextElement()) {
            try {
                tmp = (Resource) ObjectSerializer.deserialize(enumeration.nextRecord());
            } catch (DataException e) {
                log.error("Not Supported Type resource deserialization", e);
            } catch (IOException e) {
                log.error("IOException while deserializing resource", e);
            } catch (InvalidRecordIDException e) {
                log.error("Invalid record ID while fetching resource", e);
            } catch (RecordStoreNotOpenException e) {
                log.error("resource store not open while fetching", e);
            } catch (RecordStoreException e) {
                log.error("generic record store exception at resource fetch",
                    e);
            }

            if ((tmp != null) && resourceUid.equals(tmp.resourceUid)) {
                enumeration.destroy();
                return tmp;
            }
        }

        enumeration.destroy();
        return null;
    }

    /**
     * Finds and removes the first resource with the given uid.
     */
    private void removeResource(String source) {
        Resource tmp;
        RecordEnumeration enumeration = stores[2].enumerateRecords();

        try {
            while (enumeration.hasNextElement()) {
                // A deserialization or id error ends the scan without deleting anything.
                int next = enumeration.nextRecordId();
                tmp = (Resource) ObjectSerializer.deserialize(stores[2]
                        .getRecord(next));

                if (tmp.resourceUid.equals(source)) {
                    stores[2].deleteRecord(next);
                    enumeration.destroy();
                    return;
                }
            }
        } catch (DataException e) {
            log.error("NotSupportedTypeException deserializing resource", e);
        } catch (IOException e) {
            log.error("IOExcedption deserializing resource", e);
        } catch (InvalidRecordIDException e) {
            log.error("InvalidRecordIDException at saveResource", e);
        }

        enumeration.destroy();
    }

    /**
     * Parses the account's "_reslist" resource data as comma-separated key=value pairs into a map;
     * a missing resource causes the null dereference that is caught to return an empty map.
     */
    private Hashtable loadResourceMap(int accountId) {
        Hashtable map = new Hashtable();

        Resource resourceList = null;
        String feldString = null;

        try {
            resourceList = getResource(accountId + "_reslist");
            feldString = new String(resourceList.data);
        } catch (NullPointerException npe) {
            log.warn("No resource list defined for account id " +
                accountId);

            return map;
        }

        boolean ntLimitMisteryYet = true;
        int idx = 0;
        int ps = feldString.indexOf(',');

        // The flag forces the first pass, and idx returning to 0 after the last field ends the
        // loop. Trace "a=1,b=2": the first field is "a=1", idx becomes 4 and ps becomes -1; the
        // second field "b=2" runs to the end, then idx becomes 0 and the loop stops.
        while (idx > 0 || ntLimitMisteryYet) {
            ntLimitMisteryYet = false;

            String field = feldString.substring(idx,
                    ps >= 0 ? ps : feldString.length());
            // Each field needs an '='; everything after the first '=' is the value.
            int ps2 = field.indexOf('=');
            String key = field.substring(0, ps2);
            String value = field.substring(ps2 + 1);

            if (key != null && value != null) {
                map.put(key, value);
            }

            idx = ps + 1;
            ps = feldString.indexOf(',', idx);
        }

        return map;
    }

    // //////////////////////////////////////////////////////////////
    //                                             MAIL CACHE
    // //////////////////////////////////////////////////////////////
    public final int writePage(byte[] buf, int offset, int length)
        throws IOException, RecordStoreFullException {
        // Pages over 5120 bytes are rejected before any header change.
        if (length > 5120) {
            log.error("Page size is too large.");
            throw new IOException("Page size is too large.");
        }

        // The slots are shifted to 0-based, alternated, then shifted back past the three header
        // records. From the initial 3 and 3, successive writes give slotB 4, 5, 4, 5, and slotA
        // ends up as the slot written the time before.
        slotA -= 3;
        slotB -= 3;

        // Left side 
        slotB = (slotB + 1) % 2;

        if (slotB == 0) {
            slotB = 2;
        }

        if (slotB > 1 && slotA == 0) { // prevent 0th
            slotA = 1;
        }

        // Right Side
        if (slotB == slotA) {
            slotA = (slotA + 1) % 2;

            if (slotA == 0) {
                slotA = 2;
            }
        }

        slotA += 3;
        slotB += 3;

        pageSequence += 1;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(pageSequence);
        dos.write(buf, offset, length);
        byte[] d = baos.toByteArray();

        // A slot past the store's end is created with addRecord, which lands on slotB only when it
        // is exactly the next id; an existing slot is overwritten.
        int next = stores[3].getNextRecordId();

        if (next > slotB) {
            stores[3].setRecord(slotB, d, 0, d.length);
        } else if (next == slotB) {
            stores[3].addRecord(d, 0, d.length);
        } else {
            // Returns 0 without saving the header, whose slot and sequence changes stay in memory
            // only.
            log.warn("Inconsistent record ID:" + next);

            return 0;
        }

        // The header is persisted after the page, so records 1 to 3 describe the page just
        // written.
        try {
            byte[] data = null;
            data = ObjectSerializer.serialize(new Integer(slotA));
            stores[3].setRecord(1, data, 0, data.length);
            data = ObjectSerializer.serialize(new Integer(slotB));
            stores[3].setRecord(2, data, 0, data.length);
            data = ObjectSerializer.serialize(new Long(pageSequence));
            stores[3].setRecord(3, data, 0, data.length);
        } catch (DataException e) {
            throw new IOException("Cannot save page store header.");
        }

        // The returned record id and the current pageSequence are what readPage needs to fetch the
        // page.
        return slotB;
    }

    /**
     * Returns the page body only when the stored 8-byte sequence prefix equals sequence; a slot
     * overwritten by a later writePage holds a newer sequence and yields null, as does a read
     * failure.
     */
    public final byte[] readPage(int recordId, long sequence) {
        byte[] d = stores[3].getRecord(recordId);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(d));
        byte[] buf = null;

        try {
            long seq = dis.readLong();

            if (seq != sequence) {
                return null;
            }

            buf = new byte[d.length - 8];
            dis.readFully(buf);
        } catch (IOException e) {
            buf = null;
        }

        return buf;
    }

    /**
     * Closes each account session's stores first, then every record store.
     */
    public final void flushAll() {
        for (int i = 0; i < accounts.size(); i++) {
            MailAccount account = (MailAccount) accounts.valueAt(i);

            if (account.getSession() != null) {
                account.getSession().closeStores();
            }
        }

        for (int i = 0; i < stores.length; i++) {
            stores[i].close();
        }
    }
} // class
