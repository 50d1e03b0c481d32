package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.InputStream;

/**
 * An account's data-transfer endpoint (service 254). Keeps one transfer sink per service id for the
 * account's connector and hands each incoming 254 request or response to the sinks.
 */
public final class PingHandler implements PayloadHandler
{
    private LogViewer log = LogViewer.getDefault();
    private SyncSession router;
    private byte accountId;
    private CompositeId address;
    /** BoundRequest sinks by service id */
    private IntObjectMap sinks = new IntObjectMap();

    public PingHandler(SyncSession router, byte accountId, CompositeId address)
    {
        this.router = router;
        this.accountId = accountId;
        this.address = address;
    }

    /**
     * The sink for a service, made on first use.
     */
    public final BoundRequest createSink(short serviceId, byte channel, CompositeId address)
    {
        synchronized (sinks)
        {
            BoundRequest sink = (BoundRequest) sinks.get2(serviceId);
            if (sink == null)
            {
                sink = new BoundRequest(serviceId, router, channel, address);
                sinks.put(serviceId, sink);
            }
            return sink;
        }
    }

    /**
     * The account's connector address changed: 254 is registered for the new address, and the
     * sinks bound to the old one are dropped.
     */
    public final void onAccountRemoved(CompositeId newAddress)
    {
        router.endpointHandler(accountId, address, (short) 254, null);
        router.endpointHandler(accountId, newAddress, (short) 254, this);
        address = newAddress;
        synchronized (sinks)
        {
            sinks.clear();
        }
    }

    /**
     * The connector asked for a new login (nack 25): a silent re-login of the account.
     */
    public final void relogin(CompositeId address)
    {
        MailAccount account = Z7Socrates.getInstance().getStore().getAccount(accountId);
        new AccountSetupScreen(address, account).startLogin(false, true);
    }

    public final ValueType handleData(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        return ValueType.NULL_CODE;
    }

    public final ValueType handleRequest(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        IntObjectMap params = readParams(in);
        if (params == null)
        {
            return router.acknowledgeToken(header.getDestinationAddress().getSubtype(), token, false, (byte) -1);
        }
        BoundRequest sink = createSink(params.getShort(1, (short) 0), header.getDestinationAddress().getSubtype(), header.getSourceAddress());
        return sink.resolve(header.getSourceAddress(), header.getDestinationAddress().getSubtype(), token, command, params);
    }

    /**
     * A response goes to the sink that sent the request: each sink knows its own request tokens.
     */
    public final ValueType handleResponse(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        IntObjectMap params = readParams(in);
        if (params == null)
        {
            return ValueType.NULL_CODE;
        }
        synchronized (sinks)
        {
            for (int i = 0; i < sinks.size(); i++)
            {
                ValueType result = ((BoundRequest) sinks.valueAt(i)).resolveDefault(token, command, params);
                if (!result.equals(ValueType.CODE_1_2))
                {
                    return result;
                }
            }
        }
        log.warn("No data transfer request found for response " + token);
        return ValueType.NULL_CODE;
    }

    private IntObjectMap readParams(InputStream in)
    {
        try
        {
            return (IntObjectMap) Serializer.read(in);
        }
        catch (Exception e)
        {
            log.warn("error parsing data transfer message", e);
            return null;
        }
    }
}
