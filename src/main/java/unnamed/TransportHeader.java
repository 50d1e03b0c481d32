package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The wire layout, as written by writeTo, is: magic (2), version (1), opcode (1), size (4), source
 * id, destination id, relay hint (1). With 8-byte ids this adds up to the 25 bytes taken off in
 * getPayloadSize.
 */
public final class TransportHeader {
    private static final LogViewer LOG = LogViewer.getDefault();

    private byte version;
    private byte opcode;
    private int packetSize;
    private CompositeId sourceAddress;
    private CompositeId destinationAddress;
    private byte relayIdHint;

    private boolean validated;
    private boolean valid;
    private byte errorCode;

    public TransportHeader() {
        sourceAddress = new CompositeId();
        destinationAddress = new CompositeId();
    }

    /**
     * Fields are read at fixed indexes counted from offset within packet, the index just after the
     * two magic bytes.
     */
    public TransportHeader(final byte[] packet, final int offset) {
        final int ofs = offset;

        if (this.sourceAddress == null) {
            this.sourceAddress = new CompositeId(packet, ofs + 6);
        } else {
            this.sourceAddress.readFrom(packet, ofs + 6);
        }

        if (this.destinationAddress == null) {
            this.destinationAddress = new CompositeId(packet, ofs + 6 + 8);
        } else {
            this.destinationAddress.readFrom(packet, ofs + 6 + 8);
        }

        // Index 24 is 2 magic + 1 version + 1 opcode + 4 size + 8 source + 8 destination.
        this.relayIdHint = packet[ofs + 22];

        this.version = packet[ofs + 0];
        this.opcode = packet[ofs + 1];

        this.packetSize = ByteUtils.readInt(packet, ofs + 2);

        // Checks are deferred until isValid is first called.
        validated = false;
        valid = false;
        errorCode = 0;
    }

    /**
     * Constructs a new packet header with the specified opcode, packet size,
     * source and destination addresses, and relay ID hint. The version is
     * always 1.
     *
     * @param proto ignored
     * @param opcode the opcode for this packet
     * @param packetSize the packet size
     * @param src the source address for the packet
     * @param dst the destination address for the packet
     * @param relaySubType the relay ID hint
     */
    public TransportHeader(final byte proto, final byte opcode, final int packetSize, final CompositeId src, final CompositeId dst, final byte relaySubType) {
        sourceAddress = src;
        destinationAddress = dst;
        relayIdHint = relaySubType;

        this.version = ((byte) 1);
        this.opcode = opcode;
        this.packetSize = packetSize;

        validated = false;
        valid = false;
        errorCode = 0;
    }

    public final byte getOpcode() {
        return opcode;
    }

    public final int getPacketSize() {
        return packetSize;
    }

    /**
     * Packet size minus the 25-byte header. For example, 125 gives 100.
     */
    public final int getPayloadSize() {
        return packetSize - 25;
    }

    public final void setPacketSize(final int newSize) {
        packetSize = newSize;
    }

    public final CompositeId getSourceAddress() {
        return sourceAddress;

    }

    public final CompositeId getDestinationAddress() {
        return destinationAddress;

    }

    public final byte getRelayIdHint() {
        return relayIdHint;

    }

    /**
     * The result is cached after the first call, so a later setPacketSize is not re-checked.
     * Checks run in order and the last failing one sets errorCode. For example, a bad opcode with
     * an oversize packet yields 65.
     */
    public final boolean isValid() {
        if (validated) {
            return valid;
        }
        validated = true;
        valid = true;
        errorCode = 0;
        if (version < 1
            || version > 1) {
            valid = false;
            errorCode = 0;
        }
        if (opcode > 7) {
            valid = false;
            errorCode = 1;
        }
        // at most 5 MB
        if (packetSize > 5242880) {
            valid = false;
            errorCode = 65;
        }
        return valid;
    }

    /**
     * Runs validation first so the error code is current.
     */
    public final byte getErrorCode() {
        isValid();
        return errorCode;
    }

    /**
     * Writes fields in the same order the byte constructor reads them. Any failure, including one
     * from CompositeId, is logged and rethrown as an IOException that carries only the message.
     */
    public final void writeTo(final DataOutputStream buffer) throws IOException {
        try {
            // The two magic bytes that the reading constructor skips.
            buffer.writeShort((short)0x7A37);
            buffer.write(version);
            buffer.write(opcode);
            buffer.writeInt(packetSize);
            sourceAddress.writeTo(buffer);
            destinationAddress.writeTo(buffer);
            buffer.write(relayIdHint);
        }
        catch (final Exception ex) {
            LOG.warn(new StringBuffer().append("Error attempting to serialize the transport header").append("[reason = ").append(ex.getMessage()).append("]").append(" buffer = ").append(buffer).append(" m_sourceAddress=").append(sourceAddress).append(" m_destinationAddress=").append(destinationAddress).toString(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    public final String toString() {
        return new StringBuffer().append("Z7TransportPacketHeader : ").append("version = ").append(version).append(", opcode = ").append(opcode).append(", packetSize = ").append(packetSize).append(", src = ").append(sourceAddress).append(", dst = ").append(destinationAddress).append(", relayIdHint = ").append(relayIdHint).toString();
    }

    public final String getOpcodeName() {
        switch (opcode) {
        case 0: {
            return "data";
        }
        case 1: {
            return "ACK";
        }
        case 2: {
            return "NACK";
        }
        case 3: {
            return "ping";
        }
        case 4: {
            return "PACK";
        }
        case 5: {
            return "status";
        }
        case 6: {
            return "resolve";
        }
        default: {
            return new StringBuffer().append("unknown(").append(opcode).append(")").toString();
        }
        }
    }
}
