/*
 * Plays one generated particle list tick by tick as a FormItem. advance moves the tick and handles
 * the end of playback according to the inherited playMode, repeatLimit and endAction. It also
 * releases particles whose start tick has come, using the sorted order, and drops particles whose
 * offset lists are used up. draw paints each active particle at the offset for its current age
 * using the definition's frame source. play restarts and configures playback, and isFinished
 * reports when no particle is left to show.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ParticlePlayer extends FormItem {

	private int startIndex;
	private int endIndex;
	private Vector particles;
	private int initialIndex;
	private int stopFrame;
	private int nextParticleIndex;
	private Vector activeParticles = null;
	/**
	 * Tick at which the longest-lived particle ends; it is recomputed in reset and only ever
	 * grows.
	 */
	private int totalLength;
	public int id = 0;
	
	public EffectDefinition definition = null;

    /**
     * Multiplier applied to every particle offset in draw.
     */
    private static int pixelScale = 1;
	public ParticlePlayer(EffectDefinition def, Vector particles, int startIndex, int endIndex) {
		super("ppePlayer");
		this.definition = def;
		this.particles = particles;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		reset();
	}

	/**
	 * The tick is set one before the start frame so the first advance lands on it; start frame 5
	 * gives 4, then 5, and -1 gives -1, then 0.
	 */
	private void reset() {

		this.tick = -1;
		this.initialIndex = this.startIndex;
		if (this.initialIndex != -1) {
			this.tick = this.initialIndex - 1;
		}

		this.stopFrame = this.endIndex;
		this.nextParticleIndex = 0;
		this.activeParticles = new Vector();

		for (int i = 0; i < particles.size(); i++) {
			Particle p = (Particle) particles.elementAt(i);
			if (p.startTick + p.offsets.length > totalLength) {
				totalLength = p.startTick + p.offsets.length;
			}
		}
	}

	public final void advance() {
		this.tick++;
		final int length = this.totalLength;

		{
			// Fires once when exactly repeatLimit ticks remain; in reverse it fires on every tick
			// inside that window.
			if (repeatLimit > 0 && !reverse && (length - tick == repeatLimit)) {
				// The callback fires when exactly repeatLimit ticks remain; in reverse it fires on
				// every tick inside that window.
				fireEndAction(endAction, callback, callbackData);
			} else if (repeatLimit > 0 && reverse && (length - tick <= repeatLimit) && tick < length) {
				fireEndAction(endAction, callback, callbackData);
			} else if (tick >= length) {
				// 播放结束了
				switch (playMode) {
				case 0:
					// 从头循环
					reset();
					// reset sets the tick one before the start, so this increment lands on the
					// start frame within the same advance.
					tick++;
					break;

				case 1:
				case 2:
					// Modes 1 and 2 undo the increment, holding the tick at the last frame.
					tick--;
					break;
				}
				
				// The finished flag makes the end action fire only once per play.
				if (endAction > 0 && !finished) {
					finished = true;
					fireEndAction(endAction, callback, callbackData);
				} else {
					finished = true;
				}
			}
		}
		
		Particle p = null;

		// Because particles are sorted by startTick, the scan stops at the first one not yet due.
		while (nextParticleIndex < particles.size()) {
			p = (Particle) particles.elementAt(nextParticleIndex);
			if (p.startTick > tick) {
				// 尚未到出场时间
				break;
			} else {
				// 出场
				activeParticles.addElement(p);
				nextParticleIndex++;
			}
		}

		for (int i = 0; i < activeParticles.size(); i++) {
			p = (Particle) activeParticles.elementAt(i);
			int left = tick - p.startTick;
			if (left >= p.offsets.length) {
				// dead, then remove
				activeParticles.removeElementAt(i);
				// Stepping back keeps the element that shifted into slot i from being skipped.
				i--;
			}
		}

		if (stopFrame != -1) {
			if (tick >= stopFrame) {
				activeParticles.removeAllElements();
				// Moving the index past the end stops further particles from appearing, so
				// isFinished becomes true.
				nextParticleIndex = particles.size();
			}
		}
	}

	public final boolean isFinished() {
		if (nextParticleIndex >= particles.size()) {
			if (activeParticles.size() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Index values wrap against the particle count: -1 becomes size - 1 and size becomes 0.
	 * playCount is stored as endAction and loopCount as repeatLimit.
	 */
	public final void play(int index, int mode, int playCount, Listener listener, Object eventData, int loopCount) {
		// Changing the index or asking for a play count restarts the effect from its start;
		// out-of-range indices wrap.
		if (index != this.frameIndex || playCount >= 0) {
			if (index < 0) {
				index = this.particles.size() - 1;
			} else if (index >= this.particles.size()) {
				index = 0;
			}
			this.frameIndex = index;
			reset();
		}
		this.finished = false;
		this.repeatLimit = loopCount;
		this.playMode = mode;
		this.endAction = playCount;
		this.callback = listener;
		this.callbackData = eventData;
	}
	
	public final void draw(Graphics g, int tx, int ty) {
		tx += this.offsetX;
		ty += this.offsetY;
		Particle p = null;
		int count = this.activeParticles.size();
		for (int i = 0; i < count; i++) {
			p = (Particle) activeParticles.elementAt(i);
			// Only particles with startTick <= tick are active and expired ones were dropped in
			// advance, so the age is a valid index into offsets.
			final int left = tick - p.startTick;
			final int dx = p.offsets[left][0] * pixelScale + tx;
			final int dy = p.offsets[left][1] * pixelScale + ty;
			
			if (definition.imageSource != null) {
				// 多个帧
				final int leftX = left % definition.imageSource.getWidth(p.imageIndex);
				definition.imageSource.paintPartAt(g, p.imageIndex, leftX, dx, dy);
			}
		}
	}
}
