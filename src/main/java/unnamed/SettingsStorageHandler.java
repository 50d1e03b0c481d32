/*
 * Holds pending setting values keyed by Setting and applies them in commit. setValue validates and
 * stores a SettingEntry, and getValue and getBounds answer queries about a setting. commit walks
 * every stored entry and writes changed values into the current account or the push settings. It
 * clears each entry's dirty mark and saves the account once if any account field changed. Content
 * 0 covers the exclusive-account flag and content 256 the per-account service settings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Buffers setting values per Setting key until commit writes them to the current
 * account and the account store.
 */
public final class SettingsStorageHandler {
    /**
     * Maps each Setting to its latest SettingEntry; setValue replaces any earlier entry for the
     * same setting.
     */
    private Hashtable settingValues;
    private LogViewer logger;
    private AccountStore accountStore;
    private MailAccount currentAccount;

    public SettingsStorageHandler(AccountStore accountStore, MailAccount currentAccount) {
        this.settingValues = new Hashtable();
        this.logger = LogViewer.getDefault();
        this.accountStore = accountStore;
        this.currentAccount = currentAccount;
    }

    public final ValueType commit() {
        logger.trace("Committing settings changes");
        Object[] keys = getKeys();
        boolean dirtyAccount = false;
        StringBuffer log = new StringBuffer();

        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            SettingEntry settingVal = (SettingEntry) settingValues.get(key);
            
            switch (((Setting) key).content) {
                case 0: // ACCOUNTS
                    // Push settings are loaded for every content-0 key, including keys that are
                    // only logged.
                    PushSettings pushSettings = accountStore.loadSettings();
                    
                    // We have a special case for the exclusive account flag here
                    switch (((Setting) key).property) {
                        case 0: // EXCLUSIVE
                            logger.trace("Exclusive change received");
                            
                            // The value may arrive as an Integer or a Boolean
                            boolean newValue = false;
                            
                            // Any nonzero Integer means true. An unrecognised type logs a warning
                            // and leaves the new value false, which can still switch the flag off.
                            if (settingVal.m_value instanceof Integer) {
                                logger.trace("Using Integer settingVal.m_value");
                                newValue = ((Integer)settingVal.m_value).intValue() != 0;
                            } else if (settingVal.m_value instanceof Boolean) {
                                logger.trace("Using Boolean settingVal.m_value");
                                newValue = ((Boolean)settingVal.m_value).booleanValue();
                            } else {
                                logger.warn(new StringBuffer().append("Unknown type in settingVal.m_value (").append(settingVal.m_value).append(") - defaulting ").append(false).toString());
                            }
                            
                            // Nothing is saved and no popup is shown when the flag already
                            // matches.
                            if (pushSettings.active != newValue) {
                                pushSettings.active = newValue;
                                
                                // Save settings
                                accountStore.saveSettings(pushSettings);
                                if (pushSettings.active) {
                                    logger.debug("Exclusive account enabled, deleting other accounts");
                                    CommandCanvas.pushPopup(new Dialog(Strings.get("exclusive_account.exclusive_enabled"), 256));
                                    // Enabling starts a request for each stored account that is
                                    // not equal to the current one.
                                    ObjectList accountList = accountStore.getAccountList();
                                    for (int j = 0; j < accountList.size(); j++) {
                                        MailAccount mailAccount = (MailAccount)accountList.get(j);
                                        if (!currentAccount.equals(mailAccount)) {
                                            AccountSettingsScreen settingsScreen = new AccountSettingsScreen(accountStore, mailAccount);
                                            settingsScreen.startRequest(true);
                                        }
                                    }
                                } else {
                                    logger.debug("Exclusive account disabled, extra accounts enabled");
                                    CommandCanvas.pushPopup(new Dialog(Strings.get("exclusive_account.exclusive_disabled"), 256));
                                }
                            }
                            break;
                        
                        default:
                            log.append('(').append(((Setting) key).content).append('/').append(((Setting) key).property).append(')');
                            break;
                    }
                    break;
                case 256: // SERVICE_SETTINGS
                    AccountSettings settings = currentAccount.serviceSettings;
                    switch (((Setting) key).property) {
                        case 1: // POLL_RATE
                            // The block runs when a dirty entry's value differs from keepDays, or
                            // when stored flag 1 differs from whether the entry's flags equal
                            // exactly 1. Bit 1 of flags then sets the flag and bit 64 sets the
                            // lock. Inside the block the value is cast to Integer, so any other
                            // type throws ClassCastException.
                            if ((((settingVal != null) && settingVal.dirty) && (settings.keepDays != ((Integer) settingVal.m_value).intValue())) || (settings.hasFlag((byte)1) != (settingVal.flags == 1))) {
                                // Setting 1 (POLL_RATE) is stored in keepDays.
                                int oldPollRate = settings.keepDays;
                                dirtyAccount = true;
                                settings.keepDays = ((Integer) settingVal.m_value).intValue();
                                settings.setFlag((byte)1, (settingVal.flags & 1) != 0);
                                settings.setLocked((byte)1, (settingVal.flags & 64) != 0);
                                // A smaller value, say 15 to 5, starts a background sync. A larger
                                // one, 5 to 15, resets the ping with true. An equal value does
                                // neither.
                                if (oldPollRate > settings.keepDays) {
                                    currentAccount.startBackgroundSync();
                                } else if (oldPollRate < settings.keepDays) {
                                    currentAccount.resetPing(true);
                                }
                            }
                            break;
                        
                        case 2: // SYNC_MODE
                            if ((((settingVal != null) && settingVal.dirty) && (settings.truncateLimit != (byte)((Integer) settingVal.m_value).intValue())) || ((settings.hasFlag((byte)2) != (settingVal.flags == 1)))) {
                                dirtyAccount = true;
                                // The Integer is narrowed to a byte, so 300 would be stored as 44.
                                settings.truncateLimit = (byte) ((Integer) settingVal.m_value).intValue();
                                settings.setFlag((byte)2, (settingVal.flags & 1) != 0);
                                settings.setLocked((byte)2, (settingVal.flags & 64) != 0);
                            }
                            break;
                            
                        case 3: // ACCOUNT_KEY
                            // Only a dirty entry with a different string replaces accountKey; the
                            // flag and lock bits play no part here.
                            if ((settingVal != null) && settingVal.dirty && !(currentAccount.accountKey.equals((String)settingVal.m_value))) {
                                dirtyAccount = true;
                                currentAccount.accountKey = (String) settingVal.m_value;
                            }
                            break;
                            
                        case 6: // HOST
                            // This case writes the signature text under flag and lock bit 8, and
                            // the value must be a String.
                            if ((((settingVal != null) && settingVal.dirty) && !(settings.signature.equals((String)settingVal.m_value))) || (settings.hasFlag((byte)8) != (settingVal.flags == 1))) {
                                dirtyAccount = true;
                                settings.signature = (String)settingVal.m_value;
                                settings.setFlag((byte)8, (settingVal.flags & 1) != 0);
                                settings.setLocked((byte)8, (settingVal.flags & 64) != 0);
                            }
                            break;                            
                        case 7: // ENABLED
                            if ((settingVal != null) && settingVal.dirty) {
                                dirtyAccount = true;

                                boolean newEnabledState = true;
                                // newEnabledState stays true for any value other than Integer 0 or
                                // Boolean false, including an unrecognised type.
                                if (((settingVal.m_value instanceof Integer) && (((Integer)settingVal.m_value).intValue() == 0)) || (settingVal.m_value instanceof Boolean) && ((Boolean) settingVal.m_value) == false) {
                                    newEnabledState = false;
                                }
                                // Lock bit 4 is updated only when the state changes, while flag
                                // bit 4 follows bit 1 of flags on every dirty entry.
                                if (settings.useSignature != newEnabledState) {
                                    settings.useSignature = newEnabledState;
                                    settings.setLocked((byte)4, (settingVal.flags & 64) != 0);
                                }
                                settings.setFlag((byte)4, (settingVal.flags & 1) != 0);
                            }
                            break;
                        default:
                            log.append('(').append(((Setting) key).content).append('/').append(((Setting) key).property).append(')');
                            break;
                    }
                    break;
                default:
                    log.append('(').append(((Setting) key).content).append('/').append('*').append(')');
                    break;
            }

            // Clearing dirty stops later commits from reapplying this value through the dirty
            // checks, though the flag comparisons still run.
            if (settingVal != null) {
                settingVal.dirty = false;
            }
        }

