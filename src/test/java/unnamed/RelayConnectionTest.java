package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Random;

import javax.microedition.lcdui.TextBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * The program, started as its users start it, against the relay replacement on 127.0.0.1: the
 * first connect registers (1/1, 1/4, 1/5) and reaches the connected state, the connector list
 * follows, and a second connect answers the challenge with 1/2.
 */
public class RelayConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keySetUpThenChallengeResponse() throws Exception {
        // the program keeps the relay port as a short: a free port below 32768
        int port = 20000 + new Random().nextInt(10000);
        while (!free(port)) {
            port++;
        }
        File jad = tmp.newFile("relay-test.jad");
        String text = new String(Files.readAllBytes(Paths.get("z7socrates.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("relay_host: .*", "relay_host: 127.0.0.1")
                .replaceAll("relay_port: .*", "relay_port: " + port).getBytes(StandardCharsets.UTF_8));
        EmulatorDriver app = EmulatorDriver.start("com.pelvitec.client.Z7Socrates", jad.getPath());
        RelayServer server = new RelayServer(port, tmp.newFolder("relay-data"));
        server.start();

        app.key(EmulatorDriver.SOFT_LEFT); // accept the licence
        app.key(EmulatorDriver.SOFT_LEFT); // OK to the wireless disclaimer
        if (app.text().indexOf("Phone number") >= 0) {
            app.key(EmulatorDriver.SELECT);
            ((TextBox) app.current()).setString("5551234");
            app.command("OK");
            app.key(EmulatorDriver.SOFT_LEFT); // Next: the wizard connects
        }
        assertTrue(app.waitForText("Sign up by e-mail", 20000)); // the connector list
        assertEquals("1/4", server.received.get(0));
        ConnectionManager poller = Z7Socrates.getInstance().getPoller();
        assertEquals(2, poller.getState());

        poller.closeStreams();
        assertTrue(poller.isConnected(false));
        for (int i = 0; i < 100 && !server.received.contains("1/2 ok"); i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(server.received.contains("1/2 ok"));
        assertEquals(2, poller.getState());
        assertEquals(1, Collections.frequency(server.received, "1/4"));
    }

    private static boolean free(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
