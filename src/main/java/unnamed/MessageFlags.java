package unnamed;

/**
 * envelope specific flags
 */
public final class MessageFlags {

    private boolean unread = false;
    private boolean replied = false;
    private boolean repliedAll = false;
    private boolean forwarded = false;
    /**
     * importance value, default importance is 5
     */
    private short importance = 5;

    /**
     * creates a message flags record with all flags false and importance 5;
     * the given values are not applied
     */
    private MessageFlags(final boolean unread, final boolean replied, final boolean repliedAll,
                         final boolean forwarded, final short importance) {
        this.unread = false;
        this.replied = false;
        this.repliedAll = false;
        this.forwarded = false;
        this.importance = 5;
    }

    /**
     * creates a message flags record, all initialized to false, importance to 5
     */
    public MessageFlags() {
        this(false, false, false, false, (short) 5);
    }

    /**
     * computes the hashcode from the flags and the importance
     *
     * @return the hashcode for this instance
     */
    public final int hashCode() {
        int res;
        // Weighted sum over the same five fields equals compares, so equal flags hash equally.
        // Example: unread and forwarded with importance 5 give 1 + 43 + 5 = 49.
        res = ((unread) ? (1) : (0));
        res += (replied) ? (13) : (0);
        res += (repliedAll) ? (31) : (0);
        res += (forwarded) ? (43) : (0);
        res += importance;
        return res;
    }

    /**
     * two flags are equal if their fields are equal
     *
     * @param other
     * @return true iff two flags are equal
     */
    public final boolean equals(final Object other) {
        if (!(other instanceof MessageFlags)) {
            return false;
        }
        final MessageFlags flags = (MessageFlags) other;
        // All four flags and the importance must match.
        if (unread == flags.unread &&
                replied == flags.replied &&
                repliedAll == flags.repliedAll &&
                forwarded == flags.forwarded &&
                importance == flags.importance) {
            return true;
        }
        return false;
    }

    /**
     * stringifies the flags
     *
     * @return the String value of this object
     */
    public final String toString() {
        String blob;

        // With defaults this yields "Flags: UNREAD[0] REPLIED[0] REPLIEDALL[0] FORWARDED[0]
        // IMPORTANCE[5]".
        blob = "Flags: UNREAD[" + ((unread) ? ("1]") : ("0]")) +
                " REPLIED[" + ((replied) ? ("1]") : ("0]")) +
                " REPLIEDALL[" + ((repliedAll) ? ("1]") : ("0]")) +
                " FORWARDED[" + ((forwarded) ? ("1]") : ("0]")) +
                " IMPORTANCE[" + importance + "]";

        return blob;
    }
}
