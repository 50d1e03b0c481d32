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
 * Signing in to a POP3 mailbox (the OPI pages): the server does not know the mail servers, so the
 * program asks for them (incoming, SSL toggling the port, outgoing, summary) and adds them with
 * 2/17 before the login.
 */
public class OpiSignInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pop3MailboxWithItsServers() throws Exception {
        File data = tmp.newFolder("relay");
        Files.write(new File(data, "accounts.properties").toPath(),
                "bob.password=pw\nbob.connector=pop3\nbob.email=bob@example.com\n".getBytes("UTF-8"));
        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startToConnectors(server);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // More choices
        assertTrue(app.text().indexOf("POP3 mailbox") >= 0);
        app.key(EmulatorDriver.SELECT); // POP3 mailbox
        assertTrue(app.text().indexOf("E-mail address") >= 0);
        JobFixture.enter(app, "bob@example.com");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "pw");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "bob");
        app.key(EmulatorDriver.SOFT_LEFT); // Sign in: the server needs the mail servers

        assertTrue(app.waitForText("Incoming mail server", 20000));
        assertTrue(app.text().indexOf("pop.example.com\nPort\n110\n") >= 0);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // Use SSL
        assertTrue(app.text().indexOf("Port\n995\n") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Next
        assertTrue(app.text().indexOf("Outgoing mail server\nsmtp.example.com") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Next: the summary
        assertTrue(app.text().indexOf("Host:pop.example.com") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Sign in

        JobFixture.dismissCongratulation(app, server, "The account POP3 mailbox is ready to use.");
        MailAccount account = (MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0);
        assertEquals("bob", account.label);
        assertEquals(1, account.lastErrorCode); // the ISP server id of 2/18
        String chain = server.received.toString();
        assertTrue(chain, chain.matches(".*2/3, 3/1, 4/1, 4/3, 2/3, 3/1, 2/17, 4/1, 255/0.*"));
    }
}
