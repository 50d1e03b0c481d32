package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * A second account added from the settings screen, the mail list's tabs switched between the
 * two, then the second one removed: it is logged out (4/3) and its stores are deleted.
 */
public class RemoveAccountTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void removingAnAccountLogsItOutAndDeletesItsStores() throws Exception {
        File data = tmp.newFolder("relay-data");
        RelayServer server = JobFixture.startRelay(data);
        Files.write(new File(data, "accounts.properties").toPath(), "\nbob.password=pw\n".getBytes(),
                StandardOpenOption.APPEND);
        EmulatorDriver app = JobFixture.startSignedIn(server, "alice", "secret");
        AccountCacheHolder accounts = Z7Socrates.getInstance().appModel;

        JobFixture.choose(app, "Settings");
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // Add account
        assertTrue(app.waitForText("Sign up by e-mail", 10000));
        app.key(EmulatorDriver.SELECT); // Mail (user name and password)
        assertTrue(app.waitForText("Sign in", 5000));
        JobFixture.signIn(app, "bob", "pw");
        JobFixture.dismissCongratulation(app, server, "is ready to use");
        assertEquals(2, accounts.cache.getAccountList().size());
        int bob = accounts.getCurrentAccount().accountId;
        app.key(EmulatorDriver.LEFT); // the first account's tab
        assertEquals(0, accounts.accountIndex);
        app.key(EmulatorDriver.RIGHT);
        assertEquals(bob, accounts.getCurrentAccount().accountId);

        JobFixture.choose(app, "Settings");
        app.key(EmulatorDriver.DOWN); // the second account's row
        JobFixture.choose(app, "Remove account");
        assertTrue(JobFixture.popup().indexOf("password) 2?") > 0);
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        for (int i = 0; i < 100 && accounts.cache.getAccountList().size() > 1; i++) {
            EmulatorDriver.sleep(100);
        }
        assertEquals(1, accounts.cache.getAccountList().size());
        assertTrue(server.received.contains("4/3"));
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(new File(data, "state.properties"))) {
            state.load(in);
        }
        assertEquals("", state.getProperty("client.100.1.account." + bob + ".user"));
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        for (String name : stores) {
            assertFalse(name, name.startsWith(bob + "Z7") || name.startsWith(bob + "_"));
        }
        assertTrue(stores.contains(accounts.getCurrentAccount().accountId + "Z7Sync"));
        assertFalse(app.text().indexOf("password) 2") >= 0); // the settings screen rebuilt
    }
}
