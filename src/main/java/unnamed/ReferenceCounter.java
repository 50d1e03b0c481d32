package unnamed;

public final class ReferenceCounter 
extends 
	SyncContentHandler2
{
//////////////////////////
// Protected Operations //
//////////////////////////


    /**
     * Increments the pending count while holding the lock.
     *
     * @return the number of pending tasks
     */
    protected final
	int incrementPending()
    {
		int ll;

        // All reads and writes of pendingCount go through the same lock, so each caller sees the
        // latest count.
        synchronized (lock)
        {
			ll = ++this.pendingCount;
        }

		return ll;
    }

	/**
     * Decrements the pending count while holding the lock.
     *
     * @return the number of pending tasks
     */
    protected final
	int decrementPending()
    {
		int ll;

        synchronized (lock)
        {
			ll = --this.pendingCount;
        }

		return ll;
    }

    /**
     * this bit indicates whether more work remains: it again acquires and releases
     * the transactional lock
     *
     * @return boolean indicating if there is work pending
     */
    public final boolean hasPendingTransactions()
    {
        boolean result;

        synchronized(lock)//to make sure it is refreshed (most recent)
        {
            result = (pendingCount > 0);
        }

        return result;
    }

    /**
     * Field initializers run only after super(...) returns, so lock is null while the superclass
     * constructor runs. These methods must not be called from it.
     */
    private Object lock = new Object();

//////////////////////////
// Public Construction  //
//////////////////////////

	/**
	 * create a new Reference Counter
	 */
	public ReferenceCounter(
		short type,
		AccountDataCache user,
		AccountDataCache store,
		OutboundTask actualHandler, 
		TransactionLog log,
		boolean enableSending)
	{
		// user and enableSending are not forwarded: super always receives null and true.
		super(type,null,store,actualHandler,log,true);
	}
}
