// Stands in for the relay server: what the relay replacement keeps of each signed-in account's
// settings, from the account settings messages (service 255) and profile updates (3/3) it sends;
// and the state of its mail service and its download size limit, which its connector tells it on 255.
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.AccountServiceMessage;
import unnamed.AttributeSet;
import unnamed.ProvisioningHandler;
import unnamed.Setting;
import unnamed.SettingValue;

/**
 * settings/USER.properties in the data folder: the last value of each setting the user's account
 * sent, as CONTENT.PROPERTY=value (256.1 keep days, 256.2 download size limit, 256.6 signature,
 * 256.7 use signature), and profile.109 (trigger type) and profile.108 (SMS port) of its last
 * profile update.
 */
final class AccountSettingsService {

    private AccountSettingsService() {
    }

    /**
     * Keeps what a 255 or 3/3 packet of a signed-in account carries. A 3/3 at its connector (sent
     * on each connect) is answered with the mail (256) and contact search (261) services the login
     * granted, in state 1 (on), and the account's download size limit.
     * The ack of the packet is left to the services that handle it.
     */
    static void record(RelaySession.Request r) throws IOException {
        String user = r.session.client == null || !(r.service == 255 || r.service == 3 && r.command == 3) ? null : Login.user(r);
        if (user == null) {
            return;
        }
        File file = new File(r.session.server.data.dir, "settings/" + user + ".properties");
        Properties p = new Properties();
        if (r.service == 255) {
            AccountServiceMessage m = new AccountServiceMessage(true);
            m.deserialize(new ByteArrayInputStream(r.bytes));
            for (short i = 0; i < m.entryCount(); i++) {
                SettingValue v = m.getEntry(i);
                p.setProperty(v.getContent() + "." + v.getProperty(), String.valueOf(v.getValue()));
            }
        } else {
            AttributeSet profile = ProvisioningHandler.decodeProfile(r.args().getBytes(19));
            p.setProperty("profile.109", String.valueOf(profile == null ? null : profile.get2(109)));
            p.setProperty("profile.108", String.valueOf(profile == null ? null : profile.get2(108)));
            if (r.header.getDestinationAddress().getId() == 16) {
                AccountServiceMessage states = new AccountServiceMessage();
                states.setProperty((short) 256, (byte) 1);
                states.setProperty((short) 261, (byte) 1); // contact search: the client searches only in this state
                // the download size limit (kB): the one the account last sent, else (none yet: the
                // account sends 0 before it has one) its accounts.properties value
                int limit = Integer.parseInt(load(file).getProperty("256.2", "0"));
                if (limit < 1) {
                    limit = Integer.parseInt(r.session.server.data.account(user).downloadLimit);
                }
                states.setEntry(new Setting((short) 256, 0, 2), Integer.valueOf(limit), (short) 0);
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                states.serialize(b);
                r.session.send(r.header.getDestinationAddress(), r.header.getSourceAddress(), 0, r.session.server.nextId(), 255, 0,
                        b.toByteArray(), true);
            }
        }
        synchronized (AccountSettingsService.class) {
            Properties all = load(file);
            all.putAll(p);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                all.store(out, "settings the account of " + user + " sent");
            }
        }
        RelayServer.log("settings of " + user + ": " + p);
    }

    private static Properties load(File file) throws IOException {
        Properties all = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                all.load(in);
            }
        }
        return all;
    }
}
