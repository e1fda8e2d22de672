package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Resource cache manager - handles loading and caching of game resources.
 * Manages resource lifecycle including loading, caching, and dependency tracking.
 */
public final class ResourceCache {

    /**
     * Main cache table - stores resources by path key
     */
    private static Hashtable resources = new Hashtable();

    /**
     * Pending waiters table - stores objects waiting for resources to load
     */
    private static Hashtable pendingWaiters = new Hashtable();

    /**
     * Listeners table - stores the objects using each loaded resource
     */
    private static Hashtable listeners = new Hashtable();

    /**
     * Pending calls queue - stores callback parameters for batch invocation
     */
    private static Vector pendingCalls = new Vector();

    /**
     * Keys of resources kept cached after their last listener was removed without unloading
     */
    private static Hashtable loadedKeys = new Hashtable();

    /**
     * Persistent keys - resources that should never be released
     */
    private static Hashtable pinnedKeys = new Hashtable();

    /**
     * Type codes reported by FileStore.getType. Code 3 is not listed, so load() returns null for
     * it.
     */
    private static final int TYPE_BUNDLE = 1;
    private static final int TYPE_TILESET_A = 2;
    private static final int TYPE_TILESET_B = 4;
    private static final int TYPE_PROPERTIES = 5;
    private static final int TYPE_PALETTE = 6;
    private static final int TYPE_AUDIO = 7;


    /**
     * Clear all cache tables and reset pending call queue.
     */
    public static void clear() {
        resources = new Hashtable();
        pendingWaiters = new Hashtable();
        listeners = new Hashtable();
        pendingCalls = new Vector();
        loadedKeys = new Hashtable();
        pinnedKeys = new Hashtable();
    }


    /**
     * Execute pending resource loading callbacks.
     * Flushes accumulated callback calls in batch.
     */
    public static void flushPending() {

        // Takes a snapshot and clears the queue under the lock, then runs callbacks outside it. A
        // callback may therefore queue new calls, and those run on the next flush.
        Object[][] callData = null;

        synchronized (pendingCalls) {
            callData = new Object[pendingCalls.size()][];
            pendingCalls.copyInto(callData);
            pendingCalls.removeAllElements();
        }


        for (int i = 0; i < callData.length; i++) {
            ((EventListener) callData[i][0]).onEvent((String) callData[i][1], callData[i][2]);
        }
    }

    /**
     * Add waiter to the listener list of an already loaded resource
     * and clear the resource's kept-cached mark.
     */
    private static void addToWaiting(Object waiter, String resourcePath) {

        Vector listenerVector = (Vector) listeners.get(resourcePath);
        if (listenerVector == null) {
            listeners.put(resourcePath, listenerVector = new Vector());
        }
        
        listenerVector.addElement(waiter);
        loadedKeys.remove(resourcePath);
        return;
    }


    /**
     * Queue callback for deferred execution.
     * Accumulates callback parameters to be executed in batch via flushPending().
     */
    private static void queueCallback(EventListener listener, String resourcePath, Object resource) {
        // Queue callback for batch execution
        pendingCalls.addElement(new Object[]{listener, resourcePath, resource});
    }



    /**
     * Add waiter to the pending waiters of a resource.
     * The first waiter of a resource triggers a load request.
     */
    private static void addWaiter(Object waiter, String resourcePath) {

        // Only the first waiter triggers a load request. Later waiters join the same vector, so
        // each path is requested only once while a load is pending.
        Vector waiters = (Vector) pendingWaiters.get(resourcePath);
        if (waiters == null) {
            // No pending waiters - create new entry and request load
            waiters = new Vector();
            pendingWaiters.put(resourcePath, waiters);
            waiters.addElement(waiter);
            
            FileStore.requestLoad(resourcePath);
            return;
        }
        
        // Add to existing waiter queue
        waiters.addElement(waiter);
        return;
    }

    /**
     * Register callback for resources that may already be loaded.
     * If resource already exists and is ready, adds listener to the active listeners
     * and queues the callback. Otherwise adds listener to pending waiters for deferred loading.
     */
    public static void register(EventListener listener, String resourcePath) {

        Object resource = resources.get(resourcePath);
        // A bundle counts as available only when all of its dependencies are set. A bundle that is
        // not ready yet is treated like a missing resource and waits.
        if (resource != null && (!(resource instanceof FrameSource) || ((FrameSource) resource).isResolved())) {
            addToWaiting(listener, resourcePath);
            queueCallback(listener, resourcePath, resource);
            return;
        }

        addWaiter(listener, resourcePath);
    }

