package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages file downloads from the server
 */
public final class DownloadManager {
    /**
     * Pending files to download
     */
    private static Vector pending = new Vector();

    /**
     * Files that are being downloaded
     */
    private static Hashtable active = new Hashtable();

    /**
     * Clears pending and active downloads
     */
    public static void reset() {
        // Queued names are dropped without being requested.
        pending.removeAllElements();
        active.clear();
    }

    /**
     * Starts the next pending download when nothing is being downloaded
     */
    private static void startNextPending() {
        // Starts at most one queued file, and only when nothing is in flight.
        if (pending.size() > 0) {  //Download the next pending file

            if (active.size() == 0) {
                String str = (String)pending.elementAt(0);
                pending.removeElementAt(0);
                // active is empty here, so a .pip file taken from the queue is sent, not queued
                // again.
                download(str);
            }
        }
    }

    /**
     * download
     *
     * @param fileName The file to download
     */
    public static void download(String fileName) {
        //A pip file waits while other downloads are active
        if(fileName.endsWith(".pip")) {
            // Only .pip files wait for active downloads. Other files are requested at once, even
            // alongside others.
            if(active.size() > 0) {
                pending.addElement(fileName);
                if(GameCanvas.debugEnabled) System.out.println("hold download: " + fileName);
                return;
            }
        }
        // Request 100 carries the MIDP version, then the file name.
        Packet p = new Packet(100);
        try {
            p.writeString(GameConfig.getMidpVersion());
            p.writeString(fileName);
            NetworkSender.sendRequest(p);
            // The file is tracked only after the request was sent. A failed send leaves it
            // untracked and unqueued.
            if(NetworkSender.session == null) return;
            // Keyed by name, so a second request for a name still active is one entry, and one
            // reply clears it.
            active.put(fileName, fileName);
            if(GameCanvas.debugEnabled) System.out.println("begin download: " + fileName);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Handles the reply to a download request
     *
     * @param packet The reply packet
     */
    public static void handleDownloadReply(Packet packet) {
        String fileName = packet.readString();
        System.out.println("download return: " + fileName);
        // The reply carries the file name that was sent. Removing it lets the next queued file
        // start.
        active.remove(fileName);
        // The byte array follows only when the size is nonzero.
        int size = packet.readInt();
        // A zero size saves nothing but still advances the queue.
        if(size == 0) {
            startNextPending();
            return;
        }
        byte[] data = packet.readByteArray();
        GameCanvas.fileStore.saveDownload(fileName, size, data);
        startNextPending();
    }

    /**
     * Sends a file command
     *
     * @param fileName The file name
     * @param endToken The token
     */
    public static void sendFileCommand(String fileName, int endToken) {
        // Request 98 carries version, name and token, in that order, and is not tracked in active.
        Packet dl = new Packet(98);
        try {
            dl.writeString(GameConfig.getMidpVersion());
            dl.writeString(fileName);
            dl.writeInt(endToken);
            NetworkSender.sendRequest(dl);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Received file data
     *
     * @param fp The packet
     */
    public static void handleFileChunk(Packet fp) {
        // Fields must be read in the order the server writes them.
        String fileName = fp.readString();
        int fileStartToken = fp.readInt();
        int endtoken = fp.readInt();
        int end = fp.readInt();
        byte[] data = fp.readByteArray();
        GameCanvas.fileStore.saveFileChunk(fileName, fileStartToken, endtoken, end, data);
    }

    /**
     * Sends a command carrying one id
     *
     * @param id The id
     */
    public static void sendIdCommand(int id) {
        // Send errors are dropped without any output.
        Packet packet = new Packet(133);
        try {
            packet.writeInt(id);
            NetworkSender.sendRequest(packet);
        } catch(Exception e) {  }
    }

    /**
     * Sends a command carrying three values
     *
     * @param first The first value
     * @param second The second value
     * @param third The third value
     */
    public static void sendTripleCommand(int first, int second, int third) {
        Packet packet = new Packet(162);
        try {
            packet.writeInt(first);
            packet.writeInt(second);
            packet.writeInt(third);
            NetworkSender.sendRequest(packet);
        } catch(Exception e) {  }
    }

    /**
     * Receives a batch of files
     *
     * @param packet The packet
     */
    public static void receiveFiles(Packet packet) {
        // Each record is read as id, name, length, data, in this order. Every field is read even
        // when a record is not cached.
        short count = packet.readShort();
        // A count of zero or less reads no records.
        for(int i = 0; i < count; i++) {
            int id = packet.readInt();
            String fileName = packet.readString();
            int totalLength = packet.readInt();
            byte[] data = packet.readByteArray();

            StringUtil.logMessage("RECV File : " + id + "->" + fileName + "<-");
            // An empty name updates the cache entry by id. A named file is parsed as a TileSet,
            // but only stored when its id is cached.
            if(!fileName.equals("")) {
                try {
                    Stage sceneCache = GameMidlet.instance.currentScene().loader;
                    // The cache maps a file id to an index into tilesets.
                    Integer key = new Integer(id);
                    if(sceneCache.cache.containsKey(key)) {
                        int index = ((Integer) sceneCache.cache.get(key)).intValue();
                        TileSet tileSet = new TileSet(data);
                        sceneCache.tilesets[index].resolve(fileName, tileSet);
                    }
                } catch(Exception e) { e.printStackTrace(); }
            } else if (GameMidlet.instance.currentScene().loader != null) {
                GameMidlet.instance.currentScene().loader.updateEntry(new Integer(id), data);
            }
            // The saved name is the hex id plus the file name, with "_" before names ending in
            // pip. Example: id 26 and "a.pip" give "1a_a.pip".
            if(fileName.endsWith("pip")) fileName = "_" + fileName;
            // toHexString gives lowercase hex without leading zeros. The test is "pip", not
            // ".pip", so any name ending in those letters gets the prefix.
            GameCanvas.fileStore.saveFile(Integer.toHexString(id) + fileName, data, totalLength);
        }
    }
}
