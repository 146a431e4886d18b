package unnamed;

import java.util.Vector;

// Dictionary that keeps its entries in insertion order and can be read by index
public final class Buffer implements Dictionary {

    /**
     * names and items stay parallel and of equal length; every change touches both at the same
     * index.
     */
    private Vector names = new Vector();
    // the values, in the order of their keys
    public Vector items = new Vector();

    public final void clear() {
        names.removeAllElements();
        items.removeAllElements();
    }

    // A new key goes to the end; a known key keeps its place and takes the new value
    public final void put(Object key, Object value) {
        // Keys are found by a linear equals search, so each call grows slower with size.
        int i = names.indexOf(key);
        if (i < 0) {
            names.addElement(key);
            items.addElement(value);
        } else {
            items.setElementAt(value, i);
        }
    }

    public final void remove(Object key) {
        int i = names.indexOf(key);
        if (i >= 0) {
            // Later entries shift down one place, which changes the indexes keyAt and valueAt use.
            names.removeElementAt(i);
            items.removeElementAt(i);
        }
    }

    public final Object valueAt(int index) {
        return items.elementAt(index);
    }

    public final Object keyAt(int index) {
        return names.elementAt(index);
    }

    public final int size() {
        return items.size();
    }

    public final Object get(Object key) {
        int i = names.indexOf(key);
        // This gives null both for an absent key and for a key stored with a null value.
        return i < 0 ? null : items.elementAt(i);
    }

    public final Object[] keys() {
        Object[] a = new Object[names.size()];
        // The result is a copy: changing it leaves the dictionary as it is.
        names.copyInto(a);
        return a;
    }

    public final Object[] toArray() {
        Object[] a = new Object[items.size()];
        items.copyInto(a);
        return a;
    }

    public final boolean containsKey(Object key) {
        return names.contains(key);
    }

    public final boolean containsValue(Object value) {
        return items.contains(value);
    }
}
