/*
 * Keeps objects in a Vector in insertion order, with duplicates detected by equals. add, contains
 * and remove each search the elements linearly.
 */
package unnamed;

import java.util.Vector;

public final class ObjectSet implements PacketHandler {
    private Vector items;

    public ObjectSet() {
        this.items = new Vector();
    }

    public final boolean add(Object item) {
        // A duplicate leaves the set unchanged and returns false.
        if (this.items.contains(item)) {
            return false;
        }

        this.items.addElement(item);
        return true;
    }

    public final void clear() {
        this.items.removeAllElements();
    }

    public final boolean contains(Object item) {
        return this.items.contains(item);
    }

    public final boolean isEmpty() {
        return ((this.items == null) || (this.items.size() == 0)) ? true : false;
    }

    public final ObjectIterator iterator() {
        return new EnumerationIterator(this.items.elements());
    }

    public final boolean remove(Object item) {
        return this.items.removeElement(item);
    }

    public final int size() {
        return this.items.size();
    }
}
