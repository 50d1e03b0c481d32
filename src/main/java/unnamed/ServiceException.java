package unnamed;

/**
 * Exception carrying an event code, a result code, an optional
 * description and an optional nested cause.
 */
public final class ServiceException extends Exception
{
    public EventCode code;

	ValueType result;

	String description = null;

	/**
	 * cause is a nested ServiceException that toString prints. rootCause is a foreign Throwable
	 * that only printStackTrace shows.
	 */
	ServiceException cause = null;
	
	/**
	 * a reference to an external throwable cause
	 */
	private Throwable rootCause;

///////////////////////////////////////
// Public Construction and Operations /
///////////////////////////////////////

	public ServiceException(EventCode code)
	{
		this.init(code, ValueType.NULL_CODE, null,null);
	}

	public ServiceException(EventCode code, ValueType result)
	{
		this.init(code, result, null,null);
	}

	public ServiceException(EventCode code, String description)
	{
		this.init(code, ValueType.NULL_CODE, description,null);
	}

	public ServiceException(EventCode code, ValueType result, String description)
	{
		this.init(code, result, description,null);
	}

	public ServiceException(
			EventCode code, 
			ValueType result,
			String description, 
			ServiceException cause)
	{
		this.init(code,result,description,cause);
	}

	private ServiceException(
		EventCode code, 
		ValueType result,
		String description, 
		Throwable rootCause)
	{
		// Passes a null cause, so toString omits the foreign cause; its class and message travel
		// in the description instead.
		this.init(code,result,description,null);
		this.rootCause = rootCause;
	}
	
	/**
	 * create a new exception wrapping an external cause 
	 * 
	 * @param t
	 */
	private ServiceException(Throwable t)
	{
		this(EventCode.Code100, t);
	}

	/**
	 * create a new exception wrapping an external cause 
	 * 
	 * @param code
	 * @param t
	 */
	private ServiceException(EventCode code, Throwable t)
	{
		// A description looks like "java.io.IOException: timeout", or just the class name when the
		// message is null.
		this(
			code,
			ValueType.NULL_CODE,
			(t.getMessage() != null) ? 
				(t.getClass().getName() +
				": " + t.getMessage()) :
				t.getClass().getName(),
			t);
	}
	
	/**
	 * wrap a throwable in a service exception as nessisary
	 * 
	 * @param t
	 * @return the wrapped exception
	 */
	public static ServiceException wrap(Throwable t)
	{
		// An existing ServiceException is returned as is, never double-wrapped. t must not be
		// null, because t.getMessage() is called on it.
		return
			(t instanceof ServiceException)
				?   (ServiceException) t
				:	new ServiceException(t);
	}

	/**
	 * initialize the error
	 *
	 * @param code
	 * @param result
	 * @param description
	 * @param cause
	 */
	private void init(
			EventCode code, 
			ValueType result,
			String description, 
			ServiceException cause)
	{
    	this.code = code;
		this.result = result;
		this.description = description;
		this.cause = cause;
	}

	/**
	 * always a code
	 */
	public final EventCode getCode()
	{
		return this.code;
	}

	public final String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("Error(code=");
		buff.append(this.code);
		buff.append(", result=");
		buff.append(this.result);

		if (this.description != null)
		{
			buff.append(", description='");
			buff.append(this.description);
			buff.append("'");
		}

		if (this.cause != null)
		{
			buff.append(", nested=");
			buff.append(this.cause);
		}

		buff.append(")");
		return buff.toString();
	}
	
	/**
	 * Print the stack trace if available
	 */
	public final void printStackTrace()
	{
		super.printStackTrace();
		// rootCause takes precedence: the nested cause is printed only when there is no rootCause.
		if (this.rootCause != null)
		{
			// Compared by class name, so javax.mail is not needed to compile or run this.
			if (!"javax.mail.MessagingException".equals(rootCause.getClass().getName()))
				this.rootCause.printStackTrace();
		}
		else if (this.cause != null)
		{
			this.cause.printStackTrace();
		}
	}
}
