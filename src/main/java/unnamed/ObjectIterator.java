package unnamed;

/**
 * An iterator without remove. Call hasNext before each next.
 */
public interface ObjectIterator {
    boolean hasNext();

    Object next();
}
