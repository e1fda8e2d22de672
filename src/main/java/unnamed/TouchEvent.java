package unnamed;

/**
 * Carries two data values in point.
 */
public final class TouchEvent extends InputEvent {
   public Point point;

   public TouchEvent(int t, int x, int y) {
      super(t);
      // Each event gets a fresh Point, filled field by field from x and y.
      this.point = new Point();
      this.point.x = x;
      this.point.y = y;
   }
}
