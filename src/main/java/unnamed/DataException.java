/*
 * Checked exception holding a message, constructible only inside package unnamed.
 */
package unnamed;

public final class DataException extends Exception
{
    DataException(final String s) {
        super(s);
    }
}
