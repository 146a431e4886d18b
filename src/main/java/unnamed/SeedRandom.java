/*
 * Produces pseudo-random ints from a seed, taken from the current time when none is given.
 */
package unnamed;

// 48-bit linear congruential generator with the same constants as java.util.Random
public final class SeedRandom {
    private long seed;

    public SeedRandom() {
        this(System.currentTimeMillis());
    }

    public SeedRandom(long seed) {
        setSeed(seed);
    }

    private synchronized void setSeed(long seed) {
        // XOR scrambles the seed, and the mask keeps the low 48 bits of state.
        this.seed = (seed ^ 0x5DEECE66DL) & 0xFFFFFFFFFFFFL;
    }

    private synchronized int next(int bits) {
        long next = seed * 0x5DEECE66DL + 0xBL & 0xFFFFFFFFFFFFL;
        this.seed = next;
        // Returns the top bits of the 48-bit state.
        return (int) (next >>> 48 - bits);
    }

    public final int nextInt() {
        return next(32);
    }

    public final int nextBounded(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }

        // A power-of-two n scales next(31) directly; e.g. n = 8 yields its top 3 bits.
        if ((n & -n) == n) {
            return (int) ((long) n * (long) next(31) >> 31);
        }

        int bits;
        int mod;
        do {
            bits = next(31);
            mod = bits % n;
        } while (bits - mod + (n - 1) < 0);
        return mod;
    }
}
