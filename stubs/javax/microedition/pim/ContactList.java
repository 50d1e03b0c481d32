// Stands in for javax.microedition.pim.ContactList of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
// Only the members the program calls.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
