/*
 * Stand-in for the game's server, which can't be had: a small server on 127.0.0.1 that speaks NetworkLink's
 * frames, hands out files and modules from a content directory, keeps a small world of entities per session,
 * and answers HTTP requests for NetworkSender mode 0.
 *
 *   java -cp target/classes:target/test-classes:target/microemulator-2.0.4.jar stubs.GameServer [PORT [HTTPPORT [CONTENTDIR]]]
 *
 * (defaults 7070, 7071, target/content; 0 = any free port; run from the project's root). At start main writes the
 * content it hands out into CONTENTDIR: map 0 (stubs.MapContent), the art (stubs.ArtContent), the player's body
 * (3.ctn), the shot (2.ctn, a Projectile's four animations), sparks (2.ppe) and game_world.etf, assembled by
 * stubs.Assembler (which needs the MIDP classes) from stubs/content/game_world.asm.
 *
 * Frames (both ways): 0x55, L, length, payload; L 0x41/0x42/0x43 = 4/2/1-byte big-endian length, which counts the
 * whole frame. The server sends the shortest form that fits. Payload = short type + fields (Packet's
 * encodings: UTF = writeUTF, byte[] = int count + bytes). Bytes before the first frame (the "#HEX" connect bytes
 * of the URL) are skipped up to the first plausible frame header.
 *
 * Client -> server, and the answer:
 *   102 int clientTime                      -> 103 int clientTime, int serverMs (ms since start + 1, never 0)
 *   100 UTF platform, UTF name              -> 101 UTF name, int size, [byte[] data if size != 0]; size 0 = no file.
 *                                              Modules are fetched the same way ("game_world.etf").
 *   98  UTF platform, UTF name, int from    -> 99 chunks (1024 bytes) from offset `from` to the end, each
 *                                              UTF name, int start, int endToken (= start + data length),
 *                                              int end (= file size, 0 = no file), byte[] data; last has endToken==end
 *   133 int id / 162 int, int, int (ids)    -> 610 short n + n x (int id, UTF name, int totalLength, byte[] data)
 *                                              for the files CONTENTDIR/id<N> (name "") or id<N>_<name>
 *   1645 [int requestId] int mapId, short x, short y   "enter": the script sends it on scene command 10122
 *                                              (the client code names no such request, so this code is chosen
 *                                              here). Removes the old entities (1642) and creates new ones
 *                                              around (x, y) (1644); the world then ticks every tickMillis.
 *   1638 short x, short y (player move)     -> the follower walks beside the player (2732), or jumps (1686)
 *                                              when far. The first 1638 of a session not yet entered enters
 *                                              map 0 at (x, y).
 *   1687 int id (select)                    -> 1648 int id, short x, short y (the target), or -1 if no such entity
 *   1688 (cancel)                           -> 1689 (clear selection)
 *   any other                               -> -1 int packetId (the int after the type, if any, else 0),
 *                                              short opCode, UTF text
 * World ticks: the walker goes round a square each tick (1639 alone, 1640 when the patrol, which goes to and fro
 * every 2nd tick, moves too); each lap ends in 1646 (caption "<name> lap N", charges = N). Every 5th tick a
 * visitor is created near the player (1643) or removed (1641; 1689 if it was the target). Entity ids count from
 * 1000 per session (the player's own id must be outside them). Create record: int id, byte type (1, 7 or 8),
 * short x, short y, ubyte hintW, ubyte hintH, for type 7 short[] itemIds + int slot, then the property block:
 * int flags, [bit 2 short mapId, int 0 (slot)], bit 8 UTF caption, bit 13 byte charges, [bit 16 int body 1 (1.ctn)]
 * (the bracketed ones on creates only). Nothing is sent for the script's own 10005 reads.
 *
 * HTTP (127.0.0.1:HTTPPORT): GET answers "path=<path>" and one "key=value" line per query pair; POST answers
 * "length=<n>" and the body's text; "?to=URL" answers 302 to URL; "/status/N" answers with status N.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {
    static final int CHUNK = 1024;
    private final int port, httpPort;
    private final Path dir;
    private final long startMs = System.currentTimeMillis();
    /** World tick period, set before start(). */
    public volatile int tickMillis = 1000;
    private ServerSocket server;
    private HttpServer http;
    private final List<Session> sessions = new CopyOnWriteArrayList<Session>();

    public GameServer(int port, int httpPort, String contentDir) {
        this.port = port;
        this.httpPort = httpPort;
        this.dir = Paths.get(contentDir).toAbsolutePath().normalize();
    }

    /** Binds both ports on 127.0.0.1 and returns {port, httpPort} as bound. */
    public int[] start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        server = new ServerSocket(port, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
        http.createContext("/", this::http);
        http.start();
        Thread t = new Thread(this::accept, "GameServer-accept");
        t.setDaemon(true);
        t.start();
        return new int[] {server.getLocalPort(), http.getAddress().getPort()};
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
        }
        http.stop(0);
        for (Session s : sessions) s.close();
    }

    public static void main(String[] a) throws Exception {
        String dir = a.length > 2 ? a[2] : "target/content";
        content(dir);
        GameServer s = new GameServer(a.length > 0 ? Integer.parseInt(a[0]) : 7070, a.length > 1 ? Integer.parseInt(a[1]) : 7071, dir);
        int[] p = s.start();
        System.out.println("GameServer on 127.0.0.1:" + p[0] + ", http 127.0.0.1:" + p[1] + ", content " + s.dir);
        Thread.currentThread().join();
    }

    /** Writes the content into dir: map 0, the art, the player's body, the shot, sparks and game_world.etf. */
    public static void content(String dir) throws Exception {
        MapContent.main(new String[] {dir});
        ArtContent.main(new String[] {dir});
        // the player's body: a white figure
        Files.write(Paths.get(dir, "3.pip"), ArtContent.imageSheet(16, 24, new int[] {0xffffffff}));
        Files.write(Paths.get(dir, "3.ctn"), ArtContent.frameTable("3.pip", 1, 5));
        Files.write(Paths.get(dir, "2.pip"), ArtContent.imageSheet(6, 6, new int[] {0xffffff40}));
        Files.write(Paths.get(dir, "2.ctn"), shot("2.pip"));
        // sparks: 8 particles of the shot's frame that fly out from where they are played in all directions
        byte[] sparks = ArtContent.particles("2.ctn", 0, 0, 8, 15, 3, 90);
        java.nio.ByteBuffer.wrap(sparks).putInt(sparks.length - 4, 18000);
        Files.write(Paths.get(dir, "2.ppe"), sparks);
        Assembler.main(new String[] {"stubs/content/game_world.asm", dir + "/game_world.etf"});
    }

    /**
     * A frame table (format 0, as stubs.ArtContent writes them) for a Projectile, which draws animations 0-3 as its
     * head and trail: one cell (frame 0 of sheet), and four animations of it.
     */
    public static byte[] shot(String sheet) throws IOException {
        Msg t = new Msg(1); // the u16 header: format 0, 1 cell
        t.writeByte(1);
        t.writeInt(0);
        t.writeByte(4);
        for (int i = 0; i < 4; i++) {
            t.writeByte(1);
            t.writeInt(1);
        }
        t.writeByte(1);
        t.writeUTF(sheet);
        t.writeByte(0);
        return t.bytes();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Session s = new Session(server.accept());
                sessions.add(s);
                Thread t = new Thread(s, "GameServer-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    int clock() {
        return (int) (System.currentTimeMillis() - startMs) + 1;
    }

    /** A content file by name, or null; names can't leave the content dir. */
    byte[] file(String name) {
        try {
            Path p = dir.resolve(name).normalize();
            return p.startsWith(dir) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Files kept by id: "id<N>" (no name) or "id<N>_<name>". */
    void idFiles(int id, List<Object[]> out) {
        String[] names = dir.toFile().list();
        for (int i = 0; names != null && i < names.length; i++) {
            String n = names[i], pre = "id" + id;
            if (n.equals(pre) || n.startsWith(pre + "_"))
                out.add(new Object[] {id, n.equals(pre) ? "" : n.substring(pre.length() + 1), file(n)});
        }
    }

    // ---- HTTP ----

    private void http(HttpExchange x) throws IOException {
        byte[] in = readAll(x.getRequestBody());
        String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
        StringBuilder b = new StringBuilder();
        int code = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
        if ("POST".equals(x.getRequestMethod())) {
            b.append("length=").append(in.length).append('\n').append(new String(in, StandardCharsets.UTF_8));
        } else {
            b.append("path=").append(path).append('\n');
            for (String kv : q == null ? new String[0] : q.split("&")) {
                b.append(URLDecoder.decode(kv, "UTF-8")).append('\n');
                if (kv.startsWith("to=")) {
                    x.getResponseHeaders().set("Location", URLDecoder.decode(kv.substring(3), "UTF-8"));
                    code = 302;
                }
            }
        }
        byte[] out = b.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int r; (r = in.read(buf)) > 0; ) o.write(buf, 0, r);
        return o.toByteArray();
    }

    /** One outgoing payload: the type, then fields. */
    static final class Msg extends DataOutputStream {
        Msg(int type) throws IOException {
            super(new ByteArrayOutputStream());
            writeShort(type);
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static final class Ent {
        int id, x, y, leg, every, laps;
        byte type;
        String name;
        int[] path; // x0, y0, x1, y1, ...

        Ent(int id, int type, String name, int x, int y) {
            this.id = id;
            this.type = (byte) type;
            this.name = name;
            this.x = x;
            this.y = y;
        }
    }

    // ---- a client session: its socket and its world ----

    final class Session implements Runnable {
        final Socket sock;
        final BufferedInputStream bin;
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, Ent> ents = new LinkedHashMap<Integer, Ent>();
        boolean entered;
        int mapId, px, py, target, tick, nextId = 1000;
        Ent follower, visitor;
        Timer timer;

        Session(Socket s) throws IOException {
            sock = s;
            bin = new BufferedInputStream(s.getInputStream());
            in = new DataInputStream(bin);
            out = s.getOutputStream();
        }

        public void run() {
            try {
                skipConnectBytes();
                for (int b0; (b0 = in.read()) >= 0; ) {
                    int l = in.readUnsignedByte(), n = l == 0x41 ? 4 : l == 0x42 ? 2 : 1;
                    if (b0 != 0x55 || l < 0x41 || l > 0x43) throw new IOException("wrong protocol");
                    long len = 0;
                    for (int i = 0; i < n; i++) len = len << 8 | in.readUnsignedByte();
                    if (len < 2 + n) throw new IOException("bad length " + len);
                    byte[] p = new byte[(int) len - 2 - n];
                    in.readFully(p);
                    if (p.length >= 2) frame(p);
                }
            } catch (IOException e) {
                if (!sock.isClosed()) System.out.println("GameServer: session ends: " + e);
            } finally {
                close();
            }
        }

        /** Skips raw bytes up to the first plausible frame header. */
        void skipConnectBytes() throws IOException {
            StringBuilder skipped = new StringBuilder();
            while (true) {
                bin.mark(8);
                int b0 = bin.read(), l = bin.read(), n = l == 0x41 ? 4 : l == 0x42 ? 2 : 1;
                if (l < 0) throw new EOFException();
                long len = -1;
                if (b0 == 0x55 && l >= 0x41 && l <= 0x43) {
                    len = 0;
                    for (int i = 0; i < n; i++) len = len << 8 | in.readUnsignedByte();
                }
                bin.reset();
                if (len >= 4 + n && len < 1 << 24) break;
                skipped.append(String.format("%02x", bin.read()));
            }
            if (skipped.length() > 0) System.out.println("GameServer: connect bytes " + skipped);
        }

        void close() {
            if (timer != null) timer.cancel();
            try {
                sock.close();
            } catch (IOException e) {
            }
            sessions.remove(this);
        }

        synchronized void send(Msg m) throws IOException {
            byte[] p = m.bytes();
            int n = p.length + 3 <= 0xFF ? 1 : p.length + 4 <= 0xFFFF ? 2 : 4, len = p.length + 2 + n;
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x55);
            f.write(n == 1 ? 0x43 : n == 2 ? 0x42 : 0x41);
            for (int i = n - 1; i >= 0; i--) f.write(len >> (8 * i));
            f.write(p);
            out.write(f.toByteArray());
            out.flush();
        }

        synchronized void frame(byte[] p) throws IOException {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(p));
            short type = d.readShort();
            try {
                handle(type, d, p);
            } catch (EOFException e) {
                error(p, type, "short payload");
            }
        }

        void error(byte[] p, int op, String text) throws IOException {
            Msg m = new Msg(-1);
            m.writeInt(p.length >= 6 ? new DataInputStream(new ByteArrayInputStream(p, 2, 4)).readInt() : 0);
            m.writeShort(op);
            m.writeUTF(text);
            send(m);
        }

        void handle(int type, DataInputStream d, byte[] p) throws IOException {
            Msg m;
            switch (type) {
                case 102:
                    m = new Msg(103);
                    m.writeInt(d.readInt());
                    m.writeInt(clock());
                    send(m);
                    return;
                case 100: {
                    d.readUTF();
                    String name = d.readUTF();
                    byte[] data = file(name);
                    m = new Msg(101);
                    m.writeUTF(name);
                    m.writeInt(data == null ? 0 : data.length);
                    if (data != null && data.length != 0) bytes(m, data, 0, data.length);
                    send(m);
                    return;
                }
                case 98: {
                    d.readUTF();
                    String name = d.readUTF();
                    byte[] data = file(name);
                    int size = data == null ? 0 : data.length, s = Math.min(Math.max(d.readInt(), 0), size), e;
                    do {
                        e = Math.min(s + CHUNK, size);
                        m = new Msg(99);
                        m.writeUTF(name);
                        m.writeInt(s);
                        m.writeInt(e);
                        m.writeInt(size);
                        bytes(m, data, s, e - s);
                        send(m);
                        s = e;
                    } while (s < size);
                    return;
                }
                case 133:
                case 162: {
                    List<Object[]> files = new ArrayList<Object[]>();
                    for (int i = 0; i < (type == 133 ? 1 : 3); i++) idFiles(d.readInt(), files);
                    m = new Msg(610);
                    m.writeShort(files.size());
                    for (Object[] f : files) {
                        byte[] data = (byte[]) f[2];
                        m.writeInt((Integer) f[0]);
                        m.writeUTF((String) f[1]);
                        m.writeInt(data.length);
                        bytes(m, data, 0, data.length);
                    }
                    send(m);
                    return;
                }
                case 1645:
                    if (p.length >= 14) d.readInt();
                    enter(d.readInt(), d.readShort(), d.readShort());
                    return;
                case 1638:
                    move(d.readShort(), d.readShort());
                    return;
                case 1687: {
                    int id = d.readInt();
                    Ent e = ents.get(id);
                    if (e == null) {
                        error(new byte[0], type, "no entity " + id);
                        return;
                    }
                    target = id;
                    m = new Msg(1648);
                    m.writeInt(id);
                    m.writeShort(e.x);
                    m.writeShort(e.y);
                    send(m);
                    return;
                }
                case 1688:
                    target = 0;
                    send(new Msg(1689));
                    return;
                default:
                    System.out.println("GameServer: unknown request " + type + " " + hex(p));
                    error(p, type, "unknown request " + type);
            }
        }

        void enter(int map, int x, int y) throws IOException {
            if (!ents.isEmpty()) {
                Integer[] ids = ents.keySet().toArray(new Integer[0]);
                for (int i = 0; i < ids.length; i += 127) {
                    Msg m = new Msg(1642);
                    m.writeByte(Math.min(127, ids.length - i));
                    for (int j = i; j < ids.length && j < i + 127; j++) m.writeInt(ids[j]);
                    send(m);
                }
                ents.clear();
            }
            entered = true;
            mapId = map;
            px = x;
            py = y;
            target = 0;
            tick = 0;
            visitor = null;
            Ent w = add(new Ent(nextId++, 1, "walker", x - 40, y - 40));
            w.path = new int[] {x - 40, y - 40, x + 40, y - 40, x + 40, y + 40, x - 40, y + 40};
            w.every = 1;
            Ent p = add(new Ent(nextId++, 8, "patrol", x, y - 64));
            p.path = new int[] {x, y - 64, x, y + 64};
            p.every = 2;
            follower = add(new Ent(nextId++, 1, "follower", x + 24, y));
            add(new Ent(nextId++, 7, "items", x - 24, y + 24));
            Msg m = new Msg(1644);
            m.writeByte(ents.size());
            for (Ent e : ents.values()) record(m, e);
            send(m);
            if (timer == null) {
                timer = new Timer("GameServer-world", true);
                timer.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        try {
                            tick();
                        } catch (IOException e) {
                            close();
                        }
                    }
                }, tickMillis, tickMillis);
            }
        }

        Ent add(Ent e) {
            ents.put(e.id, e);
            return e;
        }

        void record(Msg m, Ent e) throws IOException {
            m.writeInt(e.id);
            m.writeByte(e.type);
            m.writeShort(e.x);
            m.writeShort(e.y);
            m.writeByte(24);
            m.writeByte(40);
            if (e.type == 7) { // item ids: the map id and the entity count
                m.writeShort(2);
                m.writeShort(mapId);
                m.writeShort(ents.size());
                m.writeInt(0);
            }
            props(m, e, true);
        }

        /**
         * Caption and charges; on a create also the cell (bit 2: the map and slot 0 the player entered, which makes
         * it a target for the player) and the body (bit 16: frame table 1.ctn).
         */
        void props(Msg m, Ent e, boolean create) throws IOException {
            m.writeInt(1 << 8 | 1 << 13 | (create ? 1 << 2 | 1 << 16 : 0));
            if (create) {
                m.writeShort(mapId);
                m.writeInt(0);
            }
            m.writeUTF(e.laps == 0 ? e.name : e.name + " lap " + e.laps);
            m.writeByte(Math.min(e.laps, 127));
            if (create) m.writeInt(1);
        }

        synchronized void tick() throws IOException {
            tick++;
            List<Ent> moved = new ArrayList<Ent>();
            for (Ent e : ents.values()) {
                if (e.path == null || tick % e.every != 0) continue;
                e.leg = (e.leg + 1) % (e.path.length / 2);
                e.x = e.path[2 * e.leg];
                e.y = e.path[2 * e.leg + 1];
                moved.add(e);
            }
            Msg m = new Msg(moved.size() == 1 ? 1639 : 1640);
            if (moved.size() > 1) m.writeByte(moved.size());
            for (Ent e : moved) {
                m.writeInt(e.id);
                m.writeShort(e.x);
                m.writeShort(e.y);
            }
            if (!moved.isEmpty()) send(m);
            for (Ent e : moved) {
                if (e.leg != 0) continue;
                e.laps++;
                m = new Msg(1646);
                m.writeInt(e.id);
                props(m, e, false);
                send(m);
            }
            if (tick % 5 != 0) return;
            if (visitor == null) {
                visitor = add(new Ent(nextId++, 8, "visitor", px + ((tick / 5) % 3 - 1) * 32, py - 32));
                m = new Msg(1643);
                record(m, visitor);
                send(m);
            } else {
                ents.remove(visitor.id);
                m = new Msg(1641);
                m.writeInt(visitor.id);
                send(m);
                if (target == visitor.id) {
                    target = 0;
                    send(new Msg(1689));
                }
                visitor = null;
            }
        }

        void move(int x, int y) throws IOException {
            px = x;
            py = y;
            if (!entered) {
                enter(0, x, y);
                return;
            }
            boolean far = Math.abs(follower.x - x - 24) + Math.abs(follower.y - y) > 160;
            follower.x = x + 24;
            follower.y = y;
            Msg m = new Msg(far ? 1686 : 2732);
            m.writeInt(follower.id);
            m.writeShort(follower.x);
            m.writeShort(follower.y);
            send(m);
        }
    }

    static void bytes(Msg m, byte[] data, int off, int len) throws IOException {
        m.writeInt(len);
        if (len > 0) m.write(data, off, len);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xFF));
        return s.toString();
    }
}
