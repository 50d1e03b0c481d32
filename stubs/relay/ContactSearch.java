// Stands in for the relay server: the contact directory search (service 261, command 0) that an
// account's connector answers, over contacts.properties in the data folder.
package relay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import unnamed.EventCode;
import unnamed.IntObjectMap;
import unnamed.Keys;
import unnamed.ObjectList;
import unnamed.ServiceException;

/**
 * contacts.properties holds one group of lines per contact ID: ID.name (display name, default
 * given and family name), ID.given, ID.family, ID.nick, ID.email (addresses separated by commas),
 * and phone numbers ID.cell, ID.home, ID.work, ID.fax, ID.pager (numbers separated by commas).
 * A contact matches when the query starts any of its names or addresses, ignoring case.
 */
final class ContactSearch {
    private static final String[] PHONES = {"cell", "home", "work", "fax", "pager"};

    /** 261/0 -> 261 response {RESULTS: contact maps sorted by display name, at most MAX_RESULTS},
     * or {ERROR: LOGIN_REQUIRED} when the account is not signed in. */
    static boolean handle(RelaySession.Request r) throws IOException {
        if (r.command != 0) {
            return false;
        }
        IntObjectMap args = r.args();
        String query = args.getStringOr(Keys.QUERY, "").trim().toLowerCase();
        int max = args.getInt(Keys.MAX_RESULTS, 25);
        Properties p = RelayData.load(new File(r.session.server.data.dir, "contacts.properties"));
        TreeSet<String> ids = new TreeSet<String>();
        for (String key : p.stringPropertyNames()) {
            if (key.lastIndexOf('.') > 0) {
                ids.add(key.substring(0, key.lastIndexOf('.')));
            }
        }
        TreeMap<String, IntObjectMap> found = new TreeMap<String, IntObjectMap>();
        for (String id : ids) {
            String given = p.getProperty(id + ".given", ""), family = p.getProperty(id + ".family", "");
            String nick = p.getProperty(id + ".nick", "");
            String name = p.getProperty(id + ".name", (given + " " + family).trim());
            List<String> words = new ArrayList<String>();
            words.add(name);
            words.add(given);
            words.add(family);
            words.add(nick);
            IntObjectMap c = new IntObjectMap();
            c.put(0, pair(new IntObjectMap(), name));
            IntObjectMap names = new IntObjectMap();
            names.put(0, family);
            names.put(1, given);
            c.put(1, pair(new IntObjectMap(), names));
            if (nick.length() > 0) {
                c.put(3, pair(new IntObjectMap(), nick));
            }
            ObjectList phones = new ObjectList();
            for (String type : PHONES) {
                for (String number : split(p.getProperty(id + "." + type))) {
                    ObjectList types = new ObjectList();
                    types.add(type.toUpperCase());
                    IntObjectMap attrs = new IntObjectMap();
                    attrs.put(0, types);
                    phones.add(attrs);
                    phones.add(number);
                }
            }
            c.put(4, phones);
            ObjectList emails = new ObjectList();
            for (String email : split(p.getProperty(id + ".email"))) {
                emails.add(new IntObjectMap());
                emails.add(email);
                words.add(email);
            }
            c.put(5, emails);
            for (String w : words) {
                if (w.toLowerCase().startsWith(query)) {
                    found.put(name.toLowerCase() + "\n" + id, c);
                    break;
                }
            }
        }
        ObjectList results = new ObjectList();
        for (IntObjectMap c : found.values()) {
            if (results.size() < max) {
                results.add(c);
            }
        }
        IntObjectMap m = new IntObjectMap();
        if (Login.user(r) == null) {
            // the account is not signed in here (logged out, or the server forgot it)
            m.put(Keys.ERROR, new ServiceException(EventCode.LOGIN_REQUIRED, "login required"));
        } else {
            m.put(Keys.RESULTS, results);
        }
        r.respond(0, m);
        RelayServer.log("contact search '" + query + "': " + results.size() + " of " + found.size());
        return true;
    }

    private static ObjectList pair(Object attrs, Object value) {
        ObjectList l = new ObjectList();
        l.add(attrs);
        l.add(value);
        return l;
    }

    private static List<String> split(String values) {
        List<String> l = new ArrayList<String>();
        for (String v : values == null ? new String[0] : values.split(",")) {
            if (v.trim().length() > 0) {
                l.add(v.trim());
            }
        }
        return l;
    }
}
