package unnamed;

/**
 * Simple java bean which holds a value.
 * 
 */
public final class ValueHolder {
    /**
     * first and second are public and unsynchronized; only value is guarded by this holder's lock.
     */
    public Object first;
    public Object second;

    /**
     * Get value held by this object.
     * 
     * @return current value of object
     */
    public synchronized int getValue() {
        return value;
    }

    /**
     * Set value held by this object.
     * 
     * @param value
     *            new value for this object
     */
    public synchronized void setValue(int value) {
        this.value = value;
    }

    /** Value to be stored. */
    private int value = 0;
}
