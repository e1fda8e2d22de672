package unnamed;

/**
 * Command of kind 2304 or 2560 for a node's slot-40 handler.
 */
public final class DrawEvent extends StringUtil {

    /**
     * Kind and target are passed unchanged to StringUtil.
     */
    public DrawEvent(int kind, Node target) {
        super(kind, target);
    }
}
