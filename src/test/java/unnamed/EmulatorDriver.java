package unnamed;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet the way its users do, for tests: MicroEmulator's headless device (176x220, default
 * keys), the MIDlet started by class name with the app properties of a .jad, raw key codes sent,
 * and the current screen read back (its Displayable and the text its paint draws).
 * Started without --quit, so notifyDestroyed leaves the JVM running and exited() sees it.
 * MicroEmulator and the MIDlet keep static state: start once per JVM.
 */
public final class EmulatorDriver {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Pause after each key, so the MIDlet's own threads can act on it. */
    public static long keyDelayMs = 200;

    private final MIDlet midlet;

    private EmulatorDriver(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet; returns once its startApp has run and it shows a screen. */
    public static EmulatorDriver start(String midletClass, String jadPath) {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.pim.version", "1.0"); // the phone book is there (README)
        // record stores in memory, or with microemu.rms=file in files below user.home (JobFixture.keepStores)
        Headless.main(new String[] {"--appclassloader", "system", "--rms", System.getProperty("microemu.rms", "memory"),
                midletClass, "--propertiesjad", jadPath});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start, current: " + m);
        }
        EmulatorDriver driver = new EmulatorDriver(m);
        long end = System.currentTimeMillis() + 5000;
        while (driver.current() == null && System.currentTimeMillis() < end) {
            sleep(50);
        }
        return driver;
    }

    /** null once the MIDlet has ended. */
    private DisplayAccess access() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        return context == null ? null : context.getMIDletAccess().getDisplayAccess();
    }

    /** Runs r on the display's event thread, after the key events queued before it. */
    private void runSerially(final Runnable r) {
        final boolean[] done = new boolean[1];
        Display display;
        try {
            display = Display.getDisplay(midlet);
        } catch (NullPointerException e) {
            return; // the MIDlet ended since access() was checked
        }
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    t.printStackTrace(); // thrown on, it would end the emulator's event thread
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        long end = System.currentTimeMillis() + 5000;
        synchronized (done) {
            while (!done[0] && System.currentTimeMillis() < end && access() != null) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Presses and releases one key: SOFT_LEFT, SELECT, ... or a character such as '5'. */
    public void key(int code) {
        if (access() != null) {
            access().keyPressed(code);
        }
        if (access() != null) {
            access().keyReleased(code);
            runSerially(new Runnable() {
                public void run() {
                }
            });
        }
        sleep(keyDelayMs);
    }

    /** The Displayable on screen; null once the MIDlet has ended. */
    public Displayable current() {
        DisplayAccess da = access();
        return da == null ? null : da.getCurrent();
    }

    /** Fires the current lcdui screen's MIDP command with this label (the project's own canvases
     * take keys instead). */
    public boolean command(String label) throws Exception {
        Displayable d = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(d);
        for (int i = 0; commands != null && i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (label.equals(c.getLabel())) {
                access().commandAction(c, d);
                sleep(keyDelayMs);
                return true;
            }
        }
        return false;
    }

    /** The title and each string the current Displayable's paint draws, one a line. Text first
     * drawn into an offscreen image, as popups do, is not seen: JobFixture.popup() reads those. */
    public String text() {
        final Displayable d = current();
        final StringBuffer out = new StringBuffer();
        if (d == null) {
            return "";
        }
        if (d.getTitle() != null) {
            out.append(d.getTitle()).append('\n');
        }
        if (d instanceof Alert) {
            return out.append(((Alert) d).getString()).toString();
        }
        J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
        Graphics2D g2 = ((BufferedImage) image.getImage()).createGraphics();
        g2.setClip(0, 0, d.getWidth(), d.getHeight());
        final J2SEDisplayGraphics g = new J2SEDisplayGraphics(g2, image) {
            public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('\n');
                super.drawString(s, x, y, anchor);
            }
        };
        runSerially(new Runnable() {
            public void run() {
                access().paint(g);
            }
        });
        return out.toString();
    }

    /** Polls text() until it contains part; false after timeoutMs. */
    public boolean waitForText(String part, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (text().indexOf(part) < 0 && System.currentTimeMillis() < end) {
            sleep(100);
        }
        return text().indexOf(part) >= 0;
    }

    /** Polls current() until it is a type; false after timeoutMs. */
    public boolean waitForScreen(Class type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end) {
            sleep(100);
        }
        return type.isInstance(current());
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public boolean exited() throws Exception {
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }

    public boolean waitForExit(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!exited() && System.currentTimeMillis() < end) {
            sleep(100);
        }
        return exited();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
