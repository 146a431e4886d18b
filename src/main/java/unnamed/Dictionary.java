package unnamed;

/**
 * A key-value store that can also be accessed by index.
 */
public interface Dictionary {
    void clear();

    void put(Object key, Object value);

    void remove(Object key);

    Object valueAt(int index);

    Object keyAt(int index);

    int size();

    Object find(Object key);

    Object[] keys();

    Object[] values();

    boolean containsKey(Object key);

    boolean containsValue(Object value);
}
