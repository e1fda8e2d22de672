/*
 * Draws tile sets, entities, HUD layers, particle effects and floating numbers onto a 100 by 120
 * image and checks single pixels. Each test puts its files into the file store with store, loads
 * them through ResourceCache, draws into a fresh image from blank and reads colours back with
 * pixel or pixels. The phone and one GameCanvas are set up once for all tests; layers and effects
 * a test registers are removed again by that test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ArtContent;

public class GfxTest {

    /**
     * Opaque ARGB colours, comparable to pixel's result because pixel forces the alpha byte to
     * 0xff.
     */
    private static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff, WHITE = 0xffffffff;
    /**
     * The image of the latest blank call; pixel always reads this one.
     */
    private static Image image;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // The constructor sets GameCanvas.instance and the screen size and loads the RMS cache
        // that store writes into.
        new GameCanvas(new shaft._MIDlet());
    }

    /** Puts a file in the file store, as a download does. */
    private static void store(String name, byte[] data) {
        // saveFile puts the bytes into the cache with stamp 1 and delivers them if a requestLoad
        // is waiting for that name, as a finished download would.
        GameCanvas.fileStore.saveFile(name, data, 1);
    }

    private static Graphics blank() {
        // A new mutable image starts all white, so untouched pixels read WHITE.
        image = Image.createImage(100, 120);
        return image.getGraphics();
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] | 0xff000000;
    }

    @Test
    public void pngAndImageSheetLoadIntoTileSetsAndDrawTheirFrames() throws Exception {
        store("a.png", ArtContent.png(3, 2, RED));
        store("b.pip", ArtContent.imageSheet(4, 5, new int[] { GREEN, BLUE }));
        TileSet png = (TileSet) ResourceCache.load("a.png", false);
        TileSet sheet = (TileSet) ResourceCache.load("b.pip", false);
        Graphics g = blank();
        png.draw(g, 0, 0, 0);
        sheet.draw(g, 0, 10, 10);
        sheet.draw(g, 1, 20, 10);
        // The 3 by 2 png at the origin reaches column 2, so column 3 stays white; sheet frame 0 at
        // (10,10) reaches (13,14) and frame 1 at (20,10) reaches (23,14), so (24,14) and (23,15)
        // lie just outside it.
        assertEquals(RED, pixel(2, 1));
        assertEquals(WHITE, pixel(3, 1));
        assertEquals(GREEN, pixel(13, 14));
        assertEquals(BLUE, pixel(23, 14));
        assertEquals(WHITE, pixel(24, 14));
        assertEquals(WHITE, pixel(23, 15));
    }

    @Test
    public void frameTableAnimatesAnEntitysBody() throws Exception {
        store("e.pip", ArtContent.imageSheet(4, 4, new int[] { RED, BLUE }));
        store("7.ctn", ArtContent.frameTable("e.pip", 2, 2));
        ResourceCache.load("7.ctn", true);
        Entity e = new Entity(35);
        e.setOrigin(20, 30);
        e.bindProperty("body", "7.ctn");
        ResourceCache.flushPending();
        int[] seen = new int[5];
        for (int t = 0; t < seen.length; t++) {
            // Each tick draws on a fresh image and samples (21,31), one pixel right of and below
            // the origin (20,30), before tick advances; the colour changes every two ticks.
            e.draw(blank(), 0, 0);
            seen[t] = pixel(21, 31);
            e.tick();
        }
        assertArrayEquals(new int[] { RED, RED, BLUE, BLUE, RED }, seen);
    }

    /** A named block of a composite body (.ak) or of a part file (.ep). */
    private static void block(DataOutputStream out, String name, byte[] data) throws Exception {
        // Block layout: name, one zero byte, data length, then the data.
        out.writeUTF(name);
        out.writeByte(0);
        out.writeInt(data.length);
        out.write(data);
    }

    @Test
    public void partWithAnIdOver127IsDrawnInItsSlot() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream ak = new DataOutputStream(b);
        ak.writeUTF("9.ak");
        ak.writeInt(0);
        ak.writeShort(3);
        // one part, id 200, 8 pixels right of the body's cell, drawn under it
        block(ak, "cells", new byte[] { 1, 0, 1, (byte) 200, 8, 0, 0 });
        block(ak, "9.ctn", ArtContent.frameTable("k.pip", 1, 1));
        block(ak, "k.pip", ArtContent.imageSheet(4, 4, new int[] { RED }));
        store("9.ak", b.toByteArray());
        b = new ByteArrayOutputStream();
        DataOutputStream ep = new DataOutputStream(b);
        ep.writeUTF("9.ep");
        ep.writeInt(0);
        ep.writeShort(3);
        block(ep, "g.pip", ArtContent.imageSheet(4, 4, new int[] { GREEN }));
        block(ep, "g.ctn", ArtContent.frameTable("g.pip", 1, 1));
        // for part 200 of 9.ak: animation 0 of g.ctn in cell 0
        block(ep, "parts", new byte[] { 1, 0, 4, '9', '.', 'a', 'k', (byte) 200, 0, 1, 0 });
        store("9.ep", b.toByteArray());
        ResourceCache.load("9.ak", true);
        ResourceCache.load("9.ep", true);
        Entity e = new Entity(35);
        e.setOrigin(20, 30);
        e.bindProperty("body", "9.ak");
        e.bindProperty("gear", "9.ep");
        ResourceCache.flushPending();
        e.draw(blank(), 0, 0);
        // Red at (21,31) is the body's cell; green at (29,31), 8 pixels further right, is part 200
        // from 9.ep. (byte) 200 is -56 as a Java byte, so the part is found only when both tables
        // read that byte the same way.
        assertEquals(RED, pixel(21, 31));
        assertEquals(GREEN, pixel(29, 31));
    }

    @Test
    public void nameLinesDrawnBeforeTheBodyAreNotQueuedAgain() throws Exception {
        Entity e = new Entity(35);
        e.setOrigin(50, 60);
        e.setVisible(true);
        e.setEnabled(true);
        e.addTextLine("Name", 0x0000ff, null, null);
        // anchor mode 1, plain text, drawn straight before the body (order 2)
        e.setLayoutParams(new int[] { 1, 0, 1, 0, 0, 2 });
        // Draws anything already queued onto a discarded image, so the checks below see only what
        // e.draw adds.
        DrawQueue.drawAll(blank());
        e.draw(blank(), 0, 0);
        // The text line, colour 0x0000ff, shows as BLUE during e.draw; the second drawAll finding
        // no blue shows the line was not left in the queue.
        assertTrue(pixels(BLUE) > 0);
        DrawQueue.drawAll(blank());
        assertEquals(0, pixels(BLUE));
    }

    private static int pixels(int colour) {
        int n = 0;
        // Walks the whole image row by row, x = i % 100 and y = i / 100.
        for (int i = 0; i < 100 * 120; i++) {
            n += pixel(i % 100, i / 100) == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aFullUsageTableTakesTheLeastUsedPropertyOffItsEntity() throws Exception {
        store("u.pip", ArtContent.imageSheet(4, 4, new int[] { RED }));
        store("8.ctn", ArtContent.frameTable("u.pip", 1, 1));
        ResourceCache.load("8.ctn", true);
        Entity e = new Entity(35);
        e.bindProperty("body", "8.ctn");
        ResourceCache.flushPending();
        // With capacity 1 only one name fits in the usage table, so the tryCall for 4.ep below
        // pushes 3.ep out and getBodyText then returns null.
        CallCounter.capacity = 1;
        store("3.ep", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        e.mapProperty("3", "3.ep");
        PropertyValue pv = new PropertyValue();
        pv.load("3.ep", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 });
        ResourceCache.putStorage("3.ep", pv);
        ResourceCache.flushPending();
        assertEquals("3", e.getBodyText("3.ep"));
        assertTrue(CallCounter.tryCall("4.ep", 1));
        assertEquals(null, e.getBodyText("3.ep"));
        // 4.ep, the least used now, has no listeners yet
        assertTrue(CallCounter.tryCall("5.ep", 2));
    }

    @Test
    public void hudLayerPaintsItsItemsInOrderInsideItsBounds() throws Exception {
        store("h.pip", ArtContent.imageSheet(4, 4, new int[] { RED }));
        TileSet tiles = (TileSet) ResourceCache.load("h.pip", false);
        DrawLayer layer = new DrawLayer(1, new int[] { 150, 0, 0x0000ff, 0, 0 });
        layer.setBounds(10, 10, 30, 40, -1, -1);
        layer.addItem(new int[] { 60, 60 }, 0, 0, (byte) 6, 0x00ff00);
        layer.addItem(tiles, 5, 5, (byte) 2, 0);
        layer.addItem("I\nI", 2, 20, (byte) 0, 20);
        LayerManager.addLayer(layer);
        LayerManager.paintRange(blank(), 100, 200);
        LayerManager.removeLayer(layer);
        // Green at (12,12) and the tile placed at (5,5) showing red at (16,16) both lie inside the
        // layer, whose content starts at (10,10); (41,12), right of it, stays white.
        assertEquals(GREEN, pixel(12, 12));
        assertEquals(RED, pixel(16, 16));
        assertEquals(WHITE, pixel(41, 12));
        boolean text = false;
        // Text placed at (2,20) starts at (12,30), so blue is looked for in x 12..39, y 30..49.
        for (int y = 30; y < 50; y++) {
            for (int x = 12; x < 40; x++) {
                text |= pixel(x, y) == BLUE;
            }
        }
        assertTrue("text of two lines drawn", text);
    }

    @Test
    public void removingALayerByIdRemovesEveryLayerWithThatId() {
        LayerManager.addLayer(new DrawLayer(5, new int[] { 10 }));
        LayerManager.addLayer(new DrawLayer(5, new int[] { 10 }));
        LayerManager.removeLayerById(5);
        // Both layers with id 5 are gone, not just the first one found.
        assertEquals(null, LayerManager.findLayerById(5));
    }

    @Test
    public void particleEffectSpawnsMovesAndEnds() throws Exception {
        store("p.pip", ArtContent.imageSheet(2, 2, new int[] { RED }));
        store("p.ctn", ArtContent.frameTable("p.pip", 1, 1));
        store("fx.ppe", ArtContent.particles("p.ctn", 10, 20, 1, 3, 4, 0));
        ResourceCache.load("p.ctn", true);
        ParticlePlayer fx = registered("fx.ppe");
        int[] x = new int[4];
        for (int t = 0; t < x.length; t++) {
            SpriteRegistry.updateAll();
            SpriteRegistry.paintAll(blank());
            // Scans row 20 from the right, keeping the rightmost red column; 0 means none, and a
            // red pixel at column 0 would also read as 0. The run 11, 15, 19 moves 4 pixels a
            // tick, and the fourth tick finds nothing.
            for (int i = 99; i >= 0 && x[t] == 0; i--) {
                x[t] = pixel(i, 20) == RED ? i : 0;
            }
        }
        // Taking the effect out of the registry keeps later tests' paintAll calls from drawing it.
        SpriteRegistry.registry.remove(new Integer(fx.getDefaultDuration()));
        assertArrayEquals(new int[] { 11, 15, 19, 0 }, x);
        assertTrue(fx.isFinished());
    }

    /** The effect of a particle file, loaded and registered for drawing. */
    private static ParticlePlayer registered(String file) {
        ParticlePlayer fx = EffectManager.createPlayer(file, 0);
        ResourceCache.flushPending();
        StringUtil.registerItem(fx, 0, 0, 3, 0, false);
        return fx;
    }

    /** Runs the registered fx for some ticks: each tick, its top left red pixel as x * 1000 + y, or 0. */
    private static int[] trace(ParticlePlayer fx, int ticks) {
        int[] at = new int[ticks];
        for (int t = 0; t < ticks; t++) {
            SpriteRegistry.updateAll();
            SpriteRegistry.paintAll(blank());
            // The scan goes row by row, so the first hit is the topmost red pixel, leftmost in its
            // row; 10020 stands for (10,20).
            for (int i = 0; i < 100 * 120 && at[t] == 0; i++) {
                at[t] = pixel(i % 100, i / 100) == RED ? i % 100 * 1000 + i / 100 : 0;
            }
        }
        return at;
    }

    /** One particle of q.ctn on the named path from (x, y), traced for its life. */
    private static int[] path(String name, int x, int y, int life, int[] params) throws Exception {
        // Adding the start x gives each run its own file, such as FirePath20.ppe and
        // FirePath60.ppe.
        store(name + x + ".ppe", ArtContent.particles("q.ctn", x, y, 1, life, name, params));
        ParticlePlayer fx = registered(name + x + ".ppe");
        int[] at = trace(fx, life);
        SpriteRegistry.registry.remove(new Integer(fx.getDefaultDuration()));
        return at;
    }

    @Test
    public void particlePathsComeToRestWaveAndReturnToTheirSource() throws Exception {
        store("q.pip", ArtContent.imageSheet(2, 2, new int[] { RED }));
        store("q.ctn", ArtContent.frameTable("q.pip", 1, 1));
        // Decoded, the helix's x goes 10, 11, 11, 10; the first fire run's x moves by 3, 2, 1, 0,
        // then back by 1, 2, 3, and then stays at 20.
        ResourceCache.load("q.ctn", true);
        // a helix whose speed falls through 0
        assertArrayEquals(new int[] { 10020, 11020, 11020, 10020 }, path("HelixPath", 10, 20, 4, new int[] { 100, -100, 0, 0, 0 }));
        // fire flies out, slows, comes back and stays at its source, rightwards and leftwards
        assertArrayEquals(new int[] { 20020, 23020, 25020, 26020, 26020, 25020, 23020, 20020, 20020, 20020 },
                path("FirePath", 20, 20, 10, new int[] { 300, 0, 10000, 100 }));
        // The mirror of the run above: x 60, 57, 55, 54, held, then back to 60.
        assertArrayEquals(new int[] { 60020, 57020, 55020, 54020, 54020, 55020, 57020, 60020, 60020, 60020 },
                path("FirePath", 60, 20, 10, new int[] { -300, 0, 10000, 100 }));
        // a wave along x of amplitude 10
        assertArrayEquals(new int[] { 10050, 11058, 12050, 13042 }, path("SinusoidPath", 10, 50, 4, new int[] { 10, 0, 1, 0, 0, 1, 0, 0 }));
    }

    @Test
    public void particleEffectPlayedAgainRestartsAndLoopsWithItsWindowAction() throws Exception {
        store("r.pip", ArtContent.imageSheet(2, 2, new int[] { RED }));
        store("r.ctn", ArtContent.frameTable("r.pip", 1, 1));
        store("r.ppe", ArtContent.particles("r.ctn", 10, 20, 1, 3, 4, 0));
        ResourceCache.load("r.ctn", true);
        ParticlePlayer fx = registered("r.ppe");
        trace(fx, 4);
        fx.play(0, 3, 0, null, null, 0);
        int[] again = trace(fx, 3);
        final int[] fired = new int[1];
        StringUtil.registerItem(fx, 0, 0, 0, 0, true);
        fx.play(0, 0, 1, new Listener() {
            public void onEvent(int id, int arg, Object data) {
                fired[0]++;
            }
        }, null, 1);
        int[] looped = trace(fx, 5);
        SpriteRegistry.registry.remove(new Integer(fx.getDefaultDuration()));
        // The replay starts again at (10,20) and steps 4 a tick; the looped play goes back to
        // (10,20) after three positions, and its listener fires twice in five ticks.
        assertArrayEquals(new int[] { 10020, 14020, 18020 }, again);
        assertArrayEquals(new int[] { 10020, 14020, 18020, 10020, 14020 }, looped);
        assertEquals(2, fired[0]);
    }

    @Test
    public void floatingNumberRisesAndEnds() throws Exception {
        int[] digits = new int[12];
        for (int i = 0; i < digits.length; i++) {
            // Gives each digit its own colour, red channel i * 20 with blue 0x80, so digit 7 and
            // digit 10 can be told apart.
            digits[i] = 0xff000000 | i * 20 << 16 | 0x80;
        }
        store("d.pip", ArtContent.imageSheet(2, 3, digits));
        GameConfig.digitSheet = (TileSet) ResourceCache.load("d.pip", false);
        Entity e = new Entity(35);
        e.setOrigin(50, 100);
        e.setVisible(true);
        e.addSimpleItem((byte) 0, null, 7, 0, 20, 0, 4, 0);
        int[] y = new int[6];
        for (int t = 0; t < y.length; t++) {
            e.tick();
            Graphics g = blank();
            e.draw(g, 0, 0);
            DrawQueue.drawAll(g);
            for (int i = 0; i < 120 && y[t] == 0; i++) {
                // A row counts only when (50,i) has digit 7's colour and (48,i) digit 10's; it
                // moves up 5 pixels a tick from 100 and is gone from the fifth tick.
                y[t] = pixel(50, i) == digits[7] && pixel(48, i) == digits[10] ? i : 0;
            }
        }
        assertArrayEquals(new int[] { 100, 95, 90, 85, 0, 0 }, y);
    }

    @Test
    public void wrappedFloatingNumberSlidesHoldsThenRises() throws Exception {
        int[] digits = new int[12];
        for (int i = 0; i < digits.length; i++) {
            // Here the index is kept in the green channel, with blue 0x40.
            digits[i] = 0xff000000 | i * 20 << 8 | 0x40;
        }
        store("w.pip", ArtContent.imageSheet(2, 3, digits));
        GameConfig.digitSheet = (TileSet) ResourceCache.load("w.pip", false);
        Entity e = new Entity(35);
        e.setOrigin(50, 100);
        e.setVisible(true);
        e.addTextItem((byte) 0, null, 7, 0, 1, 2, 3, 2, 0, 1, 7, 0, 0);
        int[] at = new int[8];
        for (int t = 0; t < at.length; t++) {
            e.tick();
            Graphics g = blank();
            e.draw(g, 0, 0);
            DrawQueue.drawAll(g);
            for (int i = 0; i < 100 * 120 && at[t] == 0; i++) {
                at[t] = pixel(i % 100, i / 100) == digits[7] ? i % 100 * 1000 + i / 100 : 0;
            }
        }
        // Decoded, x goes 50, 53, 56 while y goes 100, 97, 94; it holds at (56,94) for three
        // ticks, rises one pixel a tick to 92, and is gone on the eighth tick.
        assertArrayEquals(new int[] { 50100, 53097, 56094, 56094, 56094, 56093, 56092, 0 }, at);
    }

    @Test
    public void systemClockCountdownRestartsOnItsOwnClock() {
        Clock.sync(1000);
        int id = CountdownTimers.create(-5000);
        CountdownTimers.reset(id);
        int left = CountdownTimers.getRemainingMillis(id);
        // The bounds leave room for the time that passes between the reset and the read.
        assertTrue(left > 4000 && left <= 5000);
    }
}
