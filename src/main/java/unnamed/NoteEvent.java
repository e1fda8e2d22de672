package unnamed;

/**
 * When created by Dispatcher the velocity is always -1.
 */
public final class NoteEvent extends MidiEvent {
   private int note;
   private int velocity;

   public NoteEvent(int t, int n, int v) {
      super(t);
      this.note = n;
      this.velocity = v;
   }

   public final int getNote() {
      return this.note;
   }

   public final int getVelocity() {
      return this.velocity;
   }
}
