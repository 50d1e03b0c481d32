// Stands in for the relay server: the mail of a signed-in account as its connector serves it: the
// sync service 256 over the account's mailbox (mail/USER/*.eml) and the data transfer service 254
// (the rest of a long body, attachments both ways).
package relay;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import unnamed.CompositeId;
import unnamed.EventCode;
import unnamed.IntObjectMap;
import unnamed.Keys;
import unnamed.ObjectList;
import unnamed.Serializer;
import unnamed.ServiceException;

/**
 * Each mail file of an account's mailbox is pushed once to each signed-in account (client address
 * and subtype) as a sync add (256/2) under an item id of its own; state.properties keeps, under the
 * account's prefix (Login.account), item.FILE = id and file.ID = FILE. Attachments of
 * mail/USER/NAME.eml lie in mail/USER/NAME.files/ (those its header X-Attachments-Disabled names,
 * comma-separated, are offered disabled and not served). Mail the client sends goes to the mailboxes of
 * the accounts it is addressed to, and a copy to sent/USER/.
 */
final class MailSync {
    /** Bodies longer than this (in chars) are sent cut to their first BODY_PART chars. */
    static final int BODY_MAX = 2048, BODY_PART = 1024;
    private static final String DATE_FORMAT = "EEE, d MMM yyyy HH:mm:ss Z";

    /** A signed-in account that asked for its mail, or came back to a restarted server: where pushes go. */
    private static final class Binding {
        RelaySession session;
        CompositeId connector, client;
        String user;
    }

    /** A mail the client sends, while its attachments upload. */
    private static final class Outgoing {
        IntObjectMap mail;
        String user;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        Map<String, ByteArrayOutputStream> partial = new HashMap<String, ByteArrayOutputStream>();
    }

    private final RelayServer server;
    private final Map<String, Binding> bindings = new LinkedHashMap<String, Binding>();
    private final Map<String, Outgoing> outgoing = new HashMap<String, Outgoing>();
    private int nextName;

    MailSync(RelayServer server) {
        this.server = server;
    }

    boolean handle(RelaySession.Request r) throws IOException {
        String user = Login.user(r);
        if (user == null || (r.service != 256 && r.service != 254)) {
            return false;
        }
        String account = Login.account(r.session, r.header.getSourceAddress());
        if (r.service == 254) {
            IntObjectMap args = r.args();
            IntObjectMap m = new IntObjectMap();
            m.put(1, args.get2(1));
            if (r.command == 4) {
                download(r, account, user, args, m);
            } else if (r.command == 13) {
                upload(account, user, args);
                r.respond(14, m);
            } else {
                return false;
            }
            return true;
        }
        IntObjectMap pkg = r.args();
        int type = pkg.getShort(Keys.k_SYNC_PACKAGE_TYPE, (short) 0);
        ObjectList results = new ObjectList();
        ObjectList items = pkg.getList(Keys.k_SYNC_ITEM_LIST);
        for (int i = 0; type == 2 && items != null && i < items.size(); i++) {
            IntObjectMap item = (IntObjectMap) items.get(i);
            change(account, user, item);
            IntObjectMap result = new IntObjectMap();
            for (int key : new int[] {Keys.CHANGE_ITEM_ID, Keys.FOLDER_ID, Keys.CHANGE_DATA_TYPE, Keys.CHANGE_COUNT,
                    Keys.CHANGE_REMOTE_COUNT}) {
                if (item.containsKey(key)) {
                    result.put(key, item.get2(key));
                }
            }
            result.put(Keys.SYNC_ITEM_RESULT, new Integer(0));
            results.add(result);
        }
        if (r.request) {
            r.respond(5, Serializer.write(header(5, results)));
        }
        if (type == 3) {
            // start full item refresh: every mail of the mailbox in one full item refresh (type 4)
            ObjectList all = new ObjectList();
            for (RelayData.Mail mail : server.data.mailbox(user)) {
                if (mail.file.endsWith(".eml")) {
                    all.add(item(account, user, mail));
                }
            }
            r.session.send(r.header.getDestinationAddress(), r.header.getSourceAddress(), 16, server.nextId(), 256, 4,
                    Serializer.write(header(4, all)), true);
        }
        if (type == 8 || type == 2) {
            Binding b = new Binding();
            b.session = r.session;
            b.connector = r.header.getDestinationAddress();
            b.client = r.header.getSourceAddress();
            b.user = user;
            synchronized (this) {
                bindings.put(account, b);
            }
            if (!push(account, b) && type == 8 && !r.request) {
                // check for updates comes as data: with nothing new to push it is answered by an
                // empty result list, which clears the client's "please wait"
                r.session.send(r.header.getDestinationAddress(), r.header.getSourceAddress(), 0, server.nextId(), 256, 5,
                        Serializer.write(header(5, results)), true);
            }
        }
        return true;
    }

