package unnamed;

/**
 * Told the outcome of a packet sent with an observer: delivered (ack, response or status reply),
 * failed (nack or write error, with the reason code) or timed out. The token is the one given to
 * the send.
 */
public interface SendListener
{
    void onSendSucceeded(CompositeId destination, Object token);

    void onSendFailed(CompositeId destination, Object token, byte reason);

    void onSendTimedOut(CompositeId destination, Object token);
}
