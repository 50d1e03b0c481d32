package unnamed;

import java.io.IOException;

/**
 * Exception for mail-protocol problems.
 */
public final class MailException extends IOException {

    /**
     * As an IOException subclass, it is caught by ordinary I/O error handling.
     */
    public MailException() {
        super();
    }

    public MailException(final String msg) {
        super(msg);
    }
}
