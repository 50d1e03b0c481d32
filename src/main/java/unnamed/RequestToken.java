package unnamed;

/**
 * A received request, or data that asked for an ack, until it is answered. The instance itself is
 * the key in the connection's received-token map.
 */
public final class RequestToken
{
    /** the sender of the packet */
    final CompositeId address;
    /** the packet id, reused by the response or ack */
    final short packetId;
    /** true for a request, false for plain data */
    final boolean isRequest;
    /** whether the sender wants an ack */
    final boolean ackRequested;
    /** our local subtype the packet was addressed to */
    final byte transportId;

    public RequestToken(CompositeId address, short packetId, boolean isRequest, boolean ackRequested, byte transportId)
    {
        this.address = address;
        this.packetId = packetId;
        this.isRequest = isRequest;
        this.ackRequested = ackRequested;
        this.transportId = transportId;
    }

    public final String toString()
    {
        return address + ":" + packetId;
    }
}
