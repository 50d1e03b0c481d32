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

/** A staged account offered with the connectors (list 27) opens first; its user only adds the password. */
public class StagedSignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void stagedAccountSignedIn() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "carol.password=pw\ncarol.staged=true\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startFirstRun(server);
        assertTrue(app.waitForText("is ready for you.", 20000));
        app.key(EmulatorDriver.SOFT_LEFT); // Next
        assertTrue(app.text().indexOf("User name\ncarol\nPassword\n") >= 0);
        JobFixture.enter(app, "pw"); // the password has the focus
        app.key(EmulatorDriver.SOFT_LEFT); // Sign in
        JobFixture.dismissCongratulation(app, server, "is ready to use");
        assertEquals("carol", ((MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0)).label);
    }
}