        // The account is written back once, after all entries, rather than once per setting.
        if (dirtyAccount) {
            accountStore.updateAccount(currentAccount);
        }

        logger.debug(new StringBuffer().append("No handling for: ").append(log.toString()).toString());
        return ValueType.NULL_CODE;
    }

    /**
     * Copies the keys into an array, so commit iterates a fixed list; the order is whatever the
     * Hashtable enumeration gives.
     */
    public final Object[] getKeys() {
        Enumeration keysEnum = settingValues.keys();
        ObjectList keysVector = new ObjectList();
        while (keysEnum.hasMoreElements()) {
            keysVector.add(keysEnum.nextElement());
        }
        return keysVector.toArray();
    }

    /**
     * Fills slot 0 of minimum and maximum only for content 256 with properties 1, 2 and 6; any
     * other setting leaves both arrays untouched. For property 6 the range is a string length,
     * from 0 to MAX_SIGNATURE_LENGTH.
     */
    public final ValueType getBounds(Setting setting, Object[] minimum, Object[] maximum) {
        switch (setting.content) {
            case 256: // SERVICE_SETTINGS
                switch (setting.property) {
                    case 1: // POLL_RATE
                        minimum[0] = new Integer(AccountSettings.MIN_KEEP_DAYS);
                        maximum[0] = new Integer(AccountSettings.MAX_KEEP_DAYS);
                        break;
                    case 2: // SYNC_MODE
                        minimum[0] = new Integer(AccountSettings.MIN_TRUNCATE_LIMIT);
                        maximum[0] = new Integer(AccountSettings.MAX_TRUNCATE_LIMIT);
                        break;
                    case 6: // HOST
                        minimum[0] = new Integer(0);
                        maximum[0] = new Integer(AccountSettings.MAX_SIGNATURE_LENGTH);
                        break;
                }
                break;
        }

        return ValueType.NULL_CODE;
    }

    /**
     * A setting with no stored entry makes get return null, so reading m_value throws
     * NullPointerException. Bit 64 of properties[0] is set when the matching service-settings lock
     * bit is set, and also for any setting outside content 256 properties 1, 2, 6 and 7. Otherwise
     * bit 64 is cleared and the other bits are kept.
     */
    public final ValueType getValue(Setting setting, Object[] value, short[] properties) {
        value[0] = ((SettingEntry) this.settingValues.get(setting)).m_value;
        boolean locked = true;

        if (setting.content == 256) {
            switch (setting.property) {
                case 1: // POLL_RATE
                    locked = currentAccount.serviceSettings.isLocked((byte)1);
                    break;
                case 2: // SYNC_MODE
                    locked = currentAccount.serviceSettings.isLocked((byte)2);
                    break;
                case 6: // HOST
                    locked = currentAccount.serviceSettings.isLocked((byte)8);
                    break;
                case 7: // ENABLED
                    locked = currentAccount.serviceSettings.isLocked((byte)4);
                    break;
            }
        }

        if (locked) {
            // set locked flag.
            properties[0] |= 64;
        } else {
            // do not have locked flag.
            properties[0] &= ~64;
        }

        return ValueType.NULL_CODE;
    }
    
    /**
     * Only traces the setting and the given range; nothing is stored.
     */
    public final ValueType logRemoteSetting(Setting setting, Object minimum, Object maximum) {
        this.logger.trace(new StringBuffer().append("SDServiceSettingsStorageHandler.setRemoteSettings ").append(setting).append("low = ").append(minimum).append(" high = ").append(maximum).toString());
        return ValueType.NULL_CODE;
    }

    /**
     * For properties 1 and 2, values below the minimum return CODE_9_1 and values above the
     * maximum return CODE_9_2. A property 6 string longer than MAX_SIGNATURE_LENGTH returns
     * CODE_9_2, and a clear lock bit returns CODE_9_4. The range checks come before the lock
     * check, so a POLL_RATE below MIN_KEEP_DAYS returns CODE_9_1 whatever the lock bit. On any
     * such return nothing is stored.
     */
    public final ValueType setValue(Setting setting, Object value, short properties) {
        if ((setting.content == 256) && ((properties & 64) != 0)) { // bounds and lock are only checked when the locked flag is set
            // Properties other than 1, 2, 6 and 7 keep locked true, so they pass the lock check.
            boolean locked = true;
            switch (setting.property) {
                case 1: // POLL_RATE
                    locked = currentAccount.serviceSettings.isLocked((byte)1);
                    if (((Integer) value).intValue() < AccountSettings.MIN_KEEP_DAYS) {
                        return ValueType.CODE_9_1;
                    } else if (((Integer) value).intValue() > AccountSettings.MAX_KEEP_DAYS) {
                        return ValueType.CODE_9_2;
                    }
                    break;
                case 2: // SYNC_MODE
                    locked = currentAccount.serviceSettings.isLocked((byte)2);
                    if (((Integer) value).intValue() < AccountSettings.MIN_TRUNCATE_LIMIT) {
                        return ValueType.CODE_9_1;
                    } else if (((Integer) value).intValue() > AccountSettings.MAX_TRUNCATE_LIMIT) {
                        return ValueType.CODE_9_2;
                    }
                    break;
                case 6: // HOST
                    locked = currentAccount.serviceSettings.isLocked((byte)8);
                    if (((String) value).length() > AccountSettings.MAX_SIGNATURE_LENGTH) {
                        return ValueType.CODE_9_2;
                    }
                    break;
                case 7: // ENABLED
                    locked = currentAccount.serviceSettings.isLocked((byte)4);
                    break;
            }
            if (!locked) {
                return ValueType.CODE_9_4;
            }
        }
        // Every accepted value replaces any earlier entry for the setting.
        SettingEntry newVal = new SettingEntry(this, value, properties);
        this.settingValues.put(setting, newVal);
        return ValueType.NULL_CODE;
    }
}
