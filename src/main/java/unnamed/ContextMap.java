/*
 * Thin wrapper that passes get, put and remove to a public Hashtable and returns its results;
 * Hashtable rejects null keys and values.
 */
package unnamed;

import java.util.Hashtable;

public final class ContextMap {
	public Hashtable map;

	public ContextMap() {
		map = new Hashtable();
	}

	public final Object get(Object thread) {
		return map.get(thread);
	}

	public final Object put(Object thread, Object object) {
		return map.put(thread, object);
	}

	public final Object remove(Object thread) {
		return map.remove(thread);
	}
}
