package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        File jad = tmp.newFile("relay-test.jad");
        String text = new String(Files.readAllBytes(Paths.get("z7socrates.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("relay_host: .*", "relay_host: 127.0.0.1")
                .replaceAll("relay_port: .*", "relay_port: " + port).getBytes(StandardCharsets.UTF_8));
        EmulatorDriver app = EmulatorDriver.start("com.pelvitec.client.Z7Socrates", jad.getPath());
        RelayServer server = new RelayServer(port, tmp.newFolder("relay-data"));
        server.start();

        app.key(EmulatorDriver.SOFT_LEFT); // accept the licence
        app.key(EmulatorDriver.SOFT_LEFT); // OK to the wireless disclaimer: the wizard connects
        assertTrue(app.waitForText("Mail (user name and password)", 20000));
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
    }
}
