package unnamed;

// Hands out sequential ids, starting at 1 (0 means "none" to some callers)
public final class IdGenerator {
    private int last;

    public synchronized int next() {
        // Past Integer.MAX_VALUE the increment wraps negative and the count restarts at 1, so 0
        // and negatives are never returned.
        if (++last < 0)
            last = 1;
        return last;
    }
}
