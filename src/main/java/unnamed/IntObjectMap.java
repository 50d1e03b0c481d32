/*
 * Stores objects under int keys in two parallel arrays kept in insertion order, so index i of keys
 * and values always describes one entry and only positions 0 to size-1 are live. Lookups, puts and
 * removals all go through the linear scan in indexOfKey, and put grows both arrays together by
 * doubling when they are full. The typed getters wrap get2 and fall back to a default or null when
 * the stored value has another type. copy and deepCopy build a new map sized to the current entry
 * count.
 */
package unnamed;

import java.util.Date;

public class IntObjectMap {
    /**
     * Parallel to values; only the first size slots hold live keys, and the rest hold zero or
     * leftover keys.
     */
    private int keys[];
    private Object values[];
    /**
     * Number of live entries, which is also the slot where put appends the next new key.
     */
    private int size;

    public IntObjectMap() {
        this(10);
    }

    /**
     * Capacities below 10 are raised to 10, so the arrays are never empty and doubling in put
     * always grows them; a request for 3 still allocates 10 slots.
     */
    public IntObjectMap(int capacity) {
        if( capacity < 10 )
            capacity = 10;

        keys = new int[capacity];
        values = new Object[capacity];
        size = 0;
    }

    /**
     * Sizes the new map to the source's entry count (still at least 10) and copies entries through
     * put; a null source gives an empty map.
     */
    public IntObjectMap(IntObjectMap createFrom) {
        this(createFrom == null ? 10 : createFrom.size);

        if( createFrom != null )
            putAll(createFrom);
    }

    /**
     * Nulls only the live value slots so the map stops referencing them; keys and array capacity
     * are left as they are.
     */
    public final void clear() {
        for( int i = 0; i < size; i++ )
            values[i] = null;

        size = 0;
    }

    public final int size() {
        return size;
    }

    /**
     * String values are wrapped in quotes while others use String.valueOf, so key 1 holding "a"
     * and key 2 holding null print as {1="a", 2=null}.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append( '{' );

        for (int i=0; i < size; i++) {
            if( i != 0 )
                b.append( ", " );

            b.append( Integer.toString( keys[i] ) );
            b.append( '=' );

            Object value = values[i];

            if( value instanceof String ) {
                b.append( '"' );
                b.append( (String)value );
                b.append( '"' );
            } else {
                b.append( String.valueOf(value) );
            }
        }

        b.append( '}' );
        return b.toString();
    }

    /**
     * Copies keys and value references, not the value objects, so both maps share any mutable
     * value; the new map's capacity is at least size, so both arraycopy calls fit.
     */
    public final Object copy() {
        IntObjectMap copy = new IntObjectMap( size );
        System.arraycopy(keys, 0, copy.keys, 0, size);
        System.arraycopy(values, 0, copy.values, 0, size);
        copy.size = size;
        return copy;
    }

    /**
     * Positions run from 0 to size-1; together with size() this lets callers walk the entries in
     * insertion order, which removeAt preserves.
     */
    public final int keyAt(int index) {
        return keys[index];
    }

    public final Object valueAt(int index) {
        return values[index];
    }

