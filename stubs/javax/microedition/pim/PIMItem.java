// Stands in for javax.microedition.pim.PIMItem of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
// Only the members the program calls.
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);

    void commit() throws PIMException;
}
