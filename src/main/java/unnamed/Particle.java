/*
 * Holds one generated particle: its start tick, its image index and the per-tick offset points
 * produced by its path.
 */
package unnamed;

public final class Particle {

	public int startTick;

	public int imageIndex;

	public int[][] offsets;

	public Particle(EffectDefinition owner) {
	}

}
