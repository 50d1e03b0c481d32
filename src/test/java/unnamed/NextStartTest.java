package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/** Started again with an account, the program skips the first-run wizard, connects with the relay
 * key it has and opens the mail list. */
public class NextStartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void accountSkipsTheWizard() throws Exception {
        JobFixture.keepStores(tmp.newFolder("phone"));
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "alice.password=secret\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startSignedIn(server, "alice", "secret");
        JobFixture.choose(app, "Exit");
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue(app.waitForExit(5000));

        int answered = Collections.frequency(server.received, "1/2 ok");
        assertEquals("alice", JobFixture.inNewProgram(NextStartTest.class, "signedInAccount", server.getPort()));
        assertEquals(answered + 1, Collections.frequency(server.received, "1/2 ok"));
        assertEquals(1, Collections.frequency(server.received, "1/4"));
    }

    /** In the program started again: the mail list, connected, and its account's user. */
    public static String signedInAccount(int port) throws Exception {
        EmulatorDriver app = JobFixture.start(port);
        assertTrue(app.text().indexOf("Accept") < 0);
        for (int i = 0; i < 200 && !(app.current() instanceof MailListScreen && Z7Socrates.getInstance().getPoller().getState() == 2); i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(app.current() instanceof MailListScreen);
        assertEquals(2, Z7Socrates.getInstance().getPoller().getState());
        return ((MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0)).label;
    }
}
