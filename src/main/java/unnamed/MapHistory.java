package unnamed;

import java.util.Vector;

/// Ids of the maps loaded, oldest first.
public final class MapHistory {
    /**
     * Static, so one history is shared by the whole program until reset.
     */
    private static Vector ids = new Vector();

    public static void reset() {
        ids.removeAllElements();
    }

    public static void record(int mapId) {
        ids.addElement(new Integer(mapId));
    }
}
