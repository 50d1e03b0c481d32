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

/**
 * The server says the account must sign in again (4/4, not silent): the re-authentication page
 * opens, a wrong password keeps it open with the program's own text, the right one rebinds the
 * account and returns to the mail list.
 */
public class ReauthenticationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reloginRequiredThenSignedInAgain() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "alice.password=secret\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startSignedIn(server, "alice", "secret");
        MailAccount account = (MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0);
        Files.write(new File(data, "actions").toPath(), "relogin alice\n".getBytes("UTF-8"));

        String failed = "Sign-in failed for Mail (user name and password). Please check your user name and password.";
        assertTrue(JobFixture.waitForPopup(failed, 20000));
        assertTrue(app.waitForScreen(AccountSetupScreen.class, 5000)); // shown on the host's event thread
        assertEquals(4, account.errorCode);
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        assertTrue(app.text().indexOf("User name\nalice\nPassword\n") >= 0);
        JobFixture.enter(app, "wrong"); // the password field has the focus ("Save password" is below it)
        app.key(EmulatorDriver.SOFT_LEFT); // OK: 3/1, 4/1 refused
        assertTrue(JobFixture.waitForPopup(failed, 20000));
        app.key(EmulatorDriver.SOFT_LEFT);

        JobFixture.enter(app, "secret");
        app.key(EmulatorDriver.SOFT_LEFT);
        assertTrue(app.waitForScreen(MailListScreen.class, 20000));
        assertEquals(3, account.errorCode);
        assertEquals(1, Z7Socrates.getInstance().getStore().getAccountList().size());
        assertTrue(server.received.toString().indexOf("3/1, 4/1, 3/1, 4/1") >= 0);
    }
}
