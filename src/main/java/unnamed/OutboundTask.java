package unnamed;

/**
 * Base class for an outgoing request: holds the owning connection, the
 * destination address and type, the sender, the result listener and the
 * callbacks.
 */
public abstract class OutboundTask {
    private AbstractPacketConnection owner = null; // reference to the parent 'owner'
    protected CompositeId address = null; // destination id
    protected byte type = 0;
    private MessageSink sender = null;
    private SendListener listener = null; // callback interface on result
    private AccountDataCache callback = null;
    private AccountDataCache errorCallback = null;

    /**
     * serverStack becomes the destination address and network becomes the type. No argument is
     * checked for null.
     */
    public OutboundTask(final AbstractPacketConnection owner, final CompositeId serverStack, final byte network, final MessageSink sender, final SendListener listener, final AccountDataCache callback, final AccountDataCache errorCallback) {
        super();
        this.owner = owner;
        this.address = serverStack;
        this.type = network;
        this.sender = sender;
        this.listener = listener;
        this.callback = callback;
        this.errorCallback = errorCallback;
    }

    /**
     * @return the encapsulating owner
     */
    public final AbstractPacketConnection getOwner() {
        return owner;
    }

    /**
     * @return the destination id
     */
    public final CompositeId getAddress() {
        return address;
    }

    /**
     * @return the requested subtype
     */
    public final byte getType() {
        return type;
    }

    /**
     * May be null if none was given.
     */
    public final SendListener getListener() {
        return listener;
    }

    /**
     * The default ignores force and returns NULL_CODE; subclasses override this to react.
     */
    public ValueType onTimeout(final boolean force) {
        return ValueType.NULL_CODE;
    }

    /**
     * The default ignores the result and returns NULL_CODE.
     */
    public ValueType onComplete(final ValueType result) {
        return ValueType.NULL_CODE;
    }

    /**
     * @return the callback
     */
    public final AccountDataCache getCallback() {
        return callback;
    }

    /**
     * @return the error callback
     */
    public final AccountDataCache getErrorCallback() {
        return errorCallback;
    }

    /**
     * Creates the task for this request.
     */
    public abstract SyncEngine createTask();
    
    /**
     * 
     * @return sender
     */
    public final MessageSink getSender() {
		return sender;
		
	}
}
