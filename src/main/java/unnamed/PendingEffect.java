package unnamed;

public final class PendingEffect {

	/**
	 * Holds nothing yet.
	 */
	public PendingEffect(EffectManager self, String name, int index, int x, int y, int id) {
	
	}

}
