package unnamed;

/**
 * an outgoing request
 */
public final class PendingRequest {
    /**
     * handler to finalize sending
     */
    SendListener handler;
    /**
     * the request payload
     */
    Object payload;
    /**
     * who is directly interested of this
     */
    CompositeId listener;
    /**
     * id of the request
     */
    private short requestId;
    /**
     * whether this request is urgent
     */
    boolean urgent;
    /**
     * priority of the request
     */
    byte priority;
    /**
     * flag whether the request was done locally
     */
    boolean done;
    /**
     * the time when the request was created
     */
    long createdAt;
    /**
     * whether this request is persistent
     */
    boolean persistent;

    /**
     * inits the request
     */
    public PendingRequest(final SendListener handler, final Object payload, final CompositeId listener,
                          final short requestId, final boolean urgent, final byte priority, final boolean persistent) {
        super();

        this.handler = handler;
        this.payload = payload;
        this.listener = listener;
        // requestId is private and read only through getRequestId; the other fields stay
        // package-visible.
        this.requestId = requestId;
        this.urgent = urgent;
        this.priority = priority;
        // A new request always starts as not done locally.
        done = false;
        // Creation time in milliseconds since the epoch, taken once here.
        createdAt = System.currentTimeMillis();
        this.persistent = persistent;
    }

    public final SendListener getHandler() {
        return handler;
    }

    public final Object getPayload() {
        return payload;
    }

    public final CompositeId getListener() {
        return listener;
    }

    public final short getRequestId() {
        return requestId;
    }
}
