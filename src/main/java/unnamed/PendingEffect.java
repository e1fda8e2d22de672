package unnamed;

public final class PendingEffect {

	int id;

	/**
	 * Holds the id that stop looks for.
	 */
	public PendingEffect(EffectManager self, String name, int index, int x, int y, int id) {
		this.id = id;
	}

}
