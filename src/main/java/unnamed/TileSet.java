/*
 * Holds the frames of one image source. A lone PNG or JPEG becomes one frame covering the whole
 * image; other bytes are parsed as an ImageSheet. Frames from an image or a simpleFormat sheet are
 * kept as longs packing an image number and a source region, drawn with drawRegion. Any other
 * sheet stays in table and is drawn from its cachedFrames with sizes from frameSizes. The frame
 * count, width and height getters make the same table-or-packed choice as draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSet {

    public ImageSheet table;
    private Image[] images;
    private int frameCount;
    private long[] packed;

    /**
     * At least four bytes are needed for the header test.
     */
    public TileSet(byte[] bytes) {
        if ((bytes[0] != -119 || bytes[1] != 80 || bytes[2] != 78 || bytes[3] != 71) &&
                (bytes[0] != -1 || bytes[1] != -40 || bytes[2] != -1 || bytes[3] != -32)) {

            // neither a PNG nor a JPEG header: parse as an image sheet table

            this.table = new ImageSheet(new ByteArrayInputStream(bytes));

            // A simpleFormat sheet is turned into packed regions and dropped, so all later calls
            // take the packed path.
            if (this.table.simpleFormat) {
                this.initFromTable(this.table);
                this.table = null;
            }
        } else {
            Image image = Image.createImage(bytes, 0, bytes.length);
            this.initFrames(image, image.getWidth(), image.getHeight(), 1, 1);
        }

    }

    private void initFrames(Image image, int width, int height, int palIndex, int abSlot) {
        this.images = new Image[]{image};
        this.frameCount = 1;
        this.packed = new long[this.frameCount];

        for(int i = 0; i < this.frameCount; ++i) {
            long x = (long)i;
            // From high to low: 16 bits of image number (top 2) and x (low 14), then 16 each of y,
            // width and height; only frame 0 exists here, so image, x and y are 0.
            this.packed[i] = (0L << 48) | (x * (long)height << 32) | ((long) width << 16) | (long) height;
        }

    }

    // transform values are Sprite.TRANS_* constants; values 4 and above swap width and height

    public final void draw(Graphics graphics, int index, int x, int y) {
        // Anchor 20 is Graphics.TOP | LEFT, so x, y is the frame's top-left corner.
        draw(graphics, index, x, y, 0, 20);
    }

    public final void draw(Graphics graphics, int index, int x, int y, int transform) {
        draw(graphics, index, x, y, transform, 20);
    }

    public final void draw(Graphics graphics, int index, int x, int y, int transform, int anchor) {
        draw(graphics, index, x, y, -1, -1, transform, anchor);
    }

    /**
     * rotZ and rotCenterX are the width and height used for anchoring on the packed path (-1 means
     * the region's own), rotCenterY is the drawRegion transform, and play holds anchor bits 1
     * HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM. x and y are moved so the frame can be drawn at TOP |
     * LEFT; width 40 with play 1 moves x left by 20.
     */
    public final void draw(Graphics graphics, int index, int x, int y, int rotZ, int rotCenterX, int rotCenterY, int play) {
        if (this.table != null) {
            // Any exception while drawing from the table, such as a bad index, is swallowed.
            try {
                Object frame = this.table.cachedFrames[index];
                // cachedFrames is indexed directly while sizes repeat every frameSizes.length
                // frames. Example: (40 << 10) | 30 gives width 40, height 30.
                int frameSize = this.table.frameSizes[index % this.table.frameSizes.length];
                int width = frameSize >> 10 & 1023;
                int height = frameSize & 1023;
                if (rotCenterY < 4) {
                    if ((play & 1) > 0) {
                        x -= width / 2;
                    } else if ((play & 8) > 0) {
                        x -= width;
                    }

                    if ((play & 2) > 0) {
                        y -= height / 2;
                    } else if ((play & 32) > 0) {
                        y -= height;
                    }
                } else {
                    if ((play & 1) > 0) {
                        x -= height / 2;
                    } else if ((play & 8) > 0) {
                        x -= height;
                    }

                    if ((play & 2) > 0) {
                        y -= width / 2;
                    } else if ((play & 32) > 0) {
                        y -= width;
                    }
                }

                // Transform 0 draws the whole cached image; any other transform draws a
                // width-by-height region of it.
                if (rotCenterY == 0) {
                    graphics.drawImage((Image)frame, x, y, 20);
                } else {
                    graphics.drawRegion((Image)frame, 0, 0, width, height, rotCenterY, x, y, 20);
                }
            } catch (Exception e) {
            }
        } else {
            long frameData = this.packed[index];
            // Example: a top field of 0x4010 gives image 1 and x 16.
            int imageId = (short)(frameData >> 48) >> 14 & 3;
            int regionX = (short)(frameData >> 48) & 16383;
            int regionY = (short)(frameData >> 32);
            int regionW = (short)(frameData >> 16);
            int regionH = (short)frameData;
            if (rotZ == -1) {
                rotZ = regionW;
            }

            if (rotCenterX == -1) {
                rotCenterX = regionH;
            }

            if (rotCenterY < 4) {
                if ((play & 1) > 0) {
                    x -= rotZ / 2;
                } else if ((play & 8) > 0) {
                    x -= rotZ;
                }

                if ((play & 2) > 0) {
                    y -= rotCenterX / 2;
                } else if ((play & 32) > 0) {
                    y -= rotCenterX;
                }
            } else {
                if ((play & 1) > 0) {
                    x -= rotCenterX / 2;
                } else if ((play & 8) > 0) {
                    x -= rotCenterX;
                }

                if ((play & 2) > 0) {
                    y -= rotZ / 2;
                } else if ((play & 32) > 0) {
                    y -= rotZ;
                }
            }

            graphics.drawRegion(this.images[imageId], regionX, regionY, regionW, regionH, rotCenterY, x, y, 20);
        }

    }


    public final int getFrameCount() {
        // Example: 3 sizes and 2 palettes give 6 frames, and frame 4 uses size 1.
        return this.table != null ? this.table.frameSizes.length * this.table.palettes.length : this.frameCount;
    }

    public final int getFrameWidth(int index) {
        if (index < 0) {
            return 0;
        } else {
            return this.table != null ? this.table.frameSizes[index % this.table.frameSizes.length] >> 10 & 1023 : (int)(this.packed[index] >> 16 & '\uffff');
        }
    }

    public final int getFrameHeight(int index) {
        if (index < 0) {
            return 0;
        } else {
            return this.table != null ? this.table.frameSizes[index % this.table.frameSizes.length] & 1023 : (int)(this.packed[index] & '\uffff');
        }
    }


    /**
     * frameSizes holds two ints per frame, x and y, then width and height, each split into high
     * and low 16 bits, so there are half as many frames as ints.
     */
    private void initFromTable(ImageSheet frameTable) {
        this.images = frameTable.images;
        int[] spriteSizes = frameTable.frameSizes;
        this.frameCount = spriteSizes.length >> 1;
        this.packed = new long[this.frameCount];

        for(int i = 0; i < this.frameCount; ++i) {
            long x = (long)(spriteSizes[i << 1] >> 16 & '\uffff');
            long y = (long)(spriteSizes[i << 1] & '\uffff');
            long width = (long)(spriteSizes[(i << 1) + 1] >> 16 & '\uffff');
            long height = (long)(spriteSizes[(i << 1) + 1] & '\uffff');
            // Example: the pair 0x00050008, 0x00200010 gives x 5, y 8, width 32, height 16.
            this.packed[i] = (x << 48) + (y << 32) + (width << 16) + height;
        }

    }

}
