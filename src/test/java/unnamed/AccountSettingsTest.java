package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import relay.RelayServer;

/**
 * Manage account, e-mail settings: the page shows the relay's download size limit, and a changed
 * keep-days value is sent to the relay replacement (service 255) and is still there when the
 * program is closed and started again.
 */
public class AccountSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepDaysReachTheRelayAndSurviveARestart() throws Exception {
        JobFixture.keepStores(tmp.newFolder("phone"));
        File data = tmp.newFolder("relay-data");
        RelayServer server = JobFixture.startRelay(data);
        Files.write(new File(data, "accounts.properties").toPath(), "alice.download_limit=30\n".getBytes(),
                StandardOpenOption.APPEND);
        EmulatorDriver app = JobFixture.startSignedIn(server, "alice", "secret");
        openEmailSettings(app);
        // the download size limit (at least 1 to save) is the one the relay gave
        assertEquals("30", ((FormField) ((AccountSettingsScreen) app.current()).getItemAt(2)).title);
        JobFixture.enter(app, "200"); // keep mail (days), more than a byte holds
        app.key(EmulatorDriver.SOFT_LEFT); // Save
        File sent = new File(data, "settings/alice.properties");
        for (int i = 0; i < 100 && !"200".equals(load(sent).getProperty("256.1")); i++) {
            EmulatorDriver.sleep(100);
        }
        assertEquals("200", load(sent).getProperty("256.1"));

        JobFixture.choose(app, "Messages");
        JobFixture.choose(app, "Exit");
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue(app.waitForExit(5000));
        assertEquals("200", JobFixture.inNewProgram(AccountSettingsTest.class, "keepDaysShown", server.getPort()));
    }

    /** In the program started again: the keep-days field of the e-mail settings. */
    public static String keepDaysShown(int port) throws Exception {
        EmulatorDriver app = JobFixture.start(port);
        app.waitForScreen(MailListScreen.class, 10000);
        openEmailSettings(app);
        return ((FormField) ((AccountSettingsScreen) app.current()).getItemAt(1)).title;
    }

    /** Mail list -> Settings -> the account's row -> Settings: the Email tab, keep days in focus. */
    private static void openEmailSettings(EmulatorDriver app) throws Exception {
        JobFixture.choose(app, "Settings");
        app.key(EmulatorDriver.SELECT); // the account
        app.key(EmulatorDriver.SELECT); // Settings
    }

    private static Properties load(File f) throws Exception {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }
}
