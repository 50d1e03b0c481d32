// Stands in for the relay server: the directory (services 2 and 3 at (15,1,0)) and the resource
// and upgrade services (6 and 7 at (15,7,0)) of the relay replacement.
package relay;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import unnamed.EventCode;
import unnamed.IntObjectMap;
import unnamed.ObjectList;
import unnamed.ServiceException;

final class Directory {
    /**
     * One connector per sign-in path of the client: id (key 38, also what 2/3 looks up), name (11),
     * status (10: 0 sign-up by e-mail, 1 company sign-in, 2 user and password, 3 web-access URL),
     * ISP mode (50: 1 credentials, 2 POP3, 3 IMAP), icon (49) and list page (39, 2 is behind
     * "more choices"). The connector's address is (16, row + 1, 0).
     */
    static final Object[][] CONNECTORS = {
        {"mail", "Mail (user name and password)", 2, 1, "mail", 1},
        {"web", "Web access (server address)", 3, 1, "web", 1},
        {"signup", "Sign up by e-mail", 0, 1, null, 1},
        {"pop3", "POP3 mailbox", 2, 2, "pop3", 2},
        {"imap", "IMAP mailbox", 2, 3, "imap", 2},
        {"company", "Company mail", 1, 1, null, 2},
    };

    private final RelayServer server;

    Directory(RelayServer server) {
        this.server = server;
    }

    boolean handle(RelaySession.Request r) throws IOException {
        int sc = r.service << 16 | r.command;
        if (sc == (2 << 16 | 1)) {
            r.respond(2, offer());
        } else if (sc == (2 << 16 | 3)) {
            r.respond(4, lookUp(r.args()));
        } else if (sc == (3 << 16 | 3)) {
            // the client's new profile (data, acked when asked); AccountSettingsService answers an
            // account's, sent on each connect, with its service states
        } else if (sc == (6 << 16 | 1)) {
            r.respond(2, resources(r.args()));
        } else if (sc == (7 << 16 | 1)) {
            r.respond(2, upgrade(r.args()));
        } else {
            return false;
        }
        return true;
    }

    static IntObjectMap connector(int row) {
        Object[] c = CONNECTORS[row];
        IntObjectMap m = new IntObjectMap();
        m.put(38, c[0]);
        m.put(11, c[1]);
        m.put(10, new Short(((Integer) c[2]).shortValue())); // read as a Short by the sign-in
        m.put(50, c[3]);
        if (c[4] != null) {
            m.put(49, c[4]);
        }
        m.put(39, c[5]);
        if ("company".equals(c[0])) {
            // the company's own choices (key 63): its mail and its web access
            ObjectList choices = new ObjectList();
            choices.add(connector(0));
            choices.add(connector(1));
            m.put(63, choices);
        }
        return m;
    }

    /** 2/2: the connectors (36) and the staged accounts of accounts.properties (27). */
    private IntObjectMap offer() {
        ObjectList connectors = new ObjectList();
        for (int i = 0; i < CONNECTORS.length; i++) {
            connectors.add(connector(i));
        }
        ObjectList staged = new ObjectList();
        for (RelayData.Account a : server.data.accounts()) {
            int row = row(a.connector);
            if (row >= 0 && !"false".equals(a.staged)) {
                IntObjectMap m = connector(row);
                m.put(20, a.user);
                m.put(12, a.email);
                m.put(28, new Long(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
                m.put(70, Boolean.valueOf("full".equals(a.staged)));
                staged.add(m);
            }
        }
        IntObjectMap m = new IntObjectMap();
        m.put(36, connectors);
        m.put(27, staged);
        return m;
    }

    static int row(String id) {
        for (int i = 0; i < CONNECTORS.length; i++) {
            if (CONNECTORS[i][0].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 2/4: the address of the connector asked for by its id (11), which the user may also type as
     * the connector id; with no id, the first connector of the status asked for (10).
     */
    private IntObjectMap lookUp(IntObjectMap args) {
        String id = args.getStringOr(11, "").trim();
        int status = args.getInt(10, -1);
        int row = row(id);
        for (int i = 0; row < 0 && id.length() == 0 && i < CONNECTORS.length; i++) {
            if (((Integer) CONNECTORS[i][2]).intValue() == status) {
                row = i;
            }
        }
        IntObjectMap m = new IntObjectMap();
        if (row < 0) {
            m.put(1, new ServiceException(EventCode.Code102, "no connector " + id));
        } else {
            m.put(16, new Integer(16));
            m.put(17, new Integer(row + 1));
        }
        return m;
    }

    /** 6/2: each resource asked for; icons come from icons/NAME.png or are drawn. */
    private IntObjectMap resources(IntObjectMap args) throws IOException {
        ObjectList answers = new ObjectList();
        ObjectList asked = args.getList(3);
        for (int i = 0; asked != null && i < asked.size(); i++) {
            IntObjectMap q = (IntObjectMap) asked.get(i);
            String name = q.getStringOr(102, "");
            byte[] png = server.data.icon(name);
            boolean connectorIcon = false;
            for (Object[] c : CONNECTORS) {
                connectorIcon |= name.equals(c[4]);
            }
            IntObjectMap a = new IntObjectMap();
            a.put(102, name);
            if (png == null && !connectorIcon) {
                a.put(0, new ServiceException(EventCode.Code102, "no resource " + name));
            } else {
                a.put(103, q.get2(103));
                a.put(104, q.get2(104));
                a.put(105, "image/png");
                a.put(106, new Date());
                a.put(108, png != null ? png : drawIcon(name));
            }
            answers.add(a);
        }
        IntObjectMap m = new IntObjectMap();
        m.put(3, answers);
        return m;
    }

    /** A 16x16 icon: a square in a colour of the name, with its first letter. */
    static byte[] drawIcon(String name) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 255f, 0.6f, 0.8f)));
        g.fillRect(0, 0, 16, 16);
        g.setColor(Color.WHITE);
        g.drawString(name.substring(0, 1).toUpperCase(), 4, 13);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /**
     * 7/2: key 0 is always Code0; an upgrade (3 type, 4 version id) only when upgrade.properties
     * offers one whose version is above the client's binary version (7/1 key 1: 0..3).
     */
    private IntObjectMap upgrade(IntObjectMap args) {
        IntObjectMap m = new IntObjectMap();
        m.put(0, new ServiceException(EventCode.Code0));
        String type = server.data.upgrade("type"), id = server.data.upgrade("id");
        if (type == null || id == null) {
            return m;
        }
        String[] offered = server.data.upgrade("version") == null ? new String[0] : server.data.upgrade("version").split("\\.");
        IntObjectMap running = args.getMap(1);
        int newer = offered.length == 0 ? 1 : 0;
        for (int i = 0; newer == 0 && i < offered.length; i++) {
            newer = Integer.compare(Integer.parseInt(offered[i].trim()), running == null ? 0 : running.getInt(i, 0));
        }
        if (newer > 0) {
            m.put(3, new Integer(type.trim()));
            ObjectList ids = new ObjectList();
            ids.add(new Long(id.trim()));
            m.put(4, ids);
        }
        return m;
    }
}
