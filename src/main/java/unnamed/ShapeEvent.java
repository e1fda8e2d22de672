package unnamed;

/**
 * Command of kind 589824 for a node's slot-41 handler.
 */
public final class ShapeEvent extends StringUtil {

    public ShapeEvent(int kind, Node target) {
        // This adds no data of its own, so only the kind and the target travel with the command.
        super(kind, target);
    }
}
