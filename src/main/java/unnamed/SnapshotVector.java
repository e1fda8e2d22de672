package unnamed;

import java.util.Vector;

/**
 * Vector that can copy its elements into an array
 */
public final class SnapshotVector extends Vector {
    /**
     * @param owner The list that owns this vector
     */
    SnapshotVector(EntryList owner) {}

    /**
     * Copies the elements into a new array
     *
     * @return The array of elements
     */
    public final synchronized Object[] copyElements() {
        // Copies only the live elements. elementData can be longer than elementCount.
        Object[] copy = new Object[elementCount];
        System.arraycopy(elementData, 0, copy, 0, elementCount);
        return copy;
    }
}
