package unnamed;

/**
 * Game world scene that binds the "game_world" script and refreshes player state.
 */
public final class GameScene extends PathFinder {
	public LayerManager layers = new LayerManager();
	
	public final void setSceneActive(boolean active) {
		if (active) {
			currentLayer = ResourceCache2.findEntry("game_world");
			Feedback.attach(currentLayer.script);
		} else {
			currentLayer = null;
			Feedback.attach(null);
		}
	}

	public final void refresh() {
		Player instance;
		if ((instance = Player.current) != null) {
			// The selection is cleared both before and after the panel refresh.
			PlayerController.instance.clearSelection();
			instance.panel.refresh();
			instance.setMapId(target.mapId);
			instance.setSlot(slot);
			PlayerController.instance.clearSelection();
			if (GameMidlet.instance.currentScene().spawnX != 0) {
				GameMidlet.instance.getGameState().setOrigin(GameMidlet.instance.currentScene().spawnX, GameMidlet.instance.currentScene().spawnY);
			}
			PlayerController.targetX = PlayerController.instance.selected.getWidth();
			PlayerController.targetY = PlayerController.instance.selected.getHeight();
			// Reports the current map id with command 10122.
			sendCommand(10122, new Integer(target.mapId));
		}
	}
	
	/**
	 * Any panel type other than 0 counts as over.
	 */
	public final boolean isOver(Panel panel) {
		byte b;
		if ((b = panel.getType()) != 0) {
			return true;
		}
		return false;
	}
}
