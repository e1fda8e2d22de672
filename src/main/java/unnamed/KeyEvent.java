package unnamed;

/**
 * When created by Dispatcher the data value is always -1.
 */
public final class KeyEvent extends InputEvent {
   private int keyIndex;
   private int data;

   /**
    * Values are stored unchecked; the type code goes to InputEvent.
    */
   public KeyEvent(int t, int keyIndex, int data) {
      super(t);
      this.keyIndex = keyIndex;
      this.data = data;
   }

   public final int getKeyIndex() {
      return this.keyIndex;
   }

   public final int getData() {
      return this.data;
   }
}