    /** A sync package of the given type: the seven header fields and the item list. */
    private static IntObjectMap header(int type, ObjectList items) {
        IntObjectMap m = new IntObjectMap();
        m.put(Keys.k_SYNC_VERSION, new Short((short) 1));
        m.put(Keys.k_SYNC_PACKAGE_TYPE, new Short((short) type));
        m.put(Keys.k_SYNC_PACKAGE_FLAGS, new Short((short) 2));
        m.put(Keys.k_SYNC_SESSION_ID, new Short((short) 0));
        m.put(Keys.k_SYNC_TRANSACTION_ID, new Integer(0));
        // one constant data store change count: a client that holds another one starts afresh
        m.put(Keys.k_SYNC_DATA_STORE_CHANGE_COUNT, new Integer(1));
        m.put(Keys.k_SYNC_REMAINING_ITEM_COUNT, new Integer(0));
        m.put(Keys.k_SYNC_ITEM_LIST, items);
        return m;
    }

    /** One change the client sent: 1 a mail to send, 2 its read flag, 3 a delete. */
    private void change(String account, String user, IntObjectMap item) throws IOException {
        int op = item.getInt(Keys.CHANGE_OPERATION, 0);
        int id = item.getInt(Keys.CHANGE_ITEM_ID, 0);
        IntObjectMap data = item.getMap(Keys.CHANGE_ITEM_DATA);
        String file = server.state.get(account + "file." + id);
        if (op == 1 && data != null) {
            Outgoing o = outgoing(account + id, user);
            o.mail = data;
            deliver(o, account, account + id);
        } else if (op == 2 && data != null && file != null) {
            server.state.set("read." + user + "." + file, Boolean.toString(!data.getBoolean(Keys.UNREAD, true)));
        } else if (op == 3 && file != null) {
            File f = new File(server.data.dir, "mail/" + user + "/" + file);
            RelayServer.log("deleted " + f + ": " + f.delete());
            delete(files(user, file));
            server.received.add("deleted " + user + "/" + file);
        }
    }

    private synchronized Outgoing outgoing(String key, String user) {
        Outgoing o = outgoing.get(key);
        if (o == null) {
            o = new Outgoing();
            o.user = user;
            outgoing.put(key, o);
        }
        return o;
    }

