package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/// Abstract base holding a map region, the loaded map data and its world view,
/// and the session used to send game commands. Also provides collision scanning
/// along a direction.
public abstract class Scene implements Palette {
    /// Optional raw byte data.
    public byte[] rawData = null;

    public boolean dirty = false;

    /// World view created for the loaded map.
    public GameSession world;

    /// Resource loader for the map to load; cleared after loading.
    public Stage loader;

    /// Map data installed by loadMap().
    public TileMapData map;

    public int mapIndex = -1;

    /// Region X; its low four bits select the map file loaded by loadMap().
    public int regionX;

    public int regionY = -1;

    public int regionWidth;

    public int regionHeight;

    public int tileFlags;

    public Object activeRequest;

    public PropertyValue selection;

    /// Callbacks of the request queue are dispatched only while this is set.
    public boolean ready = true;

    /// Session whose script receives game commands.
    public ScriptLayer connection;

    /**
     * Created once per instance and never replaced here, so getItemList always returns this same
     * list.
     */
    private ItemList handler = new BasicItemList();

    /**
     * Stays null until setColors is called; the array is kept by reference, not copied.
     */
    private int[] cellFlags;

    /// The map data currently installed.

    public final TileMapData getMap() {
        return map;
    }

    /// Sends a "GameCommand" call to the session's script, passing handles for
    /// this object and the argument together with the command ID.
    public final synchronized void sendCommand(int commandId, Object argument) {
        // Locks the session too, so commands from different objects sharing it are not
        // interleaved.
        synchronized (connection) {
            // The locks are taken in the order this object, then the session; code that takes them
            // the other way round could deadlock against this.
            int[] args = new int[3];
            args[0] = ScriptVm.storeObject(this);
            // The argument order is fixed: this object's handle, then the command ID, then the
            // argument's handle.
            args[1] = commandId;
            args[2] = ScriptVm.storeObject(argument);
            connection.script.invokeExport("GameCommand", args);
        }
    }

    /// Returns the item list created with this object.

    public final ItemList getItemList() {
        return handler;
    }

    /// Finds how many steps a body can move in a direction before the collision
    /// grid of the current world view reports a blocked cell.
    /// Returns 0 if there is no current world view or collision data.
    ///
    /// @param width      body width
    /// @param height     body height
    /// @param direction  0=down, 1=right, 2=left, 3=up
    /// @param countSteps maximum number of steps to test
    /// @param x          starting X position
    /// @param y          starting Y position
    /// @param topLayer   selects the cell flag tested: 4 when true, 2 otherwise
    /// @return number of free steps, at most countSteps

    public static int scanBlocked(int width, int height, int direction, int countSteps, int x, int y, boolean topLayer) {
        // A zero return means "cannot move" both with no collision data and when the first step is
        // blocked.
        if (GameSession.instance == null || GameSession.instance.map == null
                || GameSession.instance.map.flags == null) {
            return 0;
        }
        // Only one flag bit is tested per scan, 2 for the lower layer or 4 for the top, and it is
        // passed to isAreaBlocked as a byte.
        int caps = 2;
        if (topLayer) caps = 4;
        // Each step tests only the one-cell strip just beyond the leading edge; zero or negative
        // countSteps returns it unchanged.
        for (int step = 1; step <= countSteps; step++) {
            boolean blocked = false;
            switch (direction) {
                case 0:
                    // Example: y 10 and height 4 make step 1 test row 14, just below the bottom
                    // row 13.
                    blocked = GameSession.instance.map.isAreaBlocked(x, y + height - 1 + step, width, 1, (byte)caps);
                    break;
                case 1:
                    // Example: x 5 and width 3 make step 1 test column 8, just right of the last
                    // column 7.
                    blocked = GameSession.instance.map.isAreaBlocked(x + width - 1 + step, y, 1, height, (byte)caps);
                    break;
                case 2:
                    // Leftward and upward strips start at x - step or y - step, so step 1 tests
                    // the cell just before the first column or row.
                    blocked = GameSession.instance.map.isAreaBlocked(x - step, y, 1, height, (byte)caps);
                    break;
                case 3:
                    blocked = GameSession.instance.map.isAreaBlocked(x, y - step, width, 1, (byte)caps);
                    break;
                default:
                    // Any direction other than 0 to 3 reports no free steps.
                    return 0;
            }
            if (blocked) {
                // Example: a block found on step 3 returns 2, the last free step.
                return step - 1;
            }
        }
        // Every strip up to countSteps was free, so all the requested steps are allowed.
        return countSteps;
    }

    /// Destroys the entities accepted by filterEntity(), then loads the map file
    /// selected by the low four bits of regionX from the loader, installs it,
    /// replaces the world view and records the map version. Releases the loader
    /// and the map's stage, then calls onLoaded().

    public final void loadMap() {
        try {
            // Collected first because destroy() removes from EntityList.entities, which would skip
            // elements if removed during this loop.
            Vector removed = new Vector();
            for (int i = 0; i < EntityList.entities.size(); ++i) {
                Entity entity = (Entity)EntityList.entities.elementAt(i);
                if (filterEntity(entity)) {
                    removed.addElement(entity);
                }
            }

            for (int i = 0; i < removed.size(); ++i) {
                EntityList.destroy((Entity)removed.elementAt(i));
            }

            // Only the low four bits are used, so regionX 17 and 1 both load "1.m".
            byte[] data = Decompressor.decompress((byte[])loader.get((regionX & 15) + ".m"));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            TileMapData loaded = new TileMapData(loader);
            loaded.load(in);
            // The loader flags go above the low four bits of the version recorded below.
            loaded.formatVersion |= loader.flags << 4;
            map = loaded;
            // On the first load world is still null, so there is no old view to reset.
            if (world != null) {
                // The old view is closed before the new one is created, so the two never coexist.
                GameSession.reset();
            }
            world = GameMidlet.instance.createWorldView(map);
            if (GameMidlet.instance.getControlledEntity() != null) {
                // The controlled entity's selected index is set to the map version with the loader
                // flags included.
                GameMidlet.instance.getControlledEntity().setSelectedIndex(map.formatVersion);
            }
            // The history is reset before recording, so the new version starts a fresh history.
            MapHistory.reset();
            MapHistory.record(map.formatVersion);
            // A second loadMap() without a new loader fails on the null loader; the exception is
            // only printed.
            loader = null;
            map.stage = null;
            onLoaded();
        } catch (Exception e) {
            // Any failure leaves entities already destroyed and the previous map and world in
            // place.
            e.printStackTrace();
        }

    }

    /// Hook called at the end of loadMap().
    public void onLoaded() {
    }

    /// Decides whether an entity is destroyed when a new map is loaded.
    public boolean filterEntity(Entity entity) {
        // By default every entity is destroyed on a map load; subclasses override this to keep
        // some.
        return true;
    }

    /// Sets the region position and size.

    public final void setRegion(int x, int y, int width, int height) {
        // Values are stored as given, with no range or size checks.
        regionX = x;
        regionY = y;
        regionWidth = width;
        regionHeight = height;
    }

    /// Returns the stored cell flag array, or null if none was set.

    public final int[] getColors() {
        return cellFlags;
    }

    /// Stores the cell flag array.

    public final void setColors(int[] pixelFlags) {
        cellFlags = pixelFlags;
    }
}
