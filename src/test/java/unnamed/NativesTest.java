/*
 * Exercises the script natives end to end. Each test assembles a small module listing, stores it
 * in the file store as a download would, stacks it through LayerStack, and then reads back the
 * script's globals or the engine's state. The phone, the canvas, the MIDlet and a 176 by 220
 * offscreen image are set up once for the class, while the layer stack and event listeners are
 * cleared before every test. A module's function 0 runs while the module is loaded, so its results
 * can be checked right after load. The other functions used here run only once frame() drives an
 * update and a paint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The base natives (BridgeBase.dispatch), one module a group, loaded through LayerStack. */
public class NativesTest {

    private static shaft._MIDlet midlet;
    private static Image screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        GameMidlet.running = true; // RequestQueue's worker runs only while the game runs
        midlet = new shaft._MIDlet();
        new GameCanvas(midlet);
        // frame() paints into this image, and the drawing test reads a pixel back from it.
        screen = Image.createImage(176, 220);
        // startGame needs a game_init module in the file store; this one's function 0 only
        // returns, so starting adds no script work of its own.
        Phone.storeModule("game_init", "func 0 0 0\n ret\n");
        midlet.startGame();
    }

    @Before
    public void emptyStack() {
        // The MIDlet and canvas are shared by all tests, so clearing the stack and the event
        // listeners keeps layers and schedules left by one test from running in the next.
        LayerStack.reset();
        EventSender.clearAll();
    }

    /** Stores the module as a download does and stacks it as the program does. */
    private static ScriptLayer load(String name, String listing) throws Exception {
        Phone.storeModule(name, listing);
        // The null is the object handed to the new layer; the child test passes "gift" the same
        // way through REQUEST_OBJECT and reads it back with TAKE_OBJECT.
        LayerStack.requestObject(name, null);
        return LayerStack.findEntry(name);
    }

    private static void frame() {
        Graphics g = screen.getGraphics();
        // The graphics is set on the Engine before the update, so natives that ask for the current
        // graphics during the frame, such as GET_GRAPHICS in the paint test, draw into the screen
        // image.
        Engine.getInstance().setGraphics(g);
        midlet.updateFrame();
        midlet.paint(g);
    }

    private static Object global(ScriptLayer layer, int index) {
        // A global that holds an object stores a reference number, which resolveRef turns back
        // into the object; plain int globals are read with getGlobal alone.
        return layer.script.resolveRef(layer.script.getGlobal(index));
    }

    /** A node's state array in local 0, with its id in slot 0 and height 20 in slot 6. */
    private static String state(int id) {
        // findNode later finds each node by the id written to slot 0 here.
        return " push 80\n newarray 3\n store 0\n push " + id + "\n load 0\n push 0\n aset\n"
                + " push 20\n load 0\n push 6\n aset\n";
    }

    @Test
    public void copiedRefOutlivesTheRingAndNamedValuesReadBack() throws Exception {
        // GET_VAR reads values put through BridgeBase, so the script's read of "varModel" returns
        // this string.
        BridgeBase.put("varModel", "N70");
        ScriptLayer layer = load("vm", "module 0 0 4 64\nfunc 0 0 0\n"
                + " newstruct 3\n native COPY_REF 1 1\n gstore 0\n"
                + " gload 0\n native LENGTH_OF 1 1\n gstore 1\n"
                + " \"varModel\"\n native GET_VAR 1 1\n gstore 2\n ret\n");
        assertEquals("N70", global(layer, 2));
        // Forty more objects are stored after the script ran; global 0, made by COPY_REF, must
        // still resolve to the three-element struct afterwards.
        for (int i = 0; i < 40; i++) {
            ScriptVm.storeObject("other");
        }
        assertEquals(3, ((int[]) global(layer, 0)).length);
        assertEquals(3, layer.script.getGlobal(1));
    }

    @Test
    public void layerIsStackedWithItsObjectAndRemoved() throws Exception {
        // The child is stored but not stacked until main's REQUEST_OBJECT asks for it; its
        // function 0 then takes the object passed to it and copies it into global 0.
        Phone.storeModule("child", "module 0 0 4 64\nfunc 0 0 0\n"
                + " \"child\"\n native TAKE_OBJECT 1 1\n native COPY_REF 1 1\n gstore 0\n ret\n");
        ScriptLayer main = load("main", "module 0 0 4 64\nfunc 0 0 0\n"
                + " \"child\"\n \"gift\"\n native REQUEST_OBJECT 2 1\n gstore 0\n ret\n"
                + "func 1 0 0\n \"child\"\n native REMOVE 1 0\n ret\n");
        ScriptLayer child = LayerStack.findEntry("child");
        assertEquals("gift", global(child, 0));
        // REQUEST_OBJECT returns the child's registration id, which main keeps in global 0.
        assertEquals(child.registrationId.intValue(), main.script.getGlobal(0));
        // main's function 1 runs during this frame and calls REMOVE on the child, so afterwards
        // the stack holds no "child" entry.
        frame();
        assertNull(LayerStack.findEntry("child"));
    }

    @Test
    public void scheduledEventReachesTheListeningLayer() throws Exception {
        // Function 0 listens for event 7 and schedules it with the value 55. Function 6 is the
        // event callback: it reads the head event's value into global 0 and counts its calls in
        // global 1.
        ScriptLayer layer = load("ev", "module 0 0 4 64\nfunc 0 0 0\n"
                + " push 7\n native ADD_LISTENER 1 0\n push 7\n push 55\n push 0\n native SCHEDULE_EVENT 3 0\n ret\n"
                + "func 6 0 0\n native GET_HEAD_VALUE 0 1\n gstore 0\n ginc 1\n ret\n");
        frame();
        frame();
        // A count of 1 after two frames shows that the event was delivered exactly once, not once
        // per frame.
        assertEquals(55, layer.script.getGlobal(0));
        assertEquals(1, layer.script.getGlobal(1));
    }

    @Test
    public void recordWrittenIsReadBack() throws Exception {
        // The string passes through native 22180 before RMS_WRITE_STORE, and the bytes read back
        // pass through native 22181 before COPY_REF. Global 0 keeps the write's result and global
        // 1 the text read back.
        ScriptLayer layer = load("rms", "module 0 0 4 64\nfunc 0 0 0\n"
                + " \"notes\"\n \"abc\"\n native 22180 1 1\n native RMS_WRITE_STORE 2 1\n gstore 0\n"
                + " \"notes\"\n native RMS_READ_STORE 1 1\n native 22181 1 1\n native COPY_REF 1 1\n gstore 1\n ret\n");
        assertEquals(1, layer.script.getGlobal(0));
        assertEquals("abc", global(layer, 1));
        // The record is also read outside the script, through StringUtil, to show that the write
        // reached the store itself.
        assertEquals("abc", new String(StringUtil.readStore("notes")));
    }

    @Test
    public void queuedRequestIsTakenOnceComplete() throws Exception {
        // The request must yield these stored bytes, which is why the script's result has 6 at
        // index 2.
        GameCanvas.fileStore.saveFile("blob", new byte[] {4, 5, 6}, 1);
        // Function 1 runs each frame, and global 2 is its done flag. The URL and the result are
        // taken only once, on the first frame where RQ_IS_COMPLETE reports true.
        ScriptLayer layer = load("rq", "module 0 0 4 64\nfunc 0 0 0\n"
                + " push 0\n \"blob\"\n push 0\n native RQ_ADD_REQUEST 3 1\n gstore 0\n ret\n"
                + "func 1 0 0\n gload 2\n jnz done\n gload 0\n native RQ_IS_COMPLETE 1 1\n jz done\n push 1\n gstore 2\n"
                + " gload 0\n native RQ_GET_URL 1 1\n native COPY_REF 1 1\n gstore 1\n"
                + " gload 0\n native RQ_TAKE_RESULT 1 1\n native COPY_REF 1 1\n gstore 3\n"
                + "done:\n ret\n");
        // The worker runs on its own thread, so the loop gives it up to 100 frames of 20 ms before
        // the asserts.
        for (int i = 0; i < 100 && layer.script.getGlobal(2) == 0; i++) {
            frame();
            Thread.sleep(20);
        }
        assertEquals("blob", global(layer, 1));
        assertEquals(6, ((byte[]) global(layer, 3))[2]);
    }

    @Test
    public void failedRequestIsDoneAndTheQueueGoesOn() throws Exception {
        RequestQueue queue = GameCanvas.requestQueue;
        queue.addRequest((byte) 100, "cut.pip", new byte[] {1}); // truncated tile data
        int rebuild = queue.addRequest((byte) 6, null, null); // the scene has no map data
        int next = queue.addRequest((byte) 4, null, null);
        // The wait polls only the last request; the asserts then check that the failing rebuild
        // queued before it was marked complete as well.
        for (int i = 0; i < 100 && !queue.isComplete(next); i++) {
            Thread.sleep(20);
        }
        assertTrue(queue.isComplete(next));
        assertTrue(queue.isComplete(rebuild));
    }

    @Test
    public void eachCallbackFiresOnceThoughOneAsksForDataThrowsAndResetComesMeanwhile() throws Exception {
        final RequestQueue queue = GameCanvas.requestQueue;
        final int[] calls = new int[2];
        Scene scene = GameMidlet.instance.currentScene();
        scene.ready = false; // both are held back, then dispatched in one pass
        queue.addCallback((byte) 110, new RequestListener() {
            public void onData(String url, byte[] data, int arg) {
                calls[0]++;
            }
            public void onFinished(boolean ok) {}
        }, "a", new byte[] {1}, 0);
        // The second callback takes arg 1 and no URL or data.
        queue.addCallback((byte) 111, new RequestListener() {
            public void onData(String url, byte[] data, int arg) {}
            public void onFinished(boolean ok) {
                queue.getData("a"); // a, dispatched before, has left the queue
                calls[1]++;
                // The sleep keeps the worker inside this callback long enough for the reset on the
                // test thread to run meanwhile; the throw then follows the reset.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                throw new IllegalStateException();
            }
        }, null, null, 1);
        // Both callbacks stay queued for 200 ms while the scene is not ready; setting ready then
        // lets the worker dispatch them.
        Thread.sleep(200);
        scene.ready = true;
        // Polls for up to about a second for the second callback to start, so the reset below
        // lands during its 300 ms sleep.
        for (int i = 0; i < 100 && calls[1] == 0; i++) {
            Thread.sleep(10);
        }
        queue.reset(); // from the game thread while the worker is in the second callback
        // Counts of exactly one show that neither the throw nor the reset made a callback run
        // again.
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);
        assertTrue(queue.isComplete(-2));
    }

    @Test
    public void windowNodesAreFoundByIdAndLaidOut() throws Exception {
        // Builds a window with id 1, a radio button with id 2 and wrapped text with id 3. Each
        // child is created with the window's id 1 pushed first, and node 3's parent is later
        // checked to be the window.
        ScriptLayer layer = load("ui", "module 0 0 4 64\nfunc 0 0 1\n"
                + state(1) + " load 0\n \"win\"\n native NEW_WINDOW 2 0\n"
                + " push 1\n push 2\n push 2\n native SET_GRID_LAYOUT 3 0\n"
                + state(2) + " push 1\n load 0\n \"a\"\n \"A\"\n native NEW_RADIO_BUTTON 4 0\n"
                + state(3) + " push 1\n load 0\n \"b\"\n native NEW_WRAPPED_TEXT 3 0\n"
                + " push 2\n push 1\n push 1\n push 1\n push 1\n native SET_GRID_CELL 5 0\n ret\n");
        Node window = Engine.findNode(layer, 1);
        assertSame(window, layer.items.elementAt(0));
        assertSame(window, Engine.findNode(layer, 3).getParent());
        // Layout happens during the frame, so positions are checked only after it.
        frame();
        // the radio button takes the cell the script gave it; the text fills the first free one
        assertTrue(Engine.findNode(layer, 2).getX() > 0 && Engine.findNode(layer, 2).getY() > 0);
        assertEquals(0, Engine.findNode(layer, 3).getX());
        assertEquals(0, Engine.findNode(layer, 3).getY());
    }

    @Test
    public void paintDrawsOnTheCurrentGraphics() throws Exception {
        // Function 4 runs during the paint and draws a bevel frame with 10, 10, 20, 20 on the
        // graphics that GET_GRAPHICS returns.
        load("draw", "module 0 0 4 64\nfunc 4 0 0\n"
                + " native GET_GRAPHICS 0 1\n push 10\n push 10\n push 20\n push 20\n native DRAW_BEVEL_FRAME 5 0\n ret\n");
        frame();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 20, 20, 1, 1);
        // The alpha byte is masked off, so only the RGB of pixel (20, 20) is compared.
        assertEquals(0xF9D597, rgb[0] & 0xFFFFFF);
    }

    @Test
    public void keyIsSeenAndConsumedByTheTick() throws Exception {
        ScriptLayer layer = load("keys", "module 0 0 4 64\nfunc 3 0 0\n"
                + " push 4\n push 1\n native CHECK_KEY 2 1\n gstore 0\n native ANY_KEY_HELD 0 1\n gstore 1\n ret\n");
        KeyState.pressKey(4);
        // Copying the latched bits into heldBits makes the pressed key count as held for this
        // frame as well.
        KeyState.heldBits = KeyState.latchedBits;
        frame();
        assertEquals(1, layer.script.getGlobal(0));
        // ANY_KEY_HELD runs right after CHECK_KEY in the same function and reads 0, so the checked
        // key is no longer held.
        assertEquals(0, layer.script.getGlobal(1));
    }

    @Test
    public void timerRunsDown() throws Exception {
        // Function 1 reads the timer each frame, so global 1 is positive on the first frame and
        // negative once the 150 ms sleep has gone past the 100 the timer was created with.
        ScriptLayer layer = load("timer", "module 0 0 4 64\nfunc 0 0 0\n push 100\n native TIMER_CREATE 1 1\n gstore 0\n ret\n"
                + "func 1 0 0\n gload 0\n native TIMER_MILLIS 1 1\n gstore 1\n ret\n");
        frame();
        assertTrue(layer.script.getGlobal(1) > 0);
        Thread.sleep(150);
        frame();
        assertTrue(layer.script.getGlobal(1) < 0);
    }

    @Test
    public void textAndNumbers() throws Exception {
        ScriptLayer layer = load("text", "module 0 0 4 64\nfunc 0 0 0\n"
                + " \"ab cd\"\n native SPLIT_LINES 1 1\n push 0\n native MAX_WIDTH 2 1\n gstore 0\n"
                + " \"-12\"\n native IS_NUMERIC 1 1\n gstore 1\n \"1a\"\n native IS_NUMERIC 1 1\n gstore 2\n"
                + " push 0\n push 1\n native RANDOM_INT 2 1\n gstore 3\n ret\n");
        // MAX_WIDTH over the split lines equals the width of the whole "ab cd", so the split kept
        // it as one line.
        assertEquals(DrawUtil.font.stringWidth("ab cd"), layer.script.getGlobal(0));
        // IS_NUMERIC accepts a leading minus ("-12" gives 1) but not a trailing letter ("1a" gives
        // 0).
        assertEquals(1, layer.script.getGlobal(1));
        assertEquals(0, layer.script.getGlobal(2));
        // RANDOM_INT is given 0 and 1, and the test expects 0.
        assertEquals(0, layer.script.getGlobal(3));
    }

    @Test
    public void entityPathEndsAtItsLastPoint() throws Exception {
        // Native 22169 with 1 and 0 makes the object kept in local 0, which is later read as an
        // Entity. BEGIN_PATH gets that object with 1, 0, the point 30, 40, and an empty array made
        // by push 0 and newarray 3.
        ScriptLayer layer = load("path", "module 0 0 4 64\nfunc 0 0 1\n"
                + " push 1\n push 0\n native 22169 2 1\n store 0\n"
                + " load 0\n push 1\n push 0\n push 30\n push 40\n push 0\n newarray 3\n native BEGIN_PATH 6 0\n"
                + " load 0\n native END_PATH 1 0\n load 0\n native COPY_REF 1 1\n gstore 0\n ret\n");
        Entity entity = (Entity) global(layer, 0);
        // After END_PATH, the entity's width and height read back the path's last point, 30 and
        // 40.
        assertEquals(30, entity.getWidth());
        assertEquals(40, entity.getHeight());
    }

    @Test
    public void debugOverlayIsSwitchedOn() throws Exception {
        load("debug", "module 0 0 4 64\nfunc 0 0 0\n push 1\n native SET_DEBUG 1 0\n \"fps\"\n native SET_DEBUG_TEXT 1 0\n ret\n");
        // The natives set the canvas's static debug flag and text directly, with no frame needed.
        assertTrue(GameCanvas.debugEnabled);
        assertEquals("fps", GameCanvas.debugText);
    }
}
