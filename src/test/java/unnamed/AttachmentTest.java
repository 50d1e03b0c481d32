package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import relay.RelayServer;

/**
 * A mail's attachments, as its reader gets them: the viewer's attachment list, the file browser in
 * save mode on MicroEmulator's file:/// roots (user.home/.microemulator/filesystem, here a temp
 * folder), the download in 32 KB chunks, and the file opened; a name already there takes
 * name(1).ext; one the server refuses is reported, over a file of its name or not.
 */
public class AttachmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void textAndImageDownloadedOpenedAndRenamed() throws Exception {
        File home = tmp.newFolder("home");
        System.setProperty("user.home", home.getPath());
        File folder = new File(home, ".microemulator/filesystem/c/downloads");
        folder.mkdirs();

        File data = tmp.newFolder("relay-data");
        Files.copy(new File("stubs/relay/sample/accounts.properties").toPath(), new File(data, "accounts.properties").toPath());
        File box = new File(data, "mail/alice");
        new File(box, "0001.files").mkdirs();
        Files.write(new File(box, "0001.eml").toPath(), ("From: Bob Example <bob@example.com>\nTo: alice@example.com\n"
                + "Subject: Two files\nDate: Thu, 1 Jan 2009 10:00:00 +0000\nX-Attachments-Disabled: secret.txt\n\nThe minutes and a picture.\n")
                .getBytes(StandardCharsets.UTF_8));
        byte[] text = ("\uFEFFMinutes of the meeting").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(box, "0001.files/notes.txt").toPath(), text);
        Files.write(new File(box, "0001.files/secret.txt").toPath(), text);
        BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertTrue(png.size() > 2 * 32768); // three chunks
        Files.write(new File(box, "0001.files/picture.png").toPath(), png.toByteArray());

        RelayServer server = JobFixture.startRelay(data);
        EmulatorDriver app = JobFixture.startSignedIn(server, "alice", "secret");
        assertTrue(app.waitForText("Two files", 20000));
        app.key(EmulatorDriver.SELECT); // open the mail
        assertTrue(app.current() instanceof MessageViewer);
        app.key(EmulatorDriver.UP);
        app.key(EmulatorDriver.UP); // the attachment row
        app.key(EmulatorDriver.SELECT);
        assertTrue(app.text(), app.text().indexOf("notes.txt") >= 0 && app.text().indexOf("picture.png") >= 0);
        BaseScreen list = (BaseScreen) app.current();

        // the text, saved into the folder chosen in the browser and opened in a text page
        JobFixture.choose(app, "Download");
        assertTrue(app.waitForText("c/", 5000)); // the roots
        app.key(EmulatorDriver.SELECT);
        assertTrue(app.waitForText("downloads/", 5000));
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT);
        assertTrue(app.waitForText("c/downloads/", 5000));
        JobFixture.choose(app, "Done");
        assertTrue("open? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("confirmOpenAttachment"), 20000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue(app.text(), app.waitForText("Minutes of the meeting", 5000));
        assertArrayEquals(text, Files.readAllBytes(new File(folder, "notes.txt").toPath()));
        JobFixture.choose(app, "Back");

        // the image, in three chunks, into the folder the browser remembered, shown as a picture
        assertTrue(app.current() == list);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT);
        saveToDownloads(app);
        assertTrue("open? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("confirmOpenAttachment"), 20000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue(String.valueOf(app.current()), app.waitForScreen(AttachmentScreen.class, 5000));
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(folder, "picture.png").toPath()));
        assertEquals(1 + 3, Collections.frequency(server.received, "254/4")); // 32 KB a chunk
        JobFixture.choose(app, "Back");

        // the text again: not overwritten, saved under a new name
        assertTrue(app.current() == list);
        app.key(EmulatorDriver.UP);
        app.key(EmulatorDriver.SELECT);
        saveToDownloads(app);
        assertTrue("overwrite? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("overwriteFile"), 5000));
        app.key(EmulatorDriver.SOFT_RIGHT); // No
        assertTrue("new name? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("createNewName"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue("open? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("confirmOpenAttachment"), 20000));
        assertArrayEquals(text, Files.readAllBytes(new File(folder, "notes(1).txt").toPath()));
        assertArrayEquals(text, Files.readAllBytes(new File(folder, "notes.txt").toPath()));
        app.key(EmulatorDriver.SOFT_RIGHT); // No

        // secret.txt, refused: over a file of its name, then where there is none
        Files.write(new File(folder, "secret.txt").toPath(), text);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.DOWN);
        app.key(EmulatorDriver.SELECT);
        saveToDownloads(app);
        assertTrue("overwrite? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("overwriteFile"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // Yes
        assertTrue("refused? " + JobFixture.popup(), JobFixture.waitForPopup(Strings.get("attachmentCannotBeDownloaded"), 5000));
        app.key(EmulatorDriver.SOFT_LEFT); // OK
        assertEquals(null, JobFixture.popup()); // the list again, no "Overwrite it?" left
        new File(folder, "secret.txt").delete();
        saveToDownloads(app);
        assertTrue("refused? " + JobFixture.popup(), JobFixture.waitForPopup("cannot be downloaded", 20000)); // error 317
    }

    /** Download on the attachment in focus, then Done in the file browser, which shows the folder
     * it remembered, c/downloads/. */
    private static void saveToDownloads(EmulatorDriver app) throws Exception {
        JobFixture.choose(app, "Download");
        assertTrue(app.waitForText("c/downloads/", 5000));
        JobFixture.choose(app, "Done");
    }
}
