/*
 * Gives subclasses an in-place Shell sort over ints stored as interleaved pairs; each key moves
 * together with its value.
 */
package unnamed;

public abstract class ShellSorter {

    /**
     * Only indexes 0 to 17 can be reached.
     */
    private int[] gaps = {
            1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349
    };

    // sorts e (key, value) pairs stored flat in n, ascending by key
    protected final void shellSort(int[] n, int e) {
        int[] buffer = new int[2];
        int h;
        // Starts at gap 701 or larger and climbs while the gap is at most a ninth of the pair
        // count. For example, e = 9000 gives e/9 = 1000, so h stops at 8 (gap 1577).
        for (h = 7; h < 17 && this.gaps[h] <= e / 9; h++);
        while (h >= 0) {
            int gap;
            int i;
            for (i = gap = this.gaps[h]; i < e; i++) {
                // Pair i sits at n[2i] and n[2i+1].
                System.arraycopy(n, i << 1, buffer, 0, 2);
                int j;
                // Only strictly greater keys are shifted, so equal keys keep their order within
                // one gap pass.
                for (j = i - gap; j >= 0 && n[j << 1] - buffer[0] > 0; j -= gap) {
                    System.arraycopy(n, j << 1, n, j + gap << 1, 2);
                }
                System.arraycopy(buffer, 0, n, j + gap << 1, 2);
            }
            h--;
        }
    }
}
