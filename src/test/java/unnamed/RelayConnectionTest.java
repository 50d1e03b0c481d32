package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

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
        RelayServer server = JobFixture.startRelay(tmp.newFolder("relay-data"));
        JobFixture.startToConnectors(server); // the connector list, connected
        assertEquals("1/4", server.received.get(0));
        ConnectionManager poller = Z7Socrates.getInstance().getPoller();
        assertEquals(2, poller.getState());

        poller.closeStreams();
        assertTrue(poller.isConnected(false));
        assertTrue(JobFixture.waitForCount(server, "1/2 ok", 1, 10000));
        assertEquals(2, poller.getState());
        assertEquals(1, Collections.frequency(server.received, "1/4"));
    }
}
