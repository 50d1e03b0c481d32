package unnamed;

/**
 * Status, activity, per-object checks and start for a transport.
 */
public interface Transport
{
    int getStatus();
    
    boolean isActive();
    
    boolean accepts(final Object p0);
    
    ObjectIterator getHandler();
    
    boolean handles(final Object p0);
    
    boolean matches(final Object p0);
    
    void start();
}
