package unnamed;

import java.util.Hashtable;

/**
 * Script-side records found by id, and the flag bits the game posts each frame to the attached
 * script.
 */
public final class Feedback {
    private static Hashtable records = new Hashtable();
    private static BridgeBase script;
    private static int flags;
    /**
     * Global writes of a VM owned by this record are mirrored to the server under this id (DownloadManager)
     */
    public int id;
    public int category;

    public static void attach(BridgeBase vm) {
        script = vm;
    }

    /**
     * Bits accumulate by OR until the next update, so a bit posted twice in one frame reaches the
     * script once.
     */
    public static void pulse(int bits) {
        flags |= bits;
    }

    /**
     * Hands the bits posted since the last frame to the attached script, then clears them.
     */
    public static void update() {
        if (flags != 0 && script != null) {
            script.invokeExport("GameNotify", new int[]{flags, 0});
        }
        // Cleared even with no script attached, so bits posted before attach are dropped.
        flags = 0;
    }

    /**
     * With create false an unknown id gives null; a created record is returned by later lookups.
     */
    public static Feedback find(int id, boolean create) {
        Feedback record = (Feedback) records.get(new Integer(id));
        if (record == null && create) {
            record = new Feedback();
            record.id = id;
            records.put(new Integer(id), record);
        }
        return record;
    }
}
