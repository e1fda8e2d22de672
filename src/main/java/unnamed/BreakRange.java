package unnamed;

/**
 * A breakpoint: a function key ((module << 12) + function) and the pc range [start, end) within
 * it, compared by all three; equals is overridden without hashCode.
 */
final class BreakRange {
    int key;
    int start;
    int end;

    private BreakRange () {
        key = 0;
        start = 0;
        end = 0;
    }

    public boolean equals (Object other) {
        if (other == null || !(other instanceof BreakRange)) {
            return false;
        }

        BreakRange range = (BreakRange)other;
        if (start != range.start || end != range.end || key != range.key) {
            return false;
        }

        return true;
    }
}
