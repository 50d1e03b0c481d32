/*
 * Abstract payload with a type code, an equality test, and stream write and read that return
 * result codes.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Payload {

    public abstract short getType();

    public abstract boolean isEqualTo(Payload other);

    public abstract ValueType write(OutputStream stream);

    public abstract ValueType read(InputStream stream);
}
