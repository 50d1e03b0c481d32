/*
 * Runs a framed packet protocol over one output and one input data stream. Outgoing data,
 * requests, responses, status packets, acks and nacks each get a TransportHeader and are written
 * whole under one lock. Incoming packets are read by a PacketReader and dispatched by header
 * opcode in processPacket. Sends that carry a SendListener wait in pendingPackets, keyed by packet
 * id, until an ack, nack, ping reply, status packet, response or stream failure settles them.
 * Received requests, and data that asks for acknowledgement, leave RequestTokens in receivedTokens
 * for sendResponse and acknowledgeToken. Payload codecs come from the subclass's wrapInput and
 * wrapOutput, using per-endpoint keys from TransportSettings.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Subclasses supply the codec streams and the onPacket hook. Apart from the constructor,
 * resetStreams and onReset are the only public members not marked final, so the receive and send
 * paths below cannot be overridden.
 */
public abstract class AbstractPacketConnection
{
    private static LogViewer log;
    static { log = LogViewer.getInstance(); }

    /**
     * Guards every write to output and the swap of both streams in resetStreams, so one thread's
     * header and payload are never interleaved with another thread's packet. The handler tables,
     * pendingPackets, receivedTokens and serviceStatusPending are each guarded by their own
     * monitor instead.
     */
    private Object lock;

    private DataOutputStream output;
    private DataInputStream input;

    private TransportSettings settings;

    private int flags;
    private int baseFlags;
    private int pendingCount;
    private int retryCount;
    private int errorCount;
    /**
     * Time of the first keepalive sent since the value was last cleared, with 0 meaning none.
     * sendKeepalive fills it only while it is 0, and clearLastActivity and onReset set it back to
     * 0. It is protected, so subclasses can read it.
     */
    protected long lastActivity;

    /**
     * Outstanding sends awaiting an outcome, keyed by the 16-bit packet id and holding a
     * PendingRequest. sendPacket and sendStatusInternal add entries only when a SendListener is
     * given. Acks, nacks, ping replies, status handling, matching responses, cancelPending and
     * onAccountRemoved take them out again. Urgent entries survive an ack with their done flag
     * set.
     */
    private IntObjectMap pendingPackets;
    /**
     * Per-source payload handlers: maps a CompositeId to an IntObjectMap whose int keys are
     * (contentId << 16) | type. handlePayload searches this map before contentHandlers.
     */
    private OrderedMap endpointPackets;
    /**
     * Handlers for any source, with the same key layout as the per-endpoint maps. handlePayload
     * tries only the exact key and the type-0 key here, not the 0xFFFF0000 wildcard keys.
     */
    private IntObjectMap contentHandlers;

    private PayloadHandler defaultHandler;

    /**
     * Optional observer told about each packet's outcome through routeNack. It gets reason 0 for
     * accepted data, ack, ping, partial ack and status packets, and the nack's reason code in
     * handleNack. When it is set, handleStatus also runs the account resync step.
     */
    private NackHandler nackHandler = null;
    /**
     * RequestTokens for incoming requests, and for data that asked for acknowledgement, each
     * mapped to itself. sendResponse and acknowledgeToken use it to check that a token is still
     * outstanding and to remove it. An urgent status packet also reports these tokens' packet ids
     * back to their sender.
     */
    private OrderedMap receivedTokens;
    /**
     * Reads packets from input in processMultiplex. It is given this connection as its handler at
     * construction, and it is reset on a read failure and by stopMultiplexer.
     */
    private PacketReader multiplexer;
    /**
     * Allow-list for unencrypted payloads from endpoints that share a key with this side. It maps
     * a content id to an ObjectList of Integer command ids, where -1 admits every command.
     * recordStatus fills it and handlePayload reads it.
     */
    private IntObjectMap serviceStatusPending;

    /**
     * Creates its own PacketReader; the private constructor below does all other setup.
     */
    public AbstractPacketConnection(DataOutputStream output, DataInputStream input, TransportSettings settings)
    {
        this(output, input, settings, new PacketReader());
    }

    private AbstractPacketConnection(DataOutputStream output, DataInputStream input, TransportSettings settings, PacketReader multiplexer)
    {
        lock = new Object();
        pendingPackets = new IntObjectMap();
        endpointPackets = new OrderedMap();
        contentHandlers = new IntObjectMap();
        receivedTokens = new OrderedMap();
        serviceStatusPending = new IntObjectMap();

        this.output = output;
        this.input = input;
        this.settings = settings;

        this.flags = 0;
        this.baseFlags = 0;
        this.pendingCount = 0;
        this.retryCount = 0;
        this.errorCount = 0;
        this.lastActivity = 0L;
        this.defaultHandler = null;
        this.multiplexer = multiplexer;
        // Registering this connection with the reader is done last, after every map, stream and
        // settings field has been assigned, so any callback from the reader sees a fully built
        // object.
        this.multiplexer.setHandler(this);
    }

    /**
     * Swaps both streams while holding lock, so no writer switches to the new output in the middle
     * of a packet. Pending entries, tokens and handlers are kept. processMultiplex reads input
     * without taking lock.
     */
    public void resetStreams(DataOutputStream output, DataInputStream input)
    {
        synchronized(lock)
        {
            this.output = output;
            this.input = input;
        }

        log.info("Input/Output streams have be reset");
    }

    /**
     * Registers a handler for one source endpoint when handler is non-null, or removes it when
     * null, and returns the handler previously held under that key. The key puts contentId in the
     * high 16 bits and type in the low bits, so contentId 256 with type 3 gives 0x01000003.
     * handlePayload matches the low bits against the destination subtype, which makes type 0 mean
     * any subtype. contentId -1 with type 0 gives 0xFFFF0000, the last key tried for that
     * endpoint.
     */
    public final PayloadHandler endpointHandler(byte type, CompositeId endpoint, short contentId, PayloadHandler handler)
    {
        synchronized (endpointPackets)
        {
            IntObjectMap map = (IntObjectMap)endpointPackets.get(endpoint);
            // The per-endpoint map is created on first use, even when the call only removes a
            // handler.
            if (map == null)
            {
                map = new IntObjectMap();
                endpointPackets.put(endpoint, map);
            }

            int id = (contentId << 16) | type;
            return handler != null ? (PayloadHandler)map.put(id, handler) : (PayloadHandler)map.remove(id);
        }
    }

    /**
     * Swaps in the routeNack observer and returns the previous one. Passing null turns off both
     * the notifications and the account step in handleStatus. Unlike the handler tables, this is
     * not synchronized.
     */
    public final NackHandler setObserver(NackHandler handler)
    {
        NackHandler prev = nackHandler;
        nackHandler = handler;
        return prev;
    }

    /**
     * Same key layout and put/remove behaviour as endpointHandler, but for the source-independent
     * table. handlePayload consults this table only when no per-endpoint handler matched.
     */
    public final PayloadHandler globalHandler(byte type, short contentId, PayloadHandler handler)
    {
        synchronized (contentHandlers)
        {
            int id = (contentId << 16) | (type);
            return handler != null ? (PayloadHandler)contentHandlers.put(id, handler) : (PayloadHandler)contentHandlers.remove(id);
        }
    }

    /**
     * Adds a command id to the allow-list under the given key, which handlePayload looks up by
     * content id, and keeps each value at most once. -1 is a wildcard: once it is present later
     * calls are ignored, and adding it first clears any specific ids. Example: recording 3, then
     * 5, then -1 leaves [-1], and recording 7 after that changes nothing.
     */
    final void recordStatus(short subtype, int status)
    {
        synchronized (serviceStatusPending)
        {
            ObjectList list = (ObjectList)serviceStatusPending.get2(subtype);
            if (list == null)
            {
                list = new ObjectList();
                serviceStatusPending.put(subtype, list);
            }

            if (list.contains(new Integer(status)) || list.contains(new Integer(-1)))
                return;

            if (status == -1)
                list.clear();

            list.add(new Integer(status));
        }
    }

    /**
     * Writes a bare two-byte marker with no TransportHeader, under lock so it cannot land inside
     * another packet. lastActivity is set only if it was 0, so it keeps the time of the first
     * keepalive since the last clear. Returns WRITE_FAILED on an I/O error, otherwise OK.
     */
    public final ValueType sendKeepalive()
    {
        synchronized (lock)
        {
            try
            {
                output.writeShort(-9510);
                output.flush();
                if (lastActivity == 0L)
                    lastActivity = System.currentTimeMillis();
            }
            catch (IOException ex)
            {
                return ValueType.WRITE_FAILED;
            }
        }

        return ValueType.OK;
    }

    public final void clearLastActivity()
    {
        lastActivity = 0L;
    }

    /**
     * Overridable counterpart of clearLastActivity.
     */
    public void onReset()
    {
        lastActivity = 0L;
    }

    /**
     * Stores the relay id hint from an incoming header against its source address. getRelayHint
     * reads it back when this class later builds data, ack, nack, ping and status headers
     * addressed to that endpoint.
     */
    public final void onHeader(TransportHeader header)
    {
        log.debug("Received packet header: " + header);
        settings.setRelayHint(header.getSourceAddress(), header.getRelayIdHint());
    }

    /**
     * Lets the reader consume the input stream. The one-element status array is never updated
     * here, so a normal return is always OK. On an IOException the reader is reset and every
     * pending send is failed with reason 19 through onAccountRemoved, then READ_FAILED is
     * returned. No SendListener is left waiting on a broken stream.
     */
    public final ValueType processMultiplex()
    {
        ValueType status[];
        (status = new ValueType[1])[0] = ValueType.OK;

        try
        {
            multiplexer.readPackets(input);
        }
        catch (IOException ex)
        {
            log.trace("Multiplexer error: ", ex);
            log.warn("Multiplex processing exception: " + ex);

            multiplexer.reset();
            onAccountRemoved((byte) 19);

            return ValueType.READ_FAILED;

        }
        return status[0];
    }

