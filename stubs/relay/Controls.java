// Stands in for the relay server: a control of the relay replacement for a person or a test.
// A file named "drop" put into the data folder (e.g. `touch relay-data/drop`) closes every client
// connection, as a relay that lost its link would; the file is removed once done.
package relay;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

final class Controls {
    private final List<Socket> sockets = new ArrayList<Socket>();

    Controls(final File dir) {
        Thread t = new Thread("relay-controls") {
            public void run() {
                File drop = new File(dir, "drop");
                while (true) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (drop.exists()) {
                        drop();
                        drop.delete();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    synchronized void accepted(Socket s) {
        sockets.add(s);
    }

    private synchronized void drop() {
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        RelayServer.log("dropped " + sockets.size() + " connection(s)");
        sockets.clear();
    }
}
