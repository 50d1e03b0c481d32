// Stands in for the relay server: the actions the relay and a connector start by themselves, carried
// out when a person or a test asks. Each line of a file named "actions" put into the data folder
// (e.g. `echo "wipe alice" > relay-data/actions`) is one action; the file is removed once read.
//   relogin USER [silent]     4/4 relogin required (silent: the program signs in again by itself)
//   logout USER               4/3 the account is logged out
//   wipe USER                 3/4 the program clears its data, logs each account out and ends
//   refresh USER [mail]       3/13 full data refresh (everything, or the mail only); the mailbox is
//                             then pushed again
//   renew USER                connector key renewal 3/9 -> 3/10, 3/11 -> 3/12
//   settings USER CONTENT PROPERTY VALUE [TYPE]
//                             255: one account setting (VALUE true/false, a number or text), e.g.
//                             "settings alice 0 0 true" makes the account exclusive
//   nack USER REASON          the account's next request to its connector (e.g. the 256/8 of Send &
//                             receive) gets NACK REASON: 25 relogin, 49 drop key and relogin,
//                             67 subscription expired, 16/48/50 or 18/19/23/26/66/68 endpoint down
//   drop                      closes every client connection, as a relay that lost its link would
//   trigger USER [stop] [PORT]  the SMS trigger for the user's client, written to trigger.txt in the
//                             data folder and, with PORT, sent over UDP to 127.0.0.1:PORT
package relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import unnamed.AccountServiceMessage;
import unnamed.Codec;
import unnamed.CompositeId;
import unnamed.CryptoUtil;
import unnamed.IntObjectMap;
import unnamed.ProvisioningHandler;
import unnamed.Serializer;
import unnamed.Setting;

final class ServerActions {
    private final RelayServer server;
    /** the sessions that sent something, the latest last */
    private final List<RelaySession> sessions = new ArrayList<RelaySession>();
    /** account prefix (Login.account) -> NACK reason armed for its next request */
    private final Map<String, Integer> nacks = new HashMap<String, Integer>();
    /** account prefix -> key renewal under way: {ephemeral private key, old key, new key, token} */
    private final Map<String, byte[][]> renewals = new HashMap<String, byte[][]>();

    ServerActions(RelayServer server) {
        this.server = server;
    }

