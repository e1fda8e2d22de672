/*
 * MIDlet entry point and default GameHost. startApp builds the canvas, runs initGame, shows the
 * canvas, starts the canvas thread and then calls startGame. Every other hook is an empty default
 * meant for a subclass. Static fields share the running flag, display, instance and a short log.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements GameHost {
	private static GameCanvas clock;
	public static boolean running = false;
	public static Display display;
	private static Thread gameThread;
	public static GameMidlet instance;
	public static final Vector logLines = new Vector();
	public static int outlineStyle, iconFrame, iconFrameStep;
	// lead distance of a timed move (Mover.startMove)
	public static int moveLead;
	
	public GameMidlet() {
        instance = this;
    }
	
	protected void destroyApp(boolean arg0) {
		running = false;
		NetworkSender.release();
	}
	
	/**
	 * instance is set to null after notifyDestroyed, so a second call throws a
	 * NullPointerException, which the catch only prints.
	 */
	public static void shutdown() {
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
			instance = null;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void pauseApp() {}

	protected void startApp() {
		// MIDP calls startApp again on resume, and this guard keeps that call from creating a
		// second canvas and thread.
		if(running) {
			return;
		}
		running = true;
		clock = new GameCanvas(this);
		// initGame runs before the canvas is shown and before its thread starts.
		initGame();
		display = Display.getDisplay(this);
		display.setCurrent(clock);
		gameThread = new Thread(clock);
		gameThread.start();
		startGame();
	}
	public BridgeBase createScript(Object owner) { return null; }
	public void initGame() {}
	public void startGame() {}
	public void updateFrame() {}
	public void paint(Graphics g) {}
	public Scene currentScene() { return null; }
	public Panel getControlledEntity() { return null; }
	public Sprite createMiniMap() { return null; }
	public Mover createMover() { return null; }
	public void onEvent(Packet info) {}
	public GameSession createWorldView(TileMapData info) { return null; }
	public void paintOverlay(Graphics g) {}
	
	public static void log(String s) {
		// At most six lines are kept: when six are already stored, the oldest is dropped before
		// the new one is appended.
		if(logLines.size() > 5) {
			logLines.removeElementAt(0);
		}
		logLines.addElement(s);
	}
}
