package unnamed;

import java.util.Hashtable;

/**
 * A Hashtable of text values that accepts null: a null value is stored as "", so a placeholder
 * filled from a missing property prints nothing.
 */
public final class StringMap extends Hashtable {
   public Object put(Object key, Object value) {
      return super.put(key, value == null ? "" : value);
   }
}
