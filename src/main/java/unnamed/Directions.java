/*
 * Public constant tables of x and y offsets, read directly by index; the class has no methods, so
 * callers must know each table's layout.
 */
package unnamed;

public final class Directions {
    public static final int[] dirDx = {0, -1, -1, 0, 1, 0, 0, 1};
    public static final int[] dirDy = {0, 1, 1, 0, -1, 0, 0, -1};
    public static final int[] cornerDx = {1, -1, -1, -1, 1, 1, -1, 1};
    public static final int[] cornerDy = {-1, -1, -1, 1, 1, -1, 1, 1};
    /**
     * Taken two at a time, the 50 entries give 25 distinct points on a 30-step grid from 0 to 120,
     * filling outward square by square.
     */
    public static final int[] gridOffsets = {0, 0, 30, 0, 60, 0, 0, 30, 30, 30, 60, 30, 0, 60, 30, 60, 60, 60, 90, 0, 90, 30, 90, 60, 0, 90, 30, 90, 60, 90, 90, 90, 120, 0, 120, 30, 120, 60, 120, 90, 0, 120, 30, 120, 60, 120, 90, 120, 120, 120};
    public static final int[] neighborOffsets = {0, 1, 0, -1, 1, 0, -1, 0, -1, 0, 1, 0, 0, -1, 0, 1};
}
