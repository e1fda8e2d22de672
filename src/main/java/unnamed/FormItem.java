/*
 * Plays a frame sequence from a FrameSource. play selects a frame and resets tick. advance steps
 * tick once per call; when the frame's width in ticks is reached, it loops or holds according to
 * playMode and fires the end action once, through the script layer or a Listener. draw paints the
 * current frame at the current tick. An item made by spawnChild does nothing in its own advance
 * and draws with its parent's frame and tick. Attached PropertyValue and EntityForm resources live
 * in a lazily created ResourceLinks that is set as the track's table, and release unregisters them
 * and the track from ResourceCache.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class FormItem {

    /**
     * Shared by every instance; each constructor call takes its next value for defaultDuration.
     */
    private static IdGenerator defaults = new IdGenerator();
    private FrameSource track;

    protected int frameIndex;

    /**
     * Ticks into the current frame; advance adds one per call while running.
     */
    public int tick;
    private boolean running;
    protected boolean finished;
    private String name;
    /**
     * Event number handed to fireEndAction when a play ends; advance fires it at the frame end
     * only when positive.
     */
    protected int endAction;
    protected Listener callback;
    protected Object callbackData;
    private int defaultDuration;
    protected int playMode;
    private FormItem parent;
    private int alpha;
    private int speed;
    private int priority;
    private boolean mirrored;
    public ScriptLayer listener;
    protected int repeatLimit;
    protected boolean reverse;
    private int endOffset;
    public int offsetX;
    public int offsetY;
    private ResourceLinks links;
    /**
     * Reused by getBounds, so the array it returns is overwritten by the next call.
     */
    private int[] boundsBuffer = new int[4];
    /** Anchor bits and draw kind of an item attached to a Panel. */
    public int flags, kind;

    /**
     * A new item starts with running false, alpha 192 and speed 1.
     */
    public FormItem(String name) {
        this.name = name;
        this.parent = null;
        this.alpha = 192;
        this.speed = 1;
        this.defaultDuration = defaults.next();
    }

    /**
     * The copy shares track and links by reference and takes frameIndex and tick, but gets a new
     * defaultDuration and default running, mirrored, offset and play state; when links already
     * exists, attaching through one item changes the other.
     */
    public final FormItem copy() {
        FormItem sib = new FormItem(name);
        sib.tick = tick;
        sib.frameIndex = frameIndex;
        sib.track = track;
        sib.links = links;
        return sib;
    }

    /**
     * The child's advance returns at once and its draw uses the parent's frameIndex and tick, so
     * it stays in step with the parent.
     */
    public final FormItem spawnChild() {
        FormItem jr = copy();
        jr.parent = this;
        return jr;
    }

    public final String getName() {
        return name;
    }

    public final int getDefaultDuration() {
        return defaultDuration;
    }

    public final int getAlpha() {
        return alpha;
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public final int getSpeed() {
        return speed;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setTrack(FrameSource track) {
        this.track = track;
    }

    /**
     * Nothing is painted unless running. Mirroring and links are pushed onto the track before
     * every paint because copies share one FrameSource.
     */
    public void draw(Graphics graphics, int offX, int offY) {
        if (running) {
            track.setMirrored(mirrored);
            track.setTable(links);
            if (parent == null) {
                track.paintPartAt(graphics, frameIndex, tick, offX + offsetX, offY + offsetY);
            } else {
                track.paintPartAt(graphics, parent.frameIndex, parent.tick, offX + offsetX, offY + offsetY);
            }
        }
    }

    public final void draw(Graphics graphics) {
        draw(graphics, 0, 0);
    }

    public void advance() {
        if (parent != null) {
            return;
        }

        if (running) {
            ++tick;

            // Example: width 10, repeatLimit 3, forward: fires when tick reaches 7 and returns
            // without wrapping. With reverse the test is <=, so it matches at 7 and at every later
            // tick, and the wrap below is not reached.
            if (repeatLimit > 0 && !reverse && (track.getWidth(frameIndex) - tick) == repeatLimit) {
                fireEndAction(endAction, callback, callbackData);
                return;
            } else if (repeatLimit > 0 && reverse && (track.getWidth(frameIndex) - tick) <= repeatLimit) {
                fireEndAction(endAction, callback, callbackData);
                return;
            } else if (tick >= track.getWidth(frameIndex)) {
                switch (playMode) {
                    case 0: // loop from the start
                        tick = 0;
                        break;
                    case 1:
                    case 2: // hold on the last tick
                        --tick;
                        break;
                }

                // finished makes the end action fire once per play; play clears it again.
                if (endAction > 0 && !finished) {
                    finished = true;
                    fireEndAction(endAction, callback, callbackData);
                    return;
                }

                finished = true;
            }
        }

    }

    /**
     * Example: width 10 and endOffset 2 give true only at tick 7.
     */
    public boolean isAtEnd() {
        if (tick == track.getWidth(frameIndex) - 1 - endOffset) {
            return true;
        } else {
            return false;
        }
    }

    public final void setPlayMode(int mode) {
        playMode = mode;
    }

    public final int getFrameCount() {
        return track.getFrameCount();
    }

    /**
     * True while a non-looping, running play still owes its end action.
     */
    public final boolean hasPendingAction() {
        if (playMode != 0 && endAction > 0 && !finished && running) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Without a script layer the Listener receives the event even when it is zero or negative.
     * With one, only positive events run, as the script function of that number, with
     * defaultDuration and a stored handle for props as arguments.
     */
    public final void fireEndAction(int event, Listener callback, Object props) {
        if (listener == null) {
            callback.onEvent(event, defaultDuration, props);
            return;
        }

        if (event > 0) {
            // pack props
            ScriptVm script = listener.script;
            int[] args = new int[]{defaultDuration, ScriptVm.storeObject(props)};
            script.callFunction(event, args);
        }
    }

    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final void play(int frame, int mode, int indicator, Listener callback, Object listener) {
        play(frame, mode, indicator, callback, listener, 0);
    }

    public void play(int frame, int mode, int indicator, Listener callback, Object listener, int repeat) {
        // An unchanged frame with a negative indicator keeps its tick, so replaying the current
        // frame continues it. Otherwise any negative frame becomes the last and any too-large
        // frame becomes 0; with 4 frames, -1 gives 3 and 4 gives 0.
        if (frame != frameIndex || indicator >= 0) {
            if (frame < 0) {
                frame = track.getFrameCount() - 1;
            } else if (frame >= track.getFrameCount()) {
                frame = 0;
            }

            frameIndex = frame;
            tick = 0;
        }

        // The play state is replaced on every call, even when frame and tick are kept.
        finished = false;
        repeatLimit = repeat;
        playMode = mode;
        endAction = indicator;
        this.callback = callback;
        callbackData = listener;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }

    public final boolean isRunning() {
        return running;
    }

    public final int[] getBounds() {
        // The values are copied because the mirror and offset steps below write into them; index 2
        // is used as the width.
        System.arraycopy(this.track.computeBounds(this.frameIndex), 0, this.boundsBuffer, 0, 4);
        if (mirrored) {
            // mirror horizontally around the origin
            boundsBuffer[0] = -(boundsBuffer[0] + boundsBuffer[2]);
        }
        // Example: x -5 with width 20, mirrored, gives -15, then offsetX is added.
        this.boundsBuffer[0] = boundsBuffer[0] + this.offsetX;
        this.boundsBuffer[1] = boundsBuffer[1] + this.offsetY;
        return this.boundsBuffer;
    }

    /**
     * Fills the caller's array instead of the shared buffer; a negative idx means the current
     * frame.
     */
    public final int[] getBoundsInto(int[] out, int idx) {
        if (idx < 0) {
            this.track.getBoundsInto(out, this.frameIndex);
        } else {
            this.track.getBoundsInto(out, idx);
        }

        if (mirrored) {
            // mirror horizontally around the origin
            out[0] = -(out[0] + out[2]);
        }

        out[0] += offsetX;
        out[1] += offsetY;
        return out;
    }

    public final FrameSource getTrack() {
        return track;
    }

    public final ResourceLinks getLinks() {
        return links;
    }

    /**
     * Returns the PropertyValue that key held before, or null, also when it held an EntityForm. An
     * entry fills a slot only when its key equals the track's name and its id names one of the
     * track's parts.
     */
    public final PropertyValue attach(String key, PropertyValue track) {
        if (links == null) {
            links = new ResourceLinks(this.track);
        }

        // Removing first clears the slots filled by an earlier value under this key, so a
        // replacement leaves no stale entries.
        PropertyValue overwrite = links.remove(key);
        if (links.slots == null) {
            links.slots = new ResourceEntry[links.owner.partCount];
        }

        int count = track.keys.length;
        String ownerId = links.owner.name;

        for (int i = 0; i < count; ++i) {
            int slot;
            if (track.keys[i].equals(ownerId) && (slot = links.owner.indexOfPart(track.ids[i])) >= 0) {
                links.slots[slot] = track.entries[i];
            }
        }

        links.linkMap.put(key, track);

        return overwrite;
    }

    /**
     * Same for a EntityForm at the part for frameId. An unknown id still records the key.
     */
    public final PropertyValue attachTrack(String slotId, int frameId, EntityForm routine) {
        if (links == null) {
            links = new ResourceLinks(this.track);
        }

        PropertyValue overwrite = links.remove(slotId);
        if (links.sprites == null) {
            links.sprites = new EntityForm[links.owner.partCount];
        }

        int slot;
        if ((slot = links.owner.indexOfPart(frameId)) >= 0) {
            links.sprites[slot] = routine;
        }

        links.linkMap.put(slotId, routine);

        return overwrite;
    }

    public final PropertyValue detach(String key) {
        if (links == null) {
            return null;
        }

        return links.remove(key);
    }

    /**
     * Returns a key whose PropertyValue was loaded from path id, or null; EntityForm links are skipped.
     * If several match, Hashtable order decides which one is returned.
     */
    public final String findKey(String id) {
        if (links == null) {
            return null;
        }

        Enumeration keys = links.linkMap.keys();

        Object value;
        String key;
        // The loop stops at the first key mapped to a PropertyValue whose name equals id.
        do {
            if (!keys.hasMoreElements()) {
                return null;
            }

            key = (String)keys.nextElement();
        } while(!((value = links.linkMap.get(key)) instanceof PropertyValue) || !id.equals(((PropertyValue)value).name));

        return key;
    }

    /**
     * Any attached value counts, PropertyValue or EntityForm.
     */
    public final boolean hasLink(String key) {
        if (links == null) {
            return false;
        }

        return links.linkMap.get(key) != null;
    }

    public final void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setEndOffset(int end) {
        endOffset = end;
    }

    public final void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Unregisters each attached PropertyValue by its load path, takes the links apart, then
     * unregisters the track's own name, so track must be set. A later attach builds a fresh
     * ResourceLinks.
     */
    public final synchronized void release(EventListener eventListener) {
        Object old;
        if (this.links != null) {
            Enumeration elements = this.links.linkMap.keys();

            while (elements.hasMoreElements()) {
                if ((old = this.links.linkMap.get(elements.nextElement())) instanceof PropertyValue) {
                    ResourceCache.unregister(eventListener, ((PropertyValue) old).name, false);
                }
            }

            this.links.owner = null;
            this.links.slots = null;
            this.links.sprites = null;
            this.links.linkMap.clear();
            this.links = null;
        }

        ResourceCache.unregister(eventListener, this.track.name, false);
    }

    /**
     * The same width, in ticks, that advance compares tick against.
     */
    public final int getFrameDuration() {
        return track.getWidth(frameIndex);
    }

    /**
     * Only frameIndex returns to 0; tick and the play state keep their values.
     */
    public final void reset(int index) {
        frameIndex = 0;
    }
}
