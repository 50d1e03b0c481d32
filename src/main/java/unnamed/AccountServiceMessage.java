/*
 * Holds four ordered lists of account-service items and converts them to and from a versioned
 * binary form. Two lists hold ServiceState, one holds SettingLimits, and one holds SettingValue
 * with a ContextMap index over it. The setters and mergeFrom upsert: a matching item is updated in
 * place, otherwise a new one is appended, so each list keeps insertion order. serialize and
 * deserialize walk the lists in the same fixed order, and any non-plain ValueType stops further
 * item reads or writes. Every path that adds an entry also puts it in entryIndex, keeping the two
 * in step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Z7AccountServiceMessage is the payload format for Z7Account service
 * messages.
 */
public final class AccountServiceMessage 
{
	private LogViewer log = LogViewer.getInstance();
	/**
	 * Written as the first byte by serialize and overwritten by deserialize; only 0 is accepted
	 * when reading.
	 */
	private byte version = 0;

	boolean flag = false;
	Object tag;

	/**
	 * There is no setter for this list here; it is filled by mergeFrom, by deserialize, or
	 * directly through the public field.
	 */
	public ObjectList attributes;
	ObjectList properties;
	ObjectList objects;
	ObjectList entries;
	
	/**
	 * an index on the entries table
	 */
	ContextMap entryIndex;
	
	public AccountServiceMessage()
	{
		this(false, new Integer(0));
	}

	public AccountServiceMessage(boolean fromStream)
	{
		this(true, new Integer(0));
	}

	/**
	 * Every list and the entry index start empty; no constructor fills them.
	 */
	private AccountServiceMessage(boolean flag, Object tag)
	{
		this.flag = flag;
		this.tag = tag;
		this.attributes = new ObjectList();
		this.properties = new ObjectList();
		this.objects = new ObjectList();
		this.entries = new ObjectList();
		this.entryIndex = new ContextMap();
	}

	public final int propertyCount()
	{
		return this.properties.size();
	}

	public final ServiceState getProperty(short i)
	{
		return (ServiceState) this.properties.get(i);
	}

	/**
	 * Scans from the end and stops at the first item with the same service id, copying only its
	 * flags, so with duplicate ids only the last one changes. Example: with ids 3 and 5 stored,
	 * setProperty(5, f) updates the second item and setProperty(7, f) appends a third.
	 */
	public final void setProperty(short id, byte flags)
	{
		ServiceState ss = new ServiceState(id,flags);

		boolean found = false;
		int local =  this.properties.size();

		while (local-- > 0 && !found)
		{
			ServiceState test = (ServiceState) this.properties.get(local);
			if (test.getServiceId() == ss.getServiceId())
			{
				test.setFlags(ss.getFlags());
				found = true;
			}
		}

		/*
         ** It's a great new one - add it...
         */
		if (!found)
		{
			this.properties.add(ss);
		}
	}

	public final int objectCount()
	{
		return this.objects.size();
	}

	public final SettingLimits getObject(short i)
	{
		return (SettingLimits) this.objects.get(i);
	}

	/**
	 * Matching uses SettingLimits.equals against a limits object built from rid, min and max; a
	 * match keeps its place and takes key and value from the new object, otherwise the new object
	 * is appended.
	 */
	public final void setObject(Setting rid, Object min, Object max)
	{
		SettingLimits nor =
		new SettingLimits(rid.content,rid.context,rid.property,min,max);
		boolean found = false;
		int local = this.objects.size();

		while (local-- > 0 && !found)
		{
			SettingLimits test = (SettingLimits) this.objects.get(local);
			if (test.equals(nor))
			{
				//
				// It's in the field already, update the range
				//
				test.key = nor.key;
				test.value = nor.value;
				found = true;
			}
		}

		if (!found)
		{
			this.objects.add(nor);
		}
	}

	public final int entryCount()
	{
		return this.entries.size();
	}

	public final SettingValue getEntry(short i)
	{
		return (SettingValue) this.entries.get(i);
	}

	/**
	 * locate an entry in this message given a unique key
	 * 
	 * @param key
	 * @return the entry or null if it is not found
	 */
	public final SettingValue findEntry(Setting key)
	{
		return (SettingValue) this.entryIndex.get(key);
	}

