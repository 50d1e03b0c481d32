package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import relay.RelayServer;

/**
 * Reading mail against the relay replacement, signed in as alice from the program's start: the
 * list shows the mail of mail/alice and a mail dropped there while the program runs; a long body
 * is read to its end through read more (254/4 chunks); a delete removes the file; a pushed mail
 * vibrates where the account's settings ask for it; marked mail is deleted together.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailReadTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File box;
    static RelayServer server;
    static EmulatorDriver app;

    @BeforeClass
    public static void signIn() throws Exception {
        File data = tmp.newFolder("relay");
        server = JobFixture.startRelay(data);
        box = new File(data, "mail/alice");
        app = JobFixture.startSignedIn(server, "alice", "secret");
    }

    static void drop(String name, String subject, String date, String body) throws Exception {
        File f = new File(box.getParentFile().getParentFile(), name);
        Files.write(f.toPath(), ("From: Carol <carol@example.com>\nTo: Alice Example <alice@example.com>\nSubject: " + subject
                + "\nDate: " + date + "\n\n" + body).getBytes(StandardCharsets.UTF_8));
        assertTrue(f.renameTo(new File(box, name)));
    }

    /** Selects the list's row showing part (only the selected row is drawn where text() sees it):
     * from the top row down, again until the mail has come or 10 s have passed. */
    static boolean showRow(String part) throws Exception {
        java.lang.reflect.Field row = MailListScreen.class.getDeclaredField("selectedRow");
        row.setAccessible(true);
        for (int n = 0; n < 20; n++) {
            for (int i = 0; i < 30 && row.getInt(app.current()) > 0; i++) {
                app.key(EmulatorDriver.UP);
            }
            for (int i = 0; i < 10 && app.text().indexOf(part) < 0; i++) {
                app.key(EmulatorDriver.DOWN);
            }
            if (app.text().indexOf(part) >= 0) {
                return true;
            }
            EmulatorDriver.sleep(500);
        }
        return false;
    }

    @Test
    public void a_listShowsHeldAndPushedMail() throws Exception {
        assertTrue(app.text(), app.waitForText("Welcome", 20000)); // mail/alice/0001.eml, selected
        drop("0002.eml", "Lunch?", "Fri, 2 Jan 2009 12:00:00 +0000", "At noon.\n");
        assertTrue(app.text(), showRow("Lunch?")); // pushed
        assertTrue(app.text(), showRow("Welcome"));
    }

    @Test
    public void b_longMailReadToItsEnd() throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            body.append("Line ").append(i).append(" of a long report.\n");
        }
        drop("0003.eml", "Report", "Sat, 3 Jan 2009 09:00:00 +0000", body + "THE END\n");
        assertTrue(app.text(), showRow("Report"));
        app.key(EmulatorDriver.SELECT);
        assertTrue(app.current() instanceof MessageViewer);
        for (int i = 0; i < 400 && app.text().indexOf("THE END") < 0; i++) {
            app.key('9'); // a page down
            if (JobFixture.popup() != null) {
                EmulatorDriver.sleep(300); // "please wait" while a chunk comes
            }
        }
        assertTrue(app.text(), app.text().indexOf("THE END") >= 0);
        assertTrue(server.received.contains("254/4"));
        JobFixture.choose(app, "Close");
    }

    @Test
    public void c_deleteReachesTheMailbox() throws Exception {
        assertTrue(new File(box, "0001.eml").isFile());
        assertTrue(app.current() instanceof MailListScreen);
        assertTrue(app.text(), showRow("Welcome"));
        JobFixture.choose(app, "Delete");
        assertTrue(JobFixture.waitForPopup(Strings.get("deleteConfirmation"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        for (int i = 0; i < 100 && new File(box, "0001.eml").exists(); i++) {
            EmulatorDriver.sleep(100);
        }
        assertFalse(new File(box, "0001.eml").exists());
        assertTrue(new File(box, "0002.eml").isFile());
    }

    static int vibrations;

    @Test
    public void d_pushedMailNotifiesAsTheSettingsSay() throws Exception {
        final org.microemu.device.Device device = org.microemu.device.DeviceFactory.getDevice();
        org.microemu.device.DeviceFactory.setDevice((org.microemu.device.Device) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[] {org.microemu.device.Device.class},
                new java.lang.reflect.InvocationHandler() { // counts Display.vibrate
                    public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                        vibrations += m.getName().equals("vibrate") ? 1 : 0;
                        return m.invoke(device, a);
                    }
                }));
        AccountSettings settings = ((MailAccount) com.pelvitec.client.Z7Socrates.getInstance().getStore()
                .getAccountList().get(0)).serviceSettings;
        drop("0004.eml", "Quiet", "Sun, 4 Jan 2009 09:00:00 +0000", "No alert.\n");
        assertTrue(app.text(), showRow("Quiet"));
        assertTrue(vibrations == 0);
        settings.vibrateNotification = true;
        drop("0005.eml", "Urgent", "Mon, 5 Jan 2009 09:00:00 +0000", "Call me.\n");
        assertTrue(app.text(), showRow("Urgent"));
        for (int i = 0; i < 20 && vibrations == 0; i++) {
            EmulatorDriver.sleep(100); // the alert follows the stored mail
        }
        assertTrue(vibrations == 1);
    }

    @Test
    public void e_markedMailDeleted() throws Exception {
        assertTrue(app.text(), showRow("Urgent")); // the newest, on top; "Quiet" below it
        JobFixture.choose(app, "Mark messages"); // marks the selected one
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT); // and this one
        JobFixture.choose(app, "Delete marked");
        assertTrue(JobFixture.waitForPopup("Delete 2 messages?", 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        for (int i = 0; i < 100 && (new File(box, "0004.eml").exists() || new File(box, "0005.eml").exists()); i++) {
            EmulatorDriver.sleep(100);
        }
        assertFalse(new File(box, "0004.eml").exists() || new File(box, "0005.eml").exists());
        assertTrue(new File(box, "0003.eml").isFile());
    }

    @Test
    public void f_sendAndReceiveWithoutNewMailEnds() throws Exception {
        int checks = java.util.Collections.frequency(server.received, "256/8");
        JobFixture.choose(app, "Send & receive"); // "please wait" until the relay answers
        for (int i = 0; i < 50 && (java.util.Collections.frequency(server.received, "256/8") == checks
                || JobFixture.popup() != null); i++) {
            EmulatorDriver.sleep(100);
        }
        assertTrue(JobFixture.popup(), JobFixture.popup() == null);
    }
}
