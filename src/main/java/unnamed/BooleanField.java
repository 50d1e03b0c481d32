/*
 * Holds one boolean and moves it through a stream as a single byte, reporting the outcome as a
 * ValueType code instead of throwing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BooleanField {
    public boolean value = true;

    public BooleanField(boolean value)
    {
        this.value = value;
    }

    public BooleanField(int value)
    {
        // Only 1 maps to true here, while readFrom treats any nonzero byte as true.
        this.value = value == 1;
    }

    public final ValueType readFrom(InputStream stream)
    {
        try {
            int b = stream.read();
            // read returns -1 at end of stream; that and an IOException both give CODE_2_4 and
            // leave value unchanged.
            if (b < 0) {
                return ValueType.CODE_2_4;
            }
            this.value = b != 0;
            return ValueType.NULL_CODE;
        } catch (IOException e) {
            return ValueType.CODE_2_4;
        }
    }

    public final ValueType writeTo(OutputStream stream)
    {
        try {
            stream.write(this.value?1:0);
            return ValueType.NULL_CODE;
        } catch (IOException e) {
            return ValueType.CODE_2_3;
        }
    }

    public final boolean equalsValue(BooleanField other)
    {
        return other != null?(other.value == this.value?true:false):false;
    }

    public final int hashCode()
    {
        return this.value?1:0;
    }
}
