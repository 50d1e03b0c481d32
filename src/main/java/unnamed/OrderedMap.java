/*
 * Maps keys to values in insertion order using two parallel arrays, where index i of keys and
 * values forms one entry. Keys are compared with equals in a linear scan, so get, put and remove
 * take time proportional to size. keyAt and valueAt read entries by position, and remove shifts
 * later entries down so the order is kept.
 */
package unnamed;

import java.util.Date;

public final class OrderedMap {
    private static LogViewer log = LogViewer.getDefault();
    /**
     * Entries occupy slots 0 to size-1 of this array and of values. Slots at and beyond size are
     * kept null.
     */
    private Object[] keys;
    private Object[] values;
    private int size;

    public OrderedMap() {
        this(10);
    }

    /**
     * A capacity below 10 is raised to 10, so new OrderedMap(3) still starts with 10 slots.
     */
    public OrderedMap(int maxItems) {
        if (maxItems < 10) {
            maxItems = 10;
        }

        this.keys = new Object[maxItems];
        this.values = new Object[maxItems];
        this.size = 0;
    }

    /**
     * Copies entries one by one through put, so the copy keeps the same order and shares the key
     * and value objects.
     */
    public OrderedMap(OrderedMap src) {
        this(src.size);

        OrderedMap srch = src;
        OrderedMap destm = this;
        int count = srch.size;

        for (int x = 0; x < count; x++) {
            destm.put(srch.keys[x], srch.values[x]);
        }
    }

    public final int size() {
        return this.size;
    }

    public final String toString() {
        StringBuffer debugStr = new StringBuffer();
        debugStr.append('{');

        for (int i = 0; i < this.size; i++) {
            if (i != 0) {
                debugStr.append(", ");
            }
            debugStr.append(String.valueOf(this.keys[i]));
            debugStr.append('=');
            Object val = this.values[i];
            // String values are quoted, so the string "1" and the Integer 1 print differently.
            if (val instanceof String) {
                debugStr.append('"');
                debugStr.append((String)val);
                debugStr.append('"');
            } else {
                debugStr.append(String.valueOf(val));
            }
        }
        
        debugStr.append('}');
        return debugStr.toString();
    }

    public final Object keyAt(int index) {
        return this.keys[index];
    }

    public final Object valueAt(int index) {
        return this.values[index];
    }

    public final Object get(Object key) {
        int index;
        if ((index = indexOf(key)) != -1) {
            return this.values[index];
        } else {
            return null;
        }
    }

    public final Object put(Object key, Object value) {
        int index;
        Object oldValue = null;
        // A null key is rejected here, while get, remove and containsKey treat it as absent.
        if (key == null) {
            throw new NullPointerException();
        }
        
        if ((index = indexOf(key)) != -1) {
            oldValue = this.values[index];
            this.values[index] = value;
        } else {
            // When the arrays are full, capacity doubles (for example 10 to 20) before the new
            // entry is appended at the end.
            if (this.size == this.keys.length) {
                int newLength = this.size << 1;
                Object[] newkeys = new Object[newLength];
                System.arraycopy(this.keys, 0, newkeys, 0, this.size);
                this.keys = newkeys;

                Object[] newvals = new Object[newLength];
                System.arraycopy(this.values, 0, newvals, 0, this.size);
                this.values = newvals;
            }
            this.keys[this.size] = key;
            this.values[this.size] = value;
            this.size++;
        }
        return oldValue;
    }

    public final Object remove(Object key) {
        int index;
        if ((index = indexOf(key)) == -1)
            return null;

        OrderedMap srcm = this;
        int removeIndex = index;
        Object retval = null;
        retval = srcm.values[removeIndex];
        int moved;
        // moved counts the entries after the removed one. Removing index 1 from a map of size 4
        // gives moved 2, shifting entries 2 and 3 down to 1 and 2.
        if ((moved = srcm.size - removeIndex - 1) > 0) {
            System.arraycopy(srcm.keys, removeIndex + 1, srcm.keys, removeIndex, moved);
            System.arraycopy(srcm.values, removeIndex + 1, srcm.values, removeIndex, moved);
        }
        srcm.size--;

        // Clearing the vacated last slot keeps every slot past size null.
        srcm.keys[srcm.size] = null;
        srcm.values[srcm.size] = null;
        return retval;
    }

    public final boolean containsKey(Object key) {
        if (indexOf(key) != -1) {
            return true;
        }
        return false;
    }

    public final ObjectList keyList() {
        ObjectList l = new ObjectList();

        for (int i = 0; i < this.size; i++) {
            l.add(this.keys[i]);
        }

        return l;
    }

    /**
     * Returns null, String, Boolean, numbers, Character and throwables other than ServiceException
     * as they are. Byte arrays, Dates and ServiceExceptions are copied, and ObjectList and
     * OrderedMap contents are rebuilt recursively. Any other type is logged with a stack trace and
     * yields null.
     */
    public static Object deepClone(Object o) {
        Object result;

        if (o == null) {
            result = o;
        } else if (o instanceof String) {
            result = o;
        } else if (o instanceof Boolean) {
            result = o;
        } else if (o instanceof Integer) {
            result = o;
        } else if (o instanceof ObjectList) {
            ObjectList vsrc = (ObjectList) o;
            int count = vsrc.size();
            ObjectList voun = new ObjectList(count);
            for (int i = 0; i < count; i++) {
                voun.add(deepClone(vsrc.get(i)));
            }
            
            result = voun;
        } else if (o instanceof OrderedMap) {
            OrderedMap src = (OrderedMap) o;
            OrderedMap destm = new OrderedMap(src.size);

            for (int i = 0; i < src.size; i++) {
                Object key = src.keys[i];
                if (!(key instanceof String)) {
                    // the clone is not used; the original key is kept
                    deepClone(key);
                }
                
                Object val = src.values[i];
                // Null, String, Integer and Boolean values are shared. Every other value is cloned
                // and becomes null if its type is unsupported.
                if ((val != null) && !(val instanceof String) && !(val instanceof Integer) && !(val instanceof Boolean)) {
                    val = deepClone(val);
                }
                
                destm.put(key, val);
            }
            result = destm;
        } else if (o instanceof IntObjectMap) {
            result = ((IntObjectMap)o).deepCopy();
        } else if (o instanceof byte[]) {
            byte[] s = (byte[])o;
            byte[] b = new byte[s.length];
            System.arraycopy(s, 0, b, 0, s.length);
            result = b;
        } else if (o instanceof Date) {
            Date d = new Date(((Date)o).getTime());
            result = d;
        } else if (o instanceof ServiceException) {
            ServiceException se = (ServiceException)o;
            ServiceException se2 = new ServiceException(se.code, se.result, se.description, se.cause);
            result = se2;
        } else if (o instanceof Throwable) {
            result = o;
        } else if ((o instanceof Short) || (o instanceof Byte) || (o instanceof Long) || (o instanceof Character)) {
            result = o;
        } else {
            log.error(new StringBuffer().append("deepClone not supported for: ").append(o.getClass().getName()).toString(), new Throwable());
            result = null;
        }

        return result;
    }

    /**
     * Returns the position of the matching key, or -1 for null or no match. put keeps keys unique,
     * so at most one slot can match.
     */
    private int indexOf(Object key) {
        if (key == null) {
            return -1;
        }

        for (int i = 0; i < this.size; i++) {
            if (key.equals(this.keys[i])) {
                return i;
            }
        }
        return -1;
    }
}
