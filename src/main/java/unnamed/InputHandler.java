package unnamed;

/**
 * Tracks which node has the focus and which one is pressed.
 */
public interface InputHandler {
   /**
    * FocusTracker compares nodes by identity in both checks.
    */
   boolean isOver(Node rc);

   boolean isDown(Node rc);

   void cancel();

   void press(Node rc);
}
