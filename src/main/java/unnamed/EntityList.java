package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/// Registry of active game entities.
/// Keeps the registered entities, a lookup table by state ID and a pending queue
/// of entities that are destroyed once they report being finished.
public final class EntityList {
    /// Registered entities.
    public static Vector entities = new Vector();

    /// Entities waiting to be destroyed once they are finished.
    public static Vector pending = new Vector();

    /// Lookup table from state ID to entity.
    private static Hashtable byId = new Hashtable();

    /// Clears the registered entities and the lookup table.

    public static void clearAll() {
        byId.clear();
        entities.removeAllElements();
    }

    /// Per-tick update. Destroys the pending entities that are finished, keeps the
    /// others queued, then calls tick on every registered entity.

    public static void flush() {
        // Entities enqueued while finished ones are destroyed land in the old pending vector and
        // are dropped when it is replaced below.
        int cnt = pending.size();
        if (cnt != 0) {
            // Split pending into finished (to destroy) and remaining (keep)
            Vector finished = new Vector();
            Vector remaining = new Vector();

            // Partitioning first keeps destroy() from running while pending is being walked, so
            // each entity is checked once per tick.
            for (int i = 0; i < cnt; i++) {
                Entity e = (Entity)pending.elementAt(i);
                if (e.isFinished()) {
                    finished.addElement(e);
                } else {
                    remaining.addElement(e);
                }
            }

            // Destroy finished entities
            int fc = finished.size();
            for (int i = 0; i < fc; i++) {
                destroy((Entity)finished.elementAt(i));
            }

            // Carry remaining entities forward
            pending = remaining;
        }



        // The size is re-read every pass, so entities registered or removed by tick change how
        // many are visited this tick.
        for (int i = 0; i < entities.size(); i++) {
            Entity e = (Entity)entities.elementAt(i);
            e.tick();
        }

    }

    /// Looks up an entity by its state ID.
    public static Entity getById(int stateId) {
        // Returns null for an unknown ID; an ID registered twice maps only to the last entity
        // registered with it.
        return (Entity)byId.get(new Integer(stateId));
    }

    /// Adds an entity to the pending queue.

    public static void enqueue(Entity entity) {
        // Null is ignored, but the same entity may be queued more than once.
        if (entity == null) return;
        pending.addElement(entity);
    }

    /// Detaches an entity from its parent and children, removes it from the
    /// registry and the lookup table, rebuilds the collision of the current world view if the
    /// entity has data, and finally clears its items.

    public static void destroy(Entity entity) {
        if (entity == null) return;
        if (entity.parent != null) {
            entity.parent.removeChild(entity);
        }
        entity.removeAllChildren();
        entities.removeElement(entity);
        // Removes by the current state ID, so an entity whose state changed since register()
        // leaves its old mapping behind.
        byId.remove(new Integer(entity.getState()));
        if (entity.getData() != null) {
            GameSession.instance.applyPendingUpdates();
        }
        entity.clearItems();
    }

    /// Adds an entity to the registry and to the lookup table under its state ID.

    public static void register(Entity entity) {
        entities.addElement(entity);
        // A second entity with the same state ID replaces the first in the table but both stay in
        // entities.
        byId.put(new Integer(entity.getState()), entity);
    }
}