    /**
     * Shifts every later entry down by one to keep the live range contiguous and ordered; with
     * size 5 and index 1, baseMa is 3 and entries 2 to 4 move to 1 to 3.
     */
    public final Object removeAt(int index)
    {
        Object obj = values[index];
        int baseMa;

        if ((baseMa = size - index - 1) > 0) {
            System.arraycopy(keys, index+1, keys, index, baseMa);
            System.arraycopy(values, index+1, values, index, baseMa);
        }

        --size;
        // Clears the vacated last slot so the array no longer references the removed value.
        keys[size] = 0;
        values[size] = null;
        return obj;
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value; containsKey
     * tells the two apart.
     */
    public final Object get2(int i)
    {
        int index = indexOfKey(i);
        if (index == -1)
            return null;
        else
            return values[index];
    }

    public final boolean getBoolean(int i, boolean defval)
    {
        Object data = get2( i );
        if( data instanceof Boolean ) {
            return ((Boolean)data).booleanValue();
        }

        return defval;
    }

    /**
     * Short and Byte values are widened to int; any other type, including Long, yields defval.
     */
    public final int getInt(int i, int defval) {
        Object data = get2( i );
        if( data instanceof Integer ) {
            return ((Integer)data).intValue();
        } else if( data instanceof Short ) {
            return ((Short)data).shortValue();
        } else if( data instanceof Byte ) {
            return ((Byte)data).byteValue();
        }

        return defval;
    }

    /**
     * Integer values are not narrowed, so an Integer entry yields defval here.
     */
    public final short getShort(int i, short defval) {
        Object data = get2( i );
        if( data instanceof Short ) {
            return ((Short)data).shortValue();
        } else if( data instanceof Byte ) {
            return (short)(((Byte)data).byteValue());
        }

        return defval;
    }

    public final String getStringOr(int i, String defval) {
        Object data = get2( i );
        if( data instanceof String ) {
            return (String)data;
        }

        return defval;
    }

    public final String getString(int i) {
        return getStringOr(i, null);
    }

    public final Date getDate(int i) {
        Object data = get2(i);
        if( !(data instanceof Date) ) return null;

        return (Date) data;
    }

    public final byte[] getBytes(int i) {
        Object data = get2( i );
        if( !(data instanceof byte[]) ) return null;

        return (byte[])data;
    }

    public final ObjectList getList(int i) {
        Object o = get2(i);

        if(!(o instanceof ObjectList))
            return null;

        return (ObjectList) o;
    }

    public final IntObjectMap getMap(int i) {
        Object o = get2(i);
        if(!(o instanceof IntObjectMap))
            return null;
        else
            return (IntObjectMap) o;
    }

    public final ServiceException getStatus(int i) {
        Object o = get2( i );
        if(!(o instanceof ServiceException))
            return null;
        else
            return (ServiceException) o;
    }

    /**
     * Replaces the value in place when the key exists and returns the previous one; otherwise
     * appends and returns null. A null value is stored as a real entry.
     */
    public final Object put(int i, Object obj)
    {
        Object oldVal = null;
        int index = indexOfKey(i);

        if (index != -1) {
            oldVal = values[index];
            values[index] = obj;
        } else {
            // Both arrays grow together from size to size*2, for example from 10 to 20 on the
            // eleventh distinct key; because capacity is at least 10, the doubled length is never
            // zero.
            if ( size == keys.length ) {
                int newSize = size << 1;

                int x[] = new int[newSize];
                System.arraycopy(keys, 0, x, 0, size);
                keys = x;

                Object y[] = new Object[newSize];
                System.arraycopy(values, 0, y, 0, size);
                values = y;
            }

            keys[size] = i;
            values[size] = obj;
            size++;
        }

        return oldVal;
    }

    /**
     * Reads the source arrays directly and puts each entry, so keys already present are
     * overwritten with the source's value; m must not be null.
     */
    public final void putAll(IntObjectMap m)
    {
        int mapSize = m.size();
        for (int i = 0; i < mapSize; i++) {
            int key = m.keys[i];
            Object value = m.values[i];
            put(key, value);
        }

    }

    /**
     * Returns null for a missing key, otherwise the value removed by removeAt.
     */
    public final Object remove(int i)
    {
        int index = indexOfKey(i);
        if (index == -1)
            return null;
        else
            return removeAt(index);
    }

    public final boolean containsKey(int i)
    {
        return indexOfKey(i) != -1;
    }

    /**
     * Returns null rather than an empty array when there are no entries; otherwise a fresh array
     * of the keys in entry order.
     */
    public final int[] keyArray()
    {
        if( size == 0 ) return null;

        int intry[] = new int[size];
        System.arraycopy(keys, 0, intry, 0, size);
        return intry;
    }

    /**
     * Builds a new list on each call, holding the value references in entry order.
     */
    public final ObjectList valueList()
    {
        ObjectList list = new ObjectList();

        for( int i = 0; i < size; i++ )
            list.add(values[i]);

        return list;
    }

    /**
     * Null, String, Integer and Boolean values are reused as they are; every other value goes
     * through OrderedMap.deepClone, and the results are put into a new map in the same key order.
     */
    public final IntObjectMap deepCopy() {
        IntObjectMap pd = new IntObjectMap( size );

        for( int i = 0; i < size; i++ ) {
            int key = keys[i];
            Object value = values[i];
            Object copy = null;

            // immutable values are shared instead of cloned
            if ( (value == null || value instanceof String ||
                  value instanceof Integer || value instanceof Boolean)) {
                // immutable object, so safe
                copy = value;
            } else {
                copy = OrderedMap.deepClone(value);
            }

            pd.put(key, copy);
        }

        return pd;
    }

    /**
     * Linear scan over the live range, so each lookup costs time proportional to size; returns the
     * first matching index or -1.
     */
    private int indexOfKey(int i)
    {
        for (int j = 0; j < size; j++)
            if (i == keys[j])
                return j;

        return -1;
    }
}
