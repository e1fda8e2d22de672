/*
 * Scene for the game world. Activating it binds connection to the "game_world" stack entry and
 * points Feedback at that entry's script. onLoaded resets the current player's selection and
 * indices and moves the controlled entity to the scene's region origin. It then stores that
 * entity's size as PlayerController targets and sends command 10122 with the map's formatVersion.
 */
package unnamed;

public final class GameScene extends Scene {
	public LayerManager layers = new LayerManager();
	
	public final void setSceneActive(boolean active) {
		if (active) {
			connection = LayerStack.findEntry("game_world");
			Feedback.attach(connection.script);
		} else {
			connection = null;
			Feedback.attach(null);
		}
	}

	public final void onLoaded() {
		Player instance;
		if ((instance = Player.current) != null) {
			PlayerController.instance.clearSelection();
			instance.onLayoutChanged();
			instance.setSelectedIndex(map.formatVersion);
			instance.setHoverIndex(regionY);
			PlayerController.instance.clearSelection();
			// A regionWidth of 0 leaves the entity's origin unchanged.
			if (GameMidlet.instance.currentScene().regionWidth != 0) {
				GameMidlet.instance.getControlledEntity().setOrigin(GameMidlet.instance.currentScene().regionWidth, GameMidlet.instance.currentScene().regionHeight);
			}
			PlayerController.targetX = PlayerController.instance.controlledEntity.getWidth();
			PlayerController.targetY = PlayerController.instance.controlledEntity.getHeight();
			sendCommand(10122, new Integer(map.formatVersion));
		}
	}
	
	/**
	 * Any panel type other than 0 is destroyed on map load.
	 */
	public final boolean filterEntity(Entity panel) {
		byte b;
		if ((b = panel.getType()) != 0) {
			return true;
		}
		return false;
	}
}
