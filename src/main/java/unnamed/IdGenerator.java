/*
 * Hands out increasing int ids starting at 1; the method is synchronized so concurrent callers get
 * distinct values.
 */
package unnamed;

public final class IdGenerator {
    private int counter = 1;

    public final synchronized int next() {
        return this.counter++;
    }
}