    public static Vector getListeners(String name) {
        return (Vector) listeners.get(name);
    }

    /**
     * Notify all pending waiters for a resource.
     * Called when resource is loaded and ready for use.
     * Resolves dependencies for FrameSource bundles and queues callbacks.
     */
    private static void notifyWaiters(String asset, Object resource) {

        // Returns early when no one is waiting. This also stops repeated notifications, because
        // the entry is removed before any callbacks are queued.
        Vector waiters = (Vector) pendingWaiters.get(asset);
        if (waiters == null) {
            return;
        }

        pendingWaiters.remove(asset);
        Vector listenerVector = (Vector) listeners.get(asset);
        if (listenerVector == null) {
            listenerVector = new Vector();
            listeners.put(asset, listenerVector);
        }

        // Waiters are appended to any existing listeners, and then every listener is notified
        // again, including listeners that were there before.
        for (int i = 0; i < waiters.size(); i++) {
            listenerVector.addElement(waiters.elementAt(i));
        }

        for (int i = 0; i < listenerVector.size(); i++) {
            Object waiter = listenerVector.elementAt(i);
            
            if (waiter instanceof EventListener) {
                queueCallback((EventListener) waiter, asset, resource);
            } else {
                // Resolve bundle dependencies
                FrameSource bundle = (FrameSource) waiter;
                bundle.resolve(asset, (TileSet) resource);
                if (bundle.isResolved()) {
                    notifyWaiters(bundle.name, bundle);
                }
            }
        }

        return;
    }

    /**
     * Load FrameSource bundle from binary data.
     * Parses bundle header to load and wire up dependencies.
     * Queues bundle for dependency loading or immediate initialization.
     */
    public static void loadBundle(String bundleName, byte[] data) {

        // The bundle is cached before its dependencies are wired up, so a register() call during
        // wiring finds it and waits on isReady().
        FrameSource bundle = new FrameSource(data);
        bundle.name = bundleName;
        resources.put(bundleName, bundle);

        String[] dependencies = bundle.getPendingNames();
        for (int i = 0; i < dependencies.length; i++) {
            Object dependency = resources.get(dependencies[i]);
            if (dependency == null) {
                // A dependency that is not cached yet is requested and makes the bundle wait for
                // it. A cached dependency is set right away.
                addWaiter(bundle, dependencies[i]);
            } else {
                addToWaiting(bundle, dependencies[i]);
                bundle.resolve(dependencies[i], (TileSet) dependency);
            }
        }

        // A bundle whose dependencies were all cached already is announced at once.
        if (bundle.isResolved()) {
            notifyWaiters(bundleName, bundle);
        }

        return;
    }


    public static void putResource(String name, TileSet resource) {
        resources.put(name, resource);
        notifyWaiters(name, resource);
    }

    public static void putBundle(String name, FrameSource bundle) {
        resources.put(name, bundle);
        notifyWaiters(name, bundle);
    }

    public static void putStorage(String name, PropertyValue storage) {
        resources.put(name, storage);
        notifyWaiters(name, storage);
    }


    /**
     * Removes the bundle from the listener lists of everything it references. A reference left
     * with no listeners is dropped from the cache unless it is pinned.
     */
    private static void unlinkBundle(FrameSource bundle) {

        String[] referenceIds = bundle.getNames();

        // Remove bundle listeners
        for (int i = 0; i < referenceIds.length; i++) {
            Vector listenerVector = (Vector) listeners.get(referenceIds[i]);

            if (listenerVector != null) {

                for (int j = 0; j < listenerVector.size(); j++) {
                    if (listenerVector.elementAt(j) == bundle) {
                        listenerVector.removeElementAt(j);
                        j--;
                    }

                }
            }

            if (listenerVector == null || listenerVector.size() == 0) {
                // Remove empty listener vectors
                listeners.remove(referenceIds[i]);

                // Remove unpinned resources
                if (pinnedKeys.get(referenceIds[i]) == null) {
                    resources.remove(referenceIds[i]);
                }
            }
        }
    }

