/*
 * Declares two lookups that return a ValueType from a value, short key and IntObjectMap table.
 */
package unnamed;

public interface RequestHandler {
    public ValueType resolve(CompositeId id, byte type, Object value, short key, IntObjectMap table);

    public ValueType resolveDefault(Object value, short key, IntObjectMap table);
}
