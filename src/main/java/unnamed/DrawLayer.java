/*
 * Describes one screen layer for LayerManager: its position and clip size, a list of LayerItems,
 * and a per-update scroll taken either from a byte list of offsets or from a fixed direction and
 * step. It also holds a periodic script event, a key binding kept in alpha, and a timed shade. The
 * item methods address the list by index, so removing one shifts every later index down by one.
 */
package unnamed;

import java.util.Vector;

public final class DrawLayer {
	public int id;
	public int zOrder;
	public boolean visible;
	/**
	 * A value of -1 means no key binding. updateRange treats values of 0 or more as key codes and
	 * uses -2, -3 and -4 as special modes.
	 */
	public int alpha = -1;
	boolean opaque = true;
	public int x, y, width, height;
	public Vector items;
	public int animType;
	public int animStep;
	public byte[] animData;
	public int[] keyframes;
	/**
	 * A negative value disables the periodic event. Otherwise updateRange calls the script once
	 * every interval updates.
	 */
	public int interval = -1;
	int duration;
	int elapsedBase;
	long startTime = 0L;
	int frameIndex = 0;
	long tickCounter = 0L;

	/**
	 * keyframes[0] is the z value that range filtering uses, and it is copied into zOrder for
	 * sorting. paintRange reads keyframes[2] to keyframes[4] for text items, so layers holding
	 * text need at least five entries.
	 */
	public DrawLayer(int id, int[] keyframes) {
		items = new Vector();
		animType = -1;
		this.id = id;
		this.keyframes = keyframes;
		zOrder = keyframes[0];
	}

	public final void setBounds(int x, int y, int width, int height, int alpha, int interval) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// This is true when the low 24 bits are zero. The top byte is then shifted down
		// (0x03000000 gives 3) and opaque is cleared. Both values reach KeyState.checkKey.
		if ((alpha | 0xFF000000) == 0xFF000000) {
			this.alpha = alpha >> 24;
			opaque = false;
		} else {
			this.alpha = alpha;
		}
		this.interval = interval;
	}

	public final void setAnimation(int type, int step, byte[] data) {
		animType = type;
		animStep = step;
		animData = data;
	}

	public final void addItem(Object payload, int x, int y, byte kind, int param) {
		LayerItem item;
		(item = new LayerItem()).payload = payload;
		item.x = x;
		item.y = y;
		item.kind = kind;
		item.param = param;
		items.addElement(item);
	}

	public final int itemCount() {
		return items.size();
	}

	public final void removeItem(int n) {
		items.removeElementAt(n);
	}

	/**
	 * paintRange shades the layer from row (elapsed + elapsedBase) * height / duration downward.
	 * Once elapsed reaches duration - elapsedBase, both fields are reset to 0.
	 */
	public final void startTimer(int duration, int elapsedBase) {
		this.duration = duration;
		this.elapsedBase = elapsedBase;
		startTime = System.currentTimeMillis();
	}

	public final void setItemPayload(int index, Object payload) {
		LayerItem item;
		(item = (LayerItem)items.elementAt(index)).payload = payload;
	}

	public final void setItemParam(int index, int param) {
		LayerItem item;
		(item = (LayerItem)items.elementAt(index)).param = param;
	}

	public final void setItemPosition(int index, int x, int y) {
		LayerItem item;
		(item = (LayerItem)items.elementAt(index)).x = x;
		item.y = y;
	}
}
