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
 * Signing in through the credentials path ("mail" connector) against the relay replacement: an
 * empty field gets the program's own popup, a wrong password the server's error text, and the
 * user tries again, reaching the mail list with the account stored. The failed attempt leaves the
 * poller running.
 */
public class SignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wrongPasswordThenSignedInToMailList() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "alice.password=secret\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startToConnectors(server);
        app.key(EmulatorDriver.SELECT); // "Mail (user name and password)"

        JobFixture.signIn(app, "", "secret");
        assertEquals("Please fill in all fields.", JobFixture.popup());
        app.key(EmulatorDriver.SOFT_LEFT); // OK

        JobFixture.signIn(app, "alice", "wrong");
        assertTrue(JobFixture.waitForPopup("The User name or the password is wrong.", 20000));
        assertTrue(JobFixture.popup().startsWith("Sign-in failed"));
        app.key(EmulatorDriver.SOFT_LEFT); // OK: back on the credentials page
        assertTrue(app.current() instanceof AccountSetupScreen);
        // the poller, paused for the attempt, runs again once the temporary account is logged out
        ConnectionManager poller = Z7Socrates.getInstance().getPoller();
        JobFixture.waitForCount(server, "4/3", 1, 10000);
        for (int i = 0; i < 50 && !poller.isReady(); i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(poller.isReady());

        JobFixture.signIn(app, "alice", "secret");
        JobFixture.dismissCongratulation(app, server, "The account Mail (user name and password) is ready to use.");
        ObjectList accounts = Z7Socrates.getInstance().getStore().getAccountList();
        assertEquals(1, accounts.size());
        MailAccount account = (MailAccount) accounts.get(0);
        assertEquals("alice", account.label);
        assertTrue(Z7Socrates.getInstance().getStore().stores[0].getRecord(account.accountId) != null);
        // the failed attempt's temporary account is logged out (4/3) before the second one
        String chain = server.received.toString();
        assertTrue(chain, chain.matches(".*2/1, .*2/3, 3/1, 4/1, 4/3, 2/3, 3/1, 4/1, 255/0.*"));
    }
}
