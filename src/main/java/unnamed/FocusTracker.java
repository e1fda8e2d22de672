package unnamed;

/**
 * Input state of one SceneLayer: the focused node, which gets the key events, and the node under
 * a touch press.
 */
public final class FocusTracker implements InputHandler {
   private RenderContext focus;
   private RenderContext pressed;

   public final RenderContext getFocus() {
      return this.focus;
   }

   public final void setPressed(RenderContext rc) {
      this.pressed = rc;
   }

   public final boolean isOver(RenderContext rc) {
      return rc == this.focus;
   }

   public final boolean isDown(RenderContext rc) {
      return rc == this.pressed;
   }

   public final void cancel() {
      this.focus = null;
   }

   public final void press(RenderContext rc) {
      this.focus = rc;
   }
}
