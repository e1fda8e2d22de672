package unnamed;

/**
 * Input state of one SceneLayer: the focused node, which gets the key events, and the node under
 * a touch press.
 */
public final class FocusTracker implements InputHandler {
   private Node focus;
   private Node pressed;

   public final Node getFocus() {
      return this.focus;
   }

   public final void setPressed(Node rc) {
      this.pressed = rc;
   }

   public final boolean isOver(Node rc) {
      return rc == this.focus;
   }

   public final boolean isDown(Node rc) {
      return rc == this.pressed;
   }

   /**
    * Clears the focus only; the pressed node stays.
    */
   public final void cancel() {
      this.focus = null;
   }

   /**
    * Sets the focus, not the pressed node, which changes only through setPressed.
    */
   public final void press(Node rc) {
      this.focus = rc;
   }
}
