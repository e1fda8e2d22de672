/*
 * Groups the particle specs of one effect with the frame window they play in. generateParticles
 * expands every spec, repeat and particle into Particle objects with jittered path parameters,
 * then sorts them by start tick. ParticlePlayer relies on that ascending order to release
 * particles in sequence.
 */
package unnamed;

import java.util.Vector;

public final class ParticleGroup {

	public int startFrame;

	public int endFrame;

	public Vector particleSpecs = null;

	final EffectDefinition owner;

	public ParticleGroup(EffectDefinition e) {
		this.owner = e;
		this.startFrame = -1;
		this.endFrame = -1;
		this.particleSpecs = new Vector();
	}

	/**
	 * needed is indexed by spec position and null keeps every spec. Jitter adds random.nextInt(2 *
	 * jitter) minus jitter and is skipped when the jitter is zero or negative. A count that ends
	 * up at zero or below produces no particles for that repeat.
	 */
	public final Vector generateParticles(boolean[] needed) {
		
		final Vector particles = new Vector();
		final Random random = new Random();
		ParticleSpec spec;
		int specCount, particleCount;
		for (int i = 0; i < particleSpecs.size(); i++) {

			spec = (ParticleSpec) particleSpecs.elementAt(i);

			if (needed != null) {
				if (!needed[i]) {
					continue;
				}
			}

			for (int j = 0; j < spec.repeatCount; j++) {
				particleCount = spec.particleCount;
				if (spec.particleJitter > 0) {
					particleCount += random.nextInt(spec.particleJitter << 1) - spec.particleJitter;
				}

				for (int k = 0; k < particleCount; k++) {
					Particle p = new Particle(owner);
					// Repeat j starts stride ticks later per step; start tick 5 with stride 4 puts
					// the third repeat (j = 2) at 13.
					p.startTick = spec.startTick + j * spec.stride;
					p.imageIndex = spec.imageIndex;

					int paramValue1 = spec.param1;
					if (spec.param1Jitter > 0) {
						paramValue1 += random.nextInt(spec.param1Jitter << 1) - spec.param1Jitter;
					}

					int paramValue2 = spec.param2;
					if (spec.param2Jitter > 0) {
						paramValue2 += random.nextInt(spec.param2Jitter << 1) - spec.param2Jitter;
					}

					int paramValue3 = spec.param3;
					if (spec.param3Jitter > 0) {
						paramValue3 += random.nextInt(spec.param3Jitter << 1) - spec.param3Jitter;
					}
					
					// One Random instance serves the whole call, so every particle gets its own
					// jittered path.
					p.offsets = spec.path.computePoints(paramValue1, paramValue2, paramValue3, random);
					particles.addElement(p);
				}
			}
		}

		specCount = particles.size();
		// Exchange sort by startTick, ascending; after pass i the earliest remaining particle sits
		// at position i. Equal start ticks may change their relative order.
		for (int i = 0; i < specCount - 1; i++) {
			for (int j = i + 1; j < specCount; j++) {
				Particle p1 = (Particle) particles.elementAt(i);
				Particle p2 = (Particle) particles.elementAt(j);
				if (p1.startTick > p2.startTick) {
					particles.setElementAt(p1, j);
					particles.setElementAt(p2, i);
				}
			}
		}
		return particles;
	}
}
