/*
 * A Setting that also carries a key object and a value object, written and read after the base
 * Setting fields on the same stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SettingLimits extends Setting {

    Object key = null;
    Object value = null;

    public SettingLimits() {
    }

    public SettingLimits(short type, int id, int flags, Object key, Object value) {
        super(type, id, flags);
        this.key = key;
        this.value = value;
    }

    public final Object getKey() {
        return key;
    }

    public final Object getValue() {
        return value;
    }

    /**
     * Key and value are written only when the base write returns a plain code, and an IOException
     * from them gives CODE_2_3. deserialize must read in this same order: base fields, then key,
     * then value.
     */
    public final ValueType serialize(OutputStream outputstream) {
        Serializer serializer = new Serializer(outputstream);
        ValueType valueType = null;
        try {
            if (ValueType.isPlain(valueType = super.serialize(outputstream))) {
                serializer.writeObject(key);
                serializer.writeObject(value);
            }
        } catch (IOException ioexception) {
            super.log.warn("error serializing Z7SettingLimits", ioexception);
            valueType = ValueType.CODE_2_3;
        }
        return valueType;
    }

    public final ValueType deserialize(InputStream inputstream) {
        Serializer serializer = new Serializer(inputstream);
        ValueType valueType = null;
        try {
            // On an IOException the result is CODE_2_4, and key may already be replaced while
            // value is not.
            if (ValueType.isPlain(valueType = super.deserialize(inputstream))) {
                key = serializer.readObject();
                value = serializer.readObject();
            }
        } catch (IOException ioexception) {
            super.log.warn("error serializing Z7SettingLimits", ioexception);
            valueType = ValueType.CODE_2_4;
        }
        return valueType;
    }
}
