// Stands in for the relay server: the data folder of the relay replacement (accounts, mailboxes,
// upgrade offer, icons), read at start and watched while it runs.
package relay;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The plain files the relay replacement serves from:
 * <pre>
 * accounts.properties    user.password, user.connector, user.email, user.name, user.staged,
 *                        user.download_limit
 * mail/USER/NAME.eml     one mail per file: header lines (From, To, Cc, Subject, Date), blank line, body
 * upgrade.properties     optional: type (0 forced, 1 optional, 2 silent), id, version (a.b.c.d)
 * icons/NAME.png         optional connector icons (others are drawn)
 * state.properties       written by the server: its keys and the registered clients
 * </pre>
 * RelayServer re-reads what changed once a second (refresh).
 */
final class RelayData {
    /** One account of accounts.properties. */
    static final class Account {
        String user, password, connector, email, name, staged, downloadLimit;
    }

    /** One mail file. */
    static final class Mail {
        String file;
        long modified;
        Map<String, String> headers = new LinkedHashMap<String, String>();
        String body;
    }

    final File dir;
    private final Map<String, Account> accounts = new TreeMap<String, Account>();
    private final Map<String, Map<String, Mail>> mailboxes = new TreeMap<String, Map<String, Mail>>();
    private Properties upgrade = new Properties();
    private long accountsTime = -1, upgradeTime = -1;

    RelayData(File dir) {
        this.dir = dir;
        dir.mkdirs();
        refresh();
    }

    /** Re-reads every file whose time stamp changed since the last look. */
    synchronized void refresh() {
        File f = new File(dir, "accounts.properties");
        if (f.lastModified() != accountsTime) {
            accountsTime = f.lastModified();
            Properties p = load(f);
            accounts.clear();
            for (String key : p.stringPropertyNames()) {
                String user = key.substring(0, Math.max(0, key.lastIndexOf('.')));
                if (user.length() == 0 || accounts.containsKey(user)) {
                    continue;
                }
                Account a = new Account();
                a.user = user;
                a.password = p.getProperty(user + ".password", "");
                a.connector = p.getProperty(user + ".connector", "mail");
                a.email = p.getProperty(user + ".email", user + "@localhost");
                a.name = p.getProperty(user + ".name", user);
                a.staged = p.getProperty(user + ".staged", "false");
                a.downloadLimit = p.getProperty(user + ".download_limit", "50");
                accounts.put(user, a);
            }
            RelayServer.log("accounts: " + accounts.keySet());
        }
        f = new File(dir, "upgrade.properties");
        if (f.lastModified() != upgradeTime) {
            upgradeTime = f.lastModified();
            upgrade = load(f);
            RelayServer.log("upgrade offer: " + upgrade);
        }
        for (String user : accounts.keySet()) {
            File[] files = new File(dir, "mail/" + user).listFiles();
            Map<String, Mail> old = mailboxes.get(user);
            Map<String, Mail> box = new TreeMap<String, Mail>();
            if (files != null) {
                Arrays.sort(files);
                for (File m : files) {
                    if (!m.isFile()) {
                        continue;
                    }
                    Mail mail = old == null ? null : old.get(m.getName());
                    if (mail == null || mail.modified != m.lastModified()) {
                        mail = readMail(m);
                        RelayServer.log("mail for " + user + ": " + m.getName() + " " + mail.headers.get("subject"));
                    }
                    box.put(m.getName(), mail);
                }
            }
            mailboxes.put(user, box);
        }
    }

    synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    synchronized Account account(String user) {
        return accounts.get(user);
    }

    synchronized List<Mail> mailbox(String user) {
        Map<String, Mail> box = mailboxes.get(user);
        return box == null ? new ArrayList<Mail>() : new ArrayList<Mail>(box.values());
    }

    synchronized String upgrade(String key) {
        return upgrade.getProperty(key);
    }

    /** The connector icon NAME from icons/NAME.png, or null. */
    byte[] icon(String name) {
        File f = new File(dir, "icons/" + name + ".png");
        try {
            return f.isFile() ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (InputStreamReader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                RelayServer.log("cannot read " + f + ": " + e);
            }
        }
        return p;
    }

    /** Header names are kept in lower case; continuation lines join the header above. */
    private static Mail readMail(File f) {
        Mail m = new Mail();
        m.file = f.getName();
        m.modified = f.lastModified();
        StringBuilder body = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line, last = null;
            boolean inBody = false;
            while ((line = r.readLine()) != null) {
                if (inBody) {
                    body.append(line).append("\r\n");
                } else if (line.length() == 0) {
                    inBody = true;
                } else if ((line.startsWith(" ") || line.startsWith("\t")) && last != null) {
                    m.headers.put(last, m.headers.get(last) + " " + line.trim());
                } else if (line.indexOf(':') > 0) {
                    last = line.substring(0, line.indexOf(':')).trim().toLowerCase();
                    m.headers.put(last, line.substring(line.indexOf(':') + 1).trim());
                }
            }
        } catch (IOException e) {
            RelayServer.log("cannot read " + f + ": " + e);
        }
        m.body = body.toString();
        return m;
    }
}
