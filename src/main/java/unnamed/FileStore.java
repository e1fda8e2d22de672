package unnamed;

import java.util.Hashtable;

/**
 * The game's files: downloads kept in the RMS cache (GameCanvas.cache) come first, then the JAR's
 * resources. Files found in neither are downloaded from the server.
 */
public final class FileStore {
    /** Names asked for by requestLoad, handed on when their download arrives. */
    private static Hashtable waiting = new Hashtable();
    /** Chunked downloads being put together, by name. */
    private Hashtable chunks = new Hashtable();
    /** Map package asked for by requestFile, loaded into the scene when it arrives. */
    private String packageName;

    /**
     * Null when the file is in neither the cache nor the JAR.
     */
    public byte[] read(String name) {
        byte[] data = GameCanvas.cache.get(name);
        // The cache is read first, so a downloaded file shadows a JAR resource of the same name.
        return data != null ? data : StringUtil.readResource(name);
    }

    /**
     * Writes the cache index if an entry changed since it was last written.
     */
    public void flush() {
        GameCanvas.cache.save(true);
    }

    /**
     * The cached copy reads as absent from now on.
     */
    public static void delete(String name) {
        GameCanvas.cache.invalidate(name);
    }

    /**
     * Hands a stored file to the resource cache at once; a missing one is downloaded first.
     */
    public static void requestLoad(String name) {
        byte[] data = GameCanvas.fileStore.read(name);
        if (data != null) {
            deliver(name, data);
        } else {
            // The name is both key and value; asking again before it arrives keeps one waiter but
            // calls download again.
            waiting.put(name, name);
            DownloadManager.download(name);
        }
    }

    /**
     * 1 bundle (.ctn), 2 and 4 tileset (.pip, .png), 5 property file (.ep), 6 composite (.ak),
     * 7 particle effect (.ppe), 3 anything else.
     */
    public static byte getType(String name) {
        if (name.endsWith(".ctn")) return 1;
        if (name.endsWith(".pip")) return 2;
        if (name.endsWith(".png")) return 4;
        if (name.endsWith(".ep")) return 5;
        if (name.endsWith(".ak")) return 6;
        if (name.endsWith(".ppe")) return 7;
        return 3;
    }

    // Tilesets, composites and property files are built on the RequestQueue thread; an effect is
    // read again by EffectManager when it is played.
    private static void deliver(String name, byte[] data) {
        // Types 3 and 7 hand nothing on here.
        switch (getType(name)) {
        case 1:
            ResourceCache.loadBundle(name, data);
            break;
        case 2:
        case 4:
            GameCanvas.requestQueue.addRequest((byte) 100, name, data);
            break;
        case 6:
            GameCanvas.requestQueue.addRequest((byte) 101, name, data);
            break;
        case 5:
            GameCanvas.requestQueue.addRequest((byte) 102, name, data);
            break;
        }
    }

    /**
     * Loads a map package into the current scene (RequestQueue type 6). A package not stored yet
     * is downloaded in chunks, token passed to the server.
     */
    public void requestFile(String name, int token) {
        byte[] data = read(name);
        if (data != null) {
            loadPackage(data);
        } else {
            // Only one package can wait; a second request before the first arrives replaces the
            // name, so the first is then stored but not loaded.
            packageName = name;
            DownloadManager.sendFileCommand(name, token);
        }
    }

    private void loadPackage(byte[] data) {
        // The data is set on the scene before the request is queued; the type 6 request carries no
        // name or data of its own.
        GameMidlet.instance.currentScene().rawData = data;
        GameCanvas.requestQueue.addRequest((byte) 6, null, null);
    }

    /**
     * Empties the cache, records included.
     */
    public void clear() {
        GameCanvas.cache.deleteAll();
        GameCanvas.cache.load();
    }

    /**
     * Reply to DownloadManager.download.
     */
    public void saveDownload(String name, int size, byte[] data) {
        saveFile(name, data, size);
    }

    /**
     * One chunk of a reply to DownloadManager.sendFileCommand: data goes at start of a file of end bytes.
     * The file is stored once its last chunk is in.
     */
    public void saveFileChunk(String name, int start, int endToken, int end, byte[] data) {
        byte[] file = (byte[]) chunks.get(name);
        if (file == null) {
            // The buffer is sized from the first chunk seen for a name; later chunks reuse it.
            chunks.put(name, file = new byte[end]);
        }
        System.arraycopy(data, 0, file, start, data.length);
        // The file counts as complete once a chunk reaches its end, e.g. start 900 plus 124 bytes
        // with end 1024.
        if (start + data.length >= end) {
            chunks.remove(name);
            // endToken becomes the cache stamp.
            saveFile(name, file, endToken);
        }
    }

    /**
     * Stores a file in the cache under the stamp and hands it to whoever waits for it.
     */
    public void saveFile(String name, byte[] data, int stamp) {
        GameCanvas.cache.put(name, data, stamp);
        // The package check and the waiter check are separate, so one file can go to both.
        if (name.equals(packageName)) {
            packageName = null;
            loadPackage(data);
        }
        if (waiting.remove(name) != null) {
            deliver(name, data);
        }
        // the map's minimap picture, asked for by its Sprite (DownloadManager.download)
        if (TileMap.currentLayer != null && name.equals(Sprite.getImageName())) {
            Sprite.setData(data);
        }
    }
}
