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
 * Sign-up by e-mail: the server is asked to send the sign-up mail (2/15 -> 2/16), then the user
 * signs in with the account, naming its connector.
 */
public class SignUpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void signUpMailThenSignInWithConnectorId() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "alice.password=secret\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startToConnectors(server);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // Sign up by e-mail
        assertTrue(app.text().indexOf("Get an account") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Next: get an account
        JobFixture.enter(app, "new.example.com");
        app.key(EmulatorDriver.SOFT_LEFT);
        assertEquals("The e-mail address is not valid.", JobFixture.popup());
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        JobFixture.enter(app, "new@example.com");
        app.key(EmulatorDriver.SOFT_LEFT); // Next: the server sends the mail
        assertTrue(app.waitForText("An e-mail has been sent to\nnew@example.com.", 20000));
        app.key(EmulatorDriver.SOFT_LEFT);
        assertTrue(app.text(), app.waitForText("When you have signed up", 5000));
        app.key(EmulatorDriver.SOFT_LEFT);
        app.key(EmulatorDriver.SOFT_LEFT); // past the sign-in instructions

        assertTrue(app.text(), app.waitForText("Connector ID", 5000));
        JobFixture.enter(app, "alice");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "secret");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "mail");
        app.key(EmulatorDriver.SOFT_LEFT); // Sign in
        JobFixture.dismissCongratulation(app, server, "The account Z7Socrates is ready to use.");
        assertEquals("alice", ((MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0)).label);
        assertTrue(server.received.toString().indexOf("2/15, 2/3, 3/1, 4/1, 255/0") >= 0);
    }
}
