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

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Manage account, e-mail settings: the page shows the relay's download size limit, and a changed
 * keep-days value is sent to the relay replacement (service 255) and is still there when the
 * program is closed and started again; a discarded edit is gone. General settings saved keep the
 * server's exclusive flag and a log level chosen before a tab switch, and a full refresh sends the
 * settings as they stand on the phone.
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

    /** The relay makes alice's account exclusive; General settings saved unchanged keep it so. */
    @Test
    public void savedGeneralSettingsKeepTheExclusiveFlag() throws Exception {
        inOwnProgram("exclusiveAfterSave");
    }

    public static void exclusiveAfterSave(File data) throws Exception {
        EmulatorDriver app = JobFixture.startSignedIn(JobFixture.startRelay(data), "alice", "secret");
        Files.write(new File(data, "actions").toPath(), "settings alice 0 0 true\n".getBytes("UTF-8"));
        assertTrue(JobFixture.waitForPopup("the only account allowed", 10000));
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        JobFixture.choose(app, "Settings");
        assertTrue(rows(app).indexOf("Add account") < 0);
        JobFixture.choose(app, "General settings");
        JobFixture.choose(app, "Save");
        JobFixture.choose(app, "Messages");
        JobFixture.choose(app, "Settings");
        assertTrue(rows(app), rows(app).indexOf("Add account") < 0);
    }

    /** A log level chosen under General settings is saved after a look at the other tab. */
    @Test
    public void logLevelChosenBeforeATabSwitchIsSaved() throws Exception {
        inOwnProgram("logLevelAfterTabSwitch");
    }

    public static void logLevelAfterTabSwitch(File data) throws Exception {
        EmulatorDriver app = JobFixture.startSignedIn(JobFixture.startRelay(data), "alice", "secret");
        JobFixture.choose(app, "Settings");
        JobFixture.choose(app, "General settings");
        app.key(EmulatorDriver.RIGHT); // the popups and log level tab
        SettingsPage page = (SettingsPage) app.current();
        while (page.getSelectedItem() != page.getItemAt(2)) {
            app.key(EmulatorDriver.DOWN);
        }
        int stored = ((ChoiceItem) page.getItemAt(2)).getSelectedIndex();
        app.key(EmulatorDriver.SELECT); // open the levels
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // the next level
        int chosen = ((ChoiceItem) page.getItemAt(2)).getSelectedIndex();
        assertTrue(chosen != stored);
        app.key(EmulatorDriver.LEFT);
        app.key(EmulatorDriver.RIGHT);
        assertEquals(chosen, ((ChoiceItem) page.getItemAt(2)).getSelectedIndex());
        JobFixture.choose(app, "Save");
        assertEquals(chosen, Z7Socrates.settings.logLevel);
    }

    /** A keep-days edit discarded with Back and Yes is gone when the e-mail settings open again. */
    @Test
    public void discardedKeepDaysAreNotShownAgain() throws Exception {
        inOwnProgram("keepDaysAfterDiscard");
    }

    public static void keepDaysAfterDiscard(File data) throws Exception {
        EmulatorDriver app = JobFixture.startSignedIn(JobFixture.startRelay(data), "alice", "secret");
        openEmailSettings(app);
        String stored = ((FormField) ((AccountSettingsScreen) app.current()).getItemAt(1)).title;
        JobFixture.enter(app, "50");
        app.key(EmulatorDriver.RIGHT); // the Push tab
        JobFixture.choose(app, "Back");
        app.key(EmulatorDriver.SOFT_LEFT); // Yes: discard
        app.key(EmulatorDriver.SELECT); // Settings again
        assertEquals(stored, ((FormField) ((AccountSettingsScreen) app.current()).getItemAt(1)).title);
    }

    /** A full refresh from the relay: the account sends its settings as they stand on the phone. */
    @Test
    public void refreshSendsTheAccountSettings() throws Exception {
        inOwnProgram("settingsAfterRefresh");
    }

    public static void settingsAfterRefresh(File data) throws Exception {
        JobFixture.startSignedIn(JobFixture.startRelay(data), "alice", "secret");
        File sent = new File(data, "settings/alice.properties");
        for (int i = 0; i < 100 && load(sent).getProperty("256.1") == null; i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(sent.delete()); // what the sign-in sent
        Files.write(new File(data, "actions").toPath(), "refresh alice\n".getBytes("UTF-8"));
        for (int i = 0; i < 100 && load(sent).getProperty("256.1") == null; i++) {
            EmulatorDriver.sleep(100);
        }
        MailAccount account = (MailAccount) Z7Socrates.getInstance().getStore().getAccountList().get(0);
        assertEquals(String.valueOf(account.serviceSettings.keepDays), load(sent).getProperty("256.1"));
    }

    /**
     * Calls the public static method(File relayData) in a program of its own (one MIDlet per class
     * loader), with record stores and relay data of its own.
     */
    private void inOwnProgram(String method) throws Exception {
        JobFixture.keepStores(tmp.newFolder("phone"));
        JobFixture.inNewProgram(AccountSettingsTest.class, method, tmp.newFolder("relay-data"));
    }

    /** The titles of the current screen's rows, one a line. */
    private static String rows(EmulatorDriver app) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < ((BaseScreen) app.current()).getItemCount(); i++) {
            b.append(((BaseScreen) app.current()).getItem(i).title).append('\n');
        }
        return b.toString();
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
