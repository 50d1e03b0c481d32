package unnamed;

/**
 * Observer of one provisioning request. The response itself reaches the handler through
 * handleResponse; a failed or timed-out send is handed to its dispatchCallback under callbackId,
 * which picks the callback waiting for that request.
 */
public final class ResponseHandler implements SendListener
{
    private ProvisioningHandler handler;
    private short callbackId;

    public ResponseHandler(ProvisioningHandler handler, short callbackId)
    {
        this.handler = handler;
        this.callbackId = callbackId;
    }

    public final void onSendSucceeded(CompositeId destination, Object token)
    {
    }

    public final void onSendFailed(CompositeId destination, Object token, byte reason)
    {
        handler.dispatchCallback(token, destination, new ServiceException(EventCode.Code104, ValueType.fromByte(reason)), callbackId);
    }

    public final void onSendTimedOut(CompositeId destination, Object token)
    {
        handler.dispatchCallback(token, destination, new ServiceException(EventCode.Code105), callbackId);
    }
}
