// Stands in for the relay server that the program connects to (relay_host/relay_port of its app
// descriptor). A person or a test starts it on this machine:
//   java -cp target/classes:$(cat target/cp.txt) relay.RelayServer PORT DATA_FOLDER
package relay;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a TCP port and runs one RelaySession per connection. The wire format comes from the
 * program's own classes (TransportHeader, Serializer, CryptoUtil, the cipher and zlib streams),
 * so both sides agree.
 */
public final class RelayServer {
    final RelayData data;
    final RelayState state;
    final Directory directory;
    final Login login;
    final MailSync mail;
    final ServerActions actions;
    private final ServerSocket socket;
    private short nextId = 20000;

    /** What the sessions received, as "service/command" (requests, data) in arrival order, and
     * "1/2 ok" for each challenge answered rightly; tests read it while sessions add to it. */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    /** Binds the port (0 picks a free one) and reads the data folder; start() accepts. */
    public RelayServer(int port, File dataFolder) throws IOException {
        data = new RelayData(dataFolder);
        state = new RelayState(dataFolder);
        directory = new Directory(this);
        login = new Login(this);
        mail = new MailSync(this);
        actions = new ServerActions(this);
        socket = new ServerSocket(port);
    }

    /** A packet id for what the relay's services send (the sessions count their own). */
    synchronized short nextId() {
        return nextId++;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /**
     * Accepts connections on a daemon thread, and on another, until close(), performs the actions
     * file every half second and each second re-reads the data folder and pushes new mail.
     */
    public void start() {
        Thread tick = new Thread("relay-tick") {
            public void run() {
                for (int i = 1; !socket.isClosed(); i++) {
                    try {
                        Thread.sleep(500);
                        actions.performFile();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        log("action failed: " + e);
                    }
                    try {
                        if (i % 2 == 0) {
                            data.refresh();
                            mail.pushAll();
                        }
                    } catch (RuntimeException e) {
                        log("data folder or mail push: " + e);
                    }
                }
            }
        };
        tick.setDaemon(true);
        tick.start();
        Thread t = new Thread("relay-accept") {
            public void run() {
                try {
                    while (true) {
                        Socket s = socket.accept();
                        new Thread(new RelaySession(RelayServer.this, s), "relay-" + s.getPort()).start();
                    }
                } catch (IOException e) {
                    log("stopped accepting: " + e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
        log("listening on port " + getPort() + ", data folder " + data.dir.getAbsolutePath());
    }

    public void close() throws IOException {
        socket.close();
    }

    static void log(String s) {
        System.out.println("[relay] " + s);
    }

    /**
     * The program's classes log through LogViewer, a Canvas, which needs a MicroEmulator device:
     * a headless one (record stores in memory) is set up here unless one runs already, e.g. in a
     * test that started the program.
     */
    public static void setUpDevice() throws Exception {
        if (org.microemu.device.DeviceFactory.getDevice() != null) {
            return;
        }
        org.microemu.app.Headless h = new org.microemu.app.Headless();
        java.lang.reflect.Field f = org.microemu.app.Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        org.microemu.app.Common c = (org.microemu.app.Common) f.get(h);
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("memory");
        c.initParams(params, new org.microemu.app.util.DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
    }

    /** Arguments: PORT (default 7070) and DATA_FOLDER (default relay-data). */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        setUpDevice();
        RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 7070,
                new File(args.length > 1 ? args[1] : "relay-data"));
        server.start();
        Thread.currentThread().join();
    }
}
