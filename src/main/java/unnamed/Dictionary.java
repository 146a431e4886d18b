/*
 * Declares a key-to-value store that can also be read by position through keyAt and valueAt, and
 * returned whole as arrays through keys and toArray.
 */
package unnamed;

public interface Dictionary {
    void clear();

    void put(Object key, Object value);

    void remove(Object key);

    Object valueAt(int index);

    Object keyAt(int index);

    int size();

    Object get(Object key);

    Object[] keys();

    Object[] toArray();

    boolean containsKey(Object key);

    boolean containsValue(Object value);
}