    /**
     * Dispatches one received packet by header opcode: 0 data, 1 ack, 2 nack, 3 ping, 4 partial
     * ack, 5 status. Any other opcode is answered with nack reason 1, and a header that fails
     * isValid gets a nack carrying its own error code. Handlers report through status[0], which is
     * also the return value. When a branch leaves status[0] untouched, the caller's initial value
     * comes back.
     */
    public final ValueType processPacket(ValueType status[], TransportHeader header, DataInputStream input)
    {
        log.debug("Received all packet data, now processing");

        if (header.isValid())
        {
            boolean rc = true;
            switch (header.getOpcode())
            {
                case 0: // '\0'
                {
                    // The endpoint profile may hold two keys: data, the one in use, and extra, a
                    // second one. The start of the payload is marked only when extra exists and
                    // the stream supports mark/reset. The read limit is the payload size, so the
                    // whole payload can be read again with the other key.
                    Profile endpointInfo = null;
                    boolean markSet = false;
                    if ((endpointInfo = settings.getEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress())) != null && endpointInfo.extra != null && input.markSupported())
                    {
                        input.mark(header.getPayloadSize());
                        markSet = true;
                    }

                    rc = handlePacket(status, header, input);

                    if (endpointInfo != null)
                    {
                        // One retry happens only when the packet failed to decrypt or decompress
                        // and a mark was set. The stream is rewound, data and extra are swapped,
                        // and the profile is stored through setEndpointInfo before the second
                        // pass. That store matters because handlePayload fetches the key from
                        // settings again rather than using this object.
                        if ((status[0].equals(ValueType.DECRYPTION_FAILED) || status[0].equals(ValueType.DECOMPRESSION_FAILED)) && markSet)
                        {
                            if (endpointInfo.extra != null)
                            {
                                try { input.reset(); } catch (IOException ignored) {}

                                byte oldKey[] = endpointInfo.data;
                                byte pendingKey[] = endpointInfo.extra;
                                endpointInfo.data = pendingKey;
                                endpointInfo.extra = oldKey;

                                log.info("Processing packet failed with decryption failed error code and we have pending encryption key. Retrying with old encryption key");

                                settings.setEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), false, endpointInfo);
                                handlePacket(status, header, input);

                                // If the retry succeeds the swapped order stays. Otherwise both
                                // fields are restored and stored again, so the profile ends up
                                // exactly as it was before this packet.
                                if (ValueType.isPlain(status[0]))
                                {
                                    log.info("Processing data with old encryption key succeeded. Swapped keys but not persisting yet");
                                }
                                else
                                {
                                    endpointInfo.data = oldKey;
                                    endpointInfo.extra = pendingKey;

                                    settings.setEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), false, endpointInfo);
                                }
                            }
                        }
                        else if (ValueType.isPlain(status[0]) && endpointInfo.extra != null)
                        {
                            Profile current = settings.getEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress());
                            if (current == null || current.extra == null || !current.extra.equals(endpointInfo.data))
                            {
                                log.info("Got data with currently active encryption key. Invalidating other encryption key");
                                endpointInfo.extra = null;
                                settings.setEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), false, endpointInfo);
                            }
                        }
                    }
                    break;
                }

                case 1: // '\001'
                    rc = handleAck(status, header, input);
                    break;

                case 2: // '\002'
                    rc = handleNack(status, header, input);
                    break;

                case 3: // '\003'
                    rc = handlePing(status, header, input);
                    break;

                case 4: // '\004'
                    rc = handlePartialAck(status, header, input);
                    break;

                case 5: // '\005'
                    rc = handleStatus(status, header, input);
                    break;

                default:
                    // Reason 1 is the code describeError names as an invalid operation type code.
                    // The returned status stays as the caller passed it.
                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), (short) 0, (byte) 1);
                    break;
            }
            if (!rc)
                return status[0];
        }
        else
        {
            log.warn("invalid packet header " + header.getErrorCode());
            sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), (short) 0, header.getErrorCode());
        }
        return status[0];
    }

    public final void onStart()
    {
    }

    /**
     * Only resets the reader. Unlike the failure path in processMultiplex, pending sends stay in
     * pendingPackets.
     */
    public final void stopMultiplexer()
    {
        multiplexer.reset();
    }

    /**
     * Reads the data packet's id and flags word, rejects fragmented packets, then hands the rest
     * to handlePayload and stores its result in status[0]. The flags word reverses sendPacket's
     * (encoding << 2) | (priority & 3). For example, 37 splits into priority 37 & 3 = 1 and
     * encoding 37 >> 2 = 9, which is the ack-request bit 1 plus the sequence bit 8.
     */
    private boolean handlePacket(ValueType status[], TransportHeader header, DataInputStream input)
    {
        short packetId;
        short flags;

        try
        {
            packetId = input.readShort();
            log.debug("Received packet id " + packetId);

            flags = input.readShort();
            log.debug("Received flags " + (flags >> 2) + " and priority " + (flags & 3));
        }
        catch (IOException ex)
        {
            log.warn("failed to read packet identifer or packet flags/priority");
            status[0] = ValueType.READ_FAILED;
            return false;
        }

        // flags is shifted in place, so from here on it holds only the encoding bits that
        // handlePayload receives. Bit value 2 marks a fragment. Reassembly is not done here, so
        // the sender gets nack reason 32 and the packet is dropped.
        if (((flags >>= 2) & 2) != 0)
        {
            sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 32);
            status[0] = ValueType.FRAGMENTATION_UNSUPPORTED;
            return false;
        }

        // The observer hears that the source delivered a packet before the payload is decoded, so
        // it is told even if decoding later fails.
        if (nackHandler != null)
            nackHandler.routeNack(header, (byte) 0);

        status[0] = handlePayload(header, packetId, flags, input);

        if (ValueType.isFlagged(status[0]))
        {
            log.warn("Failed to process payload: " + status[0]);
            return false;
        }

        return true;
    }

    /**
     * An ack carries only packet ids, two bytes each, so a 6-byte payload acknowledges three
     * packets. An id is skipped when it is not pending, or when the ack's source differs from the
     * pending destination other than in subtype. Urgent entries stay in the map with done set; all
     * others are removed. The listener is told once and then cleared, so a repeated ack for a kept
     * entry reports nothing.
     */
    private boolean handleAck(ValueType status[], TransportHeader header, DataInputStream input)
    {
        int numAcks = header.getPayloadSize() / 2;

        for (int i = 0; i < numAcks; i++)
        {
            short packetId;
            try
            {
                packetId = input.readShort();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read packet id from ack packet");
                status[0] = ValueType.READ_FAILED;
                return false;
            }

            PendingRequest pending = null;

            // The observer is told once per ack packet, not once per id.
            if (nackHandler != null && i == 0)
                nackHandler.routeNack(header, (byte) 0);

            synchronized (pendingPackets)
            {
                if ((pending = (PendingRequest)pendingPackets.get2(packetId)) == null)
                {
                    log.warn("Received ack for unknown packet id " + packetId + " from " + header.getSourceAddress());
                    continue;
                }

                CompositeId source = header.getSourceAddress();
                CompositeId listener = pending.listener;
                if (source != null && listener != null && !source.equalsIgnoreSubtype(listener))
                {
                    log.warn("Received ack with matching packet (" + packetId + "), but different transport address.");
                    continue;
                }
            }

            if (pending.urgent)
                pending.done = true;
            else
            {
                synchronized (pendingPackets)
                {
                    pendingPackets.remove(packetId);
                }
            }

            if (pending.handler != null)
            {
                pending.handler.onSendSucceeded(header.getSourceAddress(), pending.payload);
                pending.handler = null;
            }

            log.debug("Processed ACK for packet id [" + packetId + "], token [" + pending.payload + "]");
        }

        return true;
    }

    /**
     * Each nack record is 11 bytes: a 2-byte packet id, an 8-byte address and a 1-byte reason,
     * matching what sendNack writes. A 22-byte payload therefore holds two records. A matching
     * entry is removed under the lock, and then the observer and the entry's SendListener receive
     * the reason code outside the lock.
     */
    private boolean handleNack(ValueType status[], TransportHeader header, DataInputStream input)
    {
        int nacks = header.getPayloadSize() / 11;

        for (int i = 0; i < nacks; i++)
        {
            short packetId;
            try
            {
                packetId = input.readShort();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read packet id from nack packet");
                status[0] = ValueType.READ_FAILED;
                return false;
            }

            byte ret[] = new byte[8];

            try
            {
                input.readFully(ret);
            }
            catch (IOException ex)
            {
                log.warn("Failed to read failure address from nack packet");
                status[0] = ValueType.READ_FAILED;
                return false;
            }

            byte reasonCode;
            try
            {
                reasonCode = input.readByte();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read reason code from nack packet");
                status[0] = ValueType.READ_FAILED;
                return false;
            }

            PendingRequest pending = null;

            synchronized (pendingPackets)
            {
                if ((pending = (PendingRequest)pendingPackets.get2(packetId)) == null)
                {
                    log.warn("Received nack for unknown packet id " + packetId);
                    continue;
                }

                CompositeId source = header.getSourceAddress();
                CompositeId listener = pending.listener;
                if (source != null && listener != null && !source.equalsIgnoreSubtype(listener))
                {
                    log.warn("Received nack with matching packet (" + packetId + "), but different transport address.");
                    continue;
                }

                // Unlike an ack, a nack removes the entry whether or not it is urgent.
                pendingPackets.remove(packetId);
            }

            if (reasonCode == 64)
            {
                System.currentTimeMillis();
            }

            if (nackHandler != null)
                nackHandler.routeNack(header, reasonCode);
            pending.handler.onSendFailed(header.getSourceAddress(), pending.payload, reasonCode);

            log.debug("Processes NACK for packet id [" + packetId + "], token [" + pending.payload + "], reason " + reasonCode);
        }

        return true;
    }

    /**
     * A ping with flag bit 1 clear is a request and is echoed straight back. One with bit 1 set is
     * the reply to a ping this side sent, and it settles the pending entry for its id. Flag bit 2
     * means 8-byte addresses follow the 4 bytes of id and flags. A 20-byte payload gives (20 - 2 -
     * 2) / 8 = 2 addresses, and Math.max turns a payload shorter than 4 into 0.
     */
    private boolean handlePing(ValueType status[], TransportHeader header, DataInputStream input)
    {
        short packetId;
        try
        {
            packetId = input.readShort();
        }
        catch (IOException ex)
        {
            log.warn("Failed to read packet id from ping packet");
            status[0] = ValueType.READ_FAILED;
            return false;
        }

        short flags;
        try
        {
            flags = input.readShort();
        }
        catch (IOException ex)
        {
            log.warn("Failed to read flags from ping packet");
            status[0] = ValueType.READ_FAILED;
            return false;
        }

        log.debug("Received ping packet id " + packetId);

        if (nackHandler != null)
            nackHandler.routeNack(header, (byte) 0);

        int numAddress = 0;
        ObjectList addresses = new ObjectList();

        if ((flags & 2) != 0)
        {
            numAddress = Math.max(0, (header.getPayloadSize() - 2 - 2) / 8);

            byte buf[] = new byte[8];

            for (int i = 0; i < numAddress; i++)
            {
                try
                {
                    input.readFully(buf, 0, 8);
                }
                catch (IOException ex)
                {
                    log.warn("Failed to read ping link address");
                    status[0] = ValueType.READ_FAILED;
                    return false;
                }

                CompositeId address = new CompositeId();
                address.readFrom(buf);
                addresses.add(address);
            }
        }

        // The reply uses opcode 3 with the incoming packet size, source and destination swapped,
        // the same id and flags with bit 1 added. The received addresses are written back when bit
        // 2 is set. It is written whole under lock and the method returns here, so a ping request
        // never touches pendingPackets.
        if ((flags & 1) == 0)
        {
            byte relayIdHint = settings.getRelayHint(header.getSourceAddress());
            TransportHeader returnHeader = new TransportHeader((byte) 1, (byte) 3, header.getPacketSize(), header.getDestinationAddress(), header.getSourceAddress(), relayIdHint);

            log.debug("Sending ping reply to packet id " + packetId);
            short wflags = (short)(flags | 1);

            synchronized (lock)
            {
                log.debug("ping header: " + returnHeader);

                try
                {
                    returnHeader.writeTo(output);
                    output.writeShort(packetId);
                    output.writeShort(wflags);
                    if ((wflags & 2) != 0)
                    {
                        for (int i = 0; i < addresses.size(); i++)
                            ((CompositeId)addresses.get(i)).writeTo(output);

                    }
                    output.flush();
                    return true;
                }
                catch (IOException ex)
                {
                    log.warn("Failed to send ping reply");
                    status[0] = ValueType.WRITE_FAILED;
                    return false;
                }
            }
        }

        // A ping reply removes its entry outright and reports success to the entry's listener. An
        // unknown id is only logged.
        PendingRequest pending = null;

        synchronized (pendingPackets)
        {
            pending = (PendingRequest)pendingPackets.remove(packetId);
        }

        if (pending != null )
        {
            pending.handler.onSendSucceeded(header.getSourceAddress(), pending.payload);
        }
        else
            log.warn("Received ping response for unknown packet id " + packetId);

        return true;
    }

    /**
     * A partial ack uses the same 2-byte id list as an ack but settles nothing. Each matching
     * entry only has createdAt reset to now, so any timeout measured from it starts over. Unlike
     * handleAck, the observer is told once per id.
     */
    private boolean handlePartialAck(ValueType status[], TransportHeader header, DataInputStream input)
    {
        int numAcks = header.getPayloadSize() / 2;
        for (int i = 0; i < numAcks; i++)
        {
            short packetId;
            try
            {
                packetId = input.readShort();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read packet id from partial ack packet");
                status[0] = ValueType.READ_FAILED;
                return false;
            }

            PendingRequest pending = null;

            if (nackHandler != null)
                nackHandler.routeNack(header, (byte) 0);
            
            synchronized (pendingPackets)
            {
                if ((pending = (PendingRequest)pendingPackets.get2(packetId)) == null)
                {
                    log.warn("Received pack for unknown packet id " + packetId + " from " + header.getSourceAddress());
                    continue;
                }

                CompositeId source = header.getSourceAddress();
                CompositeId listener = pending.listener;
                if (source != null && listener != null && !source.equalsIgnoreSubtype(listener))
                {
                    log.warn("Received pack with matching packet (" + packetId + "), but different transport address.");
                    continue;
                }
            }

            pending.createdAt = System.currentTimeMillis();
            log.debug("Processed PACK for packet id [" + packetId + "], token [" + pending.payload + "]");
        }

        return true;
    }

    /**
     * The flags word uses the bits set in sendStatusInternal: 1 and 4 together mean the sender
     * registered a listener and wants a reply, 2 means a list of packet ids follows, 8 marks a
     * reply to a status this side sent, and 16 and 32 are queued and persistent. A reply whose id
     * is no longer pending is dropped as IGNORED before anything else.
     */
    private boolean handleStatus(ValueType status[], TransportHeader header, DataInputStream input)
    {
        short packetId;
        short flags;

        try
        {
            packetId = input.readShort();
            flags = input.readShort();
        }
        catch (IOException ex)
        {
        	log.error("Failed to read packet id and flags from 'status' packet", ex);
            status[0] = ValueType.READ_FAILED;
            return false;
        }

        if (nackHandler != null)
            nackHandler.routeNack(header, (byte) 0);

        if ((flags & 8) != 0)
        {
            synchronized(pendingPackets)
            {
                if (!pendingPackets.containsKey(packetId))
                {
                    log.warn("Ignoring an unexpected status response with packet id " + packetId);
                    status[0] = ValueType.IGNORED;
                    return true;
                }
            }
        }

        // The list holds the ids for which the peer still has tokens from this side. Its size is
        // (payload - 3) / 2, and integer division drops the 4 bytes of id and flags: a 10-byte
        // payload gives 3 ids. For a reply, the packet's own id also counts as listed.
        if ((flags & 2) != 0)
        {
            IntObjectMap received = new IntObjectMap();
            int numStatuses = (header.getPayloadSize() - 2 - 1) / 2;

            for (int i = 0; i < numStatuses; i++)
            {
                short id;
                try
                {
                    id = input.readShort();
                }
                catch (IOException ex)
                {
                    log.warn("Failed to read packet id from status packet");
                    status[0] = ValueType.READ_FAILED;
                    return false;
                }

                received.put(id, this);
            }

            if ((flags & 8) != 0)
                received.put(packetId, this);

            Collection failedPackets = new ObjectList();
            PendingRequest pending = null;

            // Checks each pending entry sent to exactly this source address whose priority field
            // equals the destination subtype. Listed entries get createdAt refreshed, unlisted
            // persistent entries are kept, and the other unlisted entries are removed at once and
            // collected. Removing index i shifts later entries down, so i and _count are both
            // decremented so the next entry is still visited.
            synchronized (pendingPackets)
            {
                int _count =  pendingPackets.size();
                for (int i = 0; i < _count; i++)
                {
                    pending = (PendingRequest)pendingPackets.valueAt(i);
                    if (pending.listener.equals(header.getSourceAddress()) && pending.priority == header.getDestinationAddress().getSubtype())
                    {
                        short packetId2 = (short)pendingPackets.keyAt(i);
                        if (received.containsKey(packetId2))
                        {
                            pending.createdAt = System.currentTimeMillis();
                            if (packetId != packetId2)
                                log.debug("received partial ack for packet id " + packetId2 + ", token " + pending.payload + " (via STATUS packet)");
                        }
                        else
                        {
                            if (pending.persistent)
                            {
                                log.debug("Timing out pending STATUS packet " + packetId2 + " sooner (not immediately) as its packet id is not in STATUS list, " + "token " + pending.payload);
                            	long timeout =  0;
                                if ((timeout = pending.urgent && pending.done ? 0 : 0) != 0L)
                                {
                                    long elapsed = System.currentTimeMillis() - pending.createdAt;
                                    if (elapsed < timeout)
                                        pending.createdAt -= (timeout - elapsed) / 2L;
                                }
                            }
                            else
                            {
                                log.debug("Time-out pending packet " + packetId2 + " immediately as its packet id is not in STATUS list, " + "token " + pending.payload);
                                failedPackets.add(pending);
                                pendingPackets.removeAt(i);
                                i--;
                                _count--;
                            }
                        }
                    }
                }
            }

             // Listeners of the timed-out entries are called only after the pendingPackets lock
             // has been released.
             ObjectIterator it = failedPackets.iterator();
             while(it.hasNext())
             {
                 pending = (PendingRequest)it.next();
                 pending.handler.onSendTimedOut(pending.listener, pending.payload);
             }
        }

        // When an observer is set, a status packet also nudges the account whose id is the
        // destination subtype, looked up through the application's store. An account in connection
        // state 2 has its sync task send changes and moves to state 1.
        if (nackHandler != null)
        {
            MailAccount mail = Z7Socrates.getInstance().getStore().getAccount(header.getDestinationAddress().getSubtype());
            if (mail != null)
            {
                if (mail.connectionState == 2)
                {
                    mail.getSyncTask().sendChanges(true);
                    mail.setConnectionState((byte) 1);
                }
            }
        }

        // A reply settles the pending entry for the packet's own id as a success.
        if ((flags & 8) != 0)
        {
            PendingRequest pending = null;
            synchronized (pendingPackets)
            {
                pending = (PendingRequest)pendingPackets.remove(packetId);
            }

            if (pending != null)
            {
                pending.handler.onSendSucceeded(header.getSourceAddress(), pending.payload);
            }
            else
                log.warn("Received status response for unknown packet id " + packetId);
        }
        else
        {
            // Otherwise the packet is a request. Bit 4 is answered with a status reply that has
            // the same id and the ack bit. If bit 2 was set, that reply also carries this side's
            // own list of token ids from the peer. Without bit 4, bit 1 is answered with a plain
            // 27-byte ack for the id.
            boolean batch = (flags & 4) != 0;
            if (batch)
            {
                byte relayIdHint = header.getDestinationAddress().getSubtype();
                boolean urgent = (flags & 2) != 0;
                boolean queued = false;
                boolean persistent = false;
                boolean ack = true;
                short packetId2 = packetId;
                sendStatusInternal(relayIdHint, header.getSourceAddress(), null, null, urgent, queued, persistent, ack, packetId2);
            }
            else if ((flags & 1) != 0)
            {
                byte relayIdHint = settings.getRelayHint(header.getSourceAddress());
                TransportHeader returnHeader = new TransportHeader((byte) 1, (byte) 1, 27, header.getDestinationAddress(), header.getSourceAddress(), relayIdHint);

                synchronized (lock)
                {
                    try
                    {
                        returnHeader.writeTo(output);
                        output.writeShort(packetId);
                        output.flush();
                    }
                    catch (IOException ex)
                    {
                        log.warn("failed to send ack");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Builds a nack to address, using this side's relay address plus the given subtype as the
     * source. It is sized 36: the 25 that sendPacket adds for a header, then 2 for the id, 8 for
     * the address and 1 for the reason, which is the 11-byte record handleNack reads. The address
     * written in the body is this side's own source id. Returns WRITE_FAILED on an I/O error.
     */
    private ValueType sendNack(byte relayIdHint, CompositeId address, short packetId, byte status)
    {
        CompositeId source = new CompositeId(settings.getRelayAddress(), relayIdHint);
        byte relayId = settings.getRelayHint(address);
        TransportHeader header = new TransportHeader((byte) 1, (byte) 2, 36, source, address, relayId);

        log.info(describePacket(true, header, (short) 0, (short) 0, null, null, false, (byte) 1, (short) 0, packetId, status));
        synchronized (lock)
        {
            try
            {
                header.writeTo(output);
                output.writeShort(packetId);
                source.writeTo(output);
                output.write(status);
                output.flush();
            }
            catch (IOException ex)
            {
                log.warn("Failed to send nack");
                return ValueType.WRITE_FAILED;
            }
        }
        return ValueType.OK;
    }

    /**
     * Sends a status request with a fresh packet id from settings. It is not a reply, so the ack
     * bit stays clear.
     */
    public final ValueType sendStatus(byte relayIdHint, CompositeId destination, SendListener observer, Object token, boolean urgent, boolean queued, boolean persistent)
    {
        return sendStatusInternal(relayIdHint, destination, observer, token, urgent, queued, persistent, false, settings.nextInstanceId());
    }

    /**
     * Flags are built as urgent 2, listener 4|1, queued 16, persistent 32 and ack 8, so an urgent
     * status with a listener gives 2|4|1 = 7. An urgent status appends the packet id of every
     * received token from this destination and subtype. The size is 29 (25 header, 2 id, 2 flags)
     * plus 2 per id, so three tokens give 35. The peer's handleStatus treats ids missing from this
     * list as lost.
     */
    private ValueType sendStatusInternal(byte relayIdHint, CompositeId destination, SendListener observer, Object token, boolean urgent, boolean queued, boolean persistent, boolean ack,
            short packetId)
    {
        short status = 0;
        if (urgent)
            status |= 2;

        if (observer != null)
            status = (short)(status | 4 | 1);

        if (queued)
            status |= 16;

        if (persistent)
            status |= 32;

        if (ack)	
        	status |= 8;
        
        Collection pending = new ObjectList();
        if (urgent)
        {
            synchronized (receivedTokens)
            {
                for (int i = 0; i < receivedTokens.size(); i++)
                {
                    RequestToken t = (RequestToken)receivedTokens.valueAt(i);
                    if (t.address.equals(destination) && t.transportId == relayIdHint)
                        pending.add(new Short(t.packetId));
                }
            }
        }

        int size = 29 + pending.size() * 2;
        byte relayId = settings.getRelayHint(destination);
        CompositeId source = new CompositeId(settings.getRelayAddress(), relayIdHint);

        TransportHeader header = new TransportHeader((byte) 1, (byte) 5, size, source, destination, relayId);

        // The entry is registered before writing, so a quick reply finds it. It is removed again
        // if the write fails.
        if (observer != null)
        {
            synchronized (pendingPackets)
            {
                pendingPackets.put(packetId, new PendingRequest(observer, token, destination, (short) -1, false, relayIdHint, true));
            }
        }

        log.info(describePacket(true, header, (short) 0, (short) 0, observer, token, false, (byte) 1, (short) 0, packetId, (short) 0));
        synchronized (lock)
        {
            try
            {
                header.writeTo(output);
                output.writeShort(packetId);
                output.writeShort(status);
                Short id;
                // Each id is written in the loop's update clause, after the body has fetched it.
                for (ObjectIterator pendingIter = pending.iterator(); pendingIter.hasNext(); output.writeShort(id.shortValue()))
                    id = (Short)pendingIter.next();

                output.flush();
            }
            catch (IOException ex)
            {
                log.warn("failed to send status");
                synchronized (pendingPackets)
                {
                    pendingPackets.remove(packetId);
                }
                return ValueType.WRITE_FAILED;
            }
        }

        return ValueType.OK;
    }

    /**
     * Drains pendingPackets one entry at a time through pollPending, so the lock is not held while
     * listeners run. Each entry is failed with reason 19, which describeError names as no route to
     * the destination. The reported source pairs the relay address with the entry's priority
     * field. Entries whose listener was already cleared by handleAck are dropped without a
     * callback.
     */
    private void onAccountRemoved(byte status)
    {
        PendingRequest pending;
        while ((pending = pollPending()) != null)
        {
            if (pending.handler != null)
            {
                CompositeId source = new CompositeId(settings.getRelayAddress(), pending.priority);
                pending.handler.onSendFailed(source, pending.payload, (byte) 19);
            }
        }
    }

    /**
     * Removes and returns the entry at index 0, or null when the map is empty. The lock is held
     * only for this step.
     */
    private PendingRequest pollPending()
    {
        PendingRequest pending = null;
        synchronized (pendingPackets)
        {
            if (pendingPackets.size() > 0)
                pending = (PendingRequest)pendingPackets.removeAt(0);
        }

        return pending;
    }

    /**
     * Entries are matched by observer reference. Unlike handleStatus, onSendTimedOut here runs while
     * the pendingPackets lock is held, and decrementing i and size keeps the index on the element
     * that slid down.
     */
    public final void cancelPending(SendListener observer)
    {
        PendingRequest pending = null;
        synchronized (pendingPackets)
        {

            int size = pendingPackets.size();
            for (int i = 0; i < size; i++)
            {
                pending = (PendingRequest)pendingPackets.valueAt(i);
                if (pending.handler == observer)
                {
                    pending.handler.onSendTimedOut(pending.listener, pending.payload);
                    pendingPackets.removeAt(i);
                    i--;
                    size--;
                }
            }
        }
    }

    /**
     * Sets the encoding bits: 8 adds the sequence-number word, 64 marks flow control, and 1 asks
     * for acknowledgement when a listener is given. ack with a listener gives 9, which sendPacket
     * writes with priority 1 as (9 << 2) | 1 = 37. Each call takes a fresh packet id from
     * settings.
     */
    public final ValueType sendData(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean ack, boolean queued,
            byte priority, boolean flowControlled)
    {
        short encoding = 0;
        if (ack)
            encoding |= 8;

        if (flowControlled)
            encoding |= 64;

        if (observer != null)
            encoding |= 1;

        short packetId = settings.nextInstanceId();
        log.debug("Sending data [contentId: " + serviceId + ", commandId: " + command + "] to " + destination);
        log.debug("  assigned packetId " + packetId);

        if (observer != null)
            log.debug("  delivery observer on token: " + token);

        return sendPacket(relayIdHint, destination, serviceId, command, packetId, payload, observer, token, queued, priority, encoding, null);
    }

    /**
     * Forwards to sendData with priority 1 and flow control off.
     */
    private ValueType sendDataSimple(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean ack,
            boolean queued, byte priority)
    {
        return sendData(relayIdHint, destination, serviceId, command, payload, observer, token, ack, queued, (byte) 1, false);
    }

    /**
     * Sends without the sequence word, not queued, at priority 1 and without flow control. A
     * listener still gets a pending entry and the ack-request bit.
     */
    public final ValueType sendMessage(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token)
    {
        return sendDataSimple(relayIdHint, destination, serviceId, command, payload, observer, token, false, false, (byte) 1);
    }

    /**
     * Like sendMessage, but the caller chooses queued (send without the keyed codecs) and flow
     * control.
     */
    public final ValueType sendReliable(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean queued,
            boolean flowControlled)
    {
        return sendData(relayIdHint, destination, serviceId, command, payload, observer, token, false, queued, (byte) 1, flowControlled);
    }

    /**
     * Sends with encoding 16 (request), adding 64 for flow control. Both a listener and a token
     * are required. sendPacket registers a PendingRequest with them, and handlePayload later
     * matches the response by packet id, reports success to the listener and passes the token to
     * handleResponse. Requests are stored as persistent, so a status list that omits them does not
     * time them out at once.
     */
    public final ValueType sendRequest(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean queued,
            byte priority, boolean flowControlled)
    {
        short encoding = 16;
        if (flowControlled)
            encoding |= 64;

        if (observer == null)
        {
            log.error("must pass token to sendRequest()");
            return ValueType.INVALID_ARGUMENT;
        }
        if (token == null)
        {
            log.error("must pass token to sendRequest()");
            return ValueType.INVALID_ARGUMENT;
        }
        else
        {
            short packetId = settings.nextInstanceId();
            log.debug("Sending request [contentId: " + serviceId + ", commandId: " + command + "] to " + destination);
            log.debug("  assigned packetId " + packetId);

            if (observer != null)
                log.debug("  delivery observer on token: " + token);

            return sendPacket(relayIdHint, destination, serviceId, command, packetId, payload, observer, token, queued, priority, encoding, null);
        }
    }

    /**
     * Forwards to sendRequest with priority 1 and flow control off; sendRequestWith and sendBasic
     * are thin entry points to it.
     */
    private ValueType sendRequestBase(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean queued, byte priority)
    {
        return sendRequest(relayIdHint, destination, serviceId, command, payload, observer, token, queued, (byte) 1, false);
    }

    public final ValueType sendRequestWith(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token, boolean queued)
    {
        return sendRequestBase(relayIdHint, destination, serviceId, command, payload, observer, token, queued, (byte) 1);
    }

    public final ValueType sendBasic(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, SendListener observer, Object token)
    {
        return sendRequestBase(relayIdHint, destination, serviceId, command, payload, observer, token, false, (byte) 1);
    }

    /**
     * Answers a request received through handleRequest with encoding 32, adding 64 for flow
     * control. It reuses the request's packet id, so the requester's handlePayload finds its
     * pending entry. The token must be a RequestToken still in receivedTokens. It is removed here,
     * so a request is answered once and a second call returns INVALID_ARGUMENT. No listener is
     * attached. A non-null endpointInfo replaces the profile that sendPacket would fetch for
     * codecs and key.
     */
    public final ValueType sendResponse(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, Object token, boolean queued, byte priority,
            boolean flowControlled, Profile endpointInfo)
    {
        short encoding = 32;
        if (flowControlled)
            encoding |= 64;

        if (token == null || !(token instanceof RequestToken))
        {
            log.error("must pass token(" + token + ") from requestReceived() back to sendResponse()");
            return ValueType.INVALID_ARGUMENT;
        }
        synchronized (receivedTokens)
        {
            if (receivedTokens.remove(token) == null)
            {
                log.warn("Unable to find pending received packet for token(" + token + ") from requestReceived() back to sendResponse()");
                return ValueType.INVALID_ARGUMENT;
            }
        }
        RequestToken rt = (RequestToken)token;
        short packetId = rt.packetId;
        log.debug("Sending response [contentId: " + serviceId + ", commandId: " + command + "] to " + destination);
        log.debug("  response to packetId " + packetId);

        return sendPacket(relayIdHint, destination, serviceId, command, packetId, payload, null, null, queued, priority, encoding, endpointInfo);
    }

    /**
     * Forwards to sendResponse with priority 1, no flow control and the profile taken from
     * settings; the two wrappers below add defaults for queued.
     */
    public final ValueType sendResponseBase(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, Object token, boolean queued, byte priority)
    {
        return sendResponse(relayIdHint, destination, serviceId, command, payload, token, queued, (byte) 1, false, null);
    }

    public final ValueType sendResponseWith(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, Object token, boolean queued)
    {
        return sendResponseBase(relayIdHint, destination, serviceId, command, payload, token, queued, (byte) 1);
    }

    public final ValueType sendResponseDefault(byte relayIdHint, CompositeId destination, short serviceId, short command, Object payload, Object token)
    {
        return sendResponseBase(relayIdHint, destination, serviceId, command, payload, token, false, (byte) 1);
    }

    /**
     * Acks (ack true) or nacks with status a token from receivedTokens. OK is returned without
     * sending anything when the token is no longer listed, or when an ack is asked for a token
     * whose sender did not request one. The token is removed except when a request is being acked,
     * which stays listed for sendResponse. So acking a request and later answering it both work,
     * while a nack ends it.
     */
    public final ValueType acknowledgeToken(byte relayIdHint, Object token, boolean ack, byte status)
    {
        if (token != null && (token instanceof RequestToken))
        {
            RequestToken rt = (RequestToken)token;
            synchronized (receivedTokens)
            {
                if (!receivedTokens.containsKey(token))
                	return ValueType.OK;

                if (ack && !rt.ackRequested)
                	return ValueType.OK;
                	
                if (!rt.isRequest || !ack)
                    receivedTokens.remove(token);
            }

            if (ack)
            {
                byte relayId = settings.getRelayHint(rt.address);
                CompositeId source = new CompositeId(settings.getRelayAddress(), relayIdHint);
                // 27 bytes: the 25-byte header plus the 2-byte id that handleAck reads.
                TransportHeader out = new TransportHeader((byte) 1, (byte) 1, 27, source, rt.address, relayId);

                synchronized (lock)
                {
                    try
                    {
                        out.writeTo(output);
                        output.writeShort(rt.packetId);
                        output.flush();
                    }
                    catch (IOException ex)
                    {
                        log.warn("failed to send ack");
                        return ValueType.WRITE_FAILED;
                    }
                }
                return ValueType.OK;
            }
            return sendNack(relayIdHint, rt.address, rt.packetId, status);
        }
        return ValueType.OK;
    }

    /**
     * Acks a received token. The ack goes to the address stored in the token.
     */
    public final ValueType acknowledge(byte relayIdHint, CompositeId destination, Object token)
    {
        return acknowledgeToken(relayIdHint, token, true, (byte) 0);
    }

    /**
     * Decodes a data packet body after its id and flags: an optional sequence word, the codec
     * chain, the content and command ids, then routing to a PayloadHandler as a response, request
     * or plain data. Protocol problems are answered with a nack and reported as OK. Otherwise the
     * result is READ_FAILED, DECOMPRESSION_FAILED or the handler's own result.
     */
    private ValueType handlePayload(TransportHeader header, short packetId, short encoding, DataInputStream input)
    {
        short sequenceNumber = 0;
        if ((encoding & 8) != 0)
        {
            try
            {
                sequenceNumber = input.readShort();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read packet sequence number");
                return ValueType.READ_FAILED;
            }
        }

        byte numCodecs;
        try
        {
            numCodecs = input.readByte();
        }
        catch (IOException ex)
        {
            log.warn("Failed to read codec chain length");
            return ValueType.READ_FAILED;
        }

        // The chain starts with a count byte followed by descriptors. A descriptor whose first
        // byte has its top three bits set (value & 224 == 224) is a two-byte id that takes in the
        // next byte. sendPacket writes an id as a short exactly when (id & 57344) != 0, which
        // tests the same three bits. A chain that ends mid-descriptor or cannot be read is nacked
        // with reason 50.
        Collection codecs = new ObjectList();
        boolean failed = false;
        do
        {
            if (numCodecs <= 0)
                break;

            byte low;
            try
            {
                low = input.readByte();
            }
            catch (IOException ex)
            {
                log.warn("Failed to read codec chain descriptor");
                sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 50);
                failed = true;
                break;
            }
            numCodecs--;
            short codecId = (short) low;
            if ((low & 224) == 224)
            {
                if (numCodecs == 0)
                {
                    log.warn("Codec chain descriptor ended unexpectedly");
                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 50);
                    failed = true;
                    break;
                }

                try
                {
                    codecId = (short)((codecId << 8) | input.readByte());
                }
                catch (IOException ex)
                {
                    log.warn("Failed to read codec chain descriptor");
                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 50);
                    failed = true;
                    break;
                }
            }

            codecs.add(new Short(codecId));
        } while (true);
        if (failed)
            return ValueType.OK;

        ValueType status[];
        (status = new ValueType[1])[0] = ValueType.OK;

        // The key is read from settings at this point, which is why processPacket stores a swapped
        // profile before retrying.
        Profile endpointInfo = settings.getEndpointInfo(header.getDestinationAddress().getSubtype(), header.getSourceAddress());
        byte keyData[] = endpointInfo == null ? null : endpointInfo.getData();

        // Descriptors are listed outermost first, so each new codec wraps the stream built so far.
        // If sendPacket's chain is [A, B], it applies A then B and writes the table as B, A. Here
        // B's stream wraps the raw input and A's wraps B's, undoing them in reverse order. Codecs
        // 64, 96 and 97 need the endpoint key, while 32 is wrapped even without one.
        InputStream peelInput = input;
        ObjectIterator codecIter = codecs.iterator();
        boolean encrypted = false;
        while (!failed && codecIter.hasNext())
        {
            short codecId = ((Short)codecIter.next()).shortValue();
            boolean requiresKey = false;
            InputStream sink = null;
            switch (codecId)
            {
                case 32: // ' '
                    sink = wrapInput(codecId, keyData, peelInput);
                    break;

                case 64: // '@'
                    requiresKey = true;
                    // Only codec 64 sets encrypted, which exempts the payload from the allow-list
                    // check below.
                    encrypted = true;
                    if (keyData != null)
                        sink = wrapInput(codecId, keyData, peelInput);
                    break;

                case 96: // '`'
                case 97: // 'a'
                    requiresKey = true;
                    if (keyData != null)
                        sink = wrapInput(codecId, keyData, peelInput);
                    break;

                default:
                    // An unrecognised codec id is nacked with reason 48 and the packet is dropped.
                    log.warn("Unknown codec id " + codecId);
                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 48);
                    failed = true;
                    break;
            }
            if (failed)
                break;
            // A keyed codec with no key for the source is nacked with reason 49. A null stream
            // from wrapInput is also nacked with 49.
            if (requiresKey && keyData == null)
            {
                log.warn("received message from unknown endpoint " + header.getSourceAddress());
                byte errorCode = 49;
                if (status[0].equals(ValueType.UNKNOWN_ENDPOINT))
                    errorCode = 26;

                sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, errorCode);
                failed = true;
                break;
            }
            if (sink == null)
            {
                sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 49);
                failed = true;
                break;
            }
            peelInput = sink;
        }

        if (failed)
            return ValueType.OK;

        log.debug("codec chain built with " + codecs.size() + " codecs " + codecs);

        short serviceId;
        short command;

        try
        {
            // Content and command ids are read through the innermost codec stream. A ZipException,
            // matched by class name, comes back as DECOMPRESSION_FAILED so that processPacket can
            // retry with the other key. Any other error gives READ_FAILED.
            DataInputStream dataInput = peelInput instanceof DataInputStream ? (DataInputStream)peelInput : new DataInputStream(peelInput);
            serviceId = dataInput.readShort();
            command = dataInput.readShort();
        }
        catch (IOException ex)
        {
            if (ex.getClass().getName().equals("java.util.zip.ZipException"))
            {
                log.warn("Failed to uncompress packet content identifier with error = " + ex);
                return ValueType.DECOMPRESSION_FAILED;
            }
            else
            {
                log.warn("Failed to read packet content identifier with error = " + ex);
                return ValueType.READ_FAILED;
            }
        }
        log.debug("Received content id " + serviceId + ", command id " + command);

        // unencrypted data from an endpoint we share a key with is only accepted for registered commands
        if (!encrypted && keyData != null)
        {
            synchronized (serviceStatusPending)
            {
                ObjectList commands = (ObjectList)serviceStatusPending.get2(serviceId);
                // The packet is admitted when the content id's list holds this command or -1, or
                // when the source address has both value and subtype 0. Otherwise it is nacked
                // with reason 49 and dropped.
                boolean expected = commands != null && (commands.contains(new Integer(command)) || commands.contains(new Integer(-1)));
                CompositeId endpoint;
                if (!expected && ((endpoint = header.getSourceAddress()).getValue() != 0 || endpoint.getSubtype() != 0))
                {
                    log.warn("Received unencrypted data (content id " + serviceId + ", command id " + command + ") from endpoint with which we share an" + " encryption key (" + endpoint.getId() + "-" + endpoint.getValue() + "-" + endpoint.getSubtype() + ") => ignoring data");

                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 49);

                    return ValueType.OK;
                }
            }
        }

        // Handlers are looked up from most to least specific. The per-source map is tried with
        // (serviceId << 16) | destination subtype, then serviceId << 16, then 0xFFFF0000 |
        // subtype, then 0xFFFF0000 alone. The global map is tried with only the first two keys.
        // Example: content id 256 sent to subtype 3 tries 0x01000003, 0x01000000, 0xFFFF0003 and
        // 0xFFFF0000. No match is nacked with reason 24.
        int contentHandlerKey = 0;
        contentHandlerKey = serviceId << 16 | header.getDestinationAddress().getSubtype();

        int contentHandlerPartialKey;
        contentHandlerPartialKey = serviceId << 16;

        PayloadHandler contentHandler = null;

        synchronized (endpointPackets)
        {
            IntObjectMap _t;
            if ((_t = (IntObjectMap)endpointPackets.get(header.getSourceAddress())) != null)
            {
                contentHandler = (PayloadHandler)_t.get2(contentHandlerKey);
                if (contentHandler == null)
                {
                    contentHandler = (PayloadHandler)_t.get2(contentHandlerPartialKey);
                    if (contentHandler == null)
                    {
                        contentHandler = (PayloadHandler)_t.get2(0xffff0000 | header.getDestinationAddress().getSubtype());

                        if (contentHandler == null)
                            contentHandler = (PayloadHandler)_t.get2(-65536);
                    }
                }
            }
        }

        if (contentHandler == null)
        {
            synchronized (contentHandlers)
            {
                contentHandler = (PayloadHandler)contentHandlers.get2(contentHandlerKey);
                if (contentHandler == null)
                {
                    contentHandler = (PayloadHandler)contentHandlers.get2(contentHandlerPartialKey);
                    if (contentHandler == null)
                        contentHandler = null;
                }
            }
        }

        if (contentHandler == null)
        {
            log.warn("No content handler available => ignoring data");
            sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 24);
            return ValueType.OK;
        }

        // check sequence number
        if ((encoding & 8) != 0)
        {
            log.debug("Received sequence number" + sequenceNumber);

            // With bit 8 set, a sequence word whose top bit is set is accepted as it is. Otherwise
            // only 0 is accepted, and any other value is nacked with reason 64 (out of order).
            // sendPacket always sends 0.
            if ((sequenceNumber & 32768) == 0)
            {
                if (sequenceNumber != 0)
                {
                    log.warn("Received packet out of order");
                    sendNack(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), packetId, (byte) 64);
                    return ValueType.OK;
                }
            }
        }

        RequestToken token = null;
        ValueType result = ValueType.OK;

        // For a response (bit 32), the entry for this packet id is looked up and removed unless
        // bit 128 is set. The entry is left in place when the source differs other than in
        // subtype. The response is passed on only when the entry's request id equals this content
        // id. Then the listener hears of success first, and handleResponse receives the original
        // token. Otherwise the packet is only logged.
        if ((encoding & 32) != 0)
        {
            PendingRequest pending = null;
            if ((encoding & 128) == 0)
            {
                synchronized (pendingPackets)
                {
                    boolean check = true;
                    if ((pending = (PendingRequest)pendingPackets.get2(packetId)) != null)
                    {
                        CompositeId transportAddress = header.getSourceAddress();
                        CompositeId pendingAddress = pending.getListener();
                        if (transportAddress != null && pendingAddress != null && !transportAddress.equalsIgnoreSubtype(pendingAddress))
                        {
                            log.warn("Received response with matching packet (" + packetId + "), but different transport address.");
                            check = false;
                            pending = null;
                        }
                    }
                    if (check)
                        pendingPackets.remove(packetId);
                }
            }
            if (pending == null)
                log.warn("Received response for unknown packet id " + packetId);
            else if (pending.getRequestId() != serviceId)
            {
                log.error("Received response (packet id " + packetId + ") whose content id (" + serviceId + ") " + "does not match the content id of the original request (" + pending.getRequestId() + ") - ignoring packet");
            }
            else
            {
                Object reqToken = pending.getPayload();
                if (pending.getHandler() != null)
                    pending.getHandler().onSendSucceeded(header.getSourceAddress(), reqToken);

                log.info(describePacket(false, header, serviceId, command, null, reqToken, false, (byte) 1, encoding, packetId, (short) 0));
                log.debug("passing response to content handler, original token: " + reqToken);
                result = contentHandler.handleResponse(reqToken, header, serviceId, command, peelInput);
            }
        }
        else if ((encoding & 16) != 0)
        {
            // A request gets a RequestToken marked as a request, with ackRequested taken from bit
            // 1 and the destination subtype recorded. It stays in receivedTokens until
            // sendResponse, or a nack through acknowledgeToken, removes it.
            RequestToken reqToken = new RequestToken(header.getSourceAddress(), packetId, true, (encoding & 1) != 0, header.getDestinationAddress().getSubtype());
            synchronized (receivedTokens)
            {
                receivedTokens.put(reqToken, reqToken);
            }

            log.debug("passing request to content handler");
            log.info(describePacket(false, header, serviceId, command, null, reqToken, false, (byte) 1, encoding, packetId, (short) 0));

            result = contentHandler.handleRequest(reqToken, header, serviceId, command, peelInput);
        }
        else
        {
            // Plain data gets a token, marked as ack-requested, only when bit 1 is set. Otherwise
            // the handler receives null and there is nothing to acknowledge.
            if ((encoding & 1) != 0)
            {
                RequestToken reqToken = new RequestToken(header.getSourceAddress(), packetId, false, true, header.getDestinationAddress().getSubtype());
                synchronized (receivedTokens)
                {
                    receivedTokens.put(reqToken, reqToken);
                    token = reqToken;
                }
            }

            log.debug("passing data to content handler");
            log.info(describePacket(false, header, serviceId, command, null, token, false, (byte) 1, encoding, packetId, (short) 0)); 

            result = contentHandler.handleData(token, header, serviceId, command, peelInput);
        }
        log.debug("...content handler returned result code: " + result);
        return result;
    }

    /**
     * Must return a stream that applies codec codecId with key to whatever is written into it,
     * passing the result on to output. key may be null, both for codec 32 and for queued sends. A
     * null return makes sendPacket fail with CODEC_ERROR. A returned stream that implements Closer
     * is finished through close2 after the body has been written.
     */
    public abstract OutputStream wrapOutput(short codecId, byte[] key, OutputStream output);

    /**
     * Must return a stream that undoes codec codecId on bytes read from input. handlePayload nacks
     * a null result with reason 49. A ZipException raised while the ids are read becomes
     * DECOMPRESSION_FAILED.
     */
    public abstract InputStream wrapInput(short codecId, byte[] key, InputStream input);

    /**
     * Builds the whole payload in memory first, so the header size can be set to 25 plus its
     * length, then writes header and payload under lock in one go. The payload holds the packet
     * id, the flags word, an optional zero sequence word, and the codec table's length byte and
     * table. After that, through the codec chain, come the content id, command id and body: raw
     * bytes for a byte[], Serializer output for anything else.
     */
    private ValueType sendPacket(byte relayIdHint, CompositeId destination, short serviceId, short command, short packetId, Object data, SendListener observer, Object token,
            boolean queued, byte priority, short encod, Profile profile)
    {
        ValueType status = ValueType.OK;
        short encoding = encod;
        byte relayId = settings.getRelayHint(destination);
        CompositeId source = new CompositeId(settings.getRelayAddress(), relayIdHint);
        TransportHeader header = new TransportHeader((byte) 1, (byte) 0, 0, source, destination, relayId);

        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        DataOutputStream bufferOutput = new DataOutputStream(payloadStream);

        if (profile == null)
            profile = settings.getEndpointInfo(relayIdHint, destination);

        // Queued sends use no key. The keyed codecs are then skipped, neither wrapped nor listed
        // in the table, so only codec 32 can apply.
        byte endpointKey[] = queued ? null : profile == null ? null : profile.data;

        OutputStream output = bufferOutput;
        ByteArrayOutputStream codecData = new ByteArrayOutputStream();
        DataOutputStream codecTable = new DataOutputStream(codecData);
        boolean success = true;

        if (queued)
        {
            log.debug("disabling encryption for this message");
        }

        ObjectList codecs = profile == null ? new ObjectList() : profile.key;
        int numCodecs = codecs.size();
        // Walking the profile's codec list from last to first leaves index 0 outermost. It sees
        // the plain body first, and the table lists ids from last to first, which is the order
        // handlePayload unwraps them.
        for ( int i = numCodecs - 1; i >= 0; i--)
        {
            OutputStream peel = null;
            short codecId = ((Short)codecs.get(i)).shortValue();
            boolean requiresKey = false;

            switch (codecId)
            {
                case 96: // '`'
                case 97: // 'a'
                    requiresKey = true;
                    if (endpointKey != null)
                        peel = wrapOutput(codecId, endpointKey, output);
                    break;

                case 64: // '@'
                    requiresKey = true;
                    if (endpointKey != null)
                        peel = wrapOutput(codecId, endpointKey, output);
                    break;

                case 32: // ' '
                    requiresKey = false;
                    peel = wrapOutput(codecId, endpointKey, output);
                    break;

                default:
                    log.error("unsupported codecId " + codecId);
                    status = ValueType.UNSUPPORTED_CODEC;
                    success = false;
                    break;
            }
            if (!success)
                break;
            if (queued && requiresKey)
                continue;
            if (requiresKey && endpointKey == null)
            {
                log.error("trying to encrypt packet, but don't have a key for the endpoint");
                status = ValueType.NO_ENCRYPTION_KEY;
                success = false;
                break;
            }

            if (peel == null)
            {
                status = ValueType.CODEC_ERROR;
                success = false;
                break;
            }
            output = peel;

            try
            {
                if ((codecId & 57344) != 0)
                {
                    codecTable.writeShort(codecId);
                }
                else
                {
                    codecTable.write((byte) codecId);
                }
            }
            catch (IOException ex)
            {
                log.warn("Error writing codec chain descriptor");
                status = ValueType.WRITE_FAILED;
                success = false;
                break;
            }
        }

        if (!success)
            return status;

        log.debug("Codec chain built with " + numCodecs + " codecs " + codecs);

        try
        {
            log.debug("Sending packet id " + packetId);
            bufferOutput.writeShort(packetId);

            log.debug("Sending flags " + encoding + " and priority " + (priority & 3));
            // Priority takes the low two bits and encoding the rest, so priority values above 3
            // are masked: priority 5 is sent as 1.
            bufferOutput.writeShort((encoding << 2) | (priority & 3));

            if ((encoding & 8) != 0)
            {
                log.debug("Sending sequence number " + 0);
                bufferOutput.writeShort(0);
            }

            // The length byte is the table's size in bytes, with one-byte ids counting 1 and
            // two-byte ids counting 2.
            bufferOutput.write((byte) codecData.size());
            bufferOutput.write(codecData.toByteArray(), 0, codecData.size());
            DataOutputStream _output = output instanceof DataOutputStream ? (DataOutputStream)output : new DataOutputStream(output);

            _output.writeShort(serviceId);
            _output.writeShort(command);
            _output.flush();

            if (data instanceof byte[])
            {
                output.write((byte[])data);
            }
            else
            {
                Serializer serial = new Serializer(output);
                serial.writeObject(data);
            }

            output.flush();

            // close2 runs before the payload size is taken, so anything it writes into
            // payloadStream is counted and sent.
            if (output instanceof Closer)
                ((Closer)output).close2();
        }
        catch (IOException ex)
        {
            log.warn("Failed to serialize data: " + ex.getMessage());
            status = ValueType.WRITE_FAILED;
            success = false;
        }

        if (!success)
        {
            return status;
        }
        else
        {
            log.debug("Payload size after codec processing: " + payloadStream.size());
            header.setPacketSize(25 + payloadStream.size());
            log.info(describePacket(true, header, serviceId, command, observer, token, queued, priority, encoding, packetId, (short) 0));

            // A listener gets its PendingRequest before the write, so an ack that races the write
            // still finds it. Requests (bit 16) are stored as persistent.
            if (observer != null)
            {
                boolean persistent = (encoding & 16) != 0;
                synchronized (pendingPackets)
                {
                    pendingPackets.put(packetId, new PendingRequest(observer, token, destination, serviceId, persistent, relayIdHint, false));
                }
            }

            synchronized (lock)
            {
                log.debug("send data header: " + header);

                try
                {
                    header.writeTo(this.output);
                    this.output.write(payloadStream.toByteArray(), 0, payloadStream.size());
                    this.output.flush();
                }
                catch (IOException ex)
                {
                    log.trace("Failed to send data ", ex);
                    log.warn("Failed to send data, m_outputStream = " + this.output);
                    status = ValueType.WRITE_FAILED;
                    // On a write failure the listener is told at once with reason 19 and the entry
                    // is removed, so it is not reported again later.
                    if (observer != null)
                        observer.onSendFailed(source, token, (byte) 19);

                    synchronized (pendingPackets)
                    {
                        pendingPackets.remove(packetId);
                    }

                    return status;

                }
            }

            return status;
        }
    }

    /**
     * Names a command within a content id for log lines; the argument order is (command,
     * serviceId). Unmatched pairs fall through to "Unknown (n)", except command 0 under an
     * unlisted content id, which gives "unknown". Example: (4, 1) gives "register Diffie-Hellman"
     * and (99, 2) gives "Unknown (99)".
     */
    private static String describeCode(int command, int serviceId)
    {
        switch (serviceId)
        {
            case 0: // '\0'
                switch (command)
                {
                    case 0: // '\0'
                        return "message";
                }
                break;

            case 13: // '\r'
                switch (command)
                {
                    case 1: // '\001'
                        return "power save mode entered";

                    case 2: // '\002'
                        return "power save mode exited";
                }
                break;

            case 1: // '\001'
                switch (command)
                {
                    case 0: // '\0'
                        return "message";

                    case 1: // '\001'
                        return "challenge";

                    case 2: // '\002'
                        return "challenge response";

                    case 3: // '\003'
                        return "re-register";

                    case 4: // '\004'
                        return "register Diffie-Hellman";

                    case 5: // '\005'
                        return "register Diffie-Hellman response";

                    case 6: // '\006'
                        return "register predefined service";

                    case 7: // '\007'
                        return "register predefined service response";

                    case 8: // '\b'
                        return "registration invalid";

                    case 9: // '\t'
                        return "register relay";

                    case 10: // '\n'
                        return "challenge invalid";
                }
                break;

            case 3: // '\003'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";

                    case 1: // '\001'
                        return "register Diffie-Hellman";

                    case 2: // '\002'
                        return "register Diffie-Hellman response";

                    case 3: // '\003'
                        return "update profile";

                    case 4: // '\004'
                        return "wipe device";
                    case 7: // '\007'
                        return "update connector subscription";
                }
                break;

            case 4: // '\004'
                switch (command)
                {
                    case 0: // '\0'
                        return "none";

                    case 1: // '\001'
                        return "login";

                    case 2: // '\002'
                        return "login status";

                    case 3: // '\003'
                        return "logout";

                    case 4: // '\004'
                        return "relogin required";
                }
                break;

            case 2: // '\002'
                switch (command)
                {
                    case 0: // '\0'
                        return "None";

                    case 1: // '\001'
                        return "get available connectors";

                    case 2: // '\002'
                        return "get available connectors response";

                    case 3: // '\003'
                        return "look up service";

                    case 4: // '\004'
                        return "look up service response";

                    case 5: // '\005'
                        return "register connector";

                    case 6: // '\006'
                        return "register connector response";

                    case 7: // '\007'
                        return "add staged account";

                    case 8: // '\b'
                        return "add staged account response";

                    case 9: // '\t'
                        return "update account";

                    case 10: // '\n'
                        return "update account response";

                    case 11: // '\013'
                        return "delete account";

                    case 12: // '\f'
                        return "delete account response";

                    case 13: // '\r'
                        return "unregister connector";

                    case 14: // '\016'
                        return "unregister connector response";

                    case 15: // '\017'
                        return "send marketing mail";

                    case 16: // '\020'
                        return "send marketing mail response";

                    case 17: // '\021'
                        return "add ISP Server";

                    case 18: // '\022'
                        return "add ISP Server response";

                    case 19: // '\023'
                    	return "delete staged account";

                    case 20: // '\024'
                    	return "delete staged account response";

                    case 21: // '\025'
                    	return "update staged account";

                    case 22: // '\026'
                    	return "update staged account response";

                    case 23: // '\027'
                    	return "validate URL";

                    case 24: // '\030'
                    	return "validate URL Response";
                }
                break;

            case 5: // '\005'
                switch (command)
                {
                    case 0: // '\0'
                        return "None";

                    case 1: // '\001'
                        return "get relay info";

                    case 2: // '\002'
                        return "get relay info response";
                }
                break;

            case 6: // '\006'
                switch (command)
                {
                    case 1: // '\001'
                        return "get resource info";

                    case 2: // '\002'
                        return "get resource info response";

                    case 3: // '\003'
                        return "get resource data";

                    case 4: // '\004'
                        return "get resource data response";
                }
                break;

            case 7: // '\007'
                switch (command)
                {
                    case 1: // '\001'
                        return "check update availability";

                    case 2: // '\002'
                        return "check update availability response";
                }
                break;

            case 8: // '\b'
                switch (command)
                {
                    case 1: // '\001'
                        return "send system email";

                    case 2: // '\002'
                        return "send system email response";

                    case 3: // '\003'
                        return "send system SMS";

                    case 4: // '\004'
                        return "send system SMS response";
                }
                break;

            case 9: // '\t'
                switch (command)
                {
                    case 1: // '\001'
                        return "ISP Notification";

                    case 3: // '\003'
                        return "Remove Endpoint Cache";
                }
                break;

            case 254: // '\376'
                switch (command)
                {
                    case 1: // '\001'
                        return "download info";

                    case 2: // '\002'
                        return "download info response";

                    case 3: // '\003'
                        return "download info error";

                    case 4: // '\004'
                        return "download chunk";

                    case 5: // '\005'
                        return "download chunk response";

                    case 6: // '\006'
                        return "download chunk error";

                    case 7: // '\007'
                        return "download cancel";

                    case 8: // '\b'
                        return "download cancel response";

                    case 9: // '\t'
                        return "download cancel error";

                    case 10: // '\n'
                        return "upload info";

                    case 11: // '\013'
                        return "upload info response";

                    case 12: // '\f'
                        return "upload info error";

                    case 13: // '\r'
                        return "upload chunk";

                    case 14: // '\016'
                        return "upload chunk response";

                    case 15: // '\017'
                        return "upload chunk error";

                    case 16: // '\020'
                        return "upload cancel";

                    case 17: // '\021'
                        return "upload cancel response";

                    case 18: // '\022'
                        return "upload cancel error";
                }
                break;

            case 255: // '\377'
            {
                switch (command)
                {
                    case 0: // '\0'
                        return "general settings";
                }
                break;
            }

            case 256: // '\u0100'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";

                    case 1: // '\001'
                        return "add";

                    case 2: // '\002'
                        return "update";

                    case 3: // '\003'
                        return "delete";

                    case 4: // '\004'
                        return "item request";

                    case 5: // '\005'
                        return "item response";

                    case 6: // '\006'
                        return "prune";

                    case 7: // '\007'
                        return "status";
                }
                break;

            case 257: // '\u0101'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";
                }
                break;

            case 258: // '\u0102'
                switch (command)
                {
                    case 0: // '\0'
                        return "None";
                }
                break;

            case 260: // '\u0104'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";
                }
                break;

            case 261: // '\u0105'
                switch (command)
                {
                    case 0: // '\0'
                        return "Basic query";

                    case 1: // '\001'
                        return "Details request";
                }
                break;

            case 512: // '\u0200'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";
                }
                break;

            case 4096: // '\u1000'
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";
                }
                break;
            default:
                switch (command)
                {
                    case 0: // '\0'
                        return "unknown";
                }
                break;
        }

        return "Unknown (" + command + ")";
    }

    /**
     * Public name lookup for content ids. It covers the same set of ids that describePacket
     * phrases with an article, and any other value gives "Unknown".
     */
    public static String describeService(short serviceId)
    {
        switch (serviceId)
        {
            case 0:
                return "None";

            case 1:
                return "Unauthenticated";

            case 2:
                return "Directory service";

            case 3:
                return "Provision";

            case 4:
                return "Authenticate";

            case 5:
                return "Monitor service";

            case 6:
                return "Resource service";

            case 7:
                return "Upgrade service";

            case 8:
                return "System email service";

            case 9:
                return "Connector";

            case 10:
                return "Admin service";

            case 11:
                return "Diagnostics service";

            case 12:
                return "Statistics service";

            case 127:
                return "Stream control";

            case 254:
                return "Data transfer";

            case 255:
                return "Account settings";

            case 256:
                return "Mail";

            case 257:
                return "Calendar";

            case 258:
                return "Contacts";

            case 260:
                return "Trigger";

            case 261:
                return "Search";

            case 262:
                return "Noc";

            case 272:
                return "Audio";

            case 273:
                return "Images";

            case 274:
                return "Video";

            case 275:
                return "HTTP proxy";

            case 512:
                return "Test";

            case 4096:
                return "Custom start";
        }
        return "Unknown";
    }

    /**
     * Text for nack reason codes, used only when describePacket formats a nack. It covers the
     * codes this class sends: 1 for a bad opcode, 24 for no handler, 32 for fragments, 48 to 50
     * for codec faults and 64 for out of order.
     */
    private static String describeError(short status)
    {
        switch (status)
        {
            case 24: // '\030'
                return "The content handler is unavailable";

            case 70: // 'F'
                return "Server busy";

            case 64: // '@'
                return "The was received out of order";

            case 1: // '\001'
                return "The packet had an invalid operation type code";

            case 0: // '\0'
                return "The packet had an unsupported protocol version";

            case 16: // '\020'
                return "The destination host is not connected";

            case 17: // '\021'
                return "The source address was invalid";

            case 18: // '\022'
                return "The destination address was invalid";

            case 19: // '\023'
                return "No route could be traced to packet's destination";

            case 20: // '\024'
                return "The receive buffer is full";

            case 21: // '\025'
                return "Network congestion was detected";

            case 22: // '\026'
                return "The packet was too large";

            case 23: // '\027'
                return "The route to destination is unavailable";

            case 32: // ' '
                return "Fragment reassembly is unsupported.";

            case 33: // '!'
                return "Fragment timeout occurred";

            case 34: // '\"'
                return "There was insufficient memory for reassembly";

            case 35: // '#'
                return "Invalid fragment offset was found";

            case 65: // 'A'
                return "Packet maximum size was reached";

            case -1:
                return "Application packet error occurred";

            case 25: // '\031'
                return "Account relogin is required before the account can receive messages";

            case 27: // '\033'
                return "Paused";

            case 26: // '\032'
                return "The end point is unknown";

            case 48: // '0'
                return "Unsupported codec was found in packet's codec chain";

            case 49: // '1'
                return "A codec processing error occurred";

            case 50: // '2'
                return "Invalid codec descriptor was encountered";

            case 28: // '\034'
                return "Unsupported command";
        }
        return "An unknown error occurred (" + status + ")";
    }

    /**
     * Builds one log sentence per packet, where dir true means sending. Data packets (opcode 0)
     * name their service and command. Acks, nacks and partial acks show the address pair
     * destination first, and all others show source first. A trailing space is trimmed before each
     * ". " clause, and the relay id hint always closes the sentence.
     */
    private static String describePacket(boolean dir, TransportHeader header, short serviceId, short command, SendListener observer, Object token, boolean queued, byte priority, short encoding,
            short packetId, short status)
    {
        StringBuffer buf;
        byte type;

        (buf = new StringBuffer()).append("");
        type = header.getOpcode();

        if (dir)
            buf.append("---> Sending ");
        else
            buf.append("<--- Received ");

        switch (type)
        {

            case 0: // '\0'
            {
                break;
            }

            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            {
                buf.append(header.getOpcodeName());
                buf.append(" ");
                break;
            }

            case 2: // '\002'
            case 5: // '\005'
            {
                buf.append(header.getOpcodeName());
                buf.append(" message ");
                break;
            }

            default:
            {
                buf.append(" ");
                break;
            }
        }
        // For data packets, content id 0 is reported as a plain data message. Any other id gets an
        // article-prefixed service name followed by the describeCode text.
        if (type == 0)
        {
            if (serviceId != 0)
            {
                String serviceBegin = "unknown";
                switch (serviceId)
                {
                    case 0:
                        serviceBegin = "none";
                        break;
                    case 1:
                        serviceBegin = "an unauthenticated";
                        break;
                    case 2:
                        serviceBegin = "a directory service";
                        break;
                    case 3:
                        serviceBegin = "a provisioning";
                        break;
                    case 4:
                        serviceBegin = "an authenticate";
                        break;
                    case 5:
                        serviceBegin = "a monitor service";
                        break;
                    case 6:
                        serviceBegin = "a resource service";
                        break;
                    case 7:
                        serviceBegin = "an upgrade service";
                        break;
                    case 8:
                        serviceBegin = "a system email service";
                        break;
                    case 9:
                        serviceBegin = "a connector";
                        break;
                    case 10:
                        serviceBegin = "an administrator service";
                        break;
                    case 11:
                        serviceBegin = "a diagnostics service";
                        break;
                    case 12:
                        serviceBegin = "a statistics service";
                        break;
                    case 127:
                        serviceBegin = "a stream control";
                        break;
                    case 254:
                        serviceBegin = "a data transfer";
                        break;
                    case 255:
                        serviceBegin = "an account settings";
                        break;
                    case 256:
                        serviceBegin = "a mail";
                        break;
                    case 257:
                        serviceBegin = "a calendar";
                        break;
                    case 258:
                        serviceBegin = "a contacts";
                        break;
                    case 260:
                        serviceBegin = "a trigger";
                        break;
                    case 261:
                        serviceBegin = "a search";
                        break;
                    case 262:
                        serviceBegin = "a noc";
                        break;
                    case 272:
                        serviceBegin = "an audio";
                        break;
                    case 273:
                        serviceBegin = "an images";
                        break;
                    case 274:
                        serviceBegin = "a video";
                        break;
                    case 275:
                        serviceBegin = "an http proxy";
                        break;
                    case 512:
                        serviceBegin = "a test";
                        break;
                    case 4096:
                        serviceBegin = "a custom start";
                }
                buf.append(serviceBegin);
                buf.append(" ");
                buf.append(describeCode(command, serviceId));
                buf.append(" ");
            }
            else
                buf.append("a data message ");

            if ((encoding & 0x10) != 0 && buf.toString().indexOf("request") == -1)
                buf.append("request ");

            if ((encoding & 0x20) != 0 && buf.toString().indexOf("request") == -1)
                buf.append("response ");
        }

        final CompositeId destAddress = header.getDestinationAddress();
        final CompositeId srcAddress = header.getSourceAddress();

        if (type != 1 && type != 2 && type != 4)
        {
            buf.append("[");
            buf.append(Integer.toHexString(srcAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getSubtype()));
            buf.append("->");
            buf.append(Integer.toHexString(destAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getSubtype()));
            buf.append(":");
            buf.append(packetId);
            buf.append("] ");
        }
        else
        {
            buf.append("[");
            buf.append(Integer.toHexString(destAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getSubtype()));
            buf.append("->");
            buf.append(Integer.toHexString(srcAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getSubtype()));
            buf.append(":");
            buf.append(packetId);
            buf.append("] ");

        }

        if (!dir && (
                type == 1 || type == 2))
            buf.append("of (total) ");
        else
            buf.append("of ");
        buf.append(header.getPacketSize());
        buf.append(" bytes ");

        if (type == 1 || type == 2)
        {
            buf.append("for packet id ");
            buf.append(packetId);
        }

        if (dir)
        {
            buf.append("to endpoint ");
            buf.append(Integer.toHexString(destAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(destAddress.getSubtype()));
        }
        else
        {
            buf.append("from endpoint ");
            buf.append(Integer.toHexString(srcAddress.getId()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getValue()));
            buf.append("-");
            buf.append(Integer.toHexString(srcAddress.getSubtype()));
        }

        buf.append(" ");

        boolean andFlagSet = false;
        // Priority 1 adds nothing. Only 0 and 2 are named, and a queued send is described as going
        // without encryption.
        if (priority == 0)
        {
            buf.append("with low priority ");
            andFlagSet = true;
        }

        if (priority == 2)
        {
            buf.append("with high priority ");
            andFlagSet = true;
        }

        if (queued)
        {
            if (andFlagSet)
                buf.append("and ");

            buf.append("without encryption ");
        }

        // Only a nack appends the describeError text for status, after the trailing space is
        // trimmed.
        if (type == 2)
        {
            if (buf.charAt(buf.length() - 1) == ' ')
                buf.delete(buf.length() - 1, buf.length());

            buf.append(". ");
            buf.append(describeError(status));
        }

        if (type == 5 && (encoding & 0x1) != 0)
        {
            if (buf.charAt(buf.length() - 1) == ' ')
                buf.deleteCharAt(buf.length() - 1);
            buf.append(". The message is requesting acknowledgement ");
        }

        if (type == 0 && (encoding & 0x1) != 0)
            buf.append(". The message is requesting acknowledgement ");

        if (observer != null)
        {
            if (buf.charAt(buf.length() - 1) == ' ')
                buf.deleteCharAt(buf.length() - 1);

            buf.append(". A delivery observer is observing this message (token");

            buf.append(token != null ? token.toString() : "null");

            buf.append(") ");
        }

        if (buf.charAt(buf.length() - 1) == ' ')
            buf.deleteCharAt(buf.length() - 1);

        buf.append(". The message has a relay id hint ");
        buf.append(header.getRelayIdHint());
        return buf.toString();
    }

    public abstract void onPacket(TransportHeader header, DataInputStream input);

}
