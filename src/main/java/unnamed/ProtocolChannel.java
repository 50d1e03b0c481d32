/*
 * Routes setting reads and writes for one channel code. sendMessage collects values into a lazily
 * created AccountServiceMessage keyed by code, type and identifier. fetch and dispatch ask the
 * registered handlers, starting with the most recently added, until one returns something other
 * than RAW_1_1.
 */
package unnamed;

public final class ProtocolChannel
{
	private short code;

	/**
	 * the set of handlers
	 */
	protected ObjectList handlers;

	private AccountServiceMessage
		message;

	///////////////////////////////////////////////
	// Public Interface
	///////////////////////////////////////////////

	protected ProtocolChannel(short code)
	{
		this.code = code;
		this.handlers = new ObjectList();
	}

	public final ValueType sendMessage(
			int objectType, 
			int objectIdentifier, 
			Object buffer, 
			boolean notifyUser)
	{
		if (this.message == null)
		{
			this.message = new AccountServiceMessage();
		}

		// Each call uses the identifier given by objectType and objectIdentifier.
		Setting
			identifier =
				new Setting(this.code,objectType,objectIdentifier);

		// A repeat call with the same type and identifier overwrites the earlier value instead of
		// adding an entry.
		this.message.setEntry(identifier,buffer,(short) 0);

		return ValueType.NULL_CODE;
	}

	public final Object fetch(int objectType, int objectIdentifier)
	{
		Setting
			rid = new Setting(this.code,objectType,objectIdentifier);

		Object result[] = new Object[1];
		short size[] = new short[1];
		ValueType va = ValueType.RAW_1_1;

		int local = this.handlers.size();
		while (local-- > 0 && va.equals(ValueType.RAW_1_1))
		{
			SettingsStorageHandler test = (SettingsStorageHandler)
				this.handlers.get(local);

			va = test.getValue(rid,result,size);
		}

		// This is null when no handler fills the slot, including when no handlers are registered.
		return result[0];
	}

	public final ValueType dispatch(int propertyType, int objectAffected, Object payload)
	{
		Setting
			rid = new Setting(this.code,propertyType,objectAffected);

		ValueType va = ValueType.RAW_1_1;

		int local = this.handlers.size();
		while (local-- > 0 && va.equals(ValueType.RAW_1_1))
		{
			SettingsStorageHandler test = (SettingsStorageHandler)
				this.handlers.get(local);

			va = test.setValue(rid,payload,(short) 0);

			// The settings are committed only after a successful set, which also ends the loop.
			if (va.equals(ValueType.NULL_CODE))
			{
				test.commit();
			}
		}

		// With no handlers registered, RAW_1_1 is returned unchanged.
		return va;
	}

	/**
	 * add a handler instance
	 */
	public final void addHandler(SettingsStorageHandler handler)
	{
		this.handlers.add(handler);
	}
}
