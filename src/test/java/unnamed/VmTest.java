/*
 * Tests the script VM and the layer stack through small modules written as text with
 * Phone.storeModule and loaded by startGame or LayerStack.requestObject; results are read back
 * from script globals, mostly counters bumped by ginc. Setup starts the phone and MIDlet once;
 * each test then empties the layer stack and drops pending events, so every module a test runs
 * comes from that test. The cases cover which lifecycle functions run at load and per frame,
 * dependency loading, listeners and cancelling, a tick suspended in a native, message dispatch and
 * the visible-layer count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class VmTest {

    private static shaft._MIDlet midlet;
    private static Graphics g;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        midlet = new shaft._MIDlet();
        new GameCanvas(midlet);
        // Painting goes into an off-screen 176 x 220 image that no test reads.
        g = Image.createImage(176, 220).getGraphics();
        // A minimal game_init, so startGame in setup has a module to run.
        Phone.storeModule("game_init", "func 0 0 0\n ret\n");
        midlet.startGame();
    }

    @Before
    public void emptyStack() {
        // Layers and scheduled events from the previous test are discarded so they cannot run in
        // this test's frames.
        LayerStack.reset();
        EventSender.clearAll();
    }

    private static void frame() {
        midlet.updateFrame();
        midlet.paint(g);
    }

    @Test
    public void moduleRunsInitOnceThenUpdateTickAndPaintEachFrame() throws Exception {
        Phone.storeModule("game_init", "module 0 0 8 64\n"
                + "func 0 0 0\n ginc 0\n ret\n"
                + "func 1 0 0\n ginc 1\n ret\n"
                + "func 3 0 0\n ginc 3\n ret\n"
                + "func 4 0 0\n ginc 4\n ret\n");
        // Storing a new game_init and calling startGame again replaces the setup's module;
        // function 0 has already run once when it returns.
        midlet.startGame();
        ScriptLayer layer = LayerStack.findEntry("game_init");
        assertEquals(1, layer.script.getGlobal(0));
        frame();
        frame();
        // After two frames function 0 has still run once, while functions 1, 3 and 4 have each run
        // once per frame.
        assertEquals(1, layer.script.getGlobal(0));
        assertEquals(2, layer.script.getGlobal(1));
        assertEquals(2, layer.script.getGlobal(3));
        assertEquals(2, layer.script.getGlobal(4));
    }

    @Test
    public void dependencyIsLoadedFirstAndItsFunctionsAreReachable() throws Exception {
        Phone.storeModule("lib", "module 1 5 0 0\n"
                + "func 0 0 0\n push 42\n retv\n");
        Phone.storeModule("main", "module 0 0 4 64\n"
                + "dep lib\n"
                + "func 0 0 0\n call 0 0x1000\n gstore 0\n ret\n");
        // Requesting main loads its dependency lib first, so lib sits below main in the stack.
        LayerStack.requestObject("main", null);
        Object[] stack = LayerStack.getEntries().getValues();
        assertEquals("lib", stack[0].toString());
        assertEquals("main", stack[1].toString());
        // main's function 0 got 42, the value lib's function 0 returns, through the call with
        // operand 0x1000.
        assertEquals(42, LayerStack.findEntry("main").script.getGlobal(0));
    }

    @Test
    public void eventReachesItsListenerOnce() throws Exception {
        Phone.storeModule("listener", "module 0 0 8 64\n"
                + "func 0 0 0\n push 1\n native ADD_LISTENER 1 0\n ret\n"
                + "func 6 0 0\n ginc 6\n ret\n");
        Phone.storeModule("other", "module 0 0 0 64\nfunc 0 0 0\n ret\n");
        LayerStack.requestObject("listener", null);
        LayerStack.requestObject("other", null);
        ScriptLayer listener = LayerStack.findEntry("listener");
        // other is added and removed before any frame; after two frames the listener's function 6
        // has run exactly once.
        LayerStack.remove("other");
        frame();
        frame();
        assertEquals(1, listener.script.getGlobal(6));
    }

    @Test
    public void suspendedTickResumesAfterTheNativeWithTheValueGiven() throws Exception {
        stubs.GameServer server = new stubs.GameServer(0, 0, ".");
        // Element 1 of what start() returns is the port the URL below points at.
        int port = server.start()[1];
        try {
            Phone.storeModule("wait", "module 0 0 8 64\n"
                    + "func 1 0 0\n ginc 1\n ret\n"
                    + "func 3 0 0\n ginc 3\n \"http://127.0.0.1:" + port + "/\"\n push 0\n push 0\n push 0\n push 0\n"
                    + " native NET_NEW 5 1\n push 1\n native NET_START 2 1\n gstore 0\n ret\n");
            // Function 3 starts a request to the local server; the gstore after NET_START runs
            // only once the tick resumes with the native's value.
            LayerStack.requestObject("wait", null);
            ScriptLayer layer = LayerStack.findEntry("wait");
            frame();
            // Waits up to 250 x 20 ms for the script to be marked resumePending, then a little
            // longer.
            for (int i = 0; i < 250 && !layer.script.resumePending; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(20);
            assertEquals(0, layer.script.getGlobal(0));
            frame();
            // The next frame resumes the tick, which stores 1; function 3 itself ran once, while
            // function 1 ran in both frames.
            assertEquals(1, layer.script.getGlobal(0));
            assertEquals(1, layer.script.getGlobal(3));
            assertEquals(2, layer.script.getGlobal(1));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void listenerCancellingItsEventStopsItButNotTheNextEvent() throws Exception {
        Phone.storeModule("first", "module 0 0 8 64\n"
                + "func 0 0 0\n push 7\n native ADD_LISTENER 1 0\n ret\n"
                + "func 6 0 0\n push 7\n native CANCEL_EVENT 1 0\n ret\n");
        Phone.storeModule("second", "module 0 0 8 64\n"
                + "func 0 0 0\n push 7\n native ADD_LISTENER 1 0\n push 8\n native ADD_LISTENER 1 0\n ret\n"
                + "func 6 0 0\n native GET_HEAD_ID 0 1\n gstore 0\n ginc 1\n ret\n");
        LayerStack.requestObject("first", null);
        LayerStack.requestObject("second", null);
        // first, loaded earlier, handles event 7 before second and cancels it, so second's one
        // handler run sees only event 8.
        EventSender.scheduleEvent(7, 0, false);
        EventSender.scheduleEvent(8, 0, false);
        frame();
        ScriptVm second = LayerStack.findEntry("second").script;
        assertEquals(8, second.getGlobal(0));
        assertEquals(1, second.getGlobal(1));
    }

    @Test
    public void listenerRemovingItselfLeavesTheNextItsEvent() throws Exception {
        Phone.storeModule("once", "module 0 0 0 64\n"
                + "func 0 0 0\n push 9\n native ADD_LISTENER 1 0\n ret\n"
                + "func 6 0 0\n push 9\n native REMOVE_LISTENER 1 0\n ret\n");
        Phone.storeModule("always", "module 0 0 8 64\n"
                + "func 0 0 0\n push 9\n native ADD_LISTENER 1 0\n ret\n"
                + "func 6 0 0\n ginc 6\n ret\n");
        LayerStack.requestObject("once", null);
        LayerStack.requestObject("always", null);
        // once removes its listener while handling event 9; always still receives that event,
        // once.
        EventSender.scheduleEvent(9, 0, false);
        frame();
        assertEquals(1, LayerStack.findEntry("always").script.getGlobal(6));
    }

    @Test
    public void messageReachesTheLayersBelowOneRemovedWhileItIsHandled() throws Exception {
        Phone.storeModule("low", "module 0 0 8 64\n"
                + "func 0 0 0\n ret\n"
                + "func 2 0 0\n ginc 2\n ret\n");
        Phone.storeModule("mid", "module 0 0 0 64\nfunc 0 0 0\n ret\n");
        Phone.storeModule("top", "module 0 0 0 64\n"
                + "func 0 0 0\n ret\n"
                + "func 2 0 0\n \"mid\"\n native REMOVE 1 0\n ret\n");
        LayerStack.requestObject("low", null);
        LayerStack.requestObject("mid", null);
        LayerStack.requestObject("top", null);
        Packet message = new Packet(4000);
        message.finish();
        // The finished packet's bytes go into a new Packet for the queue.
        MessageDispatcher.enqueue(new Packet(message.data));
        // While top handles the message it removes mid; low, below mid, still runs its function 2
        // once.
        MessageDispatcher.processQueue();
        assertEquals(1, LayerStack.findEntry("low").script.getGlobal(2));
    }

    @Test
    public void visibleCountFollowsHidingBringingToFrontAndRemoving() throws Exception {
        Phone.storeModule("a", "func 0 0 0\n ret\n");
        Phone.storeModule("b", "func 0 0 0\n ret\n");
        LayerStack.requestObject("a", null);
        LayerStack.requestObject("b", null);
        // a is hidden and then brought to front; the count stays 1, for b alone, and drops to 0
        // once b is removed.
        LayerStack.findEntry("a").setVisible(false);
        LayerStack.bringToFront("a");
        assertEquals(1, LayerStack.visibleCount);
        LayerStack.remove("b");
        assertEquals(0, LayerStack.visibleCount);
    }
}
