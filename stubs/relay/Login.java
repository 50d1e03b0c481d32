// Stands in for the relay server: the sign-in services of the relay replacement's connectors
// (connector key 3/1, login 4/1, logout 4/3, account settings 255) and of its directory (sign-up
// mail 2/15, ISP server 2/17, web-access URL 2/23).
package relay;

import java.io.File;
import java.io.IOException;

import unnamed.CompositeId;
import unnamed.CryptoUtil;
import unnamed.EventCode;
import unnamed.IntObjectMap;
import unnamed.Keys;
import unnamed.ObjectList;
import unnamed.ServiceException;

/**
 * A signed-in account is the client address plus the subtype (the client's account id) it sends
 * from; state.properties keeps, under client.ID.VALUE.account.SUBTYPE., its connector key (key),
 * its connector (connector: the value of (16, n, 0)) and the user of accounts.properties (user,
 * empty once logged out), and under client.ID.VALUE.connector.N.account the account of the
 * connector's latest 3/1. {@link #user(RelaySession.Request)} names the user behind a request.
 * A file named hold in the data folder holds login answers back while it is there.
 */
final class Login {
    private final RelayServer server;

    Login(RelayServer server) {
        this.server = server;
    }

    /** Prefix of the state entries of the account that sends from address a on session s. */
    static String account(RelaySession s, CompositeId a) {
        return RelayState.client(s.client) + "account." + a.getSubtype() + ".";
    }

    /** The user signed in on the account the request came from, or null. */
    static String user(RelaySession.Request r) {
        if (r.session.client == null) {
            return null;
        }
        String user = r.session.server.state.get(account(r.session, r.header.getSourceAddress()) + "user");
        return user == null || user.length() == 0 ? null : user;
    }

    /**
     * The key shared with the account at peer for connector own, or null before 3/1. An account id
     * without one (the client gives a temporary account a new id after a failed or cancelled
     * sign-in and logs it out with the key it had) stands for the account of the connector's latest
     * 3/1 from this client.
     */
    static byte[] key(RelaySession s, CompositeId own, CompositeId peer) {
        return s.client == null ? null : s.server.state.bytes(holder(s, own, peer) + "key");
    }

    private static String holder(RelaySession s, CompositeId own, CompositeId peer) {
        String prefix = account(s, peer);
        String latest = s.server.state.get(RelayState.client(s.client) + "connector." + own.getValue() + ".account");
        return s.server.state.get(prefix + "key") != null || latest == null ? prefix
                : RelayState.client(s.client) + "account." + latest + ".";
    }

    boolean handle(RelaySession.Request r) throws IOException {
        int sc = r.service << 16 | r.command;
        if (sc == (3 << 16 | 1)) {
            registerKey(r);
        } else if (sc == (4 << 16 | 1)) {
            // a file named hold in the data folder holds the answer back while it is there (at most
            // a minute), so that a person or a test can cancel a sign-in
            for (int i = 0; i < 600 && new File(server.data.dir, "hold").exists(); i++) {
                sleep();
            }
            r.respond(2, login(r));
        } else if (sc == (4 << 16 | 3)) {
            String account = holder(r.session, r.header.getDestinationAddress(), r.header.getSourceAddress());
            RelayServer.log("logged out " + server.state.get(account + "user") + " (" + account + ")");
            server.state.set(account + "user", "");
        } else if (r.service == 255) {
            // the account's settings (data, acked when asked): nothing here depends on them yet
        } else if (sc == (2 << 16 | 15)) {
            String email = r.args().getStringOr(12, "");
            IntObjectMap m = new IntObjectMap();
            if (email.indexOf('@') <= 0) {
                m.put(1, new ServiceException(EventCode.Code101, "no e-mail address"));
            } else {
                RelayServer.log("sign-up mail sent to " + email);
            }
            r.respond(16, m);
        } else if (sc == (2 << 16 | 17)) {
            // the mail servers the user entered: numbered in the order they are added
            int id = server.state.next("isp.next", 1);
            IntObjectMap m = new IntObjectMap();
            m.put(34, new Integer(id));
            r.respond(18, m);
        } else if (sc == (2 << 16 | 23)) {
            r.respond(24, checkUrl(r.args().getStringOr(24, "").trim()));
        } else {
            return false;
        }
        return true;
    }

