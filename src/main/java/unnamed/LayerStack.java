/*
 * Keeps an ordered registry of ScriptLayer entries keyed by Integer id, where the last entry is
 * the top of the stack for updates, painting and event dispatch. load takes a layer image from the
 * rawData cache or the file store. If neither has it, load records a pending load, schedules event
 * 3 once and sets loadState to 1. Data handed in through storeData is registered on the next
 * update, which schedules event 4, and event 2 follows once nothing is pending. visibleCount
 * tracks active, visible entries so isIdle(true) can skip a scan.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/** Layer entry manager with loader state machine and paint cascading. */
public final class LayerStack {
	/**
	 * Index 0 is the bottom of the stack and the last index is the top; the static block at the
	 * end creates it.
	 */
	private static EntryList entries;
	/**
	 * Maps a name to the LoadRecord of a load waiting for data; loadState returns to -1 only when
	 * this is empty.
	 */
	private static Hashtable pendingLoads = new Hashtable();
	/**
	 * -1 while idle and 1 while loads are pending; layers are not updated while it is 1.
	 */
	public static byte loadState = -1;

	/**
	 * An entry with this name is passed over by reset's first destroy pass.
	 */
	private static String currentScope = null;
	/**
	 * Raised by addEntry and bringToFront and lowered by removeEntry.
	 */
	public static int visibleCount;
	/**
	 * Objects left by requestObject for the loaded layer; takeObject removes them.
	 */
	private static Hashtable objectStore = new Hashtable();
	/**
	 * Decompressed images, kept only for names in GameConfig.persistentKeys, so a reload skips the
	 * file store and decompression.
	 */
	private static Hashtable rawData = new Hashtable();
	/**
	 * Filled by storeData and drained at the start of the next update.
	 */
	private static Hashtable queuedData = new Hashtable();
	private static IdGenerator idGenerator = new IdGenerator();

	public static void setCurrentScope(String name) {
		currentScope = name;
	}

	/** Destroys entries other than the current scope's, then clears all registries. */
	public static void reset() {
		// Destroy entries that are neither the current scope nor of type 2,
		// then destroy and remove the type 2 entries.
		Object[] all;
		if ((all = entries.getValues()) != null) {
			for (int i = 0; i < all.length; i++) {
				ScriptLayer e = (ScriptLayer) all[i];
				if (!e.name.equals(currentScope) && e.type != 2)
					e.destroy();
			}
			// Type 2 entries are the dependencies registered by addEntry; they are destroyed here
			// and removed one by one.
			for (int j = 0; j < all.length; j++) {
				ScriptLayer s = (ScriptLayer) all[j];
				if (s.type != 2)
					continue;
				s.destroy();
				entries.remove(s.registrationId);
			}
		}

		pendingLoads.clear();
		entries.clear();
		visibleCount = 0;
		rawData.clear();
		ScriptVm.clearRegistry();
	}

	/** Move an entry to the end of the registry (top of paint stack). */
	public static void bringToFront(String name) {
		ScriptLayer e;
		if ((e = findLastEntry(name)) == null)
			return;
		// removeEntry lowers visibleCount when the entry counts, and the lines below raise it
		// again, so the count nets out.
		removeEntry(e.registrationId);
		entries.put(e.registrationId, e);
		if (e.isActiveFor(true) && e.visible)
			visibleCount++;
	}

	/** Returns true if every entry above the given one is paused. */
	public static boolean allAbovePaused(ScriptLayer f) {
		boolean past = false;
		// Scans bottom up and only judges entries after f; if f is absent, past stays false and
		// the result is true. For example, [A, f, B paused] gives true and [A, f, C] gives false.
		for (int i = 0, size = entries.size(); i < size; i++) {
			ScriptLayer e = (ScriptLayer) entries.getValue(i);
			if (e == f) {
				past = true;
				continue;
			}
			if (!past)
				continue;
			if (e.paused)
				continue; // paused entry above doesn't block
			return false; // non-paused entry above
		}
		return true;
	}

