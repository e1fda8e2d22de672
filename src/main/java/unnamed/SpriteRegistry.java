/*
 * Holds a shared table of FormItems; updateAll calls advance on each and paintAll draws each, in
 * Hashtable enumeration order, so no drawing order is set.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** Registry of items that are updated and painted together. */
public final class SpriteRegistry {
	/**
	 * Values must be FormItems, or the casts in both passes fail.
	 */
	public static Hashtable registry = new Hashtable();

	public static void updateAll() {
		Enumeration all = registry.elements();
		while (all.hasMoreElements()) {
			FormItem f = (FormItem) all.nextElement();
			f.advance();
		}
	}

	public static void paintAll(Graphics g) {
		Enumeration all = registry.elements();
		while (all.hasMoreElements()) {
			FormItem f = (FormItem) all.nextElement();
			f.draw(g);
		}
	}
}
