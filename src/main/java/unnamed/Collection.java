package unnamed;

/**
 * A collection of objects: size, membership, iteration, add, remove and clear.
 */
public interface Collection
{
    int size();
    
    boolean isEmpty();
    
    boolean contains(final Object p0);
    
    ObjectIterator iterator();
    
    boolean add(final Object p0);
    
    boolean remove(final Object p0);
    
    void clear();
}
