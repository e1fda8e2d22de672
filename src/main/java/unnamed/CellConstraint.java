package unnamed;

/**
 * Cell, span and insets of one child in a GridLayout; kept in GridLayout.cells by node.
 */
final class CellConstraint {
    public short col;
    public short row;
    public short colSpan;
    public short rowSpan;
    public short left;
    public short right;
    public short top;
    public short bottom;

    /**
     * All eight values are stored as given; spans and insets are not range-checked here.
     */
    CellConstraint(GridLayout layout, short col, short row, short colSpan, short rowSpan, short left, short right, short top, short bottom) {
        this.col = col;
        this.row = row;
        this.colSpan = colSpan;
        this.rowSpan = rowSpan;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
