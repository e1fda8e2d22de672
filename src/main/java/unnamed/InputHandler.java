package unnamed;

/**
 * Tracks which node has the focus and which one is pressed.
 */
public interface InputHandler {
   boolean isOver(RenderContext rc);

   boolean isDown(RenderContext rc);

   void cancel();

   void press(RenderContext rc);
}
