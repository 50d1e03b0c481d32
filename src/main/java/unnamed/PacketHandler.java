package unnamed;

/**
 * Adds nothing to Transport; it serves only as a type.
 */
public interface PacketHandler extends Transport {
}
