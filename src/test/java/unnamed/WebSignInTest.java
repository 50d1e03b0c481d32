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

/** Signing in through a web-access server: its address is checked by the server (2/23 -> 2/24). */
public class WebSignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void serverAddressCheckedThenSignedIn() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(), "dave.password=pw\ndave.connector=web\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startToConnectors(server);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // Web access (server address)
        assertTrue(app.text().indexOf("web mail server") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Next
        JobFixture.enter(app, "nohost");
        app.key(EmulatorDriver.SOFT_LEFT); // Next: the server finds no such server
        assertTrue(JobFixture.waitForPopup("Server not found", 20000));
        app.key(EmulatorDriver.SOFT_LEFT); // OK

        JobFixture.enter(app, "mail.example.com");
        app.key(EmulatorDriver.SOFT_LEFT);
        assertTrue(app.waitForText("example domain\\user", 20000));
        app.key(EmulatorDriver.SOFT_LEFT); // Next: the credentials
        JobFixture.signIn(app, "dave", "pw");
        JobFixture.dismissCongratulation(app, server, "The account Web access (server address) is ready to use.");
        MailAccount account = (MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0);
        assertEquals("https://mail.example.com", account.description);
        assertTrue(server.received.toString().indexOf("2/23, 2/23, 2/3, 3/1, 4/1, 255/0") >= 0);
    }
}
