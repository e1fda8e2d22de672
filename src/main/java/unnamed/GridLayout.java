/*
 * Arranges the host's children in a table of cells. A node with a CellConstraint in cells covers
 * cells from its origin over its spans, and other nodes fill the next empty cells row by row.
 * layout and preferredSize each build a fresh GridState, fill its table with assignCells and then
 * its sizes with measureCells, so nothing carries over between calls; describe needs only the
 * table. layout then walks the table, placing each node once from its origin cell and shrinking it
 * where it overflows the cells it spans.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class GridLayout extends Layout {
    /**
     * Maps a Node to its CellConstraint; a node with no entry gets a 1 by 1 cell with zero insets
     * wherever the free-cell scan puts it.
     */
    public Hashtable cells = new Hashtable();
    /**
     * Configured grid size; zero means assignCells derives that count from the number of children.
     */
    public int columns;
    public int rows;

    public GridLayout() {
        this.columns = 0;
        this.rows = 0;
    }

    public GridLayout(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public final void layout(LayoutHost container) {
        container.getLeftMargin();
        container.getRightMargin();
        container.getTopMargin();
        container.getBottomMargin();
        container.getLeftPadding();
        container.getBottomPadding();
        container.getRightPadding();
        container.getTopPadding();
        // The frame is shared static state; it is read after this call to offset every child, so
        // setFrame must run before any placement.
        container.setFrame(Node.tmpRect);
        GridState gridstate = new GridState(this);
        assignCells(gridstate, container);
        measureCells(gridstate, container);
        int offsetTop = 0;
        if(0 < Node.tmpRect.top)
            offsetTop = Node.tmpRect.top;
        int offsetLeft = 0;
        if(0 < Node.tmpRect.left)
            offsetLeft = Node.tmpRect.left;
        int y = 0;
        for(int row = 0; row < gridstate.rows; row++) {
            int x = 0;
            Vector rowCells = (Vector)gridstate.cells.elementAt(row);
            for(int col = 0; col < gridstate.columns; col++) {
                Vector cell = (Vector)rowCells.elementAt(col);
                for(int n = 0; n < cell.size(); n++) {
                    Node node = (Node)cell.elementAt(n);
                    CellConstraint constraint;
                    // The default constraint takes the current cell as origin, so an unconstrained
                    // node always passes the origin check below.
                    if((constraint = cellOf(node)) == null)
                        constraint = new CellConstraint(this, (short)col, (short)row, (short)1, (short)1, (short)0, (short)0, (short)0, (short)0);
                    // a spanning node is placed only from its origin cell
                    if(constraint.col != col || constraint.row != row)
                        continue;
                    int cellWidth = 0;
                    int cellHeight = 0;
                    // A span's width is its columns' widths plus one margin between each
                    // neighbouring pair, so columns of 30 and 20 with margin 2 give 52; height is
                    // built the same way from row heights and spacing.
                    for(int c = col; c < col + constraint.colSpan; c++) {
                        if(c > col)
                            cellWidth += getMargin();
                        cellWidth += gridstate.columnWidths[c];
                    }

                    for(int r = row; r < row + constraint.rowSpan; r++) {
                        if(r > row)
                            cellHeight += spacing;
                        cellHeight += gridstate.rowHeights[r];
                    }

                    Size size;
                    int overflowX;
                    // Shrinks the node's stored preferred Size by the amount its width plus left
                    // and right insets exceeds the cell, then clamps at zero: a 52 cell, preferred
                    // width 60 and insets 2 and 2 give an overflow of -12 and a width of 48. The
                    // Size held in gridstate.sizes is changed in place.
                    if((overflowX = cellWidth - ((size = (Size)gridstate.sizes.get(node)).width + constraint.left + constraint.right)) < 0)
                        size.width += overflowX;
                    if(size.width < 0)
                        size.width = 0;
                    int overflowY;
                    if((overflowY = cellHeight - (size.height + constraint.top + constraint.bottom)) < 0)
                        size.height += overflowY;
                    if(size.height < 0)
                        size.height = 0;
                    // Subtracting the frame after adding the clamped offset cancels positive
                    // insets and leaves negative ones as a shift.
                    node.setBounds(x + offsetLeft + constraint.left - Node.tmpRect.left, y + offsetTop + constraint.top - Node.tmpRect.top, size.width, size.height);
                }

                // x and y advance after every cell, empty or not, by column width plus margin or
                // row height plus spacing, matching the totals preferredSize reports.
                x += gridstate.columnWidths[col] + getMargin();
            }

            y += gridstate.rowHeights[row] + spacing;
        }

    }

    /**
     * Totals all row heights and column widths and adds the host's state entries 15 to 22. It then
     * adds one spacing between each pair of rows and one margin between each pair of columns, so 3
     * rows and 2 columns with both at 2 add 4 to height and 2 to width.
     */
    public final Size preferredSize(LayoutHost container) {
        GridState gridstate = new GridState(this);
        assignCells(gridstate, container);
        measureCells(gridstate, container);
        Size size = new Size();
        for(int i = 0; i < gridstate.rowHeights.length; i++)
            size.height += gridstate.rowHeights[i];
        for(int i = 0; i < gridstate.columnWidths.length; i++)
            size.width += gridstate.columnWidths[i];
        size.width += container.state[19] + container.state[20] + container.state[15] + container.state[17];
        size.height += container.state[21] + container.state[22] + container.state[16] + container.state[18];
        for(int i = 0; i < gridstate.rows; i++)
            if(i > 0)
                size.height += spacing;

        for(int i = 0; i < gridstate.columns; i++)
            if(i > 0)
                size.width += margin;

        return size;
    }

    private CellConstraint cellOf(Node node) {
        return (CellConstraint)cells.get(node);
    }

    /**
     * Builds the cell table as a Vector of rows, each a Vector of cells, each a Vector of the
     * nodes covering that cell, and stores it in gridstate with the final row and column counts.
     */
    private void assignCells(GridState gridstate, LayoutHost container) {
        int count;
        // With no children the grid keeps its configured size, and the table below has only
        // empty cells.
        if((count = container.getChildCount()) == 0) {
            gridstate.rows = (short)rows;
            gridstate.columns = (short)columns;
            gridstate.cells = null;
        }
        // The block above does not return, so with no children the code below still runs with a
        // count of zero and overwrites all three fields.
        int rowCount = rows;
        int columnCount = columns;
        // For a side s from Geometry.isqrt, rows grow one at a time past s until s columns by that
        // many rows hold every child.
        if(rowCount == 0 && columnCount == 0) {
            // start from a square grid and add rows until every child fits
            int side = (int)Geometry.isqrt(count);
            columnCount = side;
            rowCount = side;
            if(side * rowCount < count)
                for(; rowCount * columnCount < count; rowCount++);
        } else if(rowCount == 0) {
            // With only one dimension fixed, the other is the child count divided by it and
            // rounded up, so 7 children in 3 columns need 3 rows.
            rowCount = count % columnCount != 0 ? count / columnCount + 1 : count / columnCount;
        } else if(columnCount == 0)
            columnCount = count % rowCount != 0 ? count / rowCount + 1 : count / rowCount;
        // Constrained children go into every cell their spans cover, with rows and row vectors
        // grown as needed; overlapping constraints leave several nodes in one cell.
        Vector vector = new Vector(4);
        for(int i = 0; i < count; i++) {
            Node child = container.getChild(i);
            CellConstraint constraint;
            if((constraint = cellOf(child)) == null)
                continue;
            int rowEnd = constraint.row + constraint.rowSpan;
            int colEnd = constraint.col + constraint.colSpan;
            ensureSize(vector, rowEnd);
            for(int r = constraint.row; r < rowEnd; r++) {
                Vector rowCells;
                ensureSize(rowCells = (Vector)vector.elementAt(r), colEnd);
                for(int c = constraint.col; c < colEnd; c++) {
                    Vector cell;
                    (cell = (Vector)rowCells.elementAt(c)).addElement(child);
                }

            }

        }

        // children without a constraint fill the next free cells row by row
        int column = 0;
        int row = 0;
        // column and row persist across children, so each scan resumes after the last filled cell
        // and skips cells taken by constraints. With 3 columns and a constraint holding row 0
        // column 1, three free children land at (0,0), (0,2) and (1,0).
        for(int i = 0; i < count; i++) {
            Node child = container.getChild(i);
            if(cellOf(child) != null)
                continue;
            boolean placed = false;
            while(!placed) {
                ensureSize(vector, row + 1);
                Vector rowCells;
                ensureSize(rowCells = (Vector)vector.elementAt(row), columnCount);
                for(; column < columnCount; column++) {
                    Vector cell;
                    if((cell = (Vector)rowCells.elementAt(column)).size() == 0) {
                        cell.addElement(child);
                        placed = true;
                        column++;
                        break;
                    }
                }
                // Reached both when the row had no empty cell and when the child took the row's
                // last cell, since column was incremented past it; either way the scan moves to
                // the start of the next row.
                if(column == columnCount) {
                    column = 0;
                    row++;
                }
            }

        }

        // Pads the table to at least rowCount by columnCount so later loops can index every cell;
        // rows added beyond rowCount are counted and padded too.
        if(vector.size() < rowCount)
            ensureSize(vector, rowCount);
        // rowCount becomes the table's real height, which exceeds the computed one when spans or
        // free-cell overflow added rows.
        rowCount = vector.size();
        for(int i = 0; i < rowCount; i++) {
            Vector rowCells;
            if((rowCells = (Vector)vector.elementAt(i)).size() < columnCount)
                ensureSize(rowCells, columnCount);
        }

        gridstate.rows = (short)rowCount;
        gridstate.columns = (short)columnCount;
        gridstate.cells = vector;
    }

    /**
     * Fetches each child's preferred size once into the table that layout later resizes. It then
     * sets each column's width and each row's height to the largest need among the nodes in its
     * cells. The arrays start at zero, so an empty row or column keeps zero size.
     */
    private void measureCells(GridState gridstate, LayoutHost container) {
        int count = container.getChildCount();
        Hashtable hashtable = new Hashtable();
        for(int j = 0; j < count; j++) {
            Node child = container.getChild(j);
            Size preferred = child.getPreferredSize();
            hashtable.put(child, preferred);
        }

        short rowHeights[] = new short[gridstate.rows];
        short columnWidths[] = new short[gridstate.columns];
        int insetX = 0;
        int insetY = 0;
        for(int row = 0; row < gridstate.rows; row++) {
            for(int col = 0; col < gridstate.columns; col++) {
                Vector rowCells = (Vector)gridstate.cells.elementAt(row);
                Vector cell = (Vector)rowCells.elementAt(col);
                int cellCount = cell.size();
                for(int n = 0; n < cellCount; n++) {
                    Node node = (Node)cell.elementAt(n);
                    Size size = (Size)hashtable.get(node);
                    CellConstraint constraint;
                    // Reset for each node so an unconstrained node does not take the previous
                    // node's insets.
                    insetX = insetY = 0;
                    if((constraint = cellOf(node)) != null) {
                        insetX = constraint.left + constraint.right;
                        insetY = constraint.top + constraint.bottom;
                    }
                    int width = size.width + insetX;
                    int height = size.height + insetY;
                    if(constraint != null) {
                        // A spanning node's need is split evenly with integer division, and cells
                        // other than its origin give up one margin or spacing. Width 50 plus
                        // insets 4 over 2 columns needs 27 in the origin column and 25 in the
                        // next.
                        width /= constraint.colSpan;
                        height /= constraint.rowSpan;
                        if(constraint.col != col || constraint.row != row) {
                            width -= getMargin();
                            height -= spacing;
                        }
                    }
                    if(width > columnWidths[col])
                        columnWidths[col] = (short)width;
                    if(height > rowHeights[row])
                        rowHeights[row] = (short)height;
                }

            }

            // Assigned inside the row loop, so with zero rows GridState's empty arrays stay.
            gridstate.sizes = hashtable;
            gridstate.columnWidths = columnWidths;
            gridstate.rowHeights = rowHeights;
        }

    }

    /**
     * Appends empty Vectors until the vector holds size elements; it never shrinks and ignores
     * null.
     */
    private static void ensureSize(Vector vector, int size) {
        if(vector == null)
            return;
        if(vector.size() < size) {
            int from = vector.size();
            vector.ensureCapacity(size);
            for(int i = from; i < size; i++)
                vector.addElement(new Vector());

        }
    }

    public final void remove(Node node) {
    }

    /**
     * Returns null for no children or an empty grid. Otherwise it returns 3, the child count,
     * rows, columns and a cell array holding a node's state at row * columns + col, so row 1
     * column 2 of a 3-column grid is index 5. A spanning node fills each cell it covers, and in a
     * shared cell the last node wins.
     */
    public final Object[] describe(LayoutHost container) {
        int count = container.getChildCount();
        if(count <= 0)
            return null;
        GridState gridstate = new GridState(this);
        assignCells(gridstate, container);
        if(gridstate.rows <= 0 || gridstate.columns <= 0)
            return null;
        int cellCount = gridstate.rows * gridstate.columns;
        Object description[] = new Object[5];
        description[0] = new Integer(3);
        description[1] = new Integer(count);
        description[2] = new Integer(gridstate.rows);
        description[3] = new Integer(gridstate.columns);
        Object cellData[] = new Object[cellCount];
        description[4] = cellData;
        for(int k = 0; k < cellData.length; k++)
            cellData[k] = null;

        for(int row = 0; row < gridstate.rows; row++) {
            Vector rowCells = (Vector)gridstate.cells.elementAt(row);
            for(int col = 0; col < gridstate.columns; col++) {
                Vector cell = (Vector)rowCells.elementAt(col);
                int size = cell.size();
                for(int n = 0; n < size; n++) {
                    Node node = (Node)cell.elementAt(n);
                    cellData[row * gridstate.columns + col] = node.state;
                }

            }

        }

        return description;
    }
}
