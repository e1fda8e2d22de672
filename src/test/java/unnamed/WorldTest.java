package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ArtContent;
import stubs.MapContent;

public class WorldTest {

    /** The server's map 0: 12x8 tiles of 16 pixels; the wall is row 3, columns 2 to 9 (x 32-159, y 48-63). */
    private static final String[] GRID = MapContent.MAP0;

    private static shaft._MIDlet midlet;
    private static GameCanvas clock;
    private static Scene scene;
    private static ByteArrayOutputStream bytes;

    /** game_init binds game_world, creates player 7 and enters map 0 at (24, 24), as the real script does. */
    @BeforeClass
    public static void enterMap() throws Exception {
        Phone.start();
        // the request queue's worker, which loads the map package, runs while this is set
        GameMidlet.running = true;
        midlet = new shaft._MIDlet();
        clock = new GameCanvas(midlet);
        // GameCommand keeps the argument of command 10121 (walk cancelled) in global 0
        Phone.storeModule("game_world", "module 0 0 1 64\nexport GameCommand 7\nfunc 7 3 0\n load 1\n push 10121\n eq\n jz done\n"
                + " load 2\n gstore 0\ndone:\n ret\n");
        Phone.storeModule("game_init", "module 0 0 0 64\nfunc 0 0 0\n push 1\n native 20493 1 0\n"
                + " push 7\n \"me\"\n native 20677 2 0\n"
                + " push 0\n push 0\n push 24\n push 24\n push 0\n native 20629 5 0\n ret\n");
        // Map 0's package must be in the file store before game_init enters map 0.
        GameCanvas.fileStore.saveFile("0.pkg", MapContent.pkg(0, GRID), 1);
        // game_world is on the stack before game_init runs, so game_init's bind finds it.
        LayerStack.load("game_world", (byte) 0);
        midlet.startGame();
        // game_init has already run; game_world alone stays to take GameCommand.
        LayerStack.remove("game_init");
        scene = midlet.currentScene();
        // The request queue's worker sets the world once the package loads; this waits up to 200 x
        // 20 ms = 4 s.
        for (int i = 0; i < 200 && scene.world == null; i++) {
            Thread.sleep(20);
        }
    }

    /** One frame as GameCanvas.run makes it, without server messages and the repaint. */
    private static void frame() {
        // Held bits are the last frame's latch. The mask keeps only the odd-numbered bits (1, 3,
        // 5, ...) latched into the next frame, so the even ones last one frame.
        KeyState.heldBits = KeyState.latchedBits;
        KeyState.latchedBits &= 0xAAAAAAAAAAAAAAAAL;
        midlet.updateFrame();
        ResourceCache.flushPending();
    }

    private static DataOutputStream event(int type) throws Exception {
        // Each event starts a new buffer, so send() delivers only the last one built.
        bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(type);
        return out;
    }

    private static void send() {
        midlet.onEvent(new Packet(bytes.toByteArray()));
    }

    /** A 1643 record up to the type fields: id, type, x, y, hint size. */
    private static DataOutputStream create(int id, int type, int x, int y) throws Exception {
        DataOutputStream out = event(1643);
        out.writeInt(id);
        out.writeByte(type);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(0);
        return out;
    }

    @Test
    public void mapLoadsFromItsPackageAndItsTilesDraw() throws Exception {
        assertEquals(12, scene.world.map.cols);
        Image screen = Image.createImage(GameSession.screenWidth, GameSession.screenHeight);
        frame();
        midlet.paint(screen.getGraphics());
        int[] px = new int[2];
        // Tile (6, 3) is in the wall: its centre is x 6 * 16 + 8 = 104, y 56, less the camera.
        // Tile (1, 6) is floor.
        screen.getRGB(px, 0, 1, 6 * 16 + 8 - GameSession.cameraX, 3 * 16 + 8 - GameSession.cameraY, 1, 1);
        screen.getRGB(px, 1, 1, 1 * 16 + 8 - GameSession.cameraX, 6 * 16 + 8 - GameSession.cameraY, 1, 1);
        assertEquals(MapContent.WALL, px[0]);
        assertEquals(MapContent.FLOOR, px[1]);
    }

