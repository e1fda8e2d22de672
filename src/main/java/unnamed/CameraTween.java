/*
 * Holds a camera path given as keys. MapRenderer.collectSprites moves currentX and currentY from
 * key to key over durations, and MapRenderer.paint draws from them. finish ends the path and may
 * call a script function.
 */
package unnamed;

public final class CameraTween {
	public int currentX;
	public int currentY;
	int[] xKeys;
	int[] yKeys;
	int[] durations;
	private int callbackId;
	public ScriptVm callback;
	long startTime;
	int keyIndex;

	public CameraTween(final int[] xKeys, final int[] yKeys, final int[] durations, final int callbackId, final ScriptVm callback) {
		this.xKeys = xKeys;
		this.yKeys = yKeys;
		this.durations = durations;
		this.callbackId = callbackId;
		this.callback = callback;
		this.startTime = System.currentTimeMillis();
		this.currentX = xKeys[0];
		this.currentY = yKeys[0];
	}

	/**
	 * cameraPath is always cleared. The script function runs only when a callback is set and
	 * callbackId is positive.
	 */
	public final void finish() {
		MapRenderer.cameraPath = null;
		if (this.callback != null && this.callbackId > 0) {
			this.callback.callFunction(this.callbackId, null);
		}
	}
}
