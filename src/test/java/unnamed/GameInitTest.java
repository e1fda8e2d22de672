package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The shipped game_init module (src/main/resources/game_init.etf), loaded as the MIDlet loads it.
 */
public class GameInitTest {

    @Test
    public void bootScreenFocusesByKeysAndSavesTheSetting() throws Exception {
        Phone.start();
        shaft._MIDlet midlet = new shaft._MIDlet();
        GameCanvas clock = new GameCanvas(midlet);
        // A 176 by 220 image is painted after each frame, as the phone screen would be.
        Image screen = Image.createImage(176, 220);
        // nothing in the RMS cache: the file store reads the JAR resource
        midlet.startGame();
        ScriptLayer layer = LayerStack.findEntry("game_init");
        assertTrue(layer.items.elementAt(0) instanceof SceneLayer);
        assertTrue(Engine.findNode(layer, 8) instanceof MarqueeText);
        assertTrue(Engine.findNode(layer, 9) instanceof ProgressBar);
        assertTrue(Engine.findNode(layer, 7) instanceof TextInput);
        assertTrue(Engine.findNode(layer, 4).isPointerOver());

        // Down twice to the Sound item, then Fire: the flipped setting is saved in RMS
        for (int key = 0; key < 3; key++) {
            // Code 1 is held twice, then code 4 once, with one frame and one paint for each press.
            KeyState.holdKey(key < 2 ? 1 : 4);
            midlet.updateFrame();
            clock.paint(screen.getGraphics());
        }
        assertTrue(Engine.findNode(layer, 6).isPointerOver());
        // The byte 1 is the flipped setting; the touch below flips it back to 0.
        assertArrayEquals(new byte[] {1}, StringUtil.readStore("game_init"));
        // a touch on it chooses it again
        Point at = new Point();
        Engine.findNode(layer, 6).computeAbsolutePosition(at);
        // The 5 pixel offset puts the press inside node 6 rather than on its corner; both the
        // press and the release are sent before the frame runs.
        clock.pointerPressed(at.x + 5, at.y + 5);
        clock.pointerReleased(at.x + 5, at.y + 5);
        midlet.updateFrame();
        assertArrayEquals(new byte[] {0}, StringUtil.readStore("game_init"));
    }
}
