/*
 * Contract between the canvas and the game: start, per-frame update, painting, overlay painting
 * and scene lookup.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameHost {
	public abstract void startGame();
	public abstract void updateFrame();
	public abstract void paint(Graphics g);
	public abstract Scene currentScene();
	public abstract void paintOverlay(Graphics g);
}
