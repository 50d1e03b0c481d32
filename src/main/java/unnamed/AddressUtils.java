package unnamed;

import com.pelvitec.client.Z7Socrates;

/**
 * Address helpers.
 */
public final class AddressUtils
{
    /**
     * True for the relay's own services (relay, directory, resources: every address in the relay
     * network Z7Socrates.relayNetworkId), and for null, which stands for the relay.
     */
    public static boolean isRelayAddress(CompositeId address)
    {
        return address == null || address.getId() == Z7Socrates.relayNetworkId;
    }
}