	/**
	 * The key must be registered, otherwise the isActiveFor call fails on null.
	 */
	static void removeEntry(Integer key) {
		ScriptLayer f;
		f = (ScriptLayer) entries.get(key);
		if (f.isActiveFor(true) && f.visible)
			visibleCount--;
		entries.remove(key);
	}

	public static void storeData(String name, byte[] data) {
		queuedData.put(name, data);
	}

	public static ScriptLayer getEntry(int id) {
		return (ScriptLayer) entries.get(new Integer(id));
	}

	/**
	 * Returns the bottom-most match, unlike findLastEntry.
	 */
	public static ScriptLayer findEntry(String name) {
		Object[] objs = entries.getValues();
		for (int i = 0; i < objs.length; i++) {
			if (((ScriptLayer) objs[i]).name.equals(name))
				return (ScriptLayer) objs[i];
		}
		return null;
	}

	/** Find the most recently pushed entry by name (searches backwards). */
	private static ScriptLayer findLastEntry(String name) {
		Object[] objs = entries.getValues();
		for (int i = objs.length - 1; i >= 0; i--) {
			if (((ScriptLayer) objs[i]).name.equals(name))
				return (ScriptLayer) objs[i];
		}
		return null;
	}

	public static Object takeObject(String name) {
		return objectStore.remove(name);
	}

	/**
	 * With null data, any object already stored under the name stays; the layer is loaded as type
	 * 1.
	 */
	public static int requestObject(String name, Object data) {
		if (data != null)
			objectStore.put(name, data);
		return load(name, (byte) 1);
	}

	public static int load(String name, byte typeFlag) {
		ScriptLayer existing;
		existing = findEntry(name);
		// The id is reserved up front and returned whether the layer is registered now, deferred
		// or fails; a deferred load later registers under it.
		int id = idGenerator.next();
		// The old layer is destroyed and flagged but left in the registry.
		if (existing != null && existing.attached) {
			existing.disposed = true;
			existing.destroy();
		}
		byte[] parsed = (byte[]) rawData.get(name);
		// True when the bytes came from the file store and still need decompressing; rawData holds
		// them already decompressed.
		boolean cached = false;
		if (parsed == null) {
			parsed = GameCanvas.fileStore.read(name + ".etf");
			cached = true;
		}
		if (parsed == null) {
			pendingLoads.put(name, new LoadRecord(id, System.currentTimeMillis()));
			FileStore.delete(name + ".etf");
			// Only the first missing name in a batch schedules event 3.
			if (loadState == -1) {
				loadState = 1;
				EventSender.scheduleEvent(3, ScriptVm.storeInModule(null, name), true);
			}
		} else {
			try {
				if (cached)
					parsed = Decompressor.decompress(parsed);
				// A typeFlag other than 0 or 1 reads the data but registers nothing.
				switch (typeFlag) {
				case 0:
					addEntry(id, name, parsed, (byte) 0);
					break;
				case 1:
					addEntry(id, name, parsed, (byte) 1);
					break;
				}
			} catch (Exception ex) {
				return id;
			}
		}
		return id;
	}

	private static void finishLoad(String name, byte[] data) {
		try {
			// A name already pruned for age gives a null record; the exception is swallowed, so
			// the data is dropped but the load state is still rechecked.
			LoadRecord lr = (LoadRecord) pendingLoads.remove(name);
			addEntry(lr.id, name, Decompressor.decompress(data), (byte) 1);
			EventSender.scheduleEvent(4, lr.id, false);
		} catch (Exception ex) {
		}
		updateLoadState();
	}

	private static void updateLoadState() {
		if (pendingLoads.size() == 0) {
			loadState = -1;
			EventSender.scheduleEvent(2, 0, false);
		}
	}

