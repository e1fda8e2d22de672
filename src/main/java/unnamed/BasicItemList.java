package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Item list backed by a plain hashtable; index access is not supported
 */
public final class BasicItemList implements ItemList {
    /**
     * table
     */
    private Hashtable table = new Hashtable();

    /**
     * clear
     */
    public final void clear() {
        table.clear();
    }

    /**
     * containsValue
     *
     * @param value The value
     *
     * @return The result
     */
    public final boolean containsValue(Object value) {
        // Hashtable.contains searches values, not keys.
        return table.contains(value);
    }

    /**
     * containsKey
     *
     * @param key The key
     *
     * @return The result
     */
    public final boolean containsKey(Object key) {
        // Hashtable rejects a null key with NullPointerException rather than returning false.
        return table.containsKey(key);
    }

    /**
     * get
     *
     * @param key The key
     *
     * @return The value
     */
    public final Object get(Object key) {
        // Gives null for a key that is absent, which callers cannot tell from a stored null;
        // Hashtable stores no null values anyway.
        return table.get(key);
    }

    /**
     * Not supported; prints a stack trace and returns null
     *
     * @param index The index
     *
     * @return null
     */
    public final Object getKey(int index) {
        try {
            // The exception exists only to print the caller's stack. Callers always get null.
            throw new Exception("SHashtable: \u9519\u8bef\u8c03\u7528public Object getKey(int index)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Not supported; prints a stack trace and returns null
     *
     * @param index The index
     *
     * @return null
     */
    public final Object getValue(int index) {
        try {
            // Same as getKey: the exception is caught at once, so callers always get null and only
            // see the trace on standard error.
            throw new Exception("SHashtable: \u9519\u8bef\u8c03\u7528public Object getValue(int index)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets all keys
     *
     * @return The array of keys
     */
    public final synchronized Object[] getKeys() {
        // Order follows the Hashtable, not insertion.
        Object[] keys = new Object[table.size()];
        Enumeration enumeration = table.keys();
        int i = 0;

        while (enumeration.hasMoreElements()) {
            keys[i] = enumeration.nextElement();
            i++;
        }

        return keys;
    }

    /**
     * Gets all values
     *
     * @return The array of values
     */
    public final synchronized Object[] getValues() {
        // An empty table gives a zero-length array, never null.
        Object[] values = new Object[table.size()];
        Enumeration enumeration = table.elements();
        int i = 0;

        while (enumeration.hasMoreElements()) {
            values[i] = enumeration.nextElement();
            i++;
        }

        return values;
    }

    /**
     * put
     *
     * @param key The key
     * @param value The value
     */
    public final void put(Object key, Object value) {
        // Hashtable throws NullPointerException for a null key or value; an existing key has its
        // value replaced.
        table.put(key, value);
    }

    /**
     * remove
     *
     * @param key The key
     */
    public final void remove(Object key) {
        // Removing a key that is not present does nothing.
        table.remove(key);
    }

    /**
     * Gets the number of items
     *
     * @return The number of items
     */
    public final int size() {
        return table.size();
    }
}