    @Test
    public void pathGoesAroundTheWallNotThroughIt() throws Exception {
        create(30, 8, 68, 100).writeInt(0);
        send();
        // A cart (a container: it keeps to the collision map) at (68, 4) follows marker 30 (bit 15), which is straight
        // below it on the other side of the wall, at speed 400 (bit 12).
        DataOutputStream out = create(31, 35, 68, 4);
        out.write(new byte[] { 0, 2, 2 });
        out.writeInt(1 << 12 | 1 << 15);
        out.writeShort(400);
        out.writeInt(30);
        send();
        Entity cart = EntityList.getById(31);
        frame();
        // the first leg heads for the gap left of the wall
        assertTrue(cart.scroller.posX < 32);
        // getHeight gives the y position, as in the 1643 record. 64 is the first pixel row below
        // the wall, whose last row is 63. This allows up to 100 frames of 20 ms.
        for (int i = 0; i < 100 && cart.getHeight() < 64; i++) {
            Thread.sleep(20);
            frame();
        }
        assertTrue(cart.getHeight() >= 64);
    }

    /** A level 4 tiles wide and 24 high, walled across row 3 but for its first tile: the search's queue fills up. */
    @Test
    public void pathFoundThoughTheSearchQueueFills() throws Exception {
        String[] tall = new String[24];
        java.util.Arrays.fill(tall, "....");
        tall[3] = ".###";
        Stage stage = new Stage(MapContent.pkg(0, tall));
        TileMapData level = new TileMapData(stage);
        level.load(new DataInputStream(new ByteArrayInputStream(Decompressor.decompress((byte[]) stage.get("0.m")))));
        // Building another level and world view overwrites these statics. They are put back below
        // so later tests still see map 0.
        Sprite minimap = TileMap.currentLayer;
        FrameSource[] tileSets = TileMap.tileSets;
        GameSession world = midlet.createWorldView(level);
        GameSession.instance = scene.world;
        TileMap.currentLayer = minimap;
        TileMap.tileSets = tileSets;
        // from the bottom, round the wall's open end, to above it
        short[][] path = world.findPath(3, 47, 3, 2, (byte) 2);
        assertEquals(2, path[path.length - 1][1]);
    }

    /** Seated in a container (bit 18, once its body 1.ctn has loaded), the player steers it; the wall stops it. */
    @Test
    public void playerSteersByKeyAndStopsAtTheWall() throws Exception {
        // The body and its sheet must be in the store before the seat that binds them is created.
        GameCanvas.fileStore.saveFile("1.pip", ArtContent.imageSheet(16, 24, new int[] { 0xffcc3333 }), 1);
        GameCanvas.fileStore.saveFile("1.ctn", ArtContent.frameTable("1.pip", 1, 5), 1);
        DataOutputStream out = create(40, 35, 136, 24);
        out.write(new byte[] { 0, 1, 2 });
        out.writeInt(1 << 2 | 1 << 12 | 1 << 16 | 1 << 18);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(500);
        out.writeInt(1);
        out.writeInt(7);
        out.writeInt(-1);
        send();
        Entity seat = EntityList.getById(40);
        // The body loads on the worker, and only after that does the player take control; this
        // allows up to 50 frames.
        for (int i = 0; i < 50 && PlayerController.instance.controlledEntity != seat; i++) {
            Thread.sleep(20);
            frame();
        }
        // DOWN is held for 20 frames; the seat must end stopped at the wall with its x unchanged.
        clock.keyPressed(clock.getKeyCode(Canvas.DOWN));
        for (int i = 0; i < 20; i++) {
            frame();
        }
        clock.keyReleased(clock.getKeyCode(Canvas.DOWN));
        // its collision box (y - 2 to y + 1) ends at y 47, just above the wall
        assertEquals(136, seat.getWidth());
        assertEquals(46, seat.getHeight());
    }

