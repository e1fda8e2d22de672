/*
 * Scratch result of one grid pass: counts, row heights, column widths, preferred sizes, cell
 * table.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class GridState {
    public short rows = 0;
    public short columns = 0;
    public short rowHeights[] = new short[0];
    public short columnWidths[] = new short[0];
    Hashtable sizes = null;
    Vector cells = null;

    GridState(GridLayout layout) {
    }
}
