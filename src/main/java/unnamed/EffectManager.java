/*
 * Keeps a static registry of parsed effect definitions keyed by file name, plus sets of names
 * being loaded and lists of pending and active players. requestLoad asks FileStore for a file at
 * most once while it is loading or loaded. createPlayer uses the cached definition or parses bytes
 * from GameCanvas.fileStore and caches the result. play either starts a player at once or queues a
 * PendingEffect under the same id. stop removes by id, and drops a definition once its use count
 * falls to zero.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EffectManager {

	private static Hashtable loadingNames = new Hashtable();
	private static Hashtable loaded = new Hashtable();
	private static Vector pendingEffects = new Vector();
	private static Vector activeEffects = new Vector();
	private static IdGenerator idCounter = new IdGenerator();

	/**
	 * Returns early if the name is already parsed or already requested; the name leaves
	 * loadingNames only when createPlayer parses the data.
	 */
	public static void requestLoad(String ppe) {
		if (loaded.get(ppe) != null) {
			// 已经加载
			return;
		}

		if (loadingNames.get(ppe) != null) {
			// 正在加载
			return;
		}

		loadingNames.put(ppe, ppe);
		FileStore.requestLoad(ppe);
	}
	


	/**
	 * Returns null when the definition is neither cached nor readable yet; players made here are
	 * not added to activeEffects.
	 */
	public static ParticlePlayer createPlayer(String name, int index) {
		EffectDefinition def = (EffectDefinition) (loaded.get(name));
		if (def != null) {
			
			return def.createPlayer(index, null);
		}

		byte[] data = GameCanvas.fileStore.read(name);
		if (data != null) {
			EffectDefinition newDef = new EffectDefinition(name, data);
			loadingNames.remove(name);
			loaded.put(name, newDef);
			return newDef.createPlayer(index, null);
		}
		return null;
	}

	/**
	 * The id is taken before the definition is checked, so a queued request also gets an id that
	 * stop can cancel. New entries go to the front of each list.
	 */
	public final int play(String name, int index, int x, int y) {

		int id = idCounter.next();

		EffectDefinition def = (EffectDefinition) (loaded.get(name));
		if (def != null) {
			
			ParticlePlayer eff = def.createPlayer(index, null);
			eff.id = id;
			eff.setOffset(x, y);
			activeEffects.insertElementAt(eff, 0);
		} else {
			// 稍后显示
			PendingEffect pending = new PendingEffect(this, name, index, x, y, id);
			pendingEffects.insertElementAt(pending, 0);
		}

		return id;
	}

	/**
	 * Active players are searched before pending ones, and only the first match is removed.
	 */
	public static void stop(int id) {
		for (int i = activeEffects.size() - 1; i >= 0; i--) {
			ParticlePlayer player = (ParticlePlayer) activeEffects.elementAt(i);
			if (player.id == id) {
				player.definition.useCount--;
				// When no user remains, the definition is unregistered and forgotten, so the next
				// createPlayer for that name reads and parses the file again.
				if (player.definition.useCount <= 0) {
					ResourceCache.unregister(player.definition, player.definition.label, true);
					loaded.remove(player.definition.name);
				}
				activeEffects.removeElementAt(i);
				return;
			}
		}
		for (int i = pendingEffects.size() - 1; i >= 0; i--) {
			if (((PendingEffect) pendingEffects.elementAt(i)).id == id) {
				pendingEffects.removeElementAt(i);
				return;
			}
		}
	}
	
	/**
	 * Clears the lists and maps only; definitions' useCount values and ResourceCache registrations
	 * are left as they are.
	 */
	public static void clearAll(){
		loaded.clear();
		loadingNames.clear();
		pendingEffects.removeAllElements();
		activeEffects.removeAllElements();
	}
	
}