	/**
	 * Dependencies are registered first, as type 2, recursively, so they sit below the layer that
	 * needs them; names already registered are skipped.
	 */
	private static void addEntry(int id, String name, byte[] data, byte type) throws IOException {
		if (GameConfig.persistentKeys.containsKey(name))
			rawData.put(name, data);
		ScriptVm loader = GameMidlet.instance.createScript(null);
		loader.parseImage(data);
		for (int i = 0; i < loader.dependencies.length; i++) {
			String ref = loader.dependencies[i];
			if (findEntry(ref) != null)
				continue;
			byte[] refData = GameCanvas.fileStore.read(ref + ".etf");
			addEntry(idGenerator.next(), ref, Decompressor.decompress(refData), (byte) 2);
		}
		ScriptLayer layer = new ScriptLayer(name, data, type);
		layer.registrationId = new Integer(id);
		// Type 2 layers never run call(0).
		if (type != 2)
			layer.script.call(0);
		entries.put(layer.registrationId, layer);
		if (layer.isActiveFor(true))
			visibleCount++;
		if (type == 1)
			Feedback.pulse(32);
	}

	public static void remove(String name) {
		ScriptLayer e;
		if ((e = findLastEntry(name)) != null) {
			e.destroy();
			entries.remove(e.registrationId);
		}
	}

