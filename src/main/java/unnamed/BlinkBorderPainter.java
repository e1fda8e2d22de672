/*
 * Draws a border of nested one-pixel rings around a node and swaps between two color arrays every
 * interval paints, so the border blinks. setAnimation configures it. Each paint call while enabled
 * advances a frame counter that decides when the swap happens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BlinkBorderPainter extends Painter {
    private boolean enabled;
    private boolean phase;
    private short interval = 0;
    private int[] colorsA;
    private int[] colorsB;
    private int[] currentColors;
    private int frameCounter;

    /**
     * When enb is false, only the enabled flag changes and the old arrays and interval are kept.
     * When enabled, interval is used as a modulus divisor in paint, so it must be nonzero.
     */
    public final void setAnimation(boolean enb, int[] a, int[] b, short interv) {
        enabled = enb;
        if (enabled) {
            colorsA = a;
            colorsB = b;
            interval = interv;
        }
    }

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        Size size = node.getSize();

        // If only one array is set, the phase belonging to the null array draws nothing, but the
        // counter still advances.
        if (enabled && (colorsA != null || colorsB != null)) {
            // switch between the two color sets every interval frames
            if (frameCounter % interval == 0) {
                if (!phase) {
                    currentColors = colorsA;
                    phase = true;
                } else {
                    currentColors = colorsB;
                    phase = false;
                }
            }

            if (currentColors != null) {
                // Ring i is inset i pixels on every side. For width 10 with two colors, ring 0
                // spans 10 pixels and ring 1 spans 8 pixels, starting one pixel further in.
                for (int i = 0; i < currentColors.length; i++) {
                    gr.setColor(currentColors[i]);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + i, size.width - 2 * i, 1);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + i, 1, size.height - 2 * i);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + size.height - (i + 1), size.width - 2 * i, 1);
                    gr.fillRect(Node.tmpPoint.x + size.width - (i + 1), Node.tmpPoint.y + i, 1, size.height - 2 * i);
                }
            }

            frameCounter++;
        }
    }
}
