package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import relay.RelayServer;

/**
 * A descriptor without relay_host/relay_port: the wizard asks for them (an empty port keeps the
 * page with the program's popup), then for the phone number (an empty one gets its popup), and
 * connects to the relay given.
 */
public class RelaySettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void relayAndPhoneNumberPages() throws Exception {
        RelayServer server = JobFixture.startRelay(tmp.newFolder("relay"));
        File jad = tmp.newFile("no-relay.jad");
        String text = new String(Files.readAllBytes(Paths.get("z7socrates.jad")), "UTF-8");
        Files.write(jad.toPath(), text.replaceAll("relay_(host|port): .*\n", "").getBytes("UTF-8"));
        EmulatorDriver app = EmulatorDriver.start("com.pelvitec.client.Z7Socrates", jad.getPath());
        app.key(EmulatorDriver.SOFT_LEFT); // accept the licence
        app.key(EmulatorDriver.SOFT_LEFT); // OK to the wireless disclaimer
        assertTrue(app.text().indexOf("Enter the address and port of the") >= 0);
        JobFixture.enter(app, "127.0.0.1");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "");
        app.key(EmulatorDriver.SOFT_LEFT); // Next
        assertEquals("Please fill in all fields.", JobFixture.popup());
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        JobFixture.enter(app, Integer.toString(server.getPort()));
        app.key(EmulatorDriver.SOFT_LEFT); // Next

        assertTrue(app.text().indexOf("Phone number") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT);
        assertEquals("Please enter your mobile phone number.", JobFixture.popup());
        app.key(EmulatorDriver.SOFT_LEFT);
        JobFixture.enter(app, "5551234");
        app.key(EmulatorDriver.SOFT_LEFT);
        assertTrue(app.waitForText("Sign up by e-mail", 20000));
        assertEquals("1/4", server.received.get(0));
    }
}