    /** 3/1 -> 3/2: the connector's keys; the shared key is kept for the account. */
    private void registerKey(RelaySession.Request r) throws IOException {
        IntObjectMap args = r.args();
        byte[] theirStatic = args.getBytes(6);
        byte[] theirEphemeral = args.getBytes(7) != null ? args.getBytes(7) : theirStatic;
        CompositeId connector = r.header.getDestinationAddress(), client = r.header.getSourceAddress();
        Object[] ephemeral = CryptoUtil.generateKeyPair();
        IntObjectMap m = new IntObjectMap();
        m.put(6, server.state.serverPublic);
        m.put(7, ephemeral[1]);
        m.put(19, unnamed.ProvisioningHandler.encodeProfile(RelaySession.serverProfile()));
        m.put(73, args.get2(73));
        byte[] key = theirStatic == null ? null : CryptoUtil.deriveKey(
                CryptoUtil.computeSharedSecret((byte[]) ephemeral[0], theirEphemeral),
                CryptoUtil.computeSharedSecret(server.state.serverPrivate, theirStatic), client, connector);
        if (key == null) {
            m = new IntObjectMap();
            m.put(1, new ServiceException(EventCode.Code101, "no client key"));
        }
        // the answer goes out under the key the request came with (none at first, also for a second
        // account at the same connector), then the new key is kept
        r.session.send(connector, client, 32, r.id, 3, 2, m, r.encrypted);
        if (key != null) {
            String prefix = account(r.session, client);
            server.state.put(prefix + "key", key);
            server.state.set(RelayState.client(r.session.client) + "connector." + connector.getValue() + ".account",
                    Integer.toString(client.getSubtype()));
            server.state.set(prefix + "connector", Integer.toString(connector.getValue()));
        }
    }

    /**
     * 4/2: services 256 and 261 when the user (20, or the e-mail 12 of the POP3/IMAP pages) and
     * password (15) match accounts.properties (a fully staged account, 28, has none); Code301
     * otherwise. A POP3/IMAP connector needs the ISP server id (34) of 2/17 first: Code304.
     */
    private IntObjectMap login(RelaySession.Request r) throws IOException {
        IntObjectMap args = r.args();
        IntObjectMap m = new IntObjectMap();
        String user = args.getStringOr(20, "");
        RelayData.Account a = server.data.account(user);
        for (RelayData.Account b : server.data.accounts()) {
            if (a == null && (b.email.equals(user) || b.email.equals(args.getStringOr(12, "")))) {
                a = b;
            }
        }
        int row = r.header.getDestinationAddress().getValue() - 1;
        boolean opi = row >= 0 && row < Directory.CONNECTORS.length
                && ((Integer) Directory.CONNECTORS[row][3]).intValue() > 1;
        boolean staged = a != null && "full".equals(a.staged) && args.get2(28) != null;
        if (a == null || !(staged || a.password.equals(args.getStringOr(15, "")))) {
            m.put(1, new ServiceException(EventCode.Code301, "user name or password wrong"));
        } else if (opi && args.getInt(34, -1) < 0) {
            m.put(1, new ServiceException(EventCode.Code304, "incoming mail server unknown"));
        } else {
            ObjectList services = new ObjectList();
            services.add(new Short((short) 256));
            services.add(new Short((short) 261));
            m.put(53, services);
            // per service settings: the mail service lets the account keep its password
            // (Keys.SETTINGS_SERVICE_STOREAUTHENTICATIONKEY), for a silent sign-in later
            IntObjectMap mail = new IntObjectMap(), perService = new IntObjectMap();
            mail.put(Keys.SETTINGS_SERVICE_STOREAUTHENTICATIONKEY, Boolean.TRUE);
            perService.put(256, mail);
            m.put(67, perService);
            m.put(66, Boolean.FALSE);
            m.put(30, new Short((short) 0));
            server.state.set(account(r.session, r.header.getSourceAddress()) + "user", a.user);
            RelayServer.log("signed in " + a.user + " on " + r.header.getSourceAddress());
        }
        return m;
    }

    private static void sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 2/24: the web-access address with its scheme (https:// when none was typed). */
    private static IntObjectMap checkUrl(String url) {
        IntObjectMap m = new IntObjectMap();
        String full = url.indexOf("://") > 0 ? url : "https://" + url;
        String host = full.substring(full.indexOf("://") + 3);
        host = host.indexOf('/') >= 0 ? host.substring(0, host.indexOf('/')) : host;
        if (host.indexOf('.') <= 0 || host.endsWith(".")) {
            m.put(1, new ServiceException(EventCode.Code304, "no server at " + url));
        } else {
            m.put(24, full);
        }
        return m;
    }
}
