package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.pelvitec.client.Z7Socrates;

/**
 * The persistent stores: an account, a folder's headers and a mail body saved through
 * AccountStore and AccountDataCache read back after every store was closed and opened again; a
 * moved mail is only in its target folder. Record stores need MicroEmulator's device (memory
 * RMS), set up once here unless an earlier test in this JVM already did.
 */
public class StoreTest {

    private static Z7Socrates midlet;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        relay.RelayServer.setUpDevice();
        // The stores reach the MIDlet for the current screen and the current account.
        midlet = Z7Socrates.getInstance() != null ? Z7Socrates.getInstance() : new Z7Socrates();
        midlet.appModel = new AccountCacheHolder();
    }

    /** Adds an account as the setup screen does: its record id is its account id. */
    private static MailAccount addAccount(AccountStore store, String name) throws Exception {
        MailAccount account = new MailAccount(name);
        account.accountId = store.stores[0].getNextRecordId();
        account.accountKey = name.toLowerCase() + "@example.com";
        account.label = name.toLowerCase();
        account.ispMode = 3;
        account.provisioningFlag = true;
        byte[] data = ObjectSerializer.serialize(account);
        store.stores[0].addRecord(data, 0, data.length);
        store.accounts.put(account.accountId, account);
        account.initAccount();
        return account;
    }

    private static MailMessage mail(String subject, String body) {
        MailMessage m = new MailMessage();
        m.put(Keys.FOLDER_ID, new Integer(1));
        m.setSubject(subject);
        m.setBody(body);
        m.setUnread(true);
        m.setDeliveryTime(new Date());
        return m;
    }

    /** Position of a folder in the session's folder list, as getHeader takes it. */
    private static int position(AccountDataCache session, int folderId) {
        for (int i = 0; i < session.folders.size(); i++) {
            if (session.getFolderId(i) == folderId) {
                return i;
            }
        }
        return -1;
    }

    /** Closes every store, then opens them all again through a new AccountStore. */
    private static AccountStore reopen() {
        midlet.appModel.cache.flushAll();
        midlet.appModel = new AccountCacheHolder();
        return midlet.appModel.cache;
    }

    @Test
    public void accountHeadersAndBodyReadBackAfterReopen() throws Exception {
        MailAccount account = addAccount(midlet.appModel.cache, "Home");
        AccountDataCache session = account.getSession();
        session.saveNewMail(new MailSummary((short) 1), mail("Hello", "First body"));
        session.saveNewMail(new MailSummary((short) 1), mail("Again", "Second body"));

        AccountStore store = reopen();

        MailAccount read = store.getAccount(account.accountId);
        assertNotNull(read);
        assertEquals("Home", read.accountName);
        assertEquals("home@example.com", read.accountKey);
        assertEquals(3, read.ispMode);
        assertTrue(read.provisioningFlag);

        session = read.getSession();
        HeaderIndex inbox = (HeaderIndex) session.getFolders(false).get2(1);
        assertEquals(Strings.getOrDefault("folder.inbox", read.iconName, "Inbox"), inbox.getName());
        assertEquals(4, session.getFolders(false).size());
        assertEquals(2, inbox.headerIds.size());
        assertEquals(2, inbox.refCount);

        int pos = position(session, 1);
        String[] bodies = new String[2];
        for (int i = 0; i < 2; i++) {
            MailSummary header = session.getHeader(i, pos);
            assertEquals(1, header.folderId);
            assertTrue(header.unread);
            assertEquals("home@example.com", header.addressLine);
            bodies[i] = session.getMail(header.mailId, header.folderId).getBody();
            assertEquals(header.subject.equals("Hello") ? "First body" : "Second body", bodies[i]);
        }
        assertTrue(!bodies[0].equals(bodies[1]));
    }

    @Test
    public void movedMailIsOnlyInTheTargetFolder() throws Exception {
        MailAccount account = addAccount(midlet.appModel.cache, "Move");
        AccountDataCache session = account.getSession();
        session.saveNewMail(new MailSummary((short) 1), mail("Moving", "Moved body"));

        MailSummary header = session.getHeader(0, position(session, 1));
        session.moveMail(header, (short) 4);

        session = reopen().getAccount(account.accountId).getSession();
        HeaderIndex inbox = (HeaderIndex) session.getFolders(false).get2(1);
        HeaderIndex drafts = (HeaderIndex) session.getFolders(false).get2(4);
        assertEquals(0, inbox.headerIds.size());
        assertEquals(1, drafts.headerIds.size());
        assertNull(session.getMail(header.mailId, 1));

        MailSummary moved = session.getHeader(0, position(session, 4));
        assertEquals(4, moved.folderId);
        assertEquals("Moving", moved.subject);
        assertEquals("Moved body", session.getMail(moved.mailId, moved.folderId).getBody());
    }
}
