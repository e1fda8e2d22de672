package unnamed;

import java.util.Hashtable;

/**
 * Base of the script VMs: named values set by the host, and the base natives (ids below 20480).
 */
public abstract class BridgeBase extends ScriptVm {
    /**
     * Named values for scripts, by name
     */
    private static Hashtable vars = new Hashtable();

    protected BridgeBase(Object owner) {
        super(owner);
    }

    public static void put(String name, Object value) {
        vars.put(name, value);
    }

    /**
     * Base natives; an unknown id gives 0, as a failed native does in execute.
     */
    protected int dispatch(short id, int[] args) {
        return 0;
    }
}
