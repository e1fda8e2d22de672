package unnamed;

/**
 * Key/value collection
 */
public interface ItemList {
    /**
     * clear
     */
    public void clear();

    /**
     * put
     *
     * @param key The key
     * @param value The value
     */
    public void put(Object key, Object value);

    /**
     * remove
     *
     * @param key The key
     */
    public void remove(Object key);

    /**
     * Gets a key by index
     *
     * @param index The index
     *
     * @return The key
     */
    public Object getKey(int index);

    /**
     * Gets a value by index
     *
     * @param index The index
     *
     * @return The value
     */
    public Object getValue(int index);

    /**
     * Gets the number of items
     *
     * @return The number of items
     */
    public int size();

    /**
     * get
     *
     * @param key The key
     *
     * @return The value
     */
    public Object get(Object key);

    /**
     * Gets all keys
     *
     * @return The array of keys
     */
    public Object[] getKeys();

    /**
     * Gets all values
     *
     * @return The array of values
     */
    public Object[] getValues();

    /**
     * containsValue
     *
     * @param value The value
     *
     * @return The result
     */
    public boolean containsValue(Object value);

    /**
     * containsKey
     *
     * @param key The key
     *
     * @return The result
     */
    public boolean containsKey(Object key);
}
