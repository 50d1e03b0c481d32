// Stands in for javax.microedition.pim.PIMList of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
// Only the members the program calls.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    boolean isSupportedField(int field);

    int stringArraySize(int stringArrayField);

    Enumeration items() throws PIMException;

    void close() throws PIMException;
}
