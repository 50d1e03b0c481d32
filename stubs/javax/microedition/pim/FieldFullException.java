// Stands in for javax.microedition.pim.FieldFullException of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {
    public FieldFullException() {
    }

    public FieldFullException(String message) {
        super(message);
    }
}
