package unnamed;

/**
 * Input state of one SceneLayer: the focused node, which gets the key events, and the node under
 * a touch press.
 */
public final class SceneModel implements InputHandler {
   private RenderContext focus;
   private RenderContext selected;

   public final RenderContext getRoot() {
      return this.focus;
   }

   public final void setSelected(RenderContext rc) {
      this.selected = rc;
   }

   public final boolean isOver(RenderContext rc) {
      return rc == this.focus;
   }

   public final boolean isDown(RenderContext rc) {
      return rc == this.selected;
   }

   public final void cancel() {
      this.focus = null;
   }

   public final void press(RenderContext rc) {
      this.focus = rc;
   }
}
