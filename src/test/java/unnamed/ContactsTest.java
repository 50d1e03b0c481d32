package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import relay.RelayServer;

/**
 * Contacts from the mail list's Contacts tab, signed in against the relay replacement (whose
 * sample contacts.properties holds Bob Baker and Carol Cooper) with Bea Local and Dora, a given
 * name only, in the phone book: a search merges both, a contact without a family name shows its
 * given name alone, Save to phone book puts a directory contact into the phone book, and Send to
 * on a contact's page, its first address selected, opens a composer addressed to it. One program
 * start for the class; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static RelayServer server;
    static EmulatorDriver app;

    @BeforeClass
    public static void signIn() throws Exception {
        ContactList book = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact bea = book.createContact();
        bea.addStringArray(Contact.NAME, Contact.ATTR_NONE, new String[] {"Local", "Bea", null, null, null});
        bea.addString(Contact.EMAIL, Contact.ATTR_NONE, "bea@phone.example");
        bea.addString(Contact.TEL, Contact.ATTR_MOBILE, "+1 555 020 2000");
        bea.commit();
        Contact dora = book.createContact(); // a given name only
        dora.addStringArray(Contact.NAME, Contact.ATTR_NONE, new String[] {null, "Dora", null, null, null});
        dora.commit();
        server = JobFixture.startRelay(tmp.newFolder("relay"));
        app = JobFixture.startSignedIn(server, "alice", "secret");
        app.key(EmulatorDriver.RIGHT); // the Contacts tab
        assertTrue(app.waitForText("Recent contacts", 5000));
    }

    /** Types query into the search field and runs Search; the results are on screen after. */
    static ContactManager search(String query) throws Exception {
        ContactManager contacts = ((MailListScreen) app.current()).contactManager;
        if (contacts.mode == 0) {
            app.key(EmulatorDriver.SOFT_RIGHT); // Menu
            app.key('1'); // Back to the search field
        }
        JobFixture.enter(app, query); // the search field
        app.key(EmulatorDriver.SOFT_LEFT); // Search
        assertTrue(app.waitForText("Search results", 10000));
        return contacts;
    }

    @Test
    public void a_searchFindsPhoneBookAndDirectory() throws Exception {
        ContactManager contacts = search("b");
        assertTrue(server.received.contains("261/0"));
        String shown = app.text();
        assertTrue(shown, shown.indexOf("Bea Local") >= 0 && shown.indexOf("Bob Baker") >= 0);
        assertEquals(2, contacts.contacts.size());
        assertTrue(contacts.contacts.get(0) instanceof Contact); // Bea from the phone book
        assertEquals("Bob Baker", ContactManager.getDisplayName((IntObjectMap) contacts.contacts.get(1)));
    }

    @Test
    public void b_givenNameOnlyShownAlone() throws Exception {
        ContactManager contacts = search("dora");
        assertEquals(1, contacts.contacts.size());
        assertEquals("Dora", PimContactManager.getInstance().getDisplayName(contacts.contacts.get(0)));
        assertTrue(app.text(), app.text().indexOf("null") < 0);
    }

    @Test
    public void b_saveToPhoneBook() throws Exception {
        search("b");
        app.key(EmulatorDriver.DOWN); // Bob Baker
        app.key(EmulatorDriver.SOFT_RIGHT); // Menu
        app.key('3'); // Save to phone book
        assertTrue(JobFixture.waitForPopup("saved to the phone book", 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // OK

        ContactManager contacts = search("bob");
        Contact saved = null;
        for (int i = 0; i < contacts.contacts.size(); i++) {
            if (contacts.contacts.get(i) instanceof Contact) {
                saved = (Contact) contacts.contacts.get(i);
            }
        }
        assertEquals("Bob Baker", PimContactManager.getInstance().getDisplayName(saved));
        assertEquals("bob@example.com", saved.getString(Contact.EMAIL, 0));
    }

    @Test
    public void c_sendToOpensComposer() throws Exception {
        search("carol");
        JobFixture.choose(app, "Details"); // her page: the first of her two addresses selected
        assertEquals("carol@example.com", ((BaseScreen) app.current()).getSelectedItem().title);
        JobFixture.choose(app, "Back");
        search("bob");
        JobFixture.choose(app, "Details"); // his page: his address selected, Send to on the left soft key
        app.key(EmulatorDriver.SOFT_LEFT); // Send to
        assertTrue(app.current() instanceof MessageComposer);
        assertTrue(app.text().indexOf("bob@example.com") >= 0);
    }
}
