package unnamed;

/**
 * Carries two data values in point.
 */
public final class ControllerEvent extends MidiEvent {
   public Point point;

   public ControllerEvent(int t, int x, int y) {
      super(t);
      this.point = new Point();
      this.point.x = x;
      this.point.y = y;
   }
}
