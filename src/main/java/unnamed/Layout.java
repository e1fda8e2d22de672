/*
 * Base for layouts that position a LayoutHost's children and report its preferred size; margin and
 * spacing default to 2, and the shown subclasses use margin between columns and spacing between
 * rows.
 */
package unnamed;

public abstract class Layout {
    protected short margin = 2;
    public short spacing = 2;

    public abstract void layout(LayoutHost layoutHost);

    public abstract Size preferredSize(LayoutHost layoutHost);

    public void place(Node node, int position) {
    }

    public abstract void remove(Node node);

    public final void setMargin(int value) {
        margin = (short)value;
    }

    public final int getMargin() {
        return margin;
    }

    public Object[] describe(LayoutHost container) {
        return null;
    }
}
