/*
 * Subclasses draw a given Node onto a MIDP Graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Painter {

    public abstract void paint(Node node, Graphics g);
}