	/**
	 * modify (or create) an entry based on the given key
	 * 
	 * @param key		the unique identifier
	 * @param value		the entry value
	 * @param type		the type
	 */
	public final void setEntry(Setting key, Object value, short type)
	{
		// The entry built here doubles as the lookup key, so whether an existing entry matches
		// depends on how ContextMap compares SettingValue objects.
		SettingValue entry =
			new SettingValue(key.content, key.context, key.property, value, type);
		// A hit updates value and type in place, so the list position and the index entry stay
		// unchanged.
		SettingValue test = (SettingValue) this.entryIndex.get(entry);
		
		if (test != null) // found
		{
			test.value = entry.value;
			test.type = entry.type;
		}
		else // no found
		{
			// New entries go into the list, which fixes serialization order, and into the index,
			// which findEntry reads.
			this.entries.add(entry);
			this.entryIndex.put(entry,entry);
		}
	}
	
	/**
	 * Each source list is walked from its end, so items new to this message are appended in
	 * reverse source order: source attributes [A, B] that are both absent end up as [..., B, A].
	 * New items are copied rather than shared, while matches get fields copied onto the existing
	 * item.
	 */
	public final void mergeFrom(AccountServiceMessage from)
	{
		int local = from.attributes.size();
		while (local-- > 0)
		{
			ServiceState ss = (ServiceState) from.attributes.get(local);

			boolean found = false;
			int ll =  this.attributes.size();

			while (ll-- > 0 && !found)
			{
				ServiceState test = (ServiceState) this.attributes.get(ll);
				if (test.getServiceId() == ss.getServiceId())
				{
					test.setFlags(ss.getFlags());
					found = true;
				}
			}

			/*
			 ** It's a great new one - add it...
			 */
			if (!found)
			{
				this.attributes.add(new ServiceState(ss.getServiceId(),ss.getFlags()));
			}
		}
		
		local = from.properties.size();
		while (local-- > 0)
		{
			ServiceState ss = (ServiceState) from.properties.get(local);

			boolean found = false;
			int ll =  this.properties.size();

			while (ll-- > 0 && !found)
			{
				ServiceState test = (ServiceState) this.properties.get(ll);
				if (test.getServiceId() == ss.getServiceId())
				{
					test.setFlags(ss.getFlags());
					found = true;
				}
			}

			/*
			 ** It's a great new one - add it...
			 */
			if (!found)
			{
				this.properties.add(new ServiceState(ss.getServiceId(),ss.getFlags()));
			}
		}

		local = from.objects.size();
		while (local-- > 0)
		{
			SettingLimits nor = (SettingLimits) from.objects.get(local);

			boolean found = false;
			int ll = this.objects.size();

			while (ll-- > 0 && !found)
			{
				SettingLimits test = (SettingLimits) this.objects.get(ll);
				if (test.equals(nor))
				{
					//
					// It's in the field already, update the range
					//
					test.key = nor.key;
					test.value = nor.value;
					found = true;
				}
			}

			if (!found)
			{
				this.objects.add(new SettingLimits(nor.content,
				                               nor.context,
				                               nor.property,
				                               nor.key,nor.value));
			}
		}

		local = from.entries.size();
		while (local-- > 0)
		{
			SettingValue lock = (SettingValue) from.entries.get(local);
			// Entries are matched through the index rather than a list scan, unlike the three
			// lists above.
			SettingValue test = (SettingValue) this.entryIndex.get(lock);
			
			if (test != null) // found
			{
				test.value = lock.value;
				test.type = lock.type;
			}
			else
			{
				SettingValue enew = 
					new SettingValue(lock.content, lock.context,
					                 lock.property, lock.value, lock.type);
				
				this.entries.add(enew);
				this.entryIndex.put(enew,enew);
			}
		}
	}
	
