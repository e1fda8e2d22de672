package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Scratch data for one layout pass; built fresh on each call.
 */
final class GridState {
    public short rows = 0;
    public short columns = 0;
    public short rowHeights[] = null;
    public short columnWidths[] = null;
    Hashtable sizes = null;
    Vector cells = null;

    GridState(GridLayout layout) {
    }
}
