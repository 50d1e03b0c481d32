// Stands in for javax.microedition.pim.PIMException of JSR-75 (PIM API), which MicroEmulator 2.0.4 does not ship.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
