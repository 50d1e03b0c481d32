package unnamed;

/**
 * Adds nothing to Collection; it serves only as a type.
 */
public interface PacketHandler extends Collection {
}
