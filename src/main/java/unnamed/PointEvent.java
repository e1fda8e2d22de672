package unnamed;

/**
 * Touch command for a node: kind 144 press, 160 release or 192 drag, at a screen point.
 */
public final class PointEvent extends StringUtil {
    public Point point;

    public PointEvent(int kind, Node target, int x, int y) {
        super(kind, target);
        // Each event gets its own Point, so editing one event's point never changes another's.
        point = new Point(x, y);
    }
}
