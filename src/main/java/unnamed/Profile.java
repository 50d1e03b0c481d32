package unnamed;

/**
 * A single user's account information.
 */
public final class Profile {
    /**
     * The user's account.
     */
    AttributeSet account;

    /**
     * The user's key.
     */
    ObjectList key;

    /**
     * The data set for this Profile.
     */
    public byte[] data;

    /**
     * The Profile's salt.
     */
    byte[] salt;

    /**
     * Additional data stored with this Profile.
     */
    byte[] extra;

    /**
     * Constructs a new Profile with the specified parameters
     *
     * @param account  the <code>AttributeSet</code> holding the user's
     *                 account data
     * @param auxKey   the <code>ObjectList</code> holding the user's key
     * @param data     the <code>byte[]</code> array holding the user's
     *                 data set
     * @param salt     the <code>byte[]</code> array holding the user's
     *                 salt
     * @param extra    the additional data
     */
    public Profile(final AttributeSet account,
                   final ObjectList auxKey,
                   final byte[] data,
                   final byte[] salt,
                   final byte[] extra) {
        // The arrays and objects are stored as given, not copied, so later changes by the caller
        // show through this Profile.
        this.account = account;
        this.key = auxKey;
        this.data = data;
        this.salt = salt;
        this.extra = extra;
    }

    /**
     * Constructs a new Profile with the specified parameters and no
     * additional data
     *
     * @param account  the <code>AttributeSet</code> holding the user's
     *                 account data
     * @param auxKey   the <code>ObjectList</code> holding the user's key
     * @param data     the <code>byte[]</code> array holding the user's
     *                 data set
     * @param salt     the <code>byte[]</code> array holding the user's
     *                 salt
     */
    public Profile(final AttributeSet account,
                   final ObjectList auxKey,
                   final byte[] data,
                   final byte[] salt) {
        // Profiles built this way serialize a null under key 10005.
        this(account, auxKey, data, salt, null);
    }

    /**
     * Construct a Profile from a map, as written by <code>serialize</code>.
     *
     * @param map  <code>IntObjectMap</code> containing the Profile's fields
     */
    public Profile(IntObjectMap map) {
        // These keys must match the ones written by serialize; key 10003 is neither read nor
        // written.
        key = map.getList(10000);
        data = map.getBytes(10001);
        salt = map.getBytes(10002);
        // serialize writes an empty map for a null account, so after a round trip account holds an
        // AttributeSet built from that empty map, not null.
        account = new AttributeSet(map.getMap(10004));
        extra = map.getBytes(10005);
    }

    /**
     * Returns the data set for this Profile
     */
    public final byte[] getData() {
        // Returns the stored array itself, so changes made through it alter this Profile.
        return data;
    }

    /**
     * Represents Profile as a String.
     *
     * @return a human-readable String including the Profile's account
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("[profile=");
        buf.append(account);

        return buf.toString();
    }

    /**
     * Generates an IntObjectMap for storing this Profile.
     *
     * @return a map representing this Profile
     */
    public final IntObjectMap serialize() {
        // A null account is stored as an empty map, so the reading constructor always finds a map
        // under key 10004.
        IntObjectMap accountMap = null;
        if(account == null) {
            accountMap = new IntObjectMap();
        } else {
            accountMap = new IntObjectMap(account);
        }

        // Build the map and return it
        IntObjectMap map = new IntObjectMap();
        // Keys 10000 to 10005 form the stored layout read back by Profile(IntObjectMap); changing
        // one side alone breaks reading profiles already stored.
        map.put(10000, key);
        map.put(10001, data);
        map.put(10002, salt);
        map.put(10004, accountMap);
        map.put(10005, extra);

        return map;
    }
}
