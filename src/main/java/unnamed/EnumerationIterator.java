/*
 * Adapts a java.util.Enumeration to ObjectIterator by forwarding hasNext and next to
 * hasMoreElements and nextElement.
 */
package unnamed;

import java.util.Enumeration;

public final class EnumerationIterator implements ObjectIterator {

    private Enumeration enumeration;

    public EnumerationIterator(Enumeration e) {
        enumeration = e;
    }

    public final boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    public final Object next() {
        return enumeration.nextElement();
    }

}
