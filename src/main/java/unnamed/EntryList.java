package unnamed;

import java.util.Hashtable;

/**
 * Dictionary that keeps its keys in insertion order
 */
public final class EntryList implements ItemList {
    /**
     * Values by key
     */
    private Hashtable valueMap = new Hashtable();

    /**
     * Index of the key
     */
    private Hashtable indexMap = new Hashtable();

    /**
     * Keys
     */
    public SnapshotVector keys = new SnapshotVector(this);

    /**
     * Values
     */
    private SnapshotVector values = new SnapshotVector(this);

    /**
     * Cached array of keys
     */
    private Object[] cachedKeys;

    /**
     * Cached array of values
     */
    private Object[] cachedValues;

    /**
     * Clear
     */
    public final synchronized void clear() {
        valueMap.clear();
        indexMap.clear();
        keys.removeAllElements();
        values.removeAllElements();
        cachedKeys = null;
        cachedValues = null;
    }

    /**
     * Add an item, replacing any item with the same key
     *
     * @param key The key
     * @param value The value
     */
    public final synchronized void put(Object key, Object value) {
        // Removing first moves a re-put key to the end and keeps each key at one index only.
        remove(key);
        keys.addElement(key);
        values.addElement(value);
        // The stored index must always match the key's position in keys.
        indexMap.put(key, new Integer(keys.size() - 1));
        valueMap.put(key, value);
        cachedKeys = null;
        cachedValues = null;
    }

    /**
     * Remove an item
     *
     * @param key The key
     */
    public final synchronized void remove(Object key) {
        Integer index;

        if ((index = (Integer)indexMap.get(key)) != null) {
            // Later keys shift down by one, so their stored indexes are rewritten below. Example:
            // keys a,b,c with a removed leave b:0 and c:1.
            keys.removeElementAt(index);
            values.removeElementAt(index);
            valueMap.remove(key);
            indexMap.remove(key);
            for (int i = index; i < keys.size(); i++) {
                indexMap.put(keys.elementAt(i), new Integer(i));
            }
        }
        // The caches are dropped even when the key was absent.
        cachedKeys = null;
        cachedValues = null;
    }

    /**
     * Gets a key by index
     *
     * @param index The index
     *
     * @return The key
     */
    public final Object getKey(int index) {
        return keys.elementAt(index);
    }

    /**
     * Gets a value by index
     *
     * @param index The index
     *
     * @return The value
     */
    public final Object getValue(int index) {
        return values.elementAt(index);
    }

    /**
     * Gets the number of items
     *
     * @return The number of items
     */
    public final int size() {
        return keys.size();
    }

    /**
     * Gets the value for the specified key
     *
     * @param key The key
     *
     * @return The value
     */
    public final Object get(Object key) {
        return valueMap.get(key);
    }

    /**
     * Gets all data of keys
     *
     * @return The array of keys
     */
    public final synchronized Object[] getKeys() {
        if (cachedKeys == null) {
            // The same array is returned until the next change. Writing into it alters what later
            // callers see.
            cachedKeys = keys.copyElements();
        }
        return cachedKeys;
    }

    /**
     * Gets all data of values
     *
     * @return The array of values
     */
    public final synchronized Object[] getValues() {
        if (cachedValues == null) {
            cachedValues = values.copyElements();
        }
        return cachedValues;
    }

    /**
     * Checks if the dictionary contains the specified value
     *
     * @param value The value
     *
     * @return The result
     */
    public final boolean containsValue(Object value) {
        // Hashtable.contains compares values, not keys.
        return valueMap.contains(value);
    }

    /**
     * Checks if the dictionary contains a specific key
     *
     * @param key The key
     *
     * @return The result
     */
    public final boolean containsKey(Object key) {
        return valueMap.containsKey(key);
    }
}