	/** Update all entries. */
	public static void update() {
		// Queued data is registered before pruning, so data delivered just before the deadline
		// still lands.
		if (queuedData.size() > 0) {
			Enumeration names = queuedData.keys();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				finishLoad(name, (byte[]) queuedData.get(name));
			}
			queuedData.clear();
		}
		Object[] objs;
		int size;
		if (loadState == 1) {
			// keep only loads requested less than 60 seconds ago
			Enumeration keys = pendingLoads.keys();
			Hashtable surviving = new Hashtable();
			while (keys.hasMoreElements()) {
				String k = (String) keys.nextElement();
				LoadRecord lr = (LoadRecord) pendingLoads.get(k);
				// A load requested at 1000 ms survives until 61000 ms; once none survive,
				// updateLoadState schedules event 2.
				if (System.currentTimeMillis() - lr.timestamp < 60000L)
					surviving.put(k, lr);
			}
			pendingLoads = surviving;
			updateLoadState();
		} else {
			size = entries.size();
			if (loadState == -1 && size != 0) {
				objs = entries.getValues();
				// Walks from the top down, skipping invisible layers; type 2 layers are never
				// updated.
				for (int i = size - 1; i >= 0; i--) {
					ScriptLayer f = (ScriptLayer) objs[i];
					if (!f.visible)
						continue;
					switch (f.type) {
					case 0:
						f.update();
						break;
					case 1:
						f.update();
						// Only a type 1 layer with nothing unpaused above it collects events; if
						// it is playing outside a transition, keys and dispatcher are cleared so
						// lower layers see no input.
						if (allAbovePaused(f)) {
							f.collectEvents();
							if (f.playing && !GameCanvas.transitioning) {
								KeyState.clearKeys();
								Engine.getInstance().getDispatcher().clear();
							}
						}
						// Disposed layers are destroyed here but stay in the registry.
						if (f.disposed)
							f.destroy();
						break;
					default:
						break;
					}
				}
				Engine.getInstance().getDispatcher().clear();
			}
		}
	}

	/** Paints from the topmost unpaused script layer up to the top of the stack. */
	public static void paint(Graphics g) {
		int cnt = entries.size();
		int addr = cnt - 1;
		ScriptLayer f;
		Object[] objs = entries.getValues();
		// Finds the topmost unpaused type 1 layer. For example, with [background type 0, A type 1,
		// B type 1 paused], painting starts at A. If none is found, painting starts from index 0.
		for (; addr >= 0 && (f = (ScriptLayer) objs[addr]) != null; addr--) {
			if (f.paused || f.type != 1)
				continue;
			break;
		}
		if (addr < 0)
			addr = 0;
		for (; addr < cnt; addr++) {
			ScriptLayer entry = (ScriptLayer) objs[addr];
			// Type 1 layers need a script, must be visible and must not be disposed; type 2 layers
			// are never painted.
			if (entry.type == 1 && !entry.disposed && entry.script != null && entry.visible) {
				ScriptLayer sl;
				sl = entry;
				int scan;
				// Each ready item from findStartIndex(4) onward is prepared and validated and runs
				// phase 4 before the layer's own call(4).
				if (sl.items != null && sl.items.size() > 0 && (scan = sl.findStartIndex(4)) != -1) {
					int c = sl.items.size();
					for (int i = scan; i < c; i++) {
						SceneLayer vo = (SceneLayer) sl.items.elementAt(i);
						if (!vo.isReady())
							continue;
						sl.prepareItem(vo, 4);
						if (!vo.isValid())
							vo.validate();
						sl.runPhase(4);
					}
				}
				entry.script.call(4);
			} else if (entry.type == 0)
				entry.script.call(4);
		}
	}

	public static void dispatchEvent(Packet ev) {
		// iterate from top to bottom; break on first consumption
		Object[] objs;
		if ((objs = entries.getValues()) != null) {
			// Top down; the first layer that sets ev.sent stops the dispatch.
			for (int i = objs.length - 1; i >= 0; i--) {
				ScriptLayer f = (ScriptLayer) objs[i];
				f.handleRequest(ev);
				if (ev.sent)
					return;
			}
		}
	}

	/** Marks script layers as disposed from the top down; when type is 1, stops at binding. */
	public static void disposeDownTo(ScriptLayer binding, int type) {
		Object[] objs;
		if ((objs = entries.getValues()) != null) {
			// Only type 1 layers are flagged, and update destroys them later. With type 1 the walk
			// stops at binding, which is left alone; any other type flags them all.
			for (int i = objs.length - 1; i >= 0; i--) {
				ScriptLayer e = (ScriptLayer) objs[i];
				if (e.type != 1)
					continue;
				if (type == 1 && e == binding)
					return;
				e.disposed = true;
			}
		}
	}

	public static void disposeEntry(int id) {
		ScriptLayer target;
		target = (ScriptLayer) entries.get(new Integer(id));
		if (target != null)
			target.disposed = true;
	}

	public static void disposeByName(String name) {
		ScriptLayer target;
		target = findEntry(name);
		if (target != null)
			target.disposed = true;
	}

	/** Returns true when no entry is active; with the flag set, checks the visible count only. */
	public static boolean isIdle(boolean upToBinding) {
		// Without the flag, each entry is asked isActiveFor(false).
		if (upToBinding) {
			return visibleCount <= 0;
		}
		Object[] objs;
		if ((objs = entries.getValues()) != null) {
			for (int i = 0; i < objs.length; i++) {
				ScriptLayer e = (ScriptLayer) objs[i];
				if (e.isActiveFor(upToBinding))
					return false;
			}
		}
		return true;
	}

	public static boolean isLoaded(String name) {
		ScriptLayer layer;
		layer = findEntry(name);
		// Only the bottom-most match is checked, and a pending load also counts as loaded.
		if (layer != null && layer.name.equals(name) && !layer.disposed)
			return true;
		if (pendingLoads.containsKey(name))
			return true;
		return false;
	}

	public static int nextId() {
		return idGenerator.next();
	}

	public static EntryList getEntries() {
		return entries;
	}

	public static boolean hasVisibleWithContent() {
		boolean found = false;

		int size = entries.size();
		Object[] objs = entries.getValues();
		int i = size - 1;
		while (i >= 0) {
			ScriptLayer o = (ScriptLayer) objs[i];
			// Top down; a type 1 layer must also be visible and hold at least one item.
			if (o.getType() == 1 && o.items.size() > 0 && o.visible)
				return true;
			i--;
		}
		return found;
	}

	/** Returns the topmost script layer, or null. */
	public static ScriptLayer getTopActive() {
		int size = entries.size();
		Object[] objs = entries.getValues();
		int i = size - 1;
		while (i >= 0) {
			// The topmost type 1 layer, whether paused or not.
			ScriptLayer o = (ScriptLayer) objs[i];
			if (o.type == 1)
				return o;
			i--;
		}
		return null;
	}

	static {
		entries = new EntryList();
	}
}