    /** Performs and deletes the lines of the data folder's actions file, if there is one. */
    void performFile() throws Exception {
        File file = new File(server.data.dir, "actions");
        if (file.exists()) {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            file.delete();
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    perform(line.trim().split("\\s+"));
                }
            }
        }
    }

    /**
     * Sees each packet a client sends before it is served: remembers the session, and refuses a
     * request (or data asking for an ack: the client waits for either) to a connector with the
     * NACK armed for its account. true when refused.
     */
    boolean intercept(RelaySession.Request r, int encoding) throws IOException {
        Integer reason = null;
        synchronized (this) {
            sessions.remove(r.session);
            sessions.add(r.session);
            if ((encoding & 17) != 0 && r.session.client != null && r.header.getDestinationAddress().getId() == 16) {
                reason = nacks.remove(Login.account(r.session, r.header.getSourceAddress()));
            }
        }
        if (reason != null) {
            r.session.nack(r.header, r.id, reason.byteValue());
        }
        return reason != null;
    }

    /** A response of the client to a request of this server: 3/10 and 3/12 of a key renewal. */
    void response(RelaySession.Request r) throws IOException {
        if (r.service != 3 || r.session.client == null) {
            return;
        }
        server.received.add(r.service + "/" + r.command);
        String account = Login.account(r.session, r.header.getSourceAddress());
        byte[][] renewal;
        synchronized (this) {
            renewal = renewals.get(account);
        }
        IntObjectMap args = r.args();
        if (renewal == null || args.getStatus(1) != null) {
            RelayServer.log("key renewal of " + r.header.getSourceAddress() + " refused: " + args.getStatus(1));
            restore(account, renewal);
        } else if (r.command == 10) {
            byte[] theirEphemeral = args.getBytes(7) != null ? args.getBytes(7) : args.getBytes(6);
            CompositeId connector = r.header.getDestinationAddress(), client = r.header.getSourceAddress();
            // the client derives with the addresses of the 3/9 it got: the connector, then itself
            renewal[2] = CryptoUtil.deriveKey(CryptoUtil.computeSharedSecret(renewal[0], theirEphemeral),
                    CryptoUtil.computeSharedSecret(server.state.serverPrivate, args.getBytes(6)), connector, client);
            renewal[3] = args.getBytes(72);
            IntObjectMap m = new IntObjectMap();
            m.put(72, CryptoUtil.encrypt(renewal[2], renewal[3]));
            // 3/11 still goes with the old key; the client answers 3/12 with the new one
            r.session.send(connector, client, 16, server.nextId(), 3, 11, m, true);
            server.state.put(account + "key", renewal[2]);
        } else if (r.command == 12) {
            boolean ok = Arrays.equals(args.getBytes(72), renewal[3]);
            RelayServer.log("key renewal of " + r.header.getSourceAddress() + (ok ? " done" : " failed: token differs"));
            if (ok) {
                synchronized (this) {
                    renewals.remove(account);
                }
                server.received.add("renewed");
            } else {
                restore(account, renewal);
            }
        }
    }

    /** Back to the key before a failed renewal. */
    private void restore(String account, byte[][] renewal) {
        synchronized (this) {
            renewals.remove(account);
        }
        if (renewal != null) {
            server.state.put(account + "key", renewal[1]);
        }
    }

    /** Carries out one action line (split into words). */
    void perform(String[] w) throws IOException {
        RelayServer.log("action: " + Arrays.asList(w));
        if ("drop".equals(w[0])) {
            synchronized (this) {
                for (RelaySession s : sessions) {
                    s.close();
                }
                sessions.clear();
            }
            return;
        }
        String[] account = w.length > 1 ? find(w[1]) : null;
        if (account == null) {
            RelayServer.log("no signed-in account of " + (w.length > 1 ? w[1] : "(no user)"));
            return;
        }
        String prefix = "client." + account[0] + "." + account[1] + ".account." + account[2] + ".";
        if ("trigger".equals(w[0])) {
            trigger(account, w);
            return;
        }
        if ("nack".equals(w[0])) {
            synchronized (this) {
                nacks.put(prefix, Integer.valueOf(w[2]));
            }
            return;
        }
        CompositeId client = new CompositeId(Integer.parseInt(account[0]), Integer.parseInt(account[1]),
                (byte) Integer.parseInt(account[2]));
        CompositeId connector = new CompositeId(16, Integer.parseInt(account[3]), (byte) 0);
        RelaySession session = session(client);
        if (session == null) {
            RelayServer.log("the client of " + w[1] + " is not connected");
            return;
        }
        IntObjectMap m = new IntObjectMap();
        if ("relogin".equals(w[0])) {
            m.put(51, Boolean.valueOf(w.length > 2 && "silent".equals(w[2])));
            session.send(connector, client, 0, server.nextId(), 4, 4, m, true);
        } else if ("logout".equals(w[0])) {
            session.send(connector, client, 0, server.nextId(), 4, 3, m, true);
            server.state.set(prefix + "user", "");
        } else if ("wipe".equals(w[0])) {
            session.send(connector, client, 0, server.nextId(), 3, 4, m, true);
        } else if ("refresh".equals(w[0])) {
            m.put(76, new Integer(w.length > 2 && "mail".equals(w[2]) ? 256 : 0));
            session.send(connector, client, 0, server.nextId(), 3, 13, m, true);
            // the mail sync pushes the whole mailbox again (MailSync: item.FILE empty = not pushed)
            for (RelayData.Mail mail : server.data.mailbox(w[1])) {
                server.state.set(prefix + "item." + mail.file, "");
            }
        } else if ("renew".equals(w[0])) {
            Object[] ephemeral = CryptoUtil.generateKeyPair();
            synchronized (this) {
                renewals.put(prefix, new byte[][] {(byte[]) ephemeral[0], server.state.bytes(prefix + "key"), null, null});
            }
            m.put(6, server.state.serverPublic);
            m.put(7, ephemeral[1]);
            m.put(19, ProvisioningHandler.encodeProfile(RelaySession.serverProfile()));
            session.send(connector, client, 16, server.nextId(), 3, 9, m, true);
        } else if ("settings".equals(w[0])) {
            AccountServiceMessage msg = new AccountServiceMessage();
            msg.setEntry(new Setting(Short.parseShort(w[2]), 0, Integer.parseInt(w[3])), value(w[4]),
                    w.length > 5 ? Short.parseShort(w[5]) : 0);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            msg.serialize(b);
            session.send(connector, client, 0, server.nextId(), 255, 0, b.toByteArray(), true);
        } else {
            RelayServer.log("unknown action " + w[0]);
        }
    }

    /** true/false as a Boolean, a number as an Integer, else the text. */
    private static Object value(String s) {
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /**
     * The account user is signed in on, from state.properties: {client id, client value, subtype,
     * connector value}; of several, the one whose client is connected, else the newest client.
     */
    private String[] find(String user) throws IOException {
        Properties p = server.state.copy();
        String[] best = null;
        int bestScore = -1;
        for (String k : p.stringPropertyNames()) {
            String[] f = k.split("\\.");
            if (f.length == 6 && "client".equals(f[0]) && "user".equals(f[5]) && user.equals(p.getProperty(k))) {
                boolean live = session(new CompositeId(Integer.parseInt(f[1]), Integer.parseInt(f[2]), (byte) 0)) != null;
                int score = (live ? 1000000 : 0) + Integer.parseInt(f[1]);
                if (score > bestScore) {
                    bestScore = score;
                    best = new String[] {f[1], f[2], f[4],
                        p.getProperty("client." + f[1] + "." + f[2] + ".account." + f[4] + ".connector", "1")};
                }
            }
        }
        return best;
    }

    /** The latest session of the client at address a (any subtype), or null. */
    private synchronized RelaySession session(CompositeId a) {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            CompositeId c = sessions.get(i).client;
            if (c != null && c.getId() == a.getId() && c.getValue() == a.getValue()) {
                return sessions.get(i);
            }
        }
        return null;
    }

    /** "//SV" + base64(encrypt(relay key, {0: 0 start or 1 stop})) + "//VS" for the account's client. */
    private void trigger(String[] account, String[] w) throws IOException {
        byte[] key = server.state.bytes("client." + account[0] + "." + account[1] + ".key");
        IntObjectMap m = new IntObjectMap();
        m.put(0, new Integer(Arrays.asList(w).contains("stop") ? 1 : 0));
        // CryptoUtil, once loaded, sets the counter its cipher streams start from
        byte[] sealed = CryptoUtil.encrypt(key, Serializer.write(m));
        String text = "//SV" + new String(Codec.decode(sealed), StandardCharsets.US_ASCII) + "//VS";
        Files.write(new File(server.data.dir, "trigger.txt").toPath(), text.getBytes(StandardCharsets.US_ASCII));
        RelayServer.log("trigger for " + w[1] + ": " + text);
        String port = w[w.length - 1];
        if (w.length > 2 && port.matches("\\d+")) {
            DatagramSocket s = new DatagramSocket();
            try {
                byte[] data = text.getBytes(StandardCharsets.US_ASCII);
                s.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(port)));
            } finally {
                s.close();
            }
            RelayServer.log("trigger sent to 127.0.0.1:" + port);
        }
    }
}
