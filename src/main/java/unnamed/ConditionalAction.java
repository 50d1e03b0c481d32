package unnamed;

public abstract class ConditionalAction 
extends 
	Payload
{
    /**
     * Final, so every subclass reports type 1.
     */
    public final short getType() 
    { 
        return 1; 
    }

	/**
	 * return whether the action should be enabled
	 */
	public abstract boolean isSatisfied();
}
