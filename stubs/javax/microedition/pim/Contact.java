// Stands in for javax.microedition.pim.Contact of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
// Only the constants the program uses, with their JSR-75 values.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int EMAIL = 103;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;
    int ATTR_WORK = 512;
}
