package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: runs the frame loop on its own thread and turns keys and touches into input.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static GameCanvas instance;
	public static RmsCache cache = new RmsCache((byte) 10, 60000, "cache", true);
	public static FileStore fileStore = new FileStore();
	public static RequestQueue requestQueue = new RequestQueue();
	public static EffectManager effectManager = new EffectManager();
	public static boolean debugEnabled, throttle, busy, suspended, dirty, transitioning;
	public static String debugText;
	public static int pendingCount, cacheCount, tick;
	public static Displayable previousScreen;
	private GameHost host;

	public GameCanvas(GameHost host) {
		instance = this;
		// The canvas is the previous screen until something else sets it.
		previousScreen = this;
		this.host = host;
		// Full-screen mode is set before the size is read, so the sizes are the full-screen ones.
		setFullScreenMode(true);
		GameSession.screenWidth = GameSession.viewWidth = getWidth();
		GameSession.screenHeight = GameSession.viewHeight = getHeight();
		cache.load();
	}

	public void run() {
		while (GameMidlet.running) {
			// The frame's work and paint (on the display's thread) never overlap.
			synchronized (host) {
				// Keys seen since the last frame become readable; only the held (upper) bits stay latched.
				KeyState.heldBits = KeyState.latchedBits;
				// The mask keeps the odd-numbered bits (1, 3, ... 63) and clears the even ones.
				KeyState.latchedBits &= 0xAAAAAAAAAAAAAAAAL;
				// Server messages, then the due script events (host.updateFrame), then resource callbacks.
				MessageDispatcher.processQueue();
				host.updateFrame();
				ResourceCache.flushPending();
				tick++;
				// The debug overlay's P and C: requests not done yet, and the RMS cache's entries.
				pendingCount = requestQueue.pendingCount();
				cacheCount = cache.entries.size();
			}
			// Outside the lock: serviceRepaints waits for paint, which takes the same lock, so
			// calling it inside would deadlock.
			repaint();
			serviceRepaints();
			try {
				// The 50 ms pause comes on top of the frame's work, so at most about 20 frames a
				// second.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		synchronized (host) {
			Engine.getInstance().setGraphics(g);
			host.paint(g);
			host.paintOverlay(g);
		}
	}

	protected void keyPressed(int keyCode) {
		KeyState.holdKey(KeyState.toKeyIndex(toKeyCode(keyCode)));
	}

	protected void keyRepeated(int keyCode) {
		// Auto-repeat is handled as another press.
		KeyState.holdKey(KeyState.toKeyIndex(toKeyCode(keyCode)));
	}

	protected void keyReleased(int keyCode) {
		KeyState.releaseKey(KeyState.toKeyIndex(toKeyCode(keyCode)));
	}

	protected void pointerPressed(int x, int y) {
		// Touch event codes: 144 press, 160 release, 176 drag.
		Engine.getInstance().getDispatcher().addEvent(144, x, y);
	}

	protected void pointerReleased(int x, int y) {
		Engine.getInstance().getDispatcher().addEvent(160, x, y);
	}

	protected void pointerDragged(int x, int y) {
		Engine.getInstance().getDispatcher().addEvent(176, x, y);
	}

	// KeyState.toKeyIndex reads 1-5 as up, down, left, right, fire and 6, 7 as the soft keys;
	// digits, '#' and '*' pass as they are.
	private int toKeyCode(int keyCode) {
		// The soft keys come back positive, e.g. -6 gives 6; other negative codes go through game
		// actions.
		if (keyCode >= 0 || keyCode == -6 || keyCode == -7) {
			return keyCode < 0 ? -keyCode : keyCode;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		// A negative code with no mapped game action gives 0.
		return 0;
	}
}
