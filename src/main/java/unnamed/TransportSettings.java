/*
 * Keeps transport state for the client: the relay address and endpoint, a map of known endpoints,
 * in-memory relay hints and a lazily built transport profile. Persistent values live in the
 * PushSettings from AccountStore. Every method that changes them loads the settings, sets its own
 * fields and saves them back, so fields it does not touch are kept. Endpoint lookups try the
 * relay, then the account for the local instance, then the known-endpoint map. onAccountRemoved
 * also deletes the account and shows the settings screen with a notice.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class TransportSettings {
    /**
     * Read once at class load and sent in every transport profile.
     */
    private static String buildLabel = Strings.get("general.build_label");
    /**
     * Starts at 1. nextInstanceId returns the value and then increments it; after 32767 the short
     * wraps to -32768.
     */
    private short nextId = 1;
    private AttributeSet transportProfile;
    /**
     * Held only in memory and never saved; all access locks on the map itself.
     */
    private OrderedMap relayHints = new OrderedMap();
    public CompositeId relayAddress;
    private Profile relayEndpoint;
    private OrderedMap knownEndpoints;
    private LogViewer logger = LogViewer.getDefault();
    private AccountStore accountStore;

    /**
     * Copies the relay values and endpoint map from storage. With no stored map an empty one is
     * used, and it is saved only by a later endpoint change.
     */
    public TransportSettings(final AccountStore accountStore) {
        this.accountStore = accountStore;
        final PushSettings settings = accountStore.loadSettings();
        relayAddress = settings.relayAddress;
        relayEndpoint = settings.relayEndpoint;
        if (settings.knownEndpoints != null) {
            knownEndpoints = settings.knownEndpoints;
            return;
        }
        knownEndpoints = new OrderedMap();
    }

    public final CompositeId getRelayAddress() {
        if (relayAddress != null) {
            return relayAddress;
        }
        // With no relay address set, a new default is built on every call and not cached, so
        // relayAddress stays null until setRelayInfo runs.
        return new CompositeId(Z7Socrates.relayNetworkId, 0, (byte)0);
    }

    /**
     * Loads the settings first so that saving changes only the two relay fields.
     */
    public final void setRelayInfo(final CompositeId relayAddress, final Profile relayEndpoint) {
        logger.debug(new StringBuffer().append("setRelayInfo():").append(relayAddress).append(",").append(relayEndpoint).toString());
        final PushSettings settings = this.accountStore.loadSettings();
        this.relayAddress = relayAddress;
        this.relayEndpoint = relayEndpoint;
        settings.relayAddress = relayAddress;
        settings.relayEndpoint = relayEndpoint;
        this.accountStore.saveSettings(settings);
        logger.trace("SDTransportSettings.setRelayInfo. Saved relayinfo and client address");
    }

    /**
     * Writes the same map object into the settings, so the saved copy matches memory after the
     * removal.
     */
    public final void removeEndpoint(final byte b, final CompositeId compositeId) {
        // Endpoint key: "<id> <value>X<local instance>"
        final String endpointId = new StringBuffer().append(compositeId.getId()).append(" ").append(compositeId.getValue()).append("X").append(b).toString();
        knownEndpoints.remove(endpointId);
        final PushSettings loadSettings;
        (loadSettings = this.accountStore.loadSettings()).knownEndpoints = knownEndpoints;
        this.accountStore.saveSettings(loadSettings);
        logger.debug(new StringBuffer().append("ENDPOINT REMOVED:").append(compositeId).toString());
    }

    /**
     * A second call with the same key replaces the stored profile. If an account exists for the
     * local instance, its callback and channel are set too. Returns NULL_CODE in every case.
     */
    public final ValueType setEndpointInfo(final byte b, final CompositeId address, final boolean newUser, final Profile endpointInfo) {
        final PushSettings settings = this.accountStore.loadSettings();
        final String endpointId = new StringBuffer().append(address.getId()).append(" ").append(address.getValue()).append("X").append(b).toString();
        knownEndpoints.put(endpointId, endpointInfo);
        logger.debug(new StringBuffer().append("SDTransportSettings.setEndpointInfo new_user ").append(newUser).append(" local instance ID ").append(b).append(" address ").append(address).append(" endpointInfo ").append(endpointInfo).toString());
        settings.knownEndpoints = knownEndpoints;
        this.accountStore.saveSettings(settings);
        final MailAccount account;
        if ((account = this.accountStore.getAccount(b)) != null) {
            logger.trace("Account address set");
            account.callback = address;
            account.channel = endpointInfo;
        }
        return ValueType.NULL_CODE;
    }

    /**
     * Lookup order: the relay endpoint for any relay address, then the channel of this local
     * instance's account, then knownEndpoints by key; null when all three miss. The account's
     * channel wins over the map even for a different address.
     */
    public final Profile getEndpointInfo(final byte b, final CompositeId compositeId) {
        logger.trace(new StringBuffer().append("SDTransportSettings.getEndpointInfo() for ").append(compositeId).append(" localInstance:").append(b).toString());
        if (AddressUtils.isRelayAddress(compositeId)) {
            logger.trace("Using relayInfo");
            return relayEndpoint;
        }
        final MailAccount account;
        if ((account = this.accountStore.getAccount(b)) != null && account.channel != null) {
            logger.trace(new StringBuffer().append("Endpoint found from Account:").append(account.accountName).append(" ID:").append(account.accountId).append(" info:").append(account.channel).toString());
            return account.channel;
        }
        final String endpointId = new StringBuffer().append(compositeId.getId()).append(" ").append(compositeId.getValue()).append("X").append(b).toString();
        final Profile profile;
        if ((profile = (Profile)knownEndpoints.get(endpointId)) != null) {
            logger.trace("Endpoint found from KnowndEndpoints:");
            return profile;
        }
        logger.trace(new StringBuffer().append("Endpoint not found, knownEndpoints:").append(knownEndpoints).toString());
        return null;
    }

    /**
     * Read from storage on every call, not cached.
     */
    public final byte[] getClientAddress() {
        return this.accountStore.loadSettings().primaryKey;
    }

    public final byte[] getSessionKey() {
        return this.accountStore.loadSettings().secondaryKey;
    }

    /**
     * Rebuilds the profile. The list holds 32 and 64, and the platform falls back to a string
     * resource when the system property is missing. Attribute 109 gets the client's trigger type
     * only when both flags equal "1"; with either flag "0" it is 0.
     */
    public final void updateTransportProfile() {
        final ObjectList list;
        (list = new ObjectList(2)).add(new Short((short)32));
        list.add(new Short((short)64));
        final PushSettings loadSettings = this.accountStore.loadSettings();
        String property;
        if ((property = System.getProperty("microedition.platform")) == null) {
            property = Strings.get("j2me.platform.model");
        }
        (this.transportProfile = AttributeSet.create("J2ME client", buildLabel, list, loadSettings.msisdn, "MIDP2.0", property, property, property, Z7Socrates.getInstance().getHardwareId(), Z7Socrates.getInstance().getAppProperty("MIDlet-Version"), Z7Socrates.getInstance().getAppProperty("locales"), null, property, null, Z7Socrates.getSmsPort(), "//WMA")).put(109, "1".equals(Strings.get("push_setting_page.vr.enable_push_by_default")) && "1".equals(Strings.get("push.j2me.enable_trigger")) ? new Integer(Z7Socrates.getInstance().getTriggerType()) : new Integer(0));
        logger.debug(new StringBuffer().append("Transport Profile updated: ").append(this.transportProfile.toString()).toString());
    }

    /**
     * Built on first use; later changes take effect only after an explicit updateTransportProfile
     * call.
     */
    public final AttributeSet getTransportProfile() {
        if (this.transportProfile == null) {
            this.updateTransportProfile();
        }
        return this.transportProfile;
    }

    /**
     * Finds the account by the address subtype. It is fetched before deletion so its name can
     * still fill "{0}" in the notice. With no accounts left, the screen is switched to mode 0
     * before initState.
     */
    public final void onAccountRemoved(final CompositeId compositeId) {
        final AccountStore store;
        final MailAccount account = (store = Z7Socrates.getInstance().getStore()).getAccount(compositeId.getSubtype());
        store.deleteAccount(account);
        final SettingsDisplay showScreen = new SettingsDisplay(store, Z7Socrates.getInstance());
        if (store.getAccountList().size() == 0) {
            showScreen.setMode(0, (ObjectList) null);
        }
        showScreen.initState();
        Z7Socrates.showScreen(showScreen);
        final Hashtable params;
        (params = new Hashtable()).put("{0}", account.accountName);
        CommandCanvas.pushPopup(new Dialog(Strings.getFormatted("accountRemoved", params), 256));
        showScreen.repaint();
    }

    public final void setRelayHint(final CompositeId compositeId, final byte b) {
        logger.debug(new StringBuffer().append("RelayHint set to:").append(b).append(" Address:").append(compositeId).toString());
        synchronized (relayHints) {
            relayHints.put(compositeId, new Byte(b));
        }
    }

    /**
     * Returns 0 when no hint has been set for the address.
     */
    public final byte getRelayHint(final CompositeId compositeId) {
        synchronized (relayHints) {
            final Byte b;
            if ((b = (Byte) relayHints.get(compositeId)) == null) {
                return 0;
            }
            return b.byteValue();
        }
    }

    public final short nextInstanceId() {
        return this.nextId++;
    }
}