	/**
	 * Serialize this message in canonical form to the output stream
	 * 
	 * @param out
	 * @return mtu result code
	 */
	public final ValueType serialize(OutputStream out)
	{
		// DataOutputStream adds no buffering, so its count shorts and the items' own writes to out
		// reach the stream in call order.
		DataOutputStream ldos = new DataOutputStream(out);
		ValueType result = ValueType.NULL_CODE;

		try
		{
			int local;

			// Layout: one version byte, then for attributes, properties, objects and entries in
			// turn a 16-bit count followed by that many items. Example: one attribute and nothing
			// else gives byte 0, short 1, the attribute's bytes, then three shorts of 0.
			ldos.writeByte(this.version); // version
			
			local = (short) this.attributes.size();

			// Once an item write returns a non-plain code, the remaining counts and items are
			// skipped and that code is returned.
			if (ValueType.isPlain(result))
			{
				ldos.writeShort(local);
			}

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				result = ((ServiceState) 
					this.attributes.get(ll)).writeTo(out);
			}

			local = (short) this.properties.size();

			if (ValueType.isPlain(result))
			{
				ldos.writeShort(local);
			}

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				result = ((ServiceState) 
					this.properties.get(ll)).writeTo(out);
			}

			local = (short) this.objects.size();

			if (ValueType.isPlain(result))
			{
				ldos.writeShort(local);
			}

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				result = ((SettingLimits) 
					this.objects.get(ll)).serialize(out);
			}

			local = (short) this.entries.size();

			if (ValueType.isPlain(result))
			{
				ldos.writeShort(local);
			}

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				result = ((SettingValue) 
					this.entries.get(ll)).serialize(out);
			}
			
		} 
		catch (IOException e)
		{
			log.debug("error serializing Z7AccountServiceMessage",e);
			// An I/O failure is reported as CODE_2_3 instead of being thrown; bytes already
			// written stay in the stream.
			result = ValueType.CODE_2_3;
		}

		return result;
	}

	/**
	 * Deserialize this account message from the input stream
	 * 
	 * @param in
	 * @return mtu response code
	 */
	public final ValueType deserialize(InputStream in)
	{
		DataInputStream loin = new DataInputStream(in);
		ValueType result = ValueType.NULL_CODE;

		// Contents are cleared first, so after a failed read only the items read before the
		// failure remain.
		this.attributes.clear();
		this.properties.clear();
		this.objects.clear();
		this.entries.clear();
		// The index is replaced rather than cleared, which drops every key from the previous
		// contents.
		this.entryIndex = new ContextMap();

		try
		{
			int local;

			this.version = loin.readByte();
			
			// Any other version returns CODE_2_4 at once, with all lists left empty.
			if (this.version != 0)
			{
				/**
				 * we ony know how to speak version 0
				 */
				return ValueType.CODE_2_4;
			}

			// The count is read as a signed short; a negative value makes the loop run zero times.
			local = (short) loin.readShort();

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				ServiceState ss = new ServiceState();

				// An item is kept only if its own read returns a plain code; a failure ends this
				// loop and every later loop, though the later counts are still read from the
				// stream.
				if (ValueType.isPlain(result = ss.readFrom(in)))
				{
					this.attributes.add(ss);
				}
			}

			local = (short) loin.readShort();

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				ServiceState ss = new ServiceState();

				if (ValueType.isPlain(result = ss.readFrom(in)))
				{
					this.properties.add(ss);
				}
			}

			local = (short) loin.readShort();

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				SettingLimits nor = new SettingLimits();

				if (ValueType.isPlain(result = nor.deserialize(in)))
				{
					this.objects.add(nor);
				}
			}

			local = (short) loin.readShort();

			for (int ll = 0 ; ll < local && ValueType.isPlain(result) ; ll++)
			{
				SettingValue entry = new SettingValue();

				if (ValueType.isPlain(result = entry.deserialize(in)))
				{
					this.entries.add(entry);
					// Entries read from the stream are indexed too, so findEntry and setEntry see
					// them.
					this.entryIndex.put(entry,entry);
				}
			}
		}
		catch (IOException e)
		{
			log.debug("error deserializing Z7AccountServiceMessage",e);
			// End of stream or any other I/O failure maps to CODE_2_4, and items already read
			// remain.
			result = ValueType.CODE_2_4;
		}

		return result;
	}
}
