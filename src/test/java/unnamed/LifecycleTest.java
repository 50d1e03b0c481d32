package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * The life cycle against the relay replacement, from one start signed in as alice (one MIDlet per
 * JVM, so the steps run in name order and the exit comes last): the manual upgrade check, a
 * connection the relay drops, a request it refuses for a lost connection, and the exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static File data;
    static RelayServer server;
    static EmulatorDriver app;
    /** The URLs the program handed to the platform (MicroEmulator reports them as messages). */
    static Vector requested = new Vector();

    @BeforeClass
    public static void signIn() throws Exception {
        data = tmp.newFolder("relay-data");
        server = JobFixture.startRelay(data);
        app = JobFixture.startSignedIn(server, "alice", "secret");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requested.add(text);
            }
        });
    }

    @Test
    public void a_manualCheckShowsOptionalUpgrade() throws Exception {
        Files.write(new File(data, "upgrade.properties").toPath(), "type=1\nid=42\nversion=2.0.0.0\n".getBytes());
        EmulatorDriver.sleep(1500); // the relay reads its folder once a second
        JobFixture.choose(app, "Settings");
        JobFixture.choose(app, "Check for update");
        assertTrue(JobFixture.waitForPopup("A new version is available", 10000));
        app.key(EmulatorDriver.SOFT_LEFT); // yes: download
        for (int i = 0; i < 50 && requested.isEmpty(); i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(requested.toString(), requested.toString().indexOf("download?version=42") >= 0);
        assertEquals(null, JobFixture.popup());
        JobFixture.choose(app, "Messages");
        assertTrue(app.current() instanceof MailListScreen);
    }

    @Test
    public void b_droppedConnectionComesBack() throws Exception {
        ConnectionManager poller = Z7Socrates.getInstance().getPoller();
        int answered = Collections.frequency(server.received, "1/2 ok");
        java.nio.file.Files.write(new File(data, "actions").toPath(), "drop\n".getBytes("UTF-8"));
        JobFixture.waitForCount(server, "1/2 ok", answered + 1, 10000);
        assertEquals(answered + 1, Collections.frequency(server.received, "1/2 ok"));
        assertEquals(2, poller.getState());
    }

    /** A request the relay refuses for a lost connection (NACK 19) does not block the next one. */
    @Test
    public void b_sendAndReceiveAfterALostConnection() throws Exception {
        Files.write(new File(data, "actions").toPath(), "nack alice 19\n".getBytes("UTF-8"));
        EmulatorDriver.sleep(1000); // the relay reads its actions twice a second
        int asked = Collections.frequency(server.received, "256/8");
        JobFixture.choose(app, "Send & receive");
        assertTrue(JobFixture.waitForCount(server, "256/8", asked + 1, 10000));
        EmulatorDriver.sleep(1000);
        CommandCanvas.clearPopups();
        JobFixture.choose(app, "Send & receive");
        assertTrue(JobFixture.waitForCount(server, "256/8", asked + 2, 10000));
        CommandCanvas.clearPopups();
    }

    @Test
    public void c_exitRecordsAlarmTime() throws Exception {
        long before = System.currentTimeMillis();
        JobFixture.choose(app, "Exit");
        assertTrue(JobFixture.popup().indexOf("Exit Z7Socrates?") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT);
        assertTrue(app.waitForExit(5000));
        RecordStore rs = RecordStore.openRecordStore("shutdown_store", false);
        long alarm = Long.parseLong(new String(rs.getRecord(1)));
        assertTrue(alarm >= before + 24 * 3600000L);
        assertEquals(0, Z7Socrates.getInstance().getPoller().getState());
    }
}
