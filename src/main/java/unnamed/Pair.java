package unnamed;

/**
 * Plain holder; equals is not overridden, so comparison is by identity.
 */
final class Pair {

    // Integer key
    int first;
    // Long value
    long second;

    public Pair(int key, long value) {
        first = key;
        second = value;
    }
}
