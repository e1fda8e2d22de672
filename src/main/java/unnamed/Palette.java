/*
 * Contract for something exposing an item list and a replaceable color array.
 */
package unnamed;

public interface Palette {
    ItemList getItemList();

    int[] getColors();

    void setColors(int[] colors);
}
