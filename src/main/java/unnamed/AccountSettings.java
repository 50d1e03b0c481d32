package unnamed;

/**
 * An account's mail-service settings: keep days, truncate limit, signature, push and notification
 * choices, service states, and per setting a flag bit and a lock bit (1 keep days, 2 truncate
 * limit, 4 use signature, 8 signature text; the same bits as the service-255 setting flags).
 * Fields without a user are still stored by ObjectSerializer.
 */
public final class AccountSettings
{
    public static final int MIN_KEEP_DAYS = 1;
    public static final int MAX_KEEP_DAYS = 365;
    public static final int MIN_TRUNCATE_LIMIT = 1;
    public static final int MAX_TRUNCATE_LIMIT = 100;
    public static final int MAX_SIGNATURE_LENGTH = 255;

    public int keepDays;
    public byte truncateLimit;
    public String signature = "";
    public boolean useSignature;
    public boolean pushEnabled;
    public boolean audioNotification;
    public boolean visualNotification;
    public boolean vibrateNotification;
    public byte soundId;
    public byte emailState;
    public byte contactState;
    public int flags;
    public int locks;

    public int version;
    public boolean compression;
    public int retries;
    public boolean hasExtra;
    public long extraStamp;
    public long lastUpdate;
    public byte extraLevel;

    public AccountSettings()
    {
    }

    public AccountSettings(AccountSettings other)
    {
        keepDays = other.keepDays;
        truncateLimit = other.truncateLimit;
        signature = other.signature;
        useSignature = other.useSignature;
        pushEnabled = other.pushEnabled;
        audioNotification = other.audioNotification;
        visualNotification = other.visualNotification;
        vibrateNotification = other.vibrateNotification;
        soundId = other.soundId;
        emailState = other.emailState;
        contactState = other.contactState;
        flags = other.flags;
        locks = other.locks;
        version = other.version;
        compression = other.compression;
        retries = other.retries;
        hasExtra = other.hasExtra;
        extraStamp = other.extraStamp;
        lastUpdate = other.lastUpdate;
        extraLevel = other.extraLevel;
    }

    public final boolean hasFlag(int bit)
    {
        return (flags & bit) != 0;
    }

    public final void setFlag(int bit, boolean on)
    {
        flags = on ? flags | bit : flags & ~bit;
    }

    public final boolean isLocked(int bit)
    {
        return (locks & bit) != 0;
    }

    public final void setLocked(int bit, boolean on)
    {
        locks = on ? locks | bit : locks & ~bit;
    }
}
