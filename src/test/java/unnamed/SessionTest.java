package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import stubs.GameServer;

/**
 * A whole session: the MIDlet with its boot screen (game_init from the JAR) against the stand-in server and the
 * content it hands out (stubs/).
 */
public class SessionTest {

    private shaft._MIDlet midlet;
    private GameCanvas clock;
    private Image screen;

    /** One turn of the frame loop, as GameCanvas.run does it. */
    private void frame() throws Exception {
        // The same order as GameCanvas.run: messages, update, pending resources, paint.
        MessageDispatcher.processQueue();
        midlet.updateFrame();
        ResourceCache.flushPending();
        clock.paint(screen.getGraphics());
        // The pause gives the server and the request queue's thread time between frames.
        Thread.sleep(20);
    }

    @Test
    public void connectFetchesTheWorldAndItsMapThenTheServersEntitiesComeMoveAndGo() throws Exception {
        Phone.start();
        // the request queue's thread, which loads the map package, runs while this is set
        GameMidlet.running = true;
        midlet = new shaft._MIDlet();
        clock = new GameCanvas(midlet);
        screen = Image.createImage(176, 220);
        midlet.initGame();
        String content = Files.createTempDirectory("content").toString();
        GameServer.content(content);
        // on the port game_init connects to; the world ticks every 100 ms
        GameServer server = new GameServer(7070, 0, content);
        server.tickMillis = 100;
        server.start();
        try {
            midlet.startGame();
            // Down to Connect, then Fire
            KeyState.holdKey(1);
            frame();
            KeyState.holdKey(4);
            frame();
            // the server's entities: walker 1000 goes round a square each tick, visitor 1004 comes on tick 5
            for (int i = 0; i < 300 && EntityList.getById(1004) == null; i++) {
                frame();
            }
            assertNotNull(GameCanvas.fileStore.read("game_world.etf"));
            assertNotNull(GameCanvas.fileStore.read("0.pkg"));
            assertNotNull(midlet.currentScene().world);
            assertNotNull(EntityList.getById(1004));
            // created at (16, 24)
            Panel walker = EntityList.getById(1000);
            assertTrue(walker.getWidth() != 16 || walker.getHeight() != 24);
            // and goes on tick 10
            for (int i = 0; i < 100 && EntityList.getById(1004) != null; i++) {
                frame();
            }
            assertNull(EntityList.getById(1004));
        } finally {
            server.stop();
            // Session closed and the loop flag cleared so later test classes start without them.
            NetworkSender.releaseSession();
            GameMidlet.running = false;
        }
    }
}
