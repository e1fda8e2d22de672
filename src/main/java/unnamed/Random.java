package unnamed;

/**
 * Random number generator (48-bit linear congruential)
 */
public final class Random {
    /**
     * Current 48-bit generator state
     */
    private long seed;

    /**
     * Creates a generator seeded with the current time
     */
    public Random() {
        this(System.currentTimeMillis());
    }

    /**
     * Creates a new generator
     * @param seed The initial seed
     */
    public Random(long seed) {
        setSeed(seed);
    }

    /**
     * Sets the seed for this pseudorandom number generator.
     *
     * @param seed the initial seed
     */
    private synchronized void setSeed(long seed) {
        // Uses the same multiplier and increment as java.util.Random and keeps only the low 48
        // bits.
        this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    /**
     * Advances the state and returns the requested number of high bits.
     *
     * @param bits random bits
     * @return the next pseudorandom value from this random number
     *  generator's sequence
     */
    private synchronized int next(int bits) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        // Returns the top bits of the state, because the low bits of an LCG have short periods.
        return (int)(seed >>> (48 - bits));
    }

    /**
     * Returns the next pseudorandom int.
     *
     * @return a pseudorandom int
     */
    public final int nextInt() {
        return next(32);
    }

    /**
     * Returns a pseudorandom int between 0 (inclusive) and n (exclusive).
     *
     * @param n the bound, must be positive
     *
     * @return a pseudorandom int in [0, n)
     */
    public final int nextInt(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("n must be positive");

        // For a power of two the top bits are scaled directly. Example: n = 8 uses the top 3 bits.
        if ((n & -n) == n)  // i.e., n is a power of 2
            return (int)((n * (long)next(31)) >> 31);

        int bits, val;

        do {
            bits = next(31);
            val = bits % n;
        } while (bits - val + (n-1) < 0);
        return val;
    }
}
