/*
 * Drives the real frame loop, GameCanvas.run, against the emulator's display. start() creates the
 * canvas, makes the MIDlet current and waits, with no limit, until the canvas is shown. One test
 * feeds a key press and a pointer press and runs the loop on its own thread until the key shows.
 * The other runs one frame on the test thread and uses the digits that GAME_INIT's callbacks
 * append to read the order in which a frame calls them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    /** Each callback appends its digit to global 0: 1 server message (func 2), 2 event (func 6), 4 paint (func 4). */
    private static final String GAME_INIT = "module 0 1 1 64\n"
            + "func 0 0 0\n ret\n"
            + "func 2 0 0\n gload 0\n push 10\n mul\n push 1\n add\n gstore 0\n ret\n"
            + "func 4 0 0\n gload 0\n push 10\n mul\n push 4\n add\n gstore 0\n ret\n"
            + "func 6 0 0\n gload 0\n push 10\n mul\n push 2\n add\n gstore 0\n ret\n";

    private GameCanvas clock;
    /**
     * The value -1 marks that the ResourceCache callback never ran.
     */
    private int seenByCallback = -1;

    private void start() throws Exception {
        Phone.start();
        clock = new GameCanvas(new shaft._MIDlet());
        // shown as GameMidlet.startApp does; the emulator's paint thread finds the MIDlet as its launcher sets it
        MIDletBridge.setCurrentMIDlet(GameMidlet.instance);
        Display.getDisplay(GameMidlet.instance).setCurrent(clock);
        // This loop has no limit; it relies on the emulator's paint thread showing the canvas.
        while (!clock.isShown()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void keyAndPointerReachTheInput() throws Exception {
        start();
        clock.keyPressed(clock.getKeyCode(Canvas.LEFT));
        clock.pointerPressed(30, 40);
        // running is set only after the presses and cleared once the key shows; join then waits
        // for the loop to finish its frame.
        GameMidlet.running = true;
        Thread loop = new Thread(clock);
        loop.start();
        for (int i = 0; i < 100 && !KeyState.checkKey(2, false); i++) {
            Thread.sleep(20);
        }
        GameMidlet.running = false;
        loop.join();
        // index 2 is left for PlayerController
        assertTrue(KeyState.checkKey(2, false));
        TouchEvent touch = (TouchEvent) Engine.getInstance().getDispatcher().getEvent(0);
        assertEquals(144, touch.getType());
        assertEquals(30, touch.point.x);
        assertEquals(40, touch.point.y);
    }

    @Test
    public void oneFrameRunsMessageEventCallbackThenPaints() throws Exception {
        start();
        Phone.storeModule("game_init", GAME_INIT);
        ((shaft._MIDlet) GameMidlet.instance).startGame();
        final ScriptLayer layer = LayerStack.findEntry("game_init");
        // Event 7 and a message of type 5 are queued before the loop starts, so both reach the
        // script in the first frame.
        EventSender.addListener(7, layer);
        EventSender.scheduleEvent(7, 0, false);
        MessageDispatcher.enqueue(new Packet(5));
        // The resource callback records global 0 and clears running, so run() returns after this
        // one frame.
        ResourceCache.register(new EventListener() {
            public void onEvent(String name, Object value) {
                seenByCallback = layer.script.getGlobal(0);
                GameMidlet.running = false;
            }
        }, "a.ep");
        ResourceCache.putStorage("a.ep", new PropertyValue());
        GameMidlet.running = true;
        clock.run();
        // 0*10+1 = 1 after the message, and 1*10+2 = 12 after the event, which is what the
        // resource callback sees; the paint then gives 12*10+4 = 124.
        assertEquals(12, seenByCallback);
        assertEquals(124, layer.script.getGlobal(0));
    }
}
