/*
 * Holds one mail address as IntObjectMap entries under fixed keys for id, address, display name
 * and type. Typed accessors read these entries, and a validity check confirms that each present
 * field has its expected type.
 */
package unnamed;

public final class MailAddress extends IntObjectMap
{
    private static final LogViewer log = LogViewer.getInstance();

    /**
     * Asks for capacity 3, which the base constructor raises to 10.
     */
    public MailAddress() {
        super(3);
    }

    /**
     * Id and type are boxed as Integer so that getInt and isValid accept them; the address goes
     * through setAddress.
     */
    public MailAddress(int id, String address, String displayName, int type) {
        this( );
        /* fill the data */
        put(Keys.MAIL_ADDRESS_ID, new Integer(id));
        setAddress( address );
        put(Keys.MAIL_ADDRESS_DISPLAY_NAME, displayName);
        put(Keys.MAIL_ADDRESS_TYPE, new Integer(type));
    }

    public MailAddress(IntObjectMap attr) {
        super(attr);
    }

    /**
     * Always returns ValueType.NULL_CODE; a null value is still stored as an entry.
     */
    public final ValueType setAddress(String value) {
        put(Keys.MAIL_ADDRESS, value);
        return ValueType.NULL_CODE;
    }

    public final String getAddress() {
        return getStringOr(Keys.MAIL_ADDRESS, null);
    }

    public final String getDisplayName() {
        return getStringOr(Keys.MAIL_ADDRESS_DISPLAY_NAME, null);
    }

    /** Checks if the data is valid */
    public final boolean isValid() {
        // each field, when present, must have its expected type
        if (get2(Keys.MAIL_ADDRESS_ID) != null && !(get2(Keys.MAIL_ADDRESS_ID) instanceof Integer)) {
            // Returns at the first wrongly typed field, so later fields are neither checked nor
            // logged.
            log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_ID) is invalid type");
            return false;
        }

        if (get2(Keys.MAIL_ADDRESS) != null && !(get2(Keys.MAIL_ADDRESS) instanceof String)) {
            log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS) is invalid type");
            return false;
        }

        if (get2(Keys.MAIL_ADDRESS_DISPLAY_NAME) != null && !(get2(Keys.MAIL_ADDRESS_DISPLAY_NAME) instanceof String)) {
            log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_DISPLAY_NAME) is invalid type");
            return false;
        }

        if (get2(Keys.MAIL_ADDRESS_TYPE) != null && !(get2(Keys.MAIL_ADDRESS_TYPE) instanceof Integer)) {
            log.error("get(Z7Constants.Z7_KEY_MAIL_ADDRESS_TYPE) is invalid type");
            return false;
        } else {
            // Reached only when all four fields are absent, null or of the expected type.
            return true;
        }
    }
}
