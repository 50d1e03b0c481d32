package unnamed;

import static org.junit.Assert.assertEquals;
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
 * Sending mail against the relay replacement, signed in as alice from the program's start, to
 * bob, another account of the replacement: a reply with a file attached (uploaded over 254/13)
 * lands in mail/bob with its attachment and its copy shows in Sent; a mail saved in Drafts is
 * opened there and sent later; an upload whose connection is lost goes on after a reconnect; a
 * mail sent offline goes when the program connects again; a Bcc recipient gets the mail but shows
 * in no header.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MailSendTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File bob;
    static RelayServer server;
    static EmulatorDriver app;
    static byte[] file = "Figures for January.\n".getBytes(StandardCharsets.UTF_8);

    @BeforeClass
    public static void signIn() throws Exception {
        File home = tmp.newFolder("home");
        System.setProperty("user.home", home.getPath());
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        Files.write(new File(c, "figures.txt").toPath(), file);
        File data = tmp.newFolder("relay");
        server = JobFixture.startRelay(data);
        Files.write(new File(data, "accounts.properties").toPath(), "bob.password=x\nbob.email=bob@example.com\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        bob = new File(data, "mail/bob");
        app = JobFixture.startSignedIn(server, "alice", "secret");
    }

    /** The mail in mail/bob whose text holds part, or null. */
    static File received(String part) throws Exception {
        for (int i = 0; i < 100; i++) {
            File[] files = bob.listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                if (files[j].getName().endsWith(".eml")
                        && new String(Files.readAllBytes(files[j].toPath()), StandardCharsets.UTF_8).indexOf(part) >= 0) {
                    return files[j];
                }
            }
            EmulatorDriver.sleep(100);
        }
        return null;
    }

    /** Shows the folder (1 Inbox, 4 Drafts, 5 Sent) in the list: UP to the folder line, its popup,
     * DOWN to the folder's row, FIRE. */
    static void folder(int folderId) throws Exception {
        MailListScreen list = (MailListScreen) app.current();
        for (int i = 0; i < 20 && field(list, "selectedRow") >= 0; i++) {
            app.key(EmulatorDriver.UP);
        }
        app.key(EmulatorDriver.SELECT);
        IntObjectMap folders = list.currentAccount().getSession().folders;
        int target = 0;
        while (((HeaderIndex) folders.valueAt(target)).folderId != folderId) {
            target++;
        }
        for (int i = 0; i < 6 && field(list, "popupSelection") + field(list, "popupOffset") != target; i++) {
            app.key(field(list, "popupSelection") + field(list, "popupOffset") < target ? EmulatorDriver.DOWN : EmulatorDriver.UP);
        }
        app.key(EmulatorDriver.SELECT);
        app.key(EmulatorDriver.DOWN); // the first row
    }

    static int field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    @Test
    public void a_replyWithAttachmentArrivesAndShowsInSent() throws Exception {
        assertTrue(app.text(), app.waitForText("Welcome", 20000));
        app.key(EmulatorDriver.SELECT); // open the mail from bob
        JobFixture.choose(app, "Reply");
        assertTrue(app.current() instanceof MessageComposer);
        MessageComposer composer = (MessageComposer) app.current();
        JobFixture.enter(app, "The figures are attached.");
        attach(composer, "figures.txt");
        JobFixture.choose(app, "Send");
        assertTrue(app.current() instanceof MessageViewer); // back where the reply began
        JobFixture.choose(app, "Close");

        File mail = received("The figures are attached.");
        assertTrue(String.valueOf(server.received), mail != null);
        String text = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.indexOf("Subject: Re: Welcome") >= 0 && text.indexOf("From: Alice Example <alice@example.com>") >= 0);
        assertTrue(text, text.indexOf("----- Original message -----\nFrom: Bob Example\n") >= 0); // the reply prefix
        File attached = new File(bob, mail.getName().replace(".eml", ".files/figures.txt"));
        assertTrue(attached.isFile());
        assertEquals(new String(file, "UTF-8"), new String(Files.readAllBytes(attached.toPath()), "UTF-8"));

        folder(5);
        assertTrue(app.text(), app.waitForText("Re: Welcome", 5000));
        assertTrue(app.text(), app.text().indexOf("bob@example.com") >= 0);
    }

    @Test
    public void b_draftSavedThenSent() throws Exception {
        assertTrue(app.current() instanceof MailListScreen);
        JobFixture.choose(app, "Compose");
        MessageComposer composer = (MessageComposer) app.current();
        JobFixture.enter(app, "bob@example.com");
        JobFixture.choose(app, "Add Bcc");
        JobFixture.enter(app, "alice@example.com");
        for (int item : new int[] {5, 6}) {
            select(composer, item);
            assertTrue(composer.getSelectedItem() == composer.getItemAt(item));
            JobFixture.enter(app, item == 5 ? "Plan" : "Meet at ten.");
        }
        JobFixture.choose(app, "Save");
        assertTrue(JobFixture.popup(), JobFixture.waitForPopup(Strings.get("messageSaved"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        assertTrue(app.current() instanceof MailListScreen);
        assertTrue(received("Meet at ten.") == null); // kept on the phone

        folder(4);
        assertTrue(app.text(), app.waitForText("Plan", 5000));
        app.key(EmulatorDriver.SELECT); // a draft opens in the composer
        assertTrue(app.current() instanceof MessageComposer);
        JobFixture.choose(app, "Add Bcc"); // the draft's Bcc field stays
        JobFixture.choose(app, "Send");
        assertTrue(app.current() instanceof MailListScreen);
        File mail = received("Meet at ten.");
        assertTrue(String.valueOf(server.received), mail != null);
        String text = new String(Files.readAllBytes(mail.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.indexOf("Subject: Plan") >= 0 && text.indexOf("To: bob@example.com") >= 0);
        assertTrue(String.valueOf(server.received), JobFixture.waitForCount(server, "sent alice -> [bob, alice]", 1, 5000)); // and the Bcc
        assertTrue(app.text(), app.waitForText(Strings.get("noMessages"), 5000)); // Drafts is empty
        folder(5);
        assertTrue(app.text(), app.waitForText("Plan", 5000));
    }

    /** Moves the composer's selection down to its item (5 subject, 6 body, 8 attachments). */
    static void select(MessageComposer composer, int item) {
        for (int i = 0; i < 12 && composer.getSelectedItem() != composer.getItemAt(item); i++) {
            app.key(EmulatorDriver.DOWN);
        }
    }

    /** Picks c/NAME in the composer's file browser (its attachment field, item 8) and confirms it. */
    static void attach(MessageComposer composer, String name) throws Exception {
        select(composer, 8);
        app.key(EmulatorDriver.SELECT); // the file browser
        assertTrue(app.waitForText("c/", 5000));
        if ("c/".equals(selectedEntry())) {
            app.key(EmulatorDriver.SELECT); // else it shows the last folder, c/, again
        }
        assertTrue(app.waitForText(name, 5000));
        for (int i = 0; i < 10 && !name.equals(selectedEntry()); i++) {
            app.key(EmulatorDriver.DOWN);
        }
        app.key(EmulatorDriver.SELECT); // ticked
        JobFixture.choose(app, "Done");
        assertTrue(JobFixture.popup(), JobFixture.waitForPopup(Strings.get("wantToAttach"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue(app.current() == composer);
    }

    @Test
    public void d_uploadResumedAfterReconnect() throws Exception {
        byte[] big = new byte[300000]; // ten chunks
        new java.util.Random(1).nextBytes(big);
        Files.write(new File(System.getProperty("user.home"), ".microemulator/filesystem/c/big.bin").toPath(), big);
        JobFixture.choose(app, "Compose");
        MessageComposer composer = (MessageComposer) app.current();
        JobFixture.enter(app, "bob@example.com");
        select(composer, 5);
        JobFixture.enter(app, "Big");
        attach(composer, "big.bin");
        int chunks = java.util.Collections.frequency(server.received, "254/13");
        JobFixture.choose(app, "Send");
        for (int i = 0; i < 100 && java.util.Collections.frequency(server.received, "254/13") == chunks; i++) {
            EmulatorDriver.sleep(50);
        }
        com.pelvitec.client.Z7Socrates.getInstance().getPoller().closeStreams(); // the connection lost under the upload
        JobFixture.choose(app, "Send & receive"); // connects again
        File mail = null;
        for (int i = 0; i < 3 && mail == null; i++) {
            mail = received("Subject: Big");
        }
        assertTrue(String.valueOf(server.received), mail != null);
        File attached = new File(bob, mail.getName().replace(".eml", ".files/big.bin"));
        assertTrue(java.util.Arrays.equals(big, Files.readAllBytes(attached.toPath())));
        assertTrue(java.util.Collections.frequency(server.received, "254/13") < chunks + 15); // not begun again
    }

    @Test
    public void c_offlineMailSentOnReconnect() throws Exception {
        int port = server.getPort();
        server.close(); // offline: the relay is gone
        com.pelvitec.client.Z7Socrates.getInstance().getPoller().closeStreams();
        JobFixture.choose(app, "Compose");
        MessageComposer composer = (MessageComposer) app.current();
        JobFixture.enter(app, "bob@example.com");
        select(composer, 6);
        JobFixture.enter(app, "Written offline.");
        JobFixture.choose(app, "Send"); // waits in Z7PendingTx
        assertTrue(app.current() instanceof MailListScreen);
        server = new RelayServer(port, bob.getParentFile().getParentFile());
        server.start();
        JobFixture.choose(app, "Send & receive");
        File mail = null;
        for (int i = 0; i < 3 && mail == null; i++) {
            mail = received("Written offline.");
        }
        assertTrue(String.valueOf(server.received), mail != null);
    }

    @Test
    public void e_bccReceivesButShowsInNoHeader() throws Exception {
        JobFixture.choose(app, "Compose");
        MessageComposer composer = (MessageComposer) app.current();
        JobFixture.enter(app, "carol@example.com");
        app.key(EmulatorDriver.DOWN);
        JobFixture.enter(app, "dave@example.com"); // Cc
        JobFixture.choose(app, "Add Bcc");
        JobFixture.enter(app, "bob@example.com");
        select(composer, 5);
        JobFixture.enter(app, "Hidden copy");
        JobFixture.choose(app, "Send");
        File mail = received("Subject: Hidden copy"); // bob's
        assertTrue(String.valueOf(server.received), mail != null);
        File sent = new File(bob.getParentFile().getParentFile(), "sent/alice/" + mail.getName());
        for (File copy : new File[] {mail, sent}) {
            String text = new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.indexOf("Cc: dave@example.com\r\n") >= 0 && text.indexOf("bob@") < 0);
        }
    }

    static String selectedEntry() throws Exception {
        FileBrowser b = (FileBrowser) app.current();
        return (String) b.entries.elementAt(b.cursorIndex + b.scrollOffset);
    }
}
