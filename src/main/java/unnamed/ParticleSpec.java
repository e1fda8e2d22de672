package unnamed;

/**
 * One spawner of an emitter, as readDefinition fills it; ParticleGroup turns it into particles.
 */
public final class ParticleSpec {

	/**
	 * Every field starts at zero and path at null until readDefinition fills them in, because the
	 * constructor sets nothing.
	 */
	public int startTick;
	public int particleCount;
	public int particleJitter;
	public int stride;
	public int repeatCount;
	public int param1;
	public int param2;
	public int param1Jitter;
	public int param2Jitter;
	public int imageIndex;
	public int param3;
	public int param3Jitter;

	public MotionModel path;

	/**
	 * The owner is not stored.
	 */
	public ParticleSpec(EffectDefinition owner) {
	}
}
