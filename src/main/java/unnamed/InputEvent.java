/*
 * Base for input events, holding only the integer type code given at construction.
 */
package unnamed;

public class InputEvent {
   private int type;

   protected InputEvent(int t) {
      this.type = t;
   }

   public final int getType() {
      return this.type;
   }
}
