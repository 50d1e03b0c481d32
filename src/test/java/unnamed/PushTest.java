package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Push triggers and actions the server starts, on one program signed in as alice: relogin
 * requests (the password saved on the re-authentication page, then a silent sign-in with it), an SMS
 * trigger to the disconnected program, then a wipe, which ends it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File data;
    static RelayServer server;
    static EmulatorDriver app;

    @BeforeClass
    public static void signIn() throws Exception {
        data = tmp.newFolder("relay");
        server = JobFixture.startRelay(data);
        app = JobFixture.startSignedIn(server, "alice", "secret");
    }

    /** Asks the relay replacement for an action, as a person does: a line in its "actions" file. */
    static void action(String line) throws Exception {
        Files.write(new File(data, "actions").toPath(), line.getBytes(StandardCharsets.UTF_8));
    }

    static int count(String packet) {
        return Collections.frequency(server.received, packet);
    }

    @Test
    public void a_savedPasswordSignsInSilently() throws Exception {
        int keys = count("3/1"), logins = count("4/1");
        action("relogin alice");
        // the re-authentication page offers to save the password, as the login answer allows
        assertTrue(JobFixture.waitForPopup("Sign-in failed", 20000));
        assertTrue(app.waitForScreen(AccountSetupScreen.class, 5000));
        MailAccount account = (MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0);
        assertEquals(4, account.errorCode);
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        assertTrue(app.text().indexOf("Save password") >= 0);
        JobFixture.enter(app, "secret"); // the password field has the focus
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // tick "Save password"
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        assertTrue(app.waitForScreen(MailListScreen.class, 20000));

        // the program signs in again by itself with the saved password: no page
        action("relogin alice silent");
        assertTrue(JobFixture.waitForCount(server, "4/1", logins + 2, 20000));
        EmulatorDriver.sleep(2000);
        assertEquals(3, account.errorCode);
        assertEquals(keys + 1, count("3/1")); // the silent sign-in keeps the connector key
        assertTrue(app.current() instanceof MailListScreen);
        assertTrue("popup: " + JobFixture.popup(), JobFixture.popup() == null);
        Files.write(new File(data, "mail/alice/0003.eml").toPath(),
                "From: Bob <bob@example.com>\nTo: alice@example.com\nSubject: After the silent sign-in\n\nHi.\n"
                        .getBytes(StandardCharsets.UTF_8));
        assertTrue(app.waitForText("After the silent sign-in", 20000));
    }

    @Test
    public void b_smsTriggerConnectsAndFetchesNewMail() throws Exception {
        ConnectionManager poller = Z7Socrates.getInstance().getPoller();
        poller.stop(); // no reconnect timer: only the trigger may connect
        poller.closeStreams();
        Files.write(new File(data, "mail/alice/0002.eml").toPath(),
                "From: Bob <bob@example.com>\nTo: alice@example.com\nSubject: Sent while away\n\nHello.\n"
                        .getBytes(StandardCharsets.UTF_8));
        EmulatorDriver.sleep(2000);
        assertEquals(0, poller.getState());
        assertTrue(app.text().indexOf("Sent while away") < 0);

        File text = new File(data, "trigger.txt");
        action("trigger alice");
        for (int i = 0; i < 50 && text.length() == 0; i++) {
            EmulatorDriver.sleep(100);
        }
        // sent to the program's trigger port through the SMS stand-in, as the phone network would
        MessageConnection sms = (MessageConnection) Connector.open("sms://+15550100:" + Z7Socrates.getSmsPort());
        TextMessage message = (TextMessage) sms.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(new String(Files.readAllBytes(text.toPath()), StandardCharsets.US_ASCII));
        sms.send(message);
        sms.close();
        assertTrue(app.waitForText("Sent while away", 20000));
        assertEquals(2, poller.getState());
    }

    @Test
    public void c_wipeClearsStoresAndEnds() throws Exception {
        action("wipe alice");
        assertTrue(app.waitForExit(20000));
        assertTrue(JobFixture.waitForCount(server, "4/3", 1, 5000)); // the account logged out
        // the account, contact, resource and mail stores are deleted; what is left is empty
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            assertEquals(names[i], 0, RecordStore.openRecordStore(names[i], false).getNumRecords());
        }
    }
}
