package unnamed;

/**
 * Scroll settings of a MarqueeText, read from the ten ints of a script array: the clip window
 * relative to the text area, the frames to wait between steps, the mode (0-3 wrap vertically or
 * horizontally, 4 and 5 bounce), the step, the first-pass gap and the pause steps at each end.
 */
public final class ScrollParams {
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public int frames;
    public int mode;
    public int speed;
    public int gap;
    public int lowLimit;
    public int highLimit;

    /**
     * Stores the ten values as given, with no checks; a mode outside 0 to 5 or a negative size is
     * not rejected here.
     */
    public ScrollParams(int offsetX, int offsetY, int width, int height, int frames, int mode, int speed, int gap, int lowLimit, int highLimit) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.width = width;
        this.height = height;
        this.frames = frames;
        this.mode = mode;
        this.speed = speed;
        this.gap = gap;
        this.lowLimit = lowLimit;
        this.highLimit = highLimit;
    }
}
