/*
 * Checks the script-driven window system end to end: one phone, MIDlet, canvas and 176 x 220
 * off-screen image are shared by all tests, and game_init is loaded once with a touch handler.
 * Each test starts from an emptied game_init layer, builds a window from SceneLayer, LayoutHost
 * and Node objects over hand-filled slot arrays, runs frames through updateFrame and paint, then
 * reads absolute bounds or screen pixels. Every bounds or pixel check comes after a frame() call.
 * The last few tests call the DrawUtil and StringUtil text helpers directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Windows as scripts build them: SceneLayer trees in the items of the game_init ScriptLayer, run by the frame loop.
 */
public class UiTest {

    private static shaft._MIDlet midlet;
    private static GameCanvas clock;
    /**
     * Target of every paint; pixel checks read it back, and frame() blacks it out first so an
     * unpainted pixel reads 0.
     */
    private static Image screen;
    /**
     * The game_init entry of the layer stack: windows go into its items, nodes are built against
     * it, and its properties map the ids used as focus neighbours.
     */
    private static ScriptLayer layer;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        midlet = new shaft._MIDlet();
        clock = new GameCanvas(midlet);
        screen = Image.createImage(176, 220);
        // Function 7, a node's touch handler: writes kind, x and y into the node's slots 60-62 and takes the event.
        Phone.storeModule("game_init",
                "module 0 0 8 64\n"
                + "func 0 0 0\n ret\n"
                + "func 7 4 0\n load 1\n load 0\n setfield 60\n load 2\n load 0\n setfield 61\n"
                + " load 3\n load 0\n setfield 62\n push 1\n retv\n");
        midlet.startGame();
        // Looked up after startGame, which loads the stored game_init module into the layer stack.
        layer = LayerStack.findEntry("game_init");
    }

    @Before
    public void emptyWindow() {
        // Every test reuses the one game_init layer, so windows and id-to-node entries from the
        // previous test are dropped here, along with whatever the engine's dispatcher still holds.
        layer.items.removeAllElements();
        layer.properties.clear();
        Engine.getInstance().getDispatcher().clear();
    }

    /** One frame of the loop: update (phase 1, input, phase 3), then paint (phase 4). */
    private static void frame() {
        // The fill comes first so that pixels the frame does not paint read as black; the progress
        // bar and marquee checks depend on that.
        screen.getGraphics().setColor(0);
        screen.getGraphics().fillRect(0, 0, 176, 220);
        midlet.updateFrame();
        clock.paint(screen.getGraphics());
    }

    /** A node's slots: position and size, painted natively (slot 31 = -1). */
    private static int[] slots(int x, int y, int w, int h) {
        // 66 slots keep index 62, which the touch handler writes, and index 58, which the
        // wrapped-text test sets, in range.
        int[] s = new int[66];
        s[3] = x;
        s[4] = y;
        s[5] = w;
        s[6] = h;
        s[31] = -1;
        return s;
    }

    private static Node node(LayoutHost parent, int x, int y, int w, int h) {
        return add(parent, new Node(layer, slots(x, y, w, h)));
    }

    /**
     * The parent is set before notifyParentAdded runs; the child is returned so callers can cast a
     * LayoutHost back.
     */
    private static Node add(LayoutHost parent, Node child) {
        child.setParent(parent);
        child.notifyParentAdded();
        return child;
    }

    private static SceneLayer window(int x, int y, int w, int h) {
        SceneLayer scene = new SceneLayer(layer, slots(x, y, w, h), "window");
        layer.items.addElement(scene);
        return scene;
    }

    /**
     * Returns absolute x, absolute y, width and height, the order the assertions compare.
     */
    private static int[] bounds(Node rc) {
        Point p = new Point();
        rc.computeAbsolutePosition(p);
        return new int[] {p.x, p.y, rc.getWidth(), rc.getHeight()};
    }

    private static int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so results compare against plain 0xRRGGBB values.
        return px[0] & 0xffffff;
    }

    @Test
    public void borderGridAndLinearLayoutsPlaceTheWindowsChildren() {
        SceneLayer scene = window(5, 7, 100, 80);
        // Slots 19 and 21 move the content origin, as the asserts show: (5 + 2, 7 + 3) = (7, 10),
        // leaving 98 x 77 of the 100 x 80 window.
        scene.state[19] = 2;
        scene.state[21] = 3;
        BorderLayout border = new BorderLayout();
        scene.layout = border;
        Node north = node(scene, 0, 0, 30, 10);
        border.place(north, 1);
        Node west = node(scene, 0, 0, 20, 5);
        border.place(west, 8);
        LayoutHost grid = (LayoutHost) add(scene, new LayoutHost(layer, slots(0, 0, 1, 1), "grid"));
        border.place(grid, 4);
        LayoutHost row = (LayoutHost) add(scene, new LayoutHost(layer, slots(0, 0, 1, 1), "row"));
        border.place(row, 2);

        // Two columns with rows following the items: a and b fill row 0, and wide goes to row 1 by
        // its constraint.
        GridLayout cells = new GridLayout(2, 0);
        grid.layout = cells;
        Node a = node(grid, 0, 0, 10, 6);
        Node b = node(grid, 0, 0, 14, 6);
        Node wide = node(grid, 0, 0, 30, 9);
        // spans both columns of the second row; half its width is wider than column 0's other cell
        cells.cells.put(wide, new CellConstraint(cells, (short) 0, (short) 1, (short) 2, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0));

        // With these arguments the row sets children left to right 4 pixels apart and centres
        // them: low, 8 high in the 12-high row, lands at 75 + (12 - 8) / 2 = 77.
        row.layout = new LinearLayout(16, 2, 4);
        Node low = node(row, 0, 0, 15, 8);
        Node high = node(row, 0, 0, 25, 12);

        // containers that draw nothing (slot 31 = 0) are laid out all the same
        grid.state[31] = 0;
        row.state[31] = 0;
        frame();

        // content origin (7, 10), 98 x 77
        assertArrayEquals(new int[] {7, 10, 98, 10}, bounds(north));
        // North spans the full 98 at its own height 10 and the row takes the bottom 12 (75 = 10 +
        // 77 - 12); west and the grid share the 55 rows between, west at its own width 20 and the
        // grid the 78 left.
        assertArrayEquals(new int[] {7, 75, 98, 12}, bounds(row));
        assertArrayEquals(new int[] {7, 20, 20, 55}, bounds(west));
        assertArrayEquals(new int[] {27, 20, 78, 55}, bounds(grid));
        assertArrayEquals(new int[] {27, 20, 10, 6}, bounds(a));
        // Column 0 is 15 wide, half of wide's 30, so b starts at 27 + 15 + 2 after the 2-pixel
        // gap; wide sits at 20 + 6 + 2 = 28, below row 0.
        assertArrayEquals(new int[] {27 + 15 + 2, 20, 14, 6}, bounds(b));
        assertArrayEquals(new int[] {27, 28, 30, 9}, bounds(wide));
        assertArrayEquals(new int[] {7, 77, 15, 8}, bounds(low));
        assertArrayEquals(new int[] {7 + 15 + 4, 75, 25, 12}, bounds(high));
    }

    @Test
    public void arrowKeysMoveTheFocusAlongTheNeighbourSlots() {
        SceneLayer scene = window(0, 0, 100, 100);
        scene.layout = new LinearLayout();
        Node first = node(scene, 0, 0, 50, 10);
        Node second = node(scene, 0, 0, 50, 10);
        Node third = node(scene, 0, 0, 50, 10);
        // Slot 35 holds the id key 1 moves to and slot 34 the id key 0 moves to, so first, second
        // and third form a chain 1-2-3.
        layer.properties.put(new Integer(1), first);
        layer.properties.put(new Integer(2), second);
        layer.properties.put(new Integer(3), third);
        first.state[35] = 2;
        second.state[34] = 1;
        second.state[35] = 3;
        third.state[34] = 2;
        // a native focuses the window's first item
        first.firePressed();

        // Each held key is followed by one frame, and the focus moves one step; isPointerOver
        // reports which node has it.
        KeyState.holdKey(1);
        frame();
        assertTrue(second.isPointerOver());
        KeyState.holdKey(1);
        frame();
        assertTrue(third.isPointerOver());
        // no neighbour below the last item: the focus stays
        KeyState.holdKey(1);
        frame();
        assertTrue(third.isPointerOver());
        KeyState.holdKey(0);
        frame();
        assertTrue(second.isPointerOver());
        // a node the script marks not paintable takes no focus
        third.setDirty(false);
        KeyState.holdKey(1);
        frame();
        assertTrue(second.isPointerOver());
    }

    @Test
    public void aTouchReachesTheNodeUnderItAndAReleaseOnlyThePressedNode() {
        SceneLayer scene = window(10, 20, 100, 60);
        // Slots 15 and 16 move the content origin to (11, 21), one pixel in from the window's (10,
        // 20).
        scene.state[15] = 1;
        scene.state[16] = 1;
        // Vertical stack with 2-pixel gaps: top at y 21, the row at 21 + 20 + 2 = 43; inside the
        // row the two 30-wide nodes sit side by side with no gap.
        scene.layout = new LinearLayout(32, 0, 2);
        Node top = node(scene, 0, 0, 80, 20);
        LayoutHost row = (LayoutHost) add(scene, new LayoutHost(layer, slots(0, 0, 1, 1), "row"));
        row.layout = new LinearLayout(16, 0, 0);
        node(row, 0, 0, 30, 20);
        Node right = node(row, 0, 0, 30, 20);
        // Slot 39 names function 7 of game_init as the touch handler; the left node in the row has
        // none.
        top.state[39] = 7;
        right.state[39] = 7;
        frame();

        // right lies at (11 + 30, 21 + 20 + 2), 30 x 20
        clock.pointerPressed(44, 50);
        frame();
        // The press at (44, 50) falls in right (x 41-70, y 43-62), so its handler stores kind 144
        // and the point; top stays 0.
        assertArrayEquals(new int[] {144, 44, 50}, new int[] {right.state[60], right.state[61], right.state[62]});
        assertEquals(0, top.state[60]);
        assertTrue(right.isPointerDown());
        // This release lands on top, not on the pressed node; top gets nothing and right keeps its
        // press values.
        clock.pointerReleased(20, 25);
        frame();
        assertEquals(144, right.state[60]);
        assertEquals(0, top.state[60]);
        // Press and release at right's last pixel come before one frame, and the slots end with
        // the release's kind 160.
        clock.pointerPressed(70, 62);
        clock.pointerReleased(70, 62);
        frame();
        assertArrayEquals(new int[] {160, 70, 62}, new int[] {right.state[60], right.state[61], right.state[62]});
    }

    @Test
    public void progressBarFillsInProportionToItsValue() {
        SceneLayer scene = window(0, 0, 176, 220);
        int[] s = slots(10, 100, 40, 6);
        s[25] = 0x00ff00;
        // max 300, min 100, value 150: a quarter of the 40 pixels
        add(scene, new ProgressBar(layer, s, "bar", null, null, 0, 0, 300, 100, 16, 0));
        // s is filled after the bar is built; the check relies on the bar reading this same array
        // when it paints.
        s[53] = 150;
        frame();
        // (150 - 100) / (300 - 100) of 40 is 10 pixels, x 10 to 19; x 20 to 49 are the bar's white
        // rest, and x 50 keeps frame()'s black.
        assertEquals(0x00ff00, rgb(10, 102));
        assertEquals(0x00ff00, rgb(19, 102));
        assertEquals(0xffffff, rgb(20, 102));
        assertEquals(0xffffff, rgb(49, 102));
        assertEquals(0, rgb(50, 102));
        // equal limits: an empty bar
        int[] t = slots(10, 110, 40, 6);
        add(scene, new ProgressBar(layer, t, "none", null, null, 0, 0, 50, 50, 16, 0));
        t[53] = 50;
        frame();
        assertEquals(0xffffff, rgb(10, 112));
    }

    @Test
    public void wrappedTextPagesByItsFirstLineSlot() {
        SceneLayer scene = window(0, 0, 176, 220);
        int[] s = slots(10, 10, 60, 0);
        s[26] = 0xffffff;
        // at most two lines high
        s[58] = 2 * DrawUtil.font.getHeight();
        WrappedText text = (WrappedText) add(scene, new WrappedText(layer, s, "text"));
        text.setText("first\nsecond\nthird");
        // setText writes slots 53 to 55 and caps the height in slot 6 at the slot-58 limit of two
        // font lines.
        assertArrayEquals(new int[] {3, 2, 2, 2 * DrawUtil.font.getHeight()}, new int[] {s[53], s[54], s[55], s[6]});
        frame();
        assertTrue(inked(1) && inked(2));
        // the script turns to the second page
        s[56] = 2;
        frame();
        assertTrue(inked(1) && !inked(2));
        // new text shorter than the first line shown starts at the top again
        text.setText("short");
        frame();
        assertEquals(0, s[56]);
        assertTrue(inked(1));
    }

    /** Whether line n (from 1) of the text at (10, 10) shows any ink. */
    private static boolean inked(int n) {
        // Reads a 60-pixel-wide, one-line-high block, the text node's width; any non-black pixel
        // counts, which needs frame()'s black fill.
        int h = DrawUtil.font.getHeight();
        int[] px = new int[60 * h];
        screen.getRGB(px, 0, 60, 10, 10 + (n - 1) * h, 60, h);
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xffffff) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void marqueeTextScrollsItsTextEachFrame() {
        SceneLayer scene = window(0, 0, 176, 220);
        int[] s = slots(10, 150, 80, 14);
        s[57] = 0xffffff;
        add(scene, new MarqueeText(layer, s, "ticker", "ab"));
        // bounce mode 4 in an 80 x 14 window, 3 pixels a frame
        s[50] = 1;
        s[51] = ScriptVm.storeInModule(layer.script, new int[] {0, 0, 80, 14, 0, 4, 3, 0, 0, 0});
        int[] left = new int[3];
        for (int f = 0; f < 3; f++) {
            frame();
            left[f] = leftInk(150, 14);
        }
        // Between frames the leftmost ink moves right by the 3 pixels a step given in the stored
        // array.
        assertEquals(3, left[1] - left[0]);
        assertEquals(3, left[2] - left[1]);
    }

    private static int leftInk(int y, int h) {
        // Scans columns left to right and returns the first with any non-black pixel in rows y to
        // y + h - 1, or -1 when the band is empty.
        for (int x = 0; x < 176; x++) {
            for (int j = y; j < y + h; j++) {
                if (rgb(x, j) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void emptyGridsLayOutAsEmptyCells() {
        SceneLayer scene = window(0, 0, 176, 220);
        scene.layout = new LinearLayout(32, 0, 2);
        // an empty list whose rows follow its items, and an empty fixed 4 x 2 grid
        LayoutHost list = (LayoutHost) add(scene, new LayoutHost(layer, slots(0, 0, 1, 1), "list"));
        list.layout = new GridLayout(4, 0);
        LayoutHost fixed = (LayoutHost) add(scene, new LayoutHost(layer, slots(0, 0, 1, 1), "fixed"));
        fixed.layout = new GridLayout(4, 2);
        Node after = node(scene, 0, 0, 10, 10);
        frame();
        // three 2-pixel column gaps; the fixed grid's row gap is its height
        assertArrayEquals(new int[] {0, 0, 6, 0}, bounds(list));
        assertArrayEquals(new int[] {0, 2, 6, 2}, bounds(fixed));
        // list's height 0 plus the 2-pixel gap puts fixed at 2; fixed's height 2 plus the gap puts
        // after at 6.
        assertArrayEquals(new int[] {0, 6, 10, 10}, bounds(after));
    }

    @Test
    public void aFixedGridAddsRowsForChildrenPastItsCells() {
        SceneLayer scene = window(0, 0, 176, 220);
        scene.layout = new GridLayout(2, 1);
        node(scene, 0, 0, 10, 6);
        node(scene, 0, 0, 10, 6);
        Node third = node(scene, 0, 0, 12, 8);
        frame();
        // The 2 x 1 grid's two cells are taken, so third opens a new row at 6 + 2, row 0's height
        // plus the gap, at its own 12 x 8.
        assertArrayEquals(new int[] {0, 6 + 2, 12, 8}, bounds(third));
    }

    @Test
    public void richTextInAnotherFontIsMeasuredInIt() {
        Font big = Font.getFont(0, 0, Font.SIZE_LARGE);
        // drawRichTextWithFont returns the width it drew, measured in the large font it is given.
        assertEquals(big.stringWidth("Wide"), DrawUtil.drawRichTextWithFont(screen.getGraphics(), "Wide", 0, 0, 0xffffff, 0, false, 20, big));
    }

    @Test
    public void aSpriteTagWithNoSecondFrameDrawsItsFirst() throws Exception {
        GameCanvas.fileStore.saveFile("s.png", stubs.ArtContent.png(5, 4, 0xffff0000), 1);
        // The returned width 5 is that of the 5 x 4 image just saved as s.png.
        assertEquals(5, DrawUtil.drawRichText(screen.getGraphics(), "{#s.png,0,s.png,-1}", 0, 0, 0, 0, false, 20));
    }

    @Test
    public void aDetailRunMarksOnlyItself() {
        Vector runs = StringUtil.wrapText("<c00ff00>{d}ab</c><cff0000>cd</c>", 176, DrawUtil.font, true);
        // wrapText yields runs as Object arrays; element 5 of the run opened by the d tag holds
        // Integer 2, and the next run has null there.
        assertEquals(new Integer(2), ((Object[]) runs.elementAt(0))[5]);
        assertEquals(null, ((Object[]) runs.elementAt(1))[5]);
    }
}
