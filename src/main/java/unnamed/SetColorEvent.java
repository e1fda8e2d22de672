package unnamed;

/**
 * Key command for a node: kind 9 press or 11 release, the key index and a second value.
 */
public final class SetColorEvent extends StringUtil {
    private int green;
    private int blue;

    public SetColorEvent(int kind, RenderContext target, int green, int blue) {
        super(kind, target);
        this.green = green;
        this.blue = blue;
    }

    public final int getGreen() {
        return green;
    }

    public final int getBlue() {
        return blue;
    }
}
