package unnamed;

/**
 * Value compared by row, column and depth; equals is overridden without hashCode.
 */
final class BreakRange {
    int depth;
    int row;
    int column;

    private BreakRange () {
        depth = 0;
        row = 0;
        column = 0;
    }

    public boolean equals (Object other) {
        if (other == null || !(other instanceof BreakRange)) {
            return false;
        }

        BreakRange range = (BreakRange)other;
        if (row != range.row || column != range.column || depth != range.depth) {
            return false;
        }

        return true;
    }
}