    /**
     * Writes a sent mail to its recipients' mailboxes and to sent/USER once every attachment it
     * names has arrived (uploaded, or held with the mail it forwards).
     */
    private synchronized void deliver(Outgoing o, String account, String key) throws IOException {
        ObjectList list = o.mail.getList(Keys.syncAttachmentList);
        String original = server.state.get(account + "file." + o.mail.getInt(Keys.ORIGINAL_MSG_ID, 0));
        for (int i = 0; list != null && i < list.size(); i++) {
            String name = ((IntObjectMap) list.get(i)).getStringOr(Keys.SYNC_FILENAME, "");
            File held = original == null ? null : new File(files(o.user, original), name);
            if (!o.files.containsKey(name) && held != null && held.isFile()) {
                o.files.put(name, Files.readAllBytes(held.toPath()));
            }
            if (!o.files.containsKey(name)) {
                RelayServer.log("mail waits for its attachment " + name);
                return;
            }
        }
        RelayData.Account from = server.data.account(o.user);
        StringBuilder to = new StringBuilder(), cc = new StringBuilder();
        List<String> users = new ArrayList<String>();
        ObjectList recipients = o.mail.getList(Keys.RECIPIENTS);
        for (int i = 0; recipients != null && i < recipients.size(); i++) {
            IntObjectMap a = (IntObjectMap) recipients.get(i);
            String address = a.getStringOr(Keys.MAIL_ADDRESS, "").trim();
            int type = a.getInt(Keys.MAIL_ADDRESS_TYPE, 0); // 0 To, 1 Cc, 2 Bcc: delivered, in no header
            StringBuilder line = type == 0 ? to : type == 1 ? cc : new StringBuilder();
            line.append(line.length() > 0 ? ", " : "").append(address);
            for (RelayData.Account b : server.data.accounts()) {
                if ((b.email.equalsIgnoreCase(address) || (b.user + "@localhost").equalsIgnoreCase(address))
                        && !users.contains(b.user)) {
                    users.add(b.user);
                }
            }
        }
        StringBuilder text = new StringBuilder();
        text.append("From: ").append(from.name).append(" <").append(from.email).append(">\r\n");
        text.append("To: ").append(to).append("\r\n");
        if (cc.length() > 0) {
            text.append("Cc: ").append(cc).append("\r\n");
        }
        text.append("Subject: ").append(o.mail.getStringOr(Keys.SUBJECT, "")).append("\r\n");
        text.append("Date: ").append(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date())).append("\r\n\r\n");
        text.append(o.mail.getStringOr(Keys.BODY, ""));
        String name = System.currentTimeMillis() + "-" + (++nextName);
        write(new File(server.data.dir, "sent/" + o.user), name, text.toString(), o.files);
        for (String user : users) {
            write(new File(server.data.dir, "mail/" + user), name, text.toString(), o.files);
        }
        outgoing.remove(key);
        server.received.add("sent " + o.user + " -> " + users);
        RelayServer.log("mail of " + o.user + " to " + to + " " + cc + " delivered to " + users);
    }

    /** NAME.eml and its attachments in NAME.files/; the mail appears in one step (rename). */
    private void write(File box, String name, String text, Map<String, byte[]> files) throws IOException {
        File dir = new File(box, name + ".files");
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            dir.mkdirs();
            Files.write(new File(dir, f.getKey()).toPath(), f.getValue());
        }
        box.mkdirs();
        File tmp = new File(server.data.dir, name + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write(text);
        }
        tmp.renameTo(new File(box, name + ".eml"));
    }

    /** 254/13: a chunk of an attachment of a mail being sent (object id: ITEM_ID, FILE_NAME). */
    private void upload(String account, String user, IntObjectMap args) throws IOException {
        IntObjectMap object = args.getMap(2);
        String name = object.getStringOr(Keys.FILE_NAME, "attachment");
        Outgoing o = outgoing(account + object.getInt(Keys.ITEM_ID, 0), user);
        synchronized (this) {
            ByteArrayOutputStream b = o.partial.get(name);
            int offset = args.getInt(6, 0);
            if (b == null || offset < b.size()) { // a chunk sent again (its answer lost) replaces the rest
                byte[] kept = b == null ? new byte[0] : java.util.Arrays.copyOf(b.toByteArray(), offset);
                o.partial.put(name, b = new ByteArrayOutputStream());
                b.write(kept);
            }
            byte[] data = args.getBytes(9);
            b.write(data == null ? new byte[0] : data);
            if (args.getBoolean(8, false)) {
                o.files.put(name, b.toByteArray());
                o.partial.remove(name);
                if (o.mail != null) {
                    deliver(o, account, account + object.getInt(Keys.ITEM_ID, 0));
                }
            }
        }
    }

    /**
     * 254/4 -> 254/5: a chunk of a body (object id HEADER_ID, as UTF-16LE text) or of an attachment
     * (ITEM_ID, FILE_NAME); 254/6 when the mail or file is gone.
     */
    private void download(RelaySession.Request r, String account, String user, IntObjectMap args, IntObjectMap m)
            throws IOException {
        IntObjectMap object = args.getMap(2);
        boolean body = object.containsKey(Keys.HEADER_ID);
        String file = server.state.get(account + "file." + object.getInt(body ? Keys.HEADER_ID : Keys.ITEM_ID, 0));
        RelayData.Mail mail = file == null ? null : mail(user, file);
        byte[] all = null;
        if (mail != null && body) {
            all = mail.body.getBytes(StandardCharsets.UTF_16LE);
        } else if (mail != null) {
            File f = new File(files(user, file), object.getStringOr(Keys.FILE_NAME, ""));
            all = f.isFile() && !disabled(mail, f.getName()) ? Files.readAllBytes(f.toPath()) : null;
        }
        if (all == null) {
            m.put(4, new ServiceException(mail != null && !body && disabled(mail, object.getStringOr(Keys.FILE_NAME, ""))
                    ? EventCode.ATTACHMENTS_DISABLED : EventCode.Code100, "no such mail or attachment"));
            r.respond(6, m);
            return;
        }
        int offset = Math.min(Math.max(0, args.getInt(6, 0)), all.length);
        int end = Math.min(all.length, offset + Math.max(0, args.getInt(7, 0)));
        byte[] chunk = new byte[end - offset];
        System.arraycopy(all, offset, chunk, 0, chunk.length);
        m.put(5, new Integer(all.length));
        m.put(9, chunk);
        m.put(8, Boolean.valueOf(end >= all.length));
        r.respond(5, m);
    }

    private RelayData.Mail mail(String user, String file) {
        for (RelayData.Mail m : server.data.mailbox(user)) {
            if (m.file.equals(file)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The client answered the challenge on session s (it came back): its accounts' mail goes there,
     * also that of accounts signed in before this server started (state.properties).
     */
    synchronized void connected(RelaySession s) {
        Properties p = server.state.copy();
        for (String k : p.stringPropertyNames()) {
            String[] f = k.split("\\.");
            String account = RelayState.client(s.client) + "account." + (f.length == 6 ? f[4] : "") + ".";
            if (k.equals(account + "user") && p.getProperty(k).length() > 0 && !bindings.containsKey(account)) {
                Binding b = new Binding();
                b.connector = new CompositeId(16, Integer.parseInt(p.getProperty(account + "connector", "1")), (byte) 0);
                b.client = new CompositeId(s.client.getId(), s.client.getValue(), (byte) Integer.parseInt(f[4]));
                b.user = p.getProperty(k);
                bindings.put(account, b);
            }
        }
        for (Binding b : bindings.values()) {
            if (b.client.getId() == s.client.getId() && b.client.getValue() == s.client.getValue()) {
                b.session = s;
            }
        }
    }

    /** Pushes what is new in the mailboxes of every account that asked for its mail. */
    void pushAll() {
        List<Map.Entry<String, Binding>> all;
        synchronized (this) {
            all = new ArrayList<Map.Entry<String, Binding>>(bindings.entrySet());
        }
        for (Map.Entry<String, Binding> e : all) {
            push(e.getKey(), e.getValue());
        }
    }

    /** 256/2 request from the connector with an add (op 1) for each mail not pushed yet; false
     * when it sent none. */
    private synchronized boolean push(String account, Binding b) {
        if (bindings.get(account) != b || b.session == null || !b.user.equals(server.state.get(account + "user"))) {
            return false;
        }
        ObjectList items = new ObjectList();
        List<String> files = new ArrayList<String>();
        for (RelayData.Mail mail : server.data.mailbox(b.user)) {
            String pushed = server.state.get(account + "item." + mail.file);
            if (mail.file.endsWith(".eml") && (pushed == null || pushed.length() == 0)) {
                items.add(item(account, b.user, mail));
                files.add(mail.file);
            }
        }
        if (items.size() == 0) {
            return false;
        }
        try {
            b.session.send(b.connector, b.client, 16, server.nextId(), 256, 2, Serializer.write(header(2, items)), true);
            RelayServer.log("pushed " + files + " to " + b.user + " at " + b.client);
            return true;
        } catch (IOException e) {
            RelayServer.log("push to " + b.client + " failed: " + e);
            b.session = null; // until the client is back
            for (String f : files) {
                server.state.set(account + "item." + f, "");
            }
            return false;
        }
    }

    /** The sync add of one mail file, with a new item id (10001 and up, above the folder ids). */
    private IntObjectMap item(String account, String user, RelayData.Mail mail) {
        int id = server.state.next(account + "next", 10001);
        server.state.set(account + "item." + mail.file, Integer.toString(id));
        server.state.set(account + "file." + id, mail.file);
        IntObjectMap data = new IntObjectMap();
        data.put(Keys.SUBJECT, value(mail, "subject"));
        ObjectList from = addresses(value(mail, "from"), 0);
        if (from.size() > 0) {
            data.put(Keys.SENDER, from.get(0));
        }
        ObjectList to = addresses(value(mail, "to"), 0);
        ObjectList cc = addresses(value(mail, "cc"), 1);
        for (int i = 0; i < cc.size(); i++) {
            to.add(cc.get(i));
        }
        data.put(Keys.RECIPIENTS, to);
        Date date;
        try {
            date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value(mail, "date"));
        } catch (java.text.ParseException e) {
            date = new Date(mail.modified);
        }
        data.put(Keys.DATE, date);
        data.put(Keys.UNREAD, Boolean.valueOf(!"true".equals(server.state.get("read." + user + "." + mail.file))));
        if (mail.body.length() > BODY_MAX) {
            data.put(Keys.BODY, mail.body.substring(0, BODY_PART));
            IntObjectMap info = new IntObjectMap();
            info.put(Keys.SYNC_PARTIAL_DATA_FULL_SIZE, new Integer(mail.body.length() * 2));
            info.put(Keys.SYNC_PARTIAL_DATA_EST_SIZE, new Integer(BODY_PART * 2));
            data.put(Keys.BODY_INFO, info);
        } else {
            data.put(Keys.BODY, mail.body);
        }
        File[] files = files(user, mail.file).listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            ObjectList list = new ObjectList();
            for (File f : files) {
                IntObjectMap a = new IntObjectMap();
                a.put(Keys.SYNC_FILENAME, f.getName());
                String type = URLConnection.guessContentTypeFromName(f.getName());
                a.put(Keys.SYNC_CONTENT_TYPE, type != null ? type : "application/octet-stream");
                IntObjectMap info = new IntObjectMap();
                info.put(Keys.SYNC_PARTIAL_DATA_FULL_SIZE, new Integer((int) f.length()));
                info.put(Keys.SYNC_PARTIAL_DATA_EST_SIZE, new Integer((int) f.length()));
                a.put(Keys.SYNC_ATTACHMENT_DATA_INFO, info);
                if (disabled(mail, f.getName())) {
                    a.put(Keys.ATTACHMENT_ENABLED, Boolean.FALSE);
                }
                list.add(a);
            }
            data.put(Keys.syncAttachmentList, list);
        }
        IntObjectMap item = new IntObjectMap();
        item.put(Keys.CHANGE_ITEM_ID, new Integer(id));
        item.put(Keys.FOLDER_ID, new Integer(1));
        item.put(Keys.CHANGE_OPERATION, new Integer(1));
        item.put(Keys.CHANGE_COUNT, new Short((short) 1));
        item.put(Keys.CHANGE_REMOTE_COUNT, new Short((short) 0));
        item.put(Keys.CHANGE_DATA_TYPE, new Short((short) 101));
        item.put(Keys.CHANGE_ITEM_DATA, data);
        return item;
    }

    /** An attachment the server disables: named in the mail's header X-Attachments-Disabled (a, b). */
    private static boolean disabled(RelayData.Mail mail, String name) {
        return java.util.Arrays.asList(value(mail, "x-attachments-disabled").split("\\s*,\\s*")).contains(name);
    }

    private static String value(RelayData.Mail mail, String header) {
        String v = mail.headers.get(header);
        return v == null ? "" : v;
    }

    /** "Name <a@b>, c@d" as MailAddress maps of the given type (0 To, 1 Cc). */
    private static ObjectList addresses(String line, int type) {
        ObjectList list = new ObjectList();
        for (String part : line.split(",")) {
            part = part.trim();
            if (part.length() == 0) {
                continue;
            }
            IntObjectMap a = new IntObjectMap();
            int lt = part.indexOf('<');
            String name = lt > 0 ? part.substring(0, lt).trim().replace("\"", "") : "";
            String address = lt >= 0 ? part.substring(lt + 1, part.indexOf('>') > lt ? part.indexOf('>') : part.length()) : part;
            a.put(Keys.MAIL_ADDRESS, address.trim());
            a.put(Keys.MAIL_ADDRESS_DISPLAY_NAME, name);
            a.put(Keys.MAIL_ADDRESS_TYPE, new Integer(type));
            list.add(a);
        }
        return list;
    }

    /** mail/USER/NAME.files: the attachments of the mail file NAME.eml. */
    private File files(String user, String file) {
        return new File(server.data.dir, "mail/" + user + "/"
                + (file.endsWith(".eml") ? file.substring(0, file.length() - 4) : file) + ".files");
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }
}
