/*
 * Adds to a TileSet a table of one type and one weight per frame, read from the end of the same
 * data. buildGroups lists frame numbers by type 0 to 9. pick then uses slotTable to turn a 4-bit
 * corner mask into a weighted random frame, falling back to a second group and then to group 0.
 * buildGroups must run before pick.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TerrainData extends TileSet {

    private short[] types;
    private short[] weights;
    public int[][] groupsByType;

    public TerrainData(byte[] data) throws IOException {
        super(data);
        int x = getFrameCount();
        // The table fills the last 4 bytes per frame; for example, 3 frames read the last 12 bytes
        // as type/weight short pairs.
        ByteArrayInputStream stream = new ByteArrayInputStream(data, data.length - 4 * x, 4 * x);
        DataInputStream in = new DataInputStream(stream);
        types = new short[x];
        weights = new short[x];
        for (int i = 0; i < x; i++) {
            types[i] = in.readShort();
            weights[i] = in.readShort();
        }
    }

    public final void buildGroups() {
        int numTiles;
        // Types outside 0 to 9 are left out of every group.
        this.groupsByType = new int[10][];
        int typeIdx = (numTiles = this.types.length);

        for (int i = 0; i < 10; i++) {
            int[] tmpArr = new int[typeIdx];
            int count = 0;
            for (int j = 0; j < numTiles; j++) {
                if (this.types[j] == i) {
                    tmpArr[count++] = j;
                }
            }
            this.groupsByType[i] = new int[count];
            System.arraycopy(tmpArr, 0, this.groupsByType[i], 0, count);
        }
    }

    /**
     * Returns {frame, variant}, with frame -1 when nothing is chosen. For example, mask 4 tries
     * group 9 with variant 0, then group 5 with variant 1, then group 0 with variant 0 while each
     * earlier group is empty.
     */
    public final int[] pick(Random r, int i) {
        int[] arrayOfInt;
        int j = pickFromGroup(r, slotTable[i][0]);
        arrayOfInt = new int[] { j, slotTable[i][1] };
        if (j == -2 && (slotTable[i]).length > 2) {
            j = pickFromGroup(r, slotTable[i][2]);
            arrayOfInt = new int[]{ j, slotTable[i][3] };
        }
        if (j == -2) {
            j = pickFromGroup(r, 0);
            arrayOfInt = new int[] { j, 0 };
        }
        if (arrayOfInt[0] == -2) {
            arrayOfInt[0] = -1;
        }
        return arrayOfInt;
    }

    // weighted random choice within a group; -2 when the group is empty
    private int pickFromGroup(Random r, int i) {
        int j;
        // A group of -1 means the slot has none, and pick does not fall back from it.
        if (i == -1) {
            return -1;
        }
        j = this.groupsByType[i].length;
        if (j == 0) {
            return -2;
        }
        int totalWeight = 0;
        for (int k = 0; k < j; k++) {
            int n = this.groupsByType[i][k];
            // Weights are read as unsigned 16-bit values.
            totalWeight += this.weights[n] & 0xFFFF;
        }
        // A group whose weights are all zero gives -1, which also stops pick's fallbacks.
        if (totalWeight == 0) {
            return -1;
        }
        // For example, weights 3 and 1 draw a number from 0 to 3: 0 to 2 choose the first frame
        // and 3 the second.
        int selected = r.nextInt(totalWeight);
        for (int k = 0; k < j; k++) {
            int n = this.groupsByType[i][k];
            if ((selected -= this.weights[n] & 0xFFFF) < 0) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Indexed by corner mask 0 to 15. Each row holds a (group, variant) pair, and some rows add a
     * second pair that is tried when the first group is empty.
     */
    private final static int[][] slotTable = new int[][]{
            {-1, 0}, {5, 0}, {5, 2}, {2, 0},
            {9, 0, 5, 1}, {3, 0}, {4, 2}, {1, 0},
            {9, 2, 5, 3}, {4, 0}, {8, 0, 3, 2}, {1, 2},
            {7, 0, 2, 1}, {6, 0, 1, 1}, {6, 2, 1, 3}, {0, 0}
    };
}
