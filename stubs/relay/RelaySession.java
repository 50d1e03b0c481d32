// Stands in for the relay server: one client connection of the relay replacement. It reads and
// writes the 25-byte-header frames, runs the codec chain (32 zlib, 64 CBC) through the program's
// own streams, and serves the relay registration (service 1).
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AttributeSet;
import unnamed.CipherStreams;
import unnamed.Closer;
import unnamed.CompositeId;
import unnamed.CryptoUtil;
import unnamed.EventCode;
import unnamed.IntObjectMap;
import unnamed.ObjectIterator;
import unnamed.ProvisioningHandler;
import unnamed.Serializer;
import unnamed.ServiceException;
import unnamed.StreamUtil;
import unnamed.TransportHeader;

final class RelaySession implements Runnable {
    /** The directory address: challenges must come from a source whose value is 1. */
    static final CompositeId DIRECTORY = new CompositeId(15, 1, (byte) 0);
    /** A client's own address before it has registered. */
    static final CompositeId NEW_CLIENT = new CompositeId(15, 0, (byte) 0);

    final RelayServer server;
    private final Socket socket;
    private DataOutputStream out;
    private byte[] challenge;
    private short nextId = 1;

    /** The registered client on this connection (its address without subtype), or null. */
    CompositeId client;

    RelaySession(RelayServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            RelayServer.log("connection from " + socket.getRemoteSocketAddress());
            sendChallenge(1, null);
            while (true) {
                short magic = in.readShort();
                if (magic == (short) 0xDADA) {
                    // keepalive: echoed, which tells the client the line is alive
                    synchronized (out) {
                        out.writeShort(0xDADA);
                        out.flush();
                    }
                    continue;
                }
                if (magic != 0x7A37) {
                    throw new IOException("bad magic " + Integer.toHexString(magic & 0xFFFF));
                }
                byte[] head = new byte[25];
                in.readFully(head, 2, 23);
                TransportHeader h = new TransportHeader(head, 2);
                byte[] payload = new byte[Math.max(0, h.getPayloadSize())];
                in.readFully(payload);
                handle(h, new DataInputStream(new ByteArrayInputStream(payload)));
            }
        } catch (IOException e) {
            RelayServer.log("connection " + client + " closed: " + e);
        } finally {
            close();
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void handle(TransportHeader h, DataInputStream in) throws IOException {
        if (!h.isValid()) {
            nack(h, (short) 0, h.getErrorCode());
            return;
        }
        switch (h.getOpcode()) {
        case 0:
            handleData(h, in);
            break;
        case 1: // ack of what this server sent: nothing waits for it yet
        case 2: // nack
        case 4: // partial ack
            RelayServer.log(h.getOpcodeName() + " from " + h.getSourceAddress());
            break;
        case 3: {
            short id = in.readShort();
            short flags = in.readShort();
            if ((flags & 1) == 0) {
                ByteArrayOutputStream b = frame(3, h.getPacketSize(), h.getDestinationAddress(), h.getSourceAddress());
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(id);
                d.writeShort(flags | 1);
                byte[] rest = new byte[in.available()];
                in.readFully(rest);
                d.write(rest);
                write(b);
            }
            break;
        }
        case 5: {
            short id = in.readShort();
            short flags = in.readShort();
            if ((flags & 8) != 0) {
                break;
            }
            if ((flags & 4) != 0) {
                // a status reply: every request of the client is answered at once, so none is listed
                ByteArrayOutputStream b = frame(5, 29, h.getDestinationAddress(), h.getSourceAddress());
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(id);
                d.writeShort(8 | 2);
                write(b);
            } else if ((flags & 1) != 0) {
                ack(h, id);
            }
            break;
        }
        default:
            nack(h, (short) 0, (byte) 1);
        }
    }

    private void handleData(TransportHeader h, DataInputStream in) throws IOException {
        short id = in.readShort();
        int encoding = in.readShort() >> 2;
        if ((encoding & 2) != 0) {
            nack(h, id, (byte) 32);
            return;
        }
        if ((encoding & 8) != 0) {
            in.readShort();
        }
        List<Integer> codecs = new ArrayList<Integer>();
        for (int n = in.readByte(); n > 0; n--) {
            int c = in.readByte();
            if ((c & 0xE0) == 0xE0) {
                c = (c << 8) | (in.readByte() & 0xFF);
                n--;
            }
            codecs.add(c);
        }
        InputStream body = in;
        byte[] key = key(h.getDestinationAddress(), h.getSourceAddress());
        for (int c : codecs) {
            if (c == 32) {
                body = StreamUtil.wrapInput(body);
            } else if (c == 64 && key != null) {
                body = CipherStreams.decryptStream(key, body);
            } else {
                nack(h, id, (byte) (c == 64 ? 49 : 48));
                return;
            }
        }
        DataInputStream d = new DataInputStream(body);
        short service = d.readShort();
        short command = d.readShort();
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = d.read(buf)) > 0; ) {
            rest.write(buf, 0, n);
        }
        byte[] args = rest.toByteArray();
        String kind = (encoding & 32) != 0 ? "response" : (encoding & 16) != 0 ? "request" : "data";
        RelayServer.log(kind + " " + service + "/" + command + " from " + h.getSourceAddress() + " to " + h.getDestinationAddress()
                + " codecs " + codecs);
        if ((encoding & 32) != 0) {
            server.actions.response(new Request(this, h, id, service, command, args));
            return;
        }
        server.received.add(service + "/" + command);
        Request r = new Request(this, h, id, service, command, args);
        AccountSettingsService.record(r);
        r.request = (encoding & 16) != 0;
        r.encrypted = codecs.contains(64);
        if (server.actions.intercept(r, encoding)) {
            return;
        }
        boolean handled = service == 1 ? relay(r) : service == 254 || service == 256 ? server.mail.handle(r) : service == 261 ? ContactSearch.handle(r) : server.directory.handle(r) || server.login.handle(r);
        if (!handled) {
            nack(h, id, (byte) ((encoding & 16) != 0 ? 28 : 24));
        } else if ((encoding & 16) == 0 && (encoding & 1) != 0) {
            ack(h, id);
        }
    }

    /** One received request or data packet, and the answers to it. */
    static final class Request {
        final RelaySession session;
        final TransportHeader header;
        final short id, service, command;
        final byte[] bytes;
        /** Sent as a request (not as data): it wants a response. */
        boolean request;
        /** Came encrypted (codec 64). */
        boolean encrypted;

        Request(RelaySession session, TransportHeader header, short id, short service, short command, byte[] bytes) {
            this.session = session;
            this.header = header;
            this.id = id;
            this.service = service;
            this.command = command;
            this.bytes = bytes;
        }

        /** The arguments as the program's Serializer wrote them. */
        IntObjectMap args() throws IOException {
            return (IntObjectMap) Serializer.read(bytes);
        }

        /** Answers a request: same packet id and service, from where it went, to where it came from. */
        void respond(int command, Object body) throws IOException {
            session.send(header.getDestinationAddress(), header.getSourceAddress(), 32, id, service, command, body,
                    session.client != null);
        }
    }

    /** Relay service 1: the challenge response 1/2 and the registration 1/4 -> 1/5. */
    private boolean relay(Request r) throws IOException {
        IntObjectMap args = r.args();
        if (r.command == 2) {
            CompositeId from = new CompositeId(r.header.getSourceAddress(), (byte) 0);
            byte[] key = server.state.bytes(RelayState.client(from) + "key");
            byte[] tag = args.getBytes(3);
            if (key == null) {
                RelayServer.log("unknown client " + from + ": re-register");
                sendChallenge(3, new ServiceException(EventCode.Code102, "unknown client address"));
            } else if (tag == null || !Arrays.equals(tag, CryptoUtil.computeAuthTag(key, challenge))) {
                RelayServer.log("client " + from + " answered the challenge wrongly");
                IntObjectMap m = new IntObjectMap();
                m.put(1, new ServiceException(EventCode.Code102, "challenge response invalid"));
                send(DIRECTORY, r.header.getSourceAddress(), 0, nextId++, 1, 10, m, false);
            } else {
                client = from;
                server.mail.connected(this);
                server.received.add("1/2 ok");
                RelayServer.log("client " + from + " answered the challenge");
            }
            return true;
        }
        if (r.command != 4) {
            return false;
        }
        byte[] theirStatic = args.getBytes(6);
        byte[] theirEphemeral = args.getBytes(7) != null ? args.getBytes(7) : theirStatic;
        byte[] answer = args.getBytes(3) == null ? null : CryptoUtil.decrypt(CryptoUtil.defaultKey, args.getBytes(3));
        AttributeSet profile = ProvisioningHandler.decodeProfile(args.getBytes(19));
        IntObjectMap m = new IntObjectMap();
        if (theirStatic == null || profile == null || !Arrays.equals(answer, challenge)) {
            m.put(1, new ServiceException(EventCode.Code102, "registration refused"));
            r.respond(5, m);
            return true;
        }
        Object[] ephemeral = CryptoUtil.generateKeyPair();
        byte[] key = CryptoUtil.deriveKey(CryptoUtil.computeSharedSecret((byte[]) ephemeral[0], theirEphemeral),
                CryptoUtil.computeSharedSecret(server.state.serverPrivate, theirStatic), null, null);
        CompositeId address = server.state.newClientAddress();
        String prefix = RelayState.client(address);
        server.state.put(prefix + "public", theirStatic);
        StringBuilder spoken = new StringBuilder();
        for (ObjectIterator i = profile.getCapabilities().iterator(); i.hasNext(); ) {
            spoken.append(i.next()).append(',');
        }
        server.state.set(prefix + "codecs", spoken.toString());
        server.state.put(prefix + "key", key);
        m.put(6, server.state.serverPublic);
        m.put(7, ephemeral[1]);
        m.put(19, ProvisioningHandler.encodeProfile(serverProfile()));
        // the response goes to the address assigned to the client, which takes it as its own
        send(r.header.getDestinationAddress(), address, 32, r.id, 1, 5, m, false);
        client = address;
        RelayServer.log("registered client " + address);
        return true;
    }

    /** The profile this server gives in 1/5: the codecs it speaks. */
    static AttributeSet serverProfile() {
        unnamed.ObjectList codecs = new unnamed.ObjectList();
        codecs.add(new Short((short) 32));
        codecs.add(new Short((short) 64));
        return AttributeSet.create("Relay replacement", "1", codecs, null, null, null, null, null, null, null, null, null,
                null, null, 0, null);
    }

    /** Sends the challenge 1/1 (or the re-register message 1/3 with a status). */
    private void sendChallenge(int command, ServiceException status) throws IOException {
        challenge = CryptoUtil.randomBytes(16);
        IntObjectMap m = new IntObjectMap();
        m.put(2, challenge);
        if (status != null) {
            m.put(1, status);
        }
        send(DIRECTORY, NEW_CLIENT, 0, nextId++, 1, command, m, false);
    }

    /** The key this server shares with the client for packets between own and peer: a connector's
     * (16, n) with the account at peer, the relay's otherwise. */
    private byte[] key(CompositeId own, CompositeId peer) {
        if (own.getId() == 16) {
            return Login.key(this, own, peer);
        }
        return client == null ? null : server.state.bytes(RelayState.client(client) + "key");
    }

    /**
     * Sends a data packet (encoding 32 response, 16 request, 0 plain data). Toward a registered
     * client it is compressed (when the client speaks codec 32) and always encrypted.
     */
    void send(CompositeId from, CompositeId to, int encoding, short id, int service, int command, Object body, boolean keyed)
            throws IOException {
        List<Integer> codecs = new ArrayList<Integer>();
        byte[] key = keyed ? key(from, to) : null;
        if (key != null) {
            String spoken = server.state.get(RelayState.client(client) + "codecs");
            if (spoken == null || spoken.indexOf("32,") >= 0) {
                codecs.add(32);
            }
            codecs.add(64);
        }
        ByteArrayOutputStream coded = new ByteArrayOutputStream();
        ByteArrayOutputStream descriptors = new ByteArrayOutputStream();
        OutputStream o = coded;
        for (int i = codecs.size() - 1; i >= 0; i--) {
            o = codecs.get(i) == 32 ? StreamUtil.wrapOutput(o) : CipherStreams.encryptStream(key, o);
            descriptors.write(codecs.get(i));
        }
        DataOutputStream d = new DataOutputStream(o);
        d.writeShort(service);
        d.writeShort(command);
        d.write(body instanceof byte[] ? (byte[]) body : Serializer.write(body));
        d.flush();
        if (o instanceof Closer) {
            ((Closer) o).close2();
        }
        ByteArrayOutputStream b = frame(0, 25 + 5 + descriptors.size() + coded.size(), from, to);
        DataOutputStream f = new DataOutputStream(b);
        f.writeShort(id);
        f.writeShort((encoding << 2) | 1);
        f.write(descriptors.size());
        descriptors.writeTo(f);
        coded.writeTo(f);
        write(b);
        RelayServer.log("sent " + service + "/" + command + " to " + to + " codecs " + codecs);
    }

    void ack(TransportHeader h, short id) throws IOException {
        ByteArrayOutputStream b = frame(1, 27, h.getDestinationAddress(), h.getSourceAddress());
        new DataOutputStream(b).writeShort(id);
        write(b);
    }

    void nack(TransportHeader h, short id, byte reason) throws IOException {
        RelayServer.log("nack " + reason + " to " + h.getSourceAddress());
        ByteArrayOutputStream b = frame(2, 36, h.getDestinationAddress(), h.getSourceAddress());
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(id);
        h.getDestinationAddress().writeTo(d);
        d.write(reason);
        write(b);
    }

    /** A buffer holding the 25-byte header of a frame; the body is written after it. */
    private static ByteArrayOutputStream frame(int opcode, int size, CompositeId from, CompositeId to) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new TransportHeader((byte) 1, (byte) opcode, size, from, to, (byte) 0).writeTo(new DataOutputStream(b));
        return b;
    }

    private void write(ByteArrayOutputStream frame) throws IOException {
        synchronized (out) {
            frame.writeTo(out);
            out.flush();
        }
    }
}
