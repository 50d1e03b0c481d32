package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * An account's settings service (255). Keeps one settings context per service (0 root, 256 mail,
 * 261 search), each backed by a SettingsStorageHandler, collects their values into one
 * AccountServiceMessage and sends it to the account's connector; applies the messages the
 * connector sends.
 */
public final class SettingsMediator implements PayloadHandler
{
    private LogViewer log = LogViewer.getDefault();
    private byte localId;
    private CompositeId address;
    private AccountStore store;
    private MailAccount account;
    private SyncSession router;
    /** ProtocolChannel by service code */
    private IntObjectMap contexts = new IntObjectMap();

    /** told of service advertisements and service states */
    public MailAccount stateManager;
    /** the message being built for the next send */
    public AccountServiceMessage pendingResponse;
    /** the root context */
    public ProtocolChannel dispatcher;

    public SettingsMediator(byte localId, CompositeId address, int accountId, AccountStore store, MailAccount account)
    {
        this.localId = localId;
        this.address = address;
        this.store = store;
        this.account = account;
    }

    public final void start(SyncSession router)
    {
        this.router = router;
        dispatcher = addContext((short) 0);
        addContext((short) 256);
        addContext((short) 261);
    }

    private ProtocolChannel addContext(short code)
    {
        ProtocolChannel channel = new ProtocolChannel(code);
        channel.addHandler(new SettingsStorageHandler(store, account));
        contexts.put(code, channel);
        return channel;
    }

    public final ProtocolChannel getContext(short code)
    {
        return (ProtocolChannel) contexts.get2(code);
    }

    private AccountServiceMessage pending()
    {
        if (pendingResponse == null)
        {
            pendingResponse = new AccountServiceMessage();
        }
        return pendingResponse;
    }

    public final void reset()
    {
        pendingResponse = new AccountServiceMessage();
    }

    public final void flushRootContext()
    {
        flushServiceContext((short) 0);
    }

    /**
     * Adds the service's state flags and its values.
     */
    public final void flushContext(short service, byte flags)
    {
        pending().setProperty(service, flags);
        flushServiceContext(service);
    }

    /**
     * Adds every value held in the service's context, with its lock flag (64) as the type, and
     * its bounds where the handler has them.
     */
    public final void flushServiceContext(short service)
    {
        ProtocolChannel channel = getContext(service);
        AccountServiceMessage msg = pending();
        if (channel == null)
        {
            return;
        }
        for (int i = 0; i < channel.handlers.size(); i++)
        {
            SettingsStorageHandler handler = (SettingsStorageHandler) channel.handlers.get(i);
            Object[] keys = handler.getKeys();
            for (int k = 0; k < keys.length; k++)
            {
                Setting setting = (Setting) keys[k];
                Object[] value = new Object[1];
                short[] type = new short[1];
                handler.getValue(setting, value, type);
                msg.setEntry(setting, value[0], type[0]);

                Object[] min = new Object[1];
                Object[] max = new Object[1];
                handler.getBounds(setting, min, max);
                if (min[0] != null)
                {
                    msg.setObject(setting, min[0], max[0]);
                }
            }
        }
    }

    /**
     * Sends the pending message as data, service 255 command 0, from the account to its connector.
     */
    public final void sendPendingResponse()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pending().serialize(out);
        pendingResponse = null;
        ValueType result = router.sendData(localId, address, (short) 255, (short) 0, out.toByteArray(), null, null, false, false, (byte) 1, false);
        log.debug("Account settings sent to " + address + ": " + result);
    }

    public final void flush()
    {
        flushRootContext();
        sendPendingResponse();
    }

    /**
     * Applies a settings message from the connector: service advertisement and states go to the
     * state manager, limits and values to the context of their service, which commits them.
     */
    public final ValueType handleData(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        AccountServiceMessage msg = new AccountServiceMessage(true);
        ValueType result = msg.deserialize(in);
        if (ValueType.isPlain(result))
        {
            stateManager.processServiceAdvertisement(msg.attributes);
            for (int i = 0; i < msg.propertyCount(); i++)
            {
                ServiceState state = msg.getProperty((short) i);
                stateManager.setServiceState(state.getServiceId(), state.getFlags());
            }
            for (int i = 0; i < msg.objectCount(); i++)
            {
                SettingLimits limits = msg.getObject((short) i);
                ProtocolChannel channel = getContext(limits.content);
                for (int h = 0; channel != null && h < channel.handlers.size(); h++)
                {
                    ((SettingsStorageHandler) channel.handlers.get(h)).logRemoteSetting(limits, limits.getKey(), limits.getValue());
                }
            }
            // the values first, then one commit per context they reached
            Vector touched = new Vector();
            for (int i = 0; i < msg.entryCount(); i++)
            {
                SettingValue entry = msg.getEntry((short) i);
                ProtocolChannel channel = getContext(entry.content);
                for (int h = 0; channel != null && h < channel.handlers.size(); h++)
                {
                    ((SettingsStorageHandler) channel.handlers.get(h)).setValue(new Setting(entry.content, entry.getContext(), entry.property), entry.getValue(), entry.getType());
                }
                if (channel != null && !touched.contains(channel))
                {
                    touched.addElement(channel);
                }
            }
            for (int i = 0; i < touched.size(); i++)
            {
                ProtocolChannel channel = (ProtocolChannel) touched.elementAt(i);
                for (int h = 0; h < channel.handlers.size(); h++)
                {
                    ((SettingsStorageHandler) channel.handlers.get(h)).commit();
                }
            }
        }
        else
        {
            log.warn("Invalid account settings message: " + result);
        }
        router.acknowledge(header.getDestinationAddress().getSubtype(), header.getSourceAddress(), token);
        return ValueType.NULL_CODE;
    }

    public final ValueType handleRequest(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        return ValueType.NULL_CODE;
    }

    public final ValueType handleResponse(Object token, TransportHeader header, short serviceId, short command, InputStream in)
    {
        return ValueType.NULL_CODE;
    }
}
