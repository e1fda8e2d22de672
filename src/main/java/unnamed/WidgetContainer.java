/*
 * Builds a widget's look by painting layers in a fixed order. First come nested border rings, then
 * an overlay fill and a background fill, then tile-set images (tiled, stretched or single). A bar
 * frame follows, then each non-null sub-painter, with caption, text and number painted last.
 * Setters store the configuration; sub-painters are assigned through the public fields. The number
 * of border rings also insets the fills and most image positions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetContainer extends Painter {
    /**
     * Each non-null painter runs after the container's own layers, in a fixed order, so later
     * painters cover earlier ones.
     */
    public TiledImagePainter fillPainter;
    public FrameImagePainter backgroundPainter;
    public BorderPainter borderPainter;
    public IconPainter iconPainter;
    public BlinkBorderPainter animationPainter;
    public OverlayPainter overlayPainter;
    public CaptionPainter captionPainter;
    public TextLabel textPainter;
    public NumberLabel numberPainter;
    private TileSet tileImage;
    private TileSet barImage;
    /**
     * Holds one color per ring. Its length is also the inset used for the fills and images.
     */
    private int[] borderColors;
    private int[] focusBorderColors;
    /**
     * frameIndices, frameX, frameY and frameWidths are parallel arrays. frameX and frameY must be
     * at least as long as frameIndices, and frameWidths must be too when it is used.
     */
    private int[] frameIndices;
    private int[] frameX;
    private int[] frameY;
    private int[] frameWidths;
    private int[] gradientEnds;
    private int[] gradientStops;
    private int backgroundColor;
    private int focusColor;
    private int barIndex;
    private int barOffsetX;
    private int barOffsetY;
    private int imageIndex;
    private int imageX;
    private int imageY;
    /**
     * A value of -1 selects an automatic width derived from the node width in stretched mode.
     */
    private short imageWidth = -1;
    private boolean hasBackground;
    private boolean tiled;
    private boolean stretched;
    private boolean hasFocusColor;
    private boolean centered;
    private boolean hasOverlay;
    private boolean alwaysShown = false;

    public final void paint(Node node, Graphics gr) {
        node.computeAbsolutePosition(Node.tmpPoint);
        Size size = node.getSize();
        // Layout is refreshed after size has been read, so this paint uses the size
        // from before the update.
        node.validate();

        // The focus colors replace the base colors during pointer-over or highlight. Either array
        // alone is enough to draw rings.
        if (borderColors != null || focusBorderColors != null) {
            int[] colors = null;
            if (borderColors != null) {
                colors = borderColors;
            }

            if (focusBorderColors != null && (node.isPointerOver() || node.isHighlighted())) {
                colors = focusBorderColors;
            }

            if (colors != null) {
                // Each ring is inset one more pixel. With two colors on a 40 by 20 node, ring 1 is
                // 38 by 18.
                for (int i = 0; i < colors.length; i++) {
                    gr.setColor(colors[i]);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + i, size.width - 2 * i, 1);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + i, 1, size.height - 2 * i);
                    gr.fillRect(Node.tmpPoint.x + i, Node.tmpPoint.y + size.height - (i + 1), size.width - 2 * i, 1);
                    gr.fillRect(Node.tmpPoint.x + size.width - (i + 1), Node.tmpPoint.y + i, 1, size.height - 2 * i);
                }
            }
        }

        // The overlay fills with backgroundColor through DrawUtil.fillArea, inside the border
        // rings when they are set.
        if (node != null && hasOverlay) {
            int color = backgroundColor;
            if (borderColors == null) {
                DrawUtil.fillArea(gr, color, Node.tmpPoint.x, Node.tmpPoint.y, size.width, size.height);
            } else {
                DrawUtil.fillArea(gr, color, Node.tmpPoint.x + borderColors.length, Node.tmpPoint.y + borderColors.length, size.width - 2 * borderColors.length, size.height - 2 * borderColors.length);
            }
        }

        // With three border colors on a 40 by 20 node, the fill starts at x+3, y+3 and is 34 by
        // 14.
        if (node != null && hasBackground) {
            int color = backgroundColor;
            // focusColor replaces the background only when enabled and the pointer is over or the
            // node is highlighted.
            if (hasFocusColor && (node.isPointerOver() || node.isHighlighted())) {
                color = focusColor;
            }

            if (borderColors == null) {
                gr.setColor(color);
                gr.fillRect(Node.tmpPoint.x, Node.tmpPoint.y, size.width, size.height);
            } else {
                gr.setColor(color);
                gr.fillRect(Node.tmpPoint.x + borderColors.length, Node.tmpPoint.y + borderColors.length, size.width - 2 * borderColors.length, size.height - 2 * borderColors.length);
            }
        }

        if (tileImage != null) {
            // Tiled mode repeats frames vertically along the node height, minus the border on both
            // ends.
            if (tiled) {
                if (borderColors != null) {
                    if (frameIndices != null) {
                        for (int i = 0; i < frameIndices.length; i++) {
                            DrawUtil.drawTiledVertical(gr, Node.tmpPoint.x + borderColors.length + frameX[i], Node.tmpPoint.y + borderColors.length + frameY[i], size.height - 2 * borderColors.length, tileImage, frameIndices[i], 0);
                        }
                    } else {
                        DrawUtil.drawTiledVertical(gr, Node.tmpPoint.x + borderColors.length + imageX, Node.tmpPoint.y + borderColors.length + imageY, size.height - 2 * borderColors.length, tileImage, imageIndex, 0);
                    }
                } else if (frameIndices != null) {
                    for (int i = 0; i < frameIndices.length; i++) {
                        DrawUtil.drawTiledVertical(gr, Node.tmpPoint.x + frameX[i], Node.tmpPoint.y + frameY[i], size.height, tileImage, frameIndices[i], 0);
                    }
                } else {
                    DrawUtil.drawTiledVertical(gr, Node.tmpPoint.x + imageX, Node.tmpPoint.y + imageY, size.height, tileImage, imageIndex, 0);
                }
            } else if (stretched) {
                if (borderColors != null) {
                    if (frameIndices != null) {
                        for (int i = 0; i < frameIndices.length; i++) {
                            if (frameWidths == null) {
                                DrawUtil.drawTiledHorizontal(gr, Node.tmpPoint.x + borderColors.length + frameX[i], Node.tmpPoint.y + borderColors.length + frameY[i], size.width - 2 * borderColors.length, tileImage, frameIndices[i], 0);
                            } else {
                                DrawUtil.drawTiledHorizontal(gr, Node.tmpPoint.x + borderColors.length + frameX[i], Node.tmpPoint.y + borderColors.length + frameY[i], frameWidths[i], tileImage, frameIndices[i], 0);
                            }
                        }
                    } else {
                        // With imageWidth -1, width 60 and two rings, the strip is 56 wide.
                        int w = (imageWidth == -1) ? (size.width - 2 * borderColors.length) : imageWidth;
                        DrawUtil.drawTiledHorizontal(gr, Node.tmpPoint.x + borderColors.length + imageX, Node.tmpPoint.y + borderColors.length + imageY, w, tileImage, imageIndex, 0);
                    }
                } else if (frameIndices != null) {
                    for (int i = 0; i < frameIndices.length; i++) {
                        DrawUtil.drawTiledHorizontal(gr, Node.tmpPoint.x + frameX[i], Node.tmpPoint.y + frameY[i], size.width, tileImage, frameIndices[i], 0);
                    }
                } else {
                    // Without borders, the automatic width reserves one pixel per side. Width 60
                    // gives 58, starting one pixel in on both axes.
                    int w = (imageWidth == -1) ? (size.width - 2) : imageWidth;
                    DrawUtil.drawTiledHorizontal(gr, Node.tmpPoint.x + imageX + 1, Node.tmpPoint.y + imageY + 1, w, tileImage, imageIndex, 0);
                }
            } else if (borderColors != null) {
                if (frameIndices != null) {
                    for (int i = 0; i < frameIndices.length; i++) {
                        tileImage.draw(gr, frameIndices[i], Node.tmpPoint.x + frameX[i], Node.tmpPoint.y + frameY[i]);
                    }
                } else {
                    tileImage.draw(gr, imageIndex, Node.tmpPoint.x + borderColors.length + imageX, Node.tmpPoint.y + borderColors.length + imageY);
                }
            } else if (frameIndices != null) {
                for (int i = 0; i < frameIndices.length; i++) {
                    tileImage.draw(gr, frameIndices[i], Node.tmpPoint.x + frameX[i], Node.tmpPoint.y + frameY[i]);
                }
            } else if (borderColors != null) {
                tileImage.draw(gr, imageIndex, Node.tmpPoint.x + borderColors.length + imageX, Node.tmpPoint.y + borderColors.length + imageY);
            } else {
                tileImage.draw(gr, imageIndex, Node.tmpPoint.x + imageX, Node.tmpPoint.y + imageY);
            }
        }

        // The bar frame is inset by its offsets on both sides of each axis.
        if (barImage != null) {
            if (centered) {
                // In centered mode only the top edge is drawn.
                UiPainter.drawTopEdge(gr, Node.tmpPoint.x + barOffsetX, Node.tmpPoint.y + barOffsetY, size.width - 2 * barOffsetX, barImage, barIndex);
            } else {
                UiPainter.drawFrame(gr, Node.tmpPoint.x + barOffsetX, Node.tmpPoint.y + barOffsetY, size.width - 2 * barOffsetX, size.height - 2 * barOffsetY, barImage, barIndex);
            }
        }

        // These run after all the built-in layers above, so they paint on top of them.
        if (overlayPainter != null) overlayPainter.paint(node, gr);
        if (iconPainter != null) iconPainter.paint(node, gr);
        if (borderPainter != null) borderPainter.paint(node, gr);
        if (fillPainter != null) fillPainter.paint(node, gr);
        if (backgroundPainter != null) backgroundPainter.paint(node, gr);

        // Because it is only called in these states, BlinkBorderPainter's frame counter advances
        // only while it is shown.
        if (animationPainter != null) {
            if (node.isPointerOver() || node.isHighlighted() || alwaysShown) {
                animationPainter.paint(node, gr);
            }
        }

        if (captionPainter != null) captionPainter.paint(node, gr);
        if (textPainter != null) textPainter.paint(node, gr);
        if (numberPainter != null) numberPainter.paint(node, gr);
    }

    /**
     * Copies the array, so later changes by the caller have no effect. Null leaves the previous
     * colors in place.
     */
    public final void setBorderColors(int[] colors) {
        if (colors != null) {
            this.borderColors = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                this.borderColors[i] = colors[i];
            }
        }
    }

    /**
     * Both arrays are required. stops is copied in full, but ends is copied only when it has
     * exactly two entries; otherwise the new array stays zero-filled.
     */
    public final void setGradient(int[] stops, int[] ends) {
        if (stops != null && ends != null) {
            this.gradientStops = new int[stops.length];
            this.gradientEnds = new int[ends.length];
            if (gradientEnds.length == 2) {
                gradientEnds[0] = ends[0];
                gradientEnds[1] = ends[1];
            }
            for (int i = 0; i < stops.length; i++) {
                this.gradientStops[i] = stops[i];
            }
        }
    }

    public final void setTiling(boolean tile, boolean stretch) {
        tiled = tile;
        stretched = stretch;
    }

    public final void setImageOffset(int x, int y) {
        imageX = x;
        imageY = y;
    }

    public final void setImage(TileSet ts, int index) {
        tileImage = ts;
        imageIndex = index;
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public final void setBarImage(TileSet ts, int index) {
        barImage = ts;
        barIndex = index;
    }

    /**
     * Stores the array references without copying and replaces any tile set set by setImage.
     */
    public final void setFrames(TileSet ts, int[] frames, int[] fx, int[] fy, int[] fw, int[] unused) {
        frameIndices = frames;
        frameX = fx;
        frameY = fy;
        frameWidths = fw;
        tileImage = ts;
    }

    /**
     * Unlike setBorderColors, this keeps the caller's array, so later edits to it show on the next
     * paint.
     */
    public final void setFocusBorderColors(int[] colors) {
        focusBorderColors = colors;
    }

    public final void setHasBackground(boolean val) {
        hasBackground = val;
    }

    public final void setCentered(boolean val) {
        centered = val;
    }

    public final void setBarOffset(int x, int y) {
        barOffsetX = x;
        barOffsetY = y;
    }

    /**
     * Passing -1 restores the automatic width.
     */
    public final void setImageWidth(short width, short unused) {
        imageWidth = width;
    }

    public final void setFocusColor(int color) {
        focusColor = color;
    }

    public final void enableFocusColor(boolean val) {
        hasFocusColor = true;
    }

    /**
     * Writes the same field as setBackgroundColor, so whichever is called last wins.
     */
    public final void setBackgroundColor2(int color) {
        backgroundColor = color;
    }

    public final void enableOverlay(boolean val) {
        hasOverlay = true;
    }

    /**
     * When true, the animation painter runs even without pointer-over or highlight.
     */
    public final void setAlwaysShown(boolean val) {
        alwaysShown = val;
    }
}
