package unnamed;

/**
 * Key command for a node: kind 9 press or 11 release, the key index and a second value.
 */
public final class KeyCommand extends StringUtil {
    private int keyIndex;
    private int data;

    /**
     * kind and target go to the StringUtil constructor; the key index and data are kept as given.
     */
    public KeyCommand(int kind, Node target, int keyIndex, int data) {
        super(kind, target);
        this.keyIndex = keyIndex;
        this.data = data;
    }

    public final int getKeyIndex() {
        return keyIndex;
    }

    public final int getData() {
        return data;
    }
}
