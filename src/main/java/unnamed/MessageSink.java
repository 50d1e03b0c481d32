package unnamed;

/**
 * Identifies the sender of an account's sync packages; passed along with the items it validates.
 */
public class MessageSink
{
}
