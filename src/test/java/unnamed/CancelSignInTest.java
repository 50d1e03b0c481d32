package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/** Cancel while signing in: the temporary account is logged out (4/3) and nothing is stored. */
public class CancelSignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cancelledSignInLogsOut() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "alice.password=secret\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startToConnectors(server);
        app.key(EmulatorDriver.SELECT);
        File hold = new File(data, "hold");
        hold.createNewFile(); // the server holds its login answer back
        JobFixture.signIn(app, "alice", "secret");
        JobFixture.waitForCount(server, "4/1", 1, 10000);
        assertEquals("Signing in...", JobFixture.popup());
        app.key(EmulatorDriver.SOFT_RIGHT); // Cancel
        hold.delete();
        JobFixture.waitForCount(server, "4/3", 1, 10000);
        assertTrue(server.received.toString().endsWith("2/3, 3/1, 4/1, 4/3]"));
        EmulatorDriver.sleep(1000);
        assertTrue(app.current() instanceof AccountSetupScreen);
        assertEquals(null, JobFixture.popup());
        assertEquals(1, Z7Socrates.getInstance().getStore().stores[0].getNumRecords()); // the settings only
    }
}
