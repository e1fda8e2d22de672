/*
 * Tests the network layer against servers on the loopback address: a raw ServerSocket for the
 * framed socket link, and the stub GameServer for downloads and HTTP. connect() opens the session
 * synchronously by running a NetworkSender in mode 1, then accepts the one pending connection.
 * Incoming frames surface as Packets in MessageDispatcher.queue, which nextMessage polls. Other
 * tests cover the file store and its RMS cache, ResourceCache's unload rule, file batches handed
 * to the MIDlet, and the HTTP and SMS modes driven from a small script through the NET natives.
 * After each test the session is released and any server is closed, so the next connect starts
 * fresh.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetTest {

    private static shaft._MIDlet midlet;
    private ServerSocket server;
    private stubs.GameServer gameServer;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        midlet = new shaft._MIDlet();
        GameMidlet.running = true; // as startApp: the request queue's thread runs while it is set
        new GameCanvas(midlet);
        midlet.startGame();
    }

    @After
    public void disconnect() throws Exception {
        NetworkSender.releaseSession();
        if (server != null) server.close();
        if (gameServer != null) gameServer.stop();
    }

    /** Opens the session as a script does (mode 1) to a socket server inside the test; returns its side. */
    private Socket connect() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 holds the single connection
        // that run() makes before accept is reached.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new NetworkSender("socket://127.0.0.1:" + server.getLocalPort(), 1, null, true).run();
        return server.accept();
    }

    private static Packet nextMessage() throws Exception {
        // Waits up to about 5 s; if the queue is still empty after that, elementAt(0) throws and
        // the test fails there.
        for (int i = 0; i < 100 && MessageDispatcher.queue.isEmpty(); i++) Thread.sleep(50);
        Packet m = (Packet) MessageDispatcher.queue.elementAt(0);
        MessageDispatcher.queue.removeElementAt(0);
        return m;
    }

    @Test
    public void frameWrittenByLinkIsReadBackInEachLengthForm() throws Exception {
        Socket peer = connect();
        Packet move = new Packet(1638);
        move.writeShort((short) 100);
        move.writeShort((short) -2);
        // The frame for a type 1638 packet carrying the shorts 100 and -2 is 12 bytes long and
        // ends with those two shorts in big-endian order: 0, 100, -1, -2.
        NetworkSender.sendRequest(move);
        byte[] frame = new byte[12];
        new DataInputStream(peer.getInputStream()).readFully(frame);
        assertArrayEquals(new byte[] {0x55, 0x41, 0, 0, 0, 12, 6, 0x66, 0, 100, -1, -2}, frame);
        OutputStream out = peer.getOutputStream();
        out.write(frame);
        // The same payload is then sent in two shorter forms whose length field takes two bytes
        // and one byte. In each of the three forms, that field equals the whole frame's size: 12,
        // 10 and 9.
        out.write(new byte[] {0x55, 0x42, 0, 10, 6, 0x66, 0, 100, -1, -2});
        out.write(new byte[] {0x55, 0x43, 9, 6, 0x66, 0, 100, -1, -2});
        for (int i = 0; i < 3; i++) {
            Packet m = nextMessage();
            assertEquals(1638, m.type);
            assertEquals(100, m.readShort());
            assertEquals(-2, m.readShort());
        }
    }

    @Test
    public void badHeaderDropsLinkAndRaisesDisconnectEvent() throws Exception {
        Socket peer = connect();
        // Pending events are dispatched before the bad bytes arrive, so the event seen below is
        // the one the bad header raises.
        EventSender.dispatchEvents();
        // The second byte matches none of the three header forms read in the test above.
        peer.getOutputStream().write(new byte[] {0x55, 0x44, 9});
        for (int i = 0; i < 100 && EventSender.getHeadId() != 0; i++) Thread.sleep(50);
        assertEquals(0, EventSender.getHeadId());
        assertNull(NetworkSender.session);
    }

    @Test
    public void downloadedFileLandsInFileStoreAndSurvivesRestart() throws Exception {
        Path dir = Files.createTempDirectory("content");
        byte[] file = {1, 2, 3, 4, 5};
        Files.write(dir.resolve("hero.pip"), file);
        gameServer = new stubs.GameServer(0, 0, dir.toString());
        // start() returns the ports: this test links to index 0 over the socket, and the HTTP test
        // uses index 1.
        new NetworkSender("socket://127.0.0.1:" + gameServer.start()[0], 1, null, true).run();
        DownloadManager.download("hero.pip");
        for (int i = 0; i < 100 && GameCanvas.fileStore.read("hero.pip") == null; i++) {
            // No frame loop runs here, so the loop pumps the dispatcher itself until the file
            // appears or about 5 s pass.
            MessageDispatcher.processQueue();
            Thread.sleep(50);
        }
        GameCanvas.fileStore.flush();
        new GameCanvas(midlet); // the next start reads the cache index back from RMS
        assertArrayEquals(file, GameCanvas.fileStore.read("hero.pip"));
    }

    @Test
    public void persistentCacheSavesAndLoadsNamesAndData() throws Exception {
        RmsCache cache = new RmsCache((byte) 2, 100, "pc", true);
        // The non-ASCII name checks that names survive save and load; the second put on it
        // replaces both the data and the stamp.
        cache.put("caf\u00e9", new byte[] {1, 2, 3}, 7);
        cache.put("b", new byte[40], 8);
        cache.put("caf\u00e9", new byte[] {4, 5}, 9);
        cache.save(true);
        RmsCache loaded = new RmsCache((byte) 2, 100, "pc", true);
        loaded.load();
        assertArrayEquals(new byte[] {4, 5}, loaded.get("caf\u00e9"));
        assertEquals(9, loaded.getStamp("caf\u00e9"));
        assertArrayEquals(new byte[40], loaded.get("b"));
        // a replaced entry counts its new length only
        assertEquals(42, loaded.slotUsed[0]);
        // The 2 bytes for café plus the 40 for b give 42, both used and live; the replaced 3 bytes
        // are not counted.
        assertEquals(42, loaded.slotLive[0]);
    }

    @Test
    public void resourceKeptCachedIsUnloadedWhenItsNextListenerLeaves() throws Exception {
        EventListener user = new EventListener() {
            public void onEvent(String name, Object value) {}
        };
        PropertyValue pv = new PropertyValue();
        ResourceCache.putStorage("k.ep", pv);
        ResourceCache.register(user, "k.ep");
        // Unregistering with false leaves the value cached, so load returns the same instance.
        // With true, the unregister unloads it and load yields a new one.
        ResourceCache.unregister(user, "k.ep", false);
        assertSame(pv, ResourceCache.load("k.ep", false));
        ResourceCache.register(user, "k.ep");
        ResourceCache.unregister(user, "k.ep", true);
        assertNotSame(pv, ResourceCache.load("k.ep", false));
    }

    @Test
    public void fileBatchIsStoredWhenNoMapIsLoading() throws Exception {
        // The batch holds a count of 2 and then, for each file, an id, a name, a length and the
        // bytes.
        Packet batch = new Packet(610);
        batch.writeShort((short) 2);
        batch.writeInt(26);
        batch.writeString("");
        batch.writeInt(3);
        batch.writeByteArray(new byte[] {1, 2, 3});
        batch.writeInt(27);
        batch.writeString("a.pip");
        batch.writeInt(1);
        batch.writeByteArray(new byte[] {4});
        // finish() completes the data, and the MIDlet gets a fresh Packet over those bytes, read
        // as if it had arrived over the link.
        batch.finish();
        midlet.onEvent(new Packet(batch.data));
        // Ids 26 and 27 are stored under their hex forms 1a and 1b; the second has "_a.pip"
        // appended because its name is not empty.
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.fileStore.read("1a"));
        assertArrayEquals(new byte[] {4}, GameCanvas.fileStore.read("1b_a.pip"));
    }

    /** Starts a NetworkSender (url, mode, body) through the natives, waits for it, and keeps its result and response. */
    private static final String SEND = "module 0 0 2 64\n"
            + "func 0 0 1\n push -1\n gstore 0\n"
            + " load 0\n load 1\n push 0\n push 0\n load 2\n native NET_NEW 5 1\n store 3\n"
            + " load 3\n push 1\n native NET_START 2 1\n gstore 0\n"
            + " load 3\n native NET_RESPONSE 1 1\n gstore 1\n ret\n";

    /** Runs SEND until it waits, then resumes it (entry 3) once the sender has answered. */
    private static ScriptVm send(String url, int mode, byte[] body) throws Exception {
        // The layer is built directly from the assembled bytes and never stacked, so only this
        // helper drives it.
        ScriptVm vm = new ScriptLayer("net", new stubs.Assembler().assemble(SEND), (byte) 1).script;
        // Entry 0 gets the url, the mode and the body as its three locals. NET_NEW makes the
        // sender, and NET_START waits, leaving the VM with a pending resume.
        vm.invoke(0, new int[] {ScriptVm.storeObject(url), mode, ScriptVm.storeObject(body)});
        for (int i = 0; i < 100 && !vm.resumePending; i++) Thread.sleep(50);
        // Calling entry 3 resumes the waiting script. It stores NET_START's result in global 0,
        // which was first set to -1 so an untouched global would show, and the response in global
        // 1.
        vm.call(3);
        return vm;
    }

    @Test
    public void httpGetAndPostDeliverTheBodyAndResumeTheScriptWith1() throws Exception {
        gameServer = new stubs.GameServer(0, 0, ".");
        String base = "http://127.0.0.1:" + gameServer.start()[1];
        // The stub answers a GET with the path and then each query pair, one per line.
        ScriptVm get = send(base + "/a?k=v", 0, null);
        assertEquals(1, get.getGlobal(0));
        assertEquals("path=/a\nk=v\n", new String((byte[]) get.resolveRef(get.getGlobal(1)), "UTF-8"));
        // With a body, mode 0 sends a POST; the stub answers with the length and then the body.
        ScriptVm post = send(base + "/p", 0, "hi".getBytes("UTF-8"));
        assertEquals(1, post.getGlobal(0));
        assertEquals("length=2\nhi", new String((byte[]) post.resolveRef(post.getGlobal(1)), "UTF-8"));
    }

    @Test
    public void smsSendResumesTheScriptWith0() throws Exception {
        // MicroEmulator's jsr-120 opens no sms connection: the purchase is not paid
        assertEquals(0, send("10086\nbuy", 2, null).getGlobal(0));
    }
}
