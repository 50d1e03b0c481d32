// Stands in for the relay server: what the relay replacement remembers between runs (its own key
// pair and, per registered client address, the relay key and the client's public key).
package relay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.CompositeId;
import unnamed.CryptoUtil;

/** state.properties in the data folder; every change is written at once. */
final class RelayState {
    private final File file;
    private final Properties p = new Properties();
    final byte[] serverPrivate, serverPublic;

    RelayState(File dir) {
        file = new File(dir, "state.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                RelayServer.log("cannot read " + file + ": " + e);
            }
        }
        if (bytes("server.private") == null) {
            Object[] pair = CryptoUtil.generateKeyPair();
            put("server.private", (byte[]) pair[0]);
            put("server.public", (byte[]) pair[1]);
        }
        serverPrivate = bytes("server.private");
        serverPublic = bytes("server.public");
    }

    /** A new client address (100, 1, 0), (101, 1, 0), ... */
    CompositeId newClientAddress() {
        return new CompositeId(next("next.client", 100), 1, (byte) 0);
    }

    /** The number kept under key, first when there is none yet; each call gets one more. */
    synchronized int next(String key, int first) {
        int n = Integer.parseInt(p.getProperty(key, Integer.toString(first)));
        set(key, Integer.toString(n + 1));
        return n;
    }

    /** A copy of every entry. */
    synchronized Properties copy() {
        return (Properties) p.clone();
    }

    /** Prefix of the entries of one client address (its subtype ignored). */
    static String client(CompositeId a) {
        return "client." + a.getId() + "." + a.getValue() + ".";
    }

    synchronized String get(String key) {
        return p.getProperty(key);
    }

    synchronized byte[] bytes(String key) {
        String s = p.getProperty(key);
        if (s == null) {
            return null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    synchronized void put(String key, byte[] value) {
        StringBuilder sb = new StringBuilder();
        for (byte x : value) {
            sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        set(key, sb.toString());
    }

    synchronized void set(String key, String value) {
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "relay replacement state");
        } catch (IOException e) {
            RelayServer.log("cannot write " + file + ": " + e);
        }
    }
}