    public static void release(String resourcePath) {

        Object resource = resources.get(resourcePath);
        if (resource == null) {
            // Resource not in cache
            return;
        }

        // All listeners are dropped without being notified. A pinned resource stays cached but
        // loses its listener list.
        listeners.remove(resourcePath);
        loadedKeys.remove(resourcePath);

        if (pinnedKeys.get(resourcePath) == null) {
            resources.remove(resourcePath);
            
            if (resource instanceof FrameSource) {
                // Unlink bundle dependencies if not marked as linked
                FrameSource bundle = (FrameSource) resource;
                if (!bundle.loaded) {
                    unlinkBundle(bundle);
                }
            }
        }
    }

    /**
     * Unregister callback from resource waiters.
     * Removes listener from waiters and optionally unloads resource from cache.
     * Cleans up all empty waiter lists and considers persistence settings.
     */
    public static void unregister(EventListener listener, String assetPath, boolean shouldUnload) {
        
        Object resource = resources.get(assetPath);
        if (resource == null) {
            // Resource not in cache - nothing to unregister
            return;
        }
        
        Vector listenerVector = (Vector) listeners.get(assetPath);
        
        if (listenerVector != null) {
            // Remove this listener from waiters
            for (int i = 0; i < listenerVector.size(); i++) {
                if (listenerVector.elementAt(i) == listener) {
                    listenerVector.removeElementAt(i);
                    i--;
                }
            }
        }

        // When the last listener leaves, there are three outcomes. A resource already kept cached
        // stays. With shouldUnload false it is marked kept cached. Otherwise it is removed unless
        // pinned.
        if (listenerVector == null || listenerVector.size() == 0) {
            listeners.remove(assetPath);

            if (loadedKeys.containsKey(assetPath)) {
                return;
            }

            if (!shouldUnload) {
                loadedKeys.put(assetPath, assetPath);
                return;
            }

            if (pinnedKeys.get(assetPath) == null) {
                resources.remove(assetPath);
                
                if (resource instanceof FrameSource) {
                    FrameSource cachedBundle = (FrameSource) resource;
                    if (!cachedBundle.loaded) {
                        unlinkBundle(cachedBundle);
                    }
                }
            }
        }

        return;
    }


    /**
     * Load resource from FileStore synchronously.
     * Handles different resource types based on the type reported by FileStore.
     */
    public static Object load(String resourcePath, boolean shouldPin) {

        Object cachedResource = resources.get(resourcePath);
        if (cachedResource != null) {
            // Resource already loaded in cache
            return cachedResource;
        }

        Object loadedResource = null;

        FileStore fileStore = GameCanvas.fileStore;
        byte[] data = fileStore.read(resourcePath);
        byte fileType = FileStore.getType(resourcePath);

        switch (fileType) {
            case TYPE_BUNDLE: // Bundle
                FrameSource bundle = new FrameSource(data);
                bundle.name = resourcePath;
            
                // Recursively load bundle references
                String[] bundleReferences = bundle.getNames();
                for (int i = 0; i < bundleReferences.length; i++) {
                    // References are loaded depth-first with the same pin flag. A reference that
                    // fails to load is set as null.
                    bundle.resolve(bundleReferences[i], (TileSet) load(bundleReferences[i], shouldPin));
                }
                loadedResource = bundle;
                break;


            // Audio only creates a player and leaves loadedResource null, so this case always
            // returns null and never caches anything.
            case TYPE_AUDIO: // Audio
                try {
                    EffectManager.createPlayer(resourcePath, 0);
                    break;
                } catch (Exception e) {
                    break;
                }



            case TYPE_PROPERTIES: // Storage
                PropertyValue storage = new PropertyValue();
                try {
                    // Parse errors are ignored, so a partly filled storage object is still
                    // returned and may be pinned.
                    storage.load(resourcePath, data);
                } catch (Exception e) {
                    // Silently ignore parse errors
                }
                loadedResource = storage;
                break;

            case TYPE_TILESET_A:
            case TYPE_TILESET_B:
                try {
                    loadedResource = new TileSet(data);
                    break;
                } catch (Exception e) {
                    break;
                }


            case TYPE_PALETTE: // Palette
                try {
                    loadedResource = FrameSource.load(resourcePath, data);
                    break;
                } catch (Exception e) {
                    break;
                }
                
            }

        if (loadedResource == null) {
            // Failed to load resource
            return null;
        }


        if (shouldPin) {
            resources.put(resourcePath, loadedResource);
            pinnedKeys.put(resourcePath, resourcePath);
        }

        return loadedResource;
    }


}