    @Test
    public void serverEventsCreateMoveAndRemoveAnEntity() throws Exception {
        DataOutputStream out = create(50, 8, 24, 100);
        out.writeInt(1 << 2 | 1 << 12);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(400);
        send();
        // getWidth and getHeight give the x and y sent in the 1643 record.
        Entity marker = EntityList.getById(50);
        assertEquals(24, marker.getWidth());
        assertEquals(100, marker.getHeight());
        out = event(1639);
        out.writeInt(50);
        out.writeShort(64);
        out.writeShort(100);
        send();
        // The 1639 move to (64, 100) is carried out over several frames, not at once.
        for (int i = 0; i < 50 && marker.getWidth() != 64; i++) {
            Thread.sleep(20);
            frame();
        }
        assertEquals(64, marker.getWidth());
        // Removal by 1641 takes effect on the next frame.
        event(1641).writeInt(50);
        send();
        frame();
        assertNull(EntityList.getById(50));
        assertTrue(!EntityList.entities.contains(marker));
    }

    /** A data entity (type 2) with a 1x1 footprint in half-tile cells. */
    private static void footprint(int id, int x, int y) throws Exception {
        DataOutputStream out = create(id, 2, x, y);
        out.writeInt(0);
        out.write(new byte[] { 0, 1, 0, 0, 1, 1 });
        out.writeInt(0);
        send();
    }

    private static void remove(int id) throws Exception {
        event(1641).writeInt(id);
        send();
        frame();
    }

    /** Removing a data entity rebuilds the collision map from the map file and the footprints still there. */
    @Test
    public void removingADataEntityRebuildsTheCollisionMap() throws Exception {
        // flags is indexed [row][column] in 8-pixel cells. (68, 52) is column 68 / 8 = 8, row 52 /
        // 8 = 6, inside the wall's tile (4, 3).
        int wall = scene.world.map.flags[6][8];
        // 70's footprint covers that wall cell; it stays through the rebuild made when 71 leaves
        footprint(70, 68, 52);
        footprint(71, 20, 20);
        remove(71);
        assertTrue(scene.world.map.flags[6][8] != wall);
        remove(70);
        assertEquals(wall, scene.world.map.flags[6][8]);
    }

    /** A data entity is a target while it has charges (bit 13). */
    @Test
    public void dataEntityWithChargesCanBeSelected() throws Exception {
        DataOutputStream out = create(80, 2, 40, 100);
        out.writeInt(0);
        out.write(new byte[] { 0, 0 });
        out.writeInt(1 << 13);
        out.writeByte(3);
        send();
        PlayerController.instance.selectByIndex(80);
        assertSame(EntityList.getById(80), Player.current.target);
    }

    @Test
    public void keyEndsAnAutoWalkAndHandsBackItsBuffer() throws Exception {
        Entity walker = PlayerController.instance.controlledEntity;
        int[] buffer = new int[1];
        // what native 22172 (walk to a point) does
        assertTrue(StringUtil.updateRegion(walker, 0, walker.getWidth() + 40, walker.getHeight(), -1, buffer, false));
        // One frame with UP pressed ends the walk. GameCommand then gets 10121 with the buffer's
        // reference and keeps it in global 0, which resolves back to the same array.
        clock.keyPressed(clock.getKeyCode(Canvas.UP));
        frame();
        clock.keyReleased(clock.getKeyCode(Canvas.UP));
        ScriptVm world = LayerStack.findEntry("game_world").script;
        assertSame(buffer, world.resolveRef(world.getGlobal(0)));
    }

    /** A shot of one pixel a step towards a target on a slant moves one pixel on each axis, then hits. */
    @Test
    public void shotWithAOnePixelStepReachesATargetOnASlant() throws Exception {
        GameCanvas.fileStore.saveFile("s.pip", ArtContent.imageSheet(2, 2, new int[] { 0xffffff40 }), 1);
        GameCanvas.fileStore.saveFile("s.ctn", stubs.GameServer.shot("s.pip"), 1);
        // The target is 4 pixels right of and 3 below the shot's start at (40, 40).
        Entity target = new Entity(35);
        target.setOrigin(44, 43);
        Projectile shot = new Projectile(target, 40, 40, false, 1, (FrameSource) ResourceCache.load("s.ctn", true), 0, null, 0);
        shot.tick();
        // locked holds after the first step and is released by the second, at the hit.
        assertTrue(target.locked);
        shot.tick();
        assertTrue(!target.locked);
    }
}
