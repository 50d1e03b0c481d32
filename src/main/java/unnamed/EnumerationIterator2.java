package unnamed;

import java.util.Enumeration;

/**
 * Wraps an {@link java.util.Enumeration} with a {@link ObjectIterator}
 * interface.
 */
final class EnumerationIterator2 implements ObjectIterator {

    /**
     * Constructs a new <code>EnumerationIterator2</code>, wrapping
     * a {@link java.util.Enumeration}.
     *
     * @param enumeration the enumeration to wrap
     */
    public EnumerationIterator2(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    /**
     * Delegates to {@link java.util.Enumeration#hasMoreElements()}
     */
    public final boolean hasNext() {
        return enumeration.hasMoreElements();
    }

    /**
     * Delegates to {@link java.util.Enumeration#nextElement()}
     */
    public final Object next() {
        // Single pass only. Past the end, the wrapped Enumeration throws NoSuchElementException.
        return enumeration.nextElement();
    }

    private Enumeration enumeration;
}
