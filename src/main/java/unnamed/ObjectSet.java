package unnamed;

import java.util.Vector;

public final class ObjectSet implements PacketHandler {
    private Vector items;

    public ObjectSet() {
        this.items = new Vector();
    }

    /**
     * Adds the item only if it is absent, using equals, and returns false for a duplicate.
     */
    public final boolean handles(Object item) {
        if (this.items.contains(item)) {
            return false;
        }

        this.items.addElement(item);
        return true;
    }

    public final void start() {
        this.items.removeAllElements();
    }

    public final boolean accepts(Object item) {
        return this.items.contains(item);
    }

    /**
     * True when the set is empty.
     */
    public final boolean isActive() {
        return ((this.items == null) || (this.items.size() == 0)) ? true : false;
    }

    public final ObjectIterator getHandler() {
        return new EnumerationIterator2(this.items.elements());
    }

    /**
     * Removes the item and reports whether it was present.
     */
    public final boolean matches(Object item) {
        return this.items.removeElement(item);
    }

    public final int getStatus() {
        return this.items.size();
    }
}
