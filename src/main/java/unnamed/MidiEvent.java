package unnamed;

/**
 * Base for dispatched events. The type code is fixed at construction.
 */
public class MidiEvent {
   private int type;

   protected MidiEvent(int t) {
      this.type = t;
   }

   public final int getType() {
      return this.type;
   }
}
