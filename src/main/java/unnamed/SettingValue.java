package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A setting with a value and a data type.
 */
public final class SettingValue extends Setting {
	/** value of setting */
	Object value;
	/** data type of the setting */
	short type; 
	/** 
	 * Constructs default instance of <code>SettingValue</code>.
	 */
	public SettingValue() {
		value = null;
		type = 0;
	}
	
	public SettingValue(short _id, int _defaultPriority, int _visible, Object _value, short _type) {
		super(_id, _defaultPriority, _visible);
		value = _value;
		type = _type;
	}
	
    /**
     * Retrieves the value of the specific setting
     * @return <code>Object</code> value of the setting
     */
	public final Object getValue() {
		return value;
	}
	
	/**
     * Retrieves the data type of the specific setting
     * @return <code>short</code> data type of this setting
     */
	public final short getType() {
		return type;
	}
	
    /**
     * {@inheritDoc}
     */
	public final ValueType serialize(OutputStream out) {
		ValueType code;
		// Both wrappers write straight to the same stream, so the bytes come out in call order.
		DataOutputStream dos = new DataOutputStream(out);
		Serializer serl = new Serializer(out);
		try {
			code = super.serialize(out);
			serl.writeObject(value);
			// Layout: base Setting fields, then the value object, then the type as a short.
			// deserialize must read in exactly this order.
			dos.writeShort(type);
		} catch (IOException ioe) {
			super.log.warn("error serializing Z7SettingValue", ioe);
			// Errors are returned as a code, not thrown. Bytes already written stay in the stream.
			code = ValueType.SERIALIZE_ERROR;
		}
		
		return code;
	}
    
    /**
     * {@inheritDoc}
     */
	public final ValueType deserialize(InputStream in) {
		ValueType code;
		DataInputStream dis = new DataInputStream(in);
		Serializer serl = new Serializer(in);
		try {
			// Reads in the order serialize wrote: base fields, value, type.
			code = super.deserialize(in);
			value = serl.readObject();
			// If reading fails partway, value may already be replaced while type still holds its
			// old value.
			type = dis.readShort();
		} catch (IOException ioe) {
			super.log.warn("error deserializing Z7SettingValue", ioe);
			code = ValueType.DESERIALIZE_ERROR;
		}
		return code;
	}	
}
