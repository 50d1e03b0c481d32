package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import com.pelvitec.client.Z7Socrates;

import relay.RelayServer;

/**
 * Starts for a job test what its users start: the relay replacement on a free port of this
 * machine and the program pointed at it, walked by keys through the first-run pages to the
 * connector list and, signed in through the credentials path, to the mail list.
 */
final class JobFixture {
    private JobFixture() {
    }

    /**
     * The relay replacement on a free port below 32768 (the program keeps the port as a short),
     * serving dataDir; a folder without accounts.properties gets a copy of stubs/relay/sample.
     */
    static RelayServer startRelay(File dataDir) throws IOException {
        if (!new File(dataDir, "accounts.properties").isFile()) {
            copy(new File("stubs/relay/sample"), dataDir);
        }
        int port = 20000 + new Random().nextInt(10000);
        while (!free(port)) {
            port++;
        }
        RelayServer server = new RelayServer(port, dataDir);
        server.start();
        return server;
    }

    /**
     * Keeps the program's record stores in files below dir (MicroEmulator's --rms file under
     * user.home), so that the program started again by inNewProgram finds them. Call first.
     */
    static void keepStores(File dir) {
        System.setProperty("user.home", dir.getPath());
        System.setProperty("microemu.rms", "file");
    }

    /**
     * Calls the public static method(int port) of test, or method(File dataDir), in a new class
     * loader over the same class path: the program and MicroEmulator start afresh there, as in a
     * new process, and share only files (and the relay replacement on port) with the first start.
     */
    static Object inNewProgram(Class test, String method, Object arg) throws Exception {
        java.util.List<java.net.URL> urls = new java.util.ArrayList<java.net.URL>();
        for (String s : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(s).toURI().toURL());
        }
        ClassLoader fresh = new java.net.URLClassLoader(urls.toArray(new java.net.URL[0]),
                ClassLoader.getSystemClassLoader().getParent());
        return fresh.loadClass(test.getName()).getMethod(method, arg instanceof Integer ? int.class : arg.getClass())
                .invoke(null, arg);
    }

    /** The program started against the relay replacement on port, as a user starts it. */
    static EmulatorDriver start(int port) throws Exception {
        File jad = File.createTempFile("job", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("z7socrates.jad")), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), text.replaceAll("relay_host: .*", "relay_host: 127.0.0.1")
                .replaceAll("relay_port: .*", "relay_port: " + port).getBytes(StandardCharsets.UTF_8));
        return EmulatorDriver.start("com.pelvitec.client.Z7Socrates", jad.getPath());
    }

    /** The program started against server, through the licence, wireless and phone pages to the
     * connector list. */
    static EmulatorDriver startToConnectors(RelayServer server) throws Exception {
        EmulatorDriver app = startFirstRun(server);
        assertTrue(app.waitForText("Sign up by e-mail", 20000)); // the connector list
        assertEquals(2, Z7Socrates.getInstance().getPoller().getState());
        return app;
    }

    /** The program started against server and walked through the licence, wireless and phone
     * pages; the wizard connects next. */
    static EmulatorDriver startFirstRun(RelayServer server) throws Exception {
        EmulatorDriver app = start(server.getPort());
        assertTrue(app.text().indexOf("Accept") >= 0);
        app.key(EmulatorDriver.SOFT_LEFT); // accept the licence
        app.key(EmulatorDriver.SOFT_LEFT); // OK to the wireless disclaimer
        if (app.text().indexOf("Phone number") >= 0) {
            enter(app, "5551234");
            app.key(EmulatorDriver.SOFT_LEFT); // Next: the wizard connects
        }
        return app;
    }

    /**
     * The program started against server and signed in as user through the "mail" connector,
     * its congratulation dismissed: the mail list shows the account.
     */
    static EmulatorDriver startSignedIn(RelayServer server, String user, String password) throws Exception {
        EmulatorDriver app = startToConnectors(server);
        app.key(EmulatorDriver.SELECT); // the first row: "Mail (user name and password)"
        assertTrue(app.waitForText("Sign in", 5000));
        signIn(app, user, password);
        dismissCongratulation(app, server, "is ready to use");
        return app;
    }

    /**
     * Waits for the congratulation after a sign-in and dismisses it with OK; it must contain part.
     * The program clears it by itself once the first sync answer has arrived (MailAccount.setData,
     * RecordWriteThread), so the mail list with no popup after the 256/8 counts too.
     */
    static void dismissCongratulation(EmulatorDriver app, RelayServer server, String part) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!congratulated() && !(app.current() instanceof MailListScreen && popup() == null
                && server.received.contains("256/8")) && System.currentTimeMillis() < end) {
            EmulatorDriver.sleep(100);
        }
        String shown = popup();
        if (shown != null) {
            assertTrue(shown, shown.indexOf(part) >= 0);
        }
        // let the answer to the first check for updates clear it first, else OK would hit the list
        while (!server.received.contains("256/8") && System.currentTimeMillis() < end) {
            EmulatorDriver.sleep(100);
        }
        EmulatorDriver.sleep(1500);
        if (congratulated()) {
            app.key(EmulatorDriver.SOFT_LEFT); // OK
        }
        assertTrue(app.current() instanceof MailListScreen);
        assertTrue("popup: " + popup(), popup() == null);
    }

    /** Types user and password into the credentials page (its first two fields) and signs in. */
    static void signIn(EmulatorDriver app, String user, String password) throws Exception {
        app.key(EmulatorDriver.UP);
        app.key(EmulatorDriver.UP); // the first field (UP stops there)
        enter(app, user);
        app.key(EmulatorDriver.DOWN);
        enter(app, password);
        app.key(EmulatorDriver.SOFT_LEFT); // Sign in
    }

    /** Opens the editor of the field in focus, enters value and confirms it with OK. */
    static void enter(EmulatorDriver app, String value) throws Exception {
        app.key(EmulatorDriver.SELECT);
        ((TextBox) app.current()).setString(value);
        app.command("OK");
    }

    /** The text of the popup on top, or null. */
    static String popup() throws Exception {
        Field f = CommandCanvas.class.getDeclaredField("popupStack");
        f.setAccessible(true);
        Stack popups = (Stack) f.get(null);
        return popups.empty() ? null : ((Dialog) popups.peek()).title;
    }

    private static boolean congratulated() throws Exception {
        String text = popup();
        return text != null && text.indexOf("is ready to use") >= 0;
    }

    /** Polls popup() until it contains part; false after timeoutMs. */
    static boolean waitForPopup(String part, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((popup() == null || popup().indexOf(part) < 0) && System.currentTimeMillis() < end) {
            EmulatorDriver.sleep(100);
        }
        return popup() != null && popup().indexOf(part) >= 0;
    }

    /** Polls until server has received packet at least n times; false after timeoutMs. */
    static boolean waitForCount(RelayServer server, String packet, int n, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (Collections.frequency(server.received, packet) < n && System.currentTimeMillis() < end) {
            EmulatorDriver.sleep(100);
        }
        return Collections.frequency(server.received, packet) >= n;
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                if (!f.getName().equals("state.properties")) { // a person's run of the sample
                    copy(f, new File(to, f.getName()));
                }
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static boolean free(int port) {
        try (ServerSocket s = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Picks a command of the current canvas by its label as a user does: the left soft key for
     * its primary command, else the right soft key's menu and the item's digit. */
    static void choose(EmulatorDriver app, String label) throws Exception {
        CommandCanvas canvas = (CommandCanvas) app.current();
        Field primary = CommandCanvas.class.getDeclaredField("primaryCommand");
        Field menu = CommandCanvas.class.getDeclaredField("menuCommands");
        primary.setAccessible(true);
        menu.setAccessible(true);
        Command p = (Command) primary.get(canvas);
        if (p != null && p.getLabel().equals(label)) {
            app.key(EmulatorDriver.SOFT_LEFT);
            return;
        }
        Vector commands = (Vector) menu.get(canvas);
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                app.key(EmulatorDriver.SOFT_RIGHT);
                if (commands.size() > 1) {
                    app.key('1' + i);
                }
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + canvas);
    }
}
