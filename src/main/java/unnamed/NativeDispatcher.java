/*
 * Turns numeric call ids from 20480 upward into calls on game state, entities, draw layers and
 * widget painters, and passes every smaller id to BridgeBase. Each call gets its arguments as an
 * int array. Where an argument stands for an object, the int is a handle that resolveRef turns
 * back into that object, and an object handed back goes through storeObject to become a handle.
 * The result is a single int: a handle, a count or field value, 1 or 0 for a boolean, or 0 when
 * the call has nothing to report. Much of the state is shared through static fields such as
 * Player.current, PlayerController.instance and the LayerManager statics, so these calls change
 * the same state that the rest of the program reads.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import shaft._MIDlet;

/**
 * Routes numbered script calls to game, map, layer and widget code. Objects cross the script
 * boundary as integer handles: resolveRef turns a handle into an object and storeObject turns an
 * object into a handle.
 */
public final class NativeDispatcher extends BridgeBase {

    /**
     * The owner goes up to BridgeBase unchanged. The widget cases later cast this.owner to
     * ScriptLayer, and 22192 asks it isPlaying, so those calls work only when the owner is a
     * ScriptLayer; any other owner makes them throw ClassCastException.
     */
    public NativeDispatcher(Object owner) {
        super(owner);
    }

    /**
     * Handles script calls with ids from 20480 up; lower ids go to the base class.
     */
    protected final int dispatch(short id, int[] args) {
        // Ids are signed shorts. Every id from 20480 to 32767 reaches the switch below, and every
        // smaller id, negative shorts included, goes to BridgeBase.dispatch.
        if (id < 20480) {
            return super.dispatch(id, args);
        } else {
            // An id with no case, and every case that ends in break, falls out to the final return
            // 0. So 0 serves both as the plain answer and as the answer when a guarded handle
            // resolves to null.
            switch (id) {
                case 20481:
                    // args[0] must be a handle to an int array. A handle to any other type throws
                    // ClassCastException before loadSettings is reached.
                    GameSettings.loadSettings((int[]) this.resolveRef(args[0]));
                    break;
                case 20482:
                    // The static capacity is overwritten with args[0] as given. No range or sign
                    // check is made here.
                    CallCounter.capacity = args[0];
                    break;
                case 20483:
                    // The boolean from hasBlockerAt for the point args[0], args[1] is mapped to 1
                    // or 0 so that it can cross back as an int.
                    if (MapRenderer.hasBlockerAt(args[0], args[1])) {
                        return 1;
                    }

                    return 0;
                case 20484:
                    // No argument is used. The width and height are read from the controlled
                    // entity at the moment of the call and passed to moveTo, so a null
                    // controlledEntity throws NullPointerException.
                    PlayerController.instance.moveTo(PlayerController.instance.controlledEntity.getWidth(), PlayerController.instance.controlledEntity.getHeight());
                    break;
                case 20485:
                    GameConfig.configValue = args[0];
                    break;
                // Only args[0] equal to 1 makes the scene active, and any other value, such as 2,
                // makes it inactive. The current scene must be a GameScene, or the cast throws
                // ClassCastException.
                case 20493:
                    ((GameScene) _MIDlet.instance.currentScene()).setSceneActive(args[0] == 1);
                    break;
                case 20497:
                    // All five arguments go to Entity.scatter in order. Its result is stored and
                    // only the handle is returned.
                    return storeObject(Entity.scatter(args[0], args[1], args[2], args[3], args[4]));
                case 20498:
                    // Each call builds a new IdGenerator and returns a new handle for it; 20499
                    // later calls next on whichever generator that handle names.
                    return storeObject(new IdGenerator());
                case 20499:
                    // Unlike the guarded cases around it, this one has no null check, so a handle
                    // that resolves to null throws NullPointerException. The value from next is
                    // returned as it comes.
                    return ((IdGenerator) this.resolveRef(args[0])).next();
                case 20501: {
                    FormItem item;
                    // The assignment inside the test resolves the handle and checks it in one
                    // step. A null FormItem skips to break, and the call answers 0.
                    if ((item = (FormItem) this.resolveRef(args[0])) != null) {
                        // The track from getTrack is handed back as a new handle, not by value.
                        return storeObject(item.getTrack());
                    }
                    break;
                }
                case 20502: {
                    FrameSource source;
                    if ((source = (FrameSource) this.resolveRef(args[0])) != null) {
                        // The frame count is the answer itself, so a null source and a source with
                        // zero frames both come back as 0.
                        return source.getFrameCount();
                    }
                    break;
                }
                case 20512: {
                    ItemGroup group;
                    if ((group = (ItemGroup) this.resolveRef(args[0])) != null) {
                        // The slot number is returned directly. A null group and a group in slot 0
                        // both answer 0, so the caller cannot tell them apart from this result.
                        return group.slot;
                    }
                    break;
                }
                case 20592:
                    // Player.current is dereferenced without a check, so a current player must
                    // exist. With no target, the call answers 0.
                    if (Player.current.target != null) {
                        return storeObject(Player.current.target);
                    }
                    break;
                case 20599:
                    if (Player.current.target != null) {
                        // The distance is asked of PlayerController.instance, but only while
                        // Player.current.target is set; otherwise the answer is 0.
                        return PlayerController.instance.distanceToSelected();
                    }
                    break;
                case 20605:
                    // With a target that is not the player's link, args[0] of 0 turns auto-select
                    // on and any other value, for example 1, turns it off. With no target, or with
                    // the target equal to the link, auto-select is forced on and args[0] is
                    // ignored.
                    if (Player.current.target != null && Player.current.target != Player.current.link) {
                        PlayerController.autoSelectEnabled = args[0] == 0;
                    } else {
                        PlayerController.autoSelectEnabled = true;
                    }
                    break;
                case 20607: {
                    // A new two-element array is built on each call, holding the camera x and then
                    // the camera y as they are at this moment. Later camera moves do not change an
                    // array that has already been handed out.
                    int[] offset;
                    (offset = new int[2])[0] = GameSession.cameraX;
                    offset[1] = GameSession.cameraY;
                    return storeObject(offset);
                }
                case 20609:
                    // clearSelection is static and takes no argument. The two cases after it work
                    // on PlayerController.instance instead.
                    PlayerController.clearSelection();
                    break;
                case 20610:
                    // args[0] goes to selectByIndex as the index with no range check here.
                    PlayerController.instance.selectByIndex(args[0]);
                    break;
                case 20611:
                    PlayerController.instance.reselect();
                    break;
                case 20629: {
                    // setRegion gets args[0] to args[3] before the map test below, so the region
                    // is updated even on calls that only end up requesting a file.
                    Scene scene;
                    (scene = GameMidlet.instance.currentScene()).setRegion(args[0], args[1], args[2], args[3]);
                    // The first setRegion call records its target only while both last-target
                    // coordinates are still 0. Later calls leave the recorded target alone until
                    // something clears it back to 0,0.
                    if (PlayerController.instance.lastTargetX == 0 && PlayerController.instance.lastTargetY == 0) {
                        PlayerController.instance.lastTargetX = args[2];
                        PlayerController.instance.lastTargetY = args[3];
                    }

                    // A file is requested when no map is loaded, or when the loaded map's
                    // formatVersion differs from args[0]. Its name is args[0] shifted right by
                    // four bits plus ".pkg", so 83 gives 83 >> 4 = 5 and "5.pkg", while -16 keeps
                    // its sign and gives "-1.pkg". args[4] is passed with the request, both
                    // pending references are cleared, and the player is not moved.
                    if (scene.getMap() == null || scene.getMap().formatVersion != args[0]) {
                        GameCanvas.fileStore.requestFile((new StringBuffer()).append(args[0] >> 4).append(".pkg").toString(), args[4]);
                        scene.activeRequest = null;
                        GameSession.pending = null;
                        break;
                    }

                    // This step is reached only when the loaded map already matches args[0]. Then
                    // the player's origin becomes args[2], args[3], and the scene gets command
                    // 10122 carrying the same args[0].
                    Player.current.setOrigin(args[2], args[3]);
                    // The Integer is wrapped by hand because sendCommand takes an object
                    // argument.
                    scene.sendCommand(10122, new Integer(args[0]));
                    break;
                }
                case 20630: {
                    TileMapData level;
                    // -1 stands for no map loaded, which keeps it apart from a loaded map whose
                    // formatVersion is 0.
                    if ((level = GameMidlet.instance.currentScene().getMap()) == null) {
                        return -1;
                    }

                    return level.formatVersion;
                }
                case 20631: {
                    Panel panel;
                    // A null panel is ignored. Otherwise args[1] goes to setLayoutMode unchanged.
                    if ((panel = (Panel) this.resolveRef(args[0])) != null) {
                        panel.setLayoutMode(args[1]);
                    }
                    break;
                }
                case 20632: {
                    Panel panel;
                    if ((panel = (Panel) this.resolveRef(args[0])) != null) {
                        // The depth is the answer, so a null panel and a panel at depth 0 both
                        // read as 0.
                        return panel.getDepth();
                    }
                    break;
                }
                case 20635:
                    // Only args[0] equal to 1 passes true to isIdle. The boolean answer is then
                    // mapped to 1 or 0.
                    if (LayerStack.isIdle(args[0] == 1)) {
                        return 1;
                    }

                    return 0;
                case 20645:
                    // System.gc only asks the VM to collect and promises nothing about freed
                    // memory. The call answers 0 either way.
                    System.gc();
                    break;
                case 20651:
                    // The player object crosses as a handle. 20677 is the case here that replaces
                    // Player.current.
                    return storeObject(Player.current);
                case 20652:
                    // The entity is looked up by the id in args[0], and whatever getById returns
                    // is handed back as a handle.
                    return storeObject(EntityList.getById(args[0]));
                case 20677: {
                    Player player;
                    // Player.create gets args[0] and the string behind handle args[1]. The new
                    // player is made Player.current before its handle is returned, so from then on
                    // 20651 and every Player.current case below act on it.
                    Player.current = player = Player.create(args[0], (String) this.resolveRef(args[1]));
                    return storeObject(player);
                }
                // Both handles must resolve to Panels: args[1] becomes a child of args[0]. There
                // is no null check, so a null parent throws NullPointerException.
                case 20684:
                    ((Panel) this.resolveRef(args[0])).addChild((Panel) this.resolveRef(args[1]));
                    break;
                // This is the reverse of 20684: the panel behind args[1] is removed from the panel
                // behind args[0], again with no null check on the parent.
                case 20685:
                    ((Panel) this.resolveRef(args[0])).removeChild((Panel) this.resolveRef(args[1]));
                    break;
                case 20686: {
                    Panel panel;
                    // No parent handle is needed, because the panel's own parent field is used. A
                    // panel with no parent, or a null handle, is left alone.
                    if ((panel = (Panel) this.resolveRef(args[0])) != null && panel.parent != null) {
                        panel.parent.removeChild(panel);
                    }
                    break;
                }
                // args[2] is skipped. The entity behind args[1] is added to the Vehicle behind
                // args[0], with args[3] as the extra value.
                case 20688:
                    ((Vehicle) this.resolveRef(args[0])).addChild((Entity) this.resolveRef(args[1]), args[3]);
                    break;
                case 20689: {
                    Entity entity;
                    // The handle is dereferenced before any test, so it must resolve to a non-null
                    // Entity. The entity is then removed from its occupant, if it has one.
                    if ((entity = (Entity) this.resolveRef(args[0])).occupant != null) {
                        entity.occupant.removeChild(entity);
                    }
                    break;
                }
                case 20690: {
                    Entity entity;
                    FormItem attribute;
                    // Both the entity and its item must exist, and the item is looked up by the
                    // string behind handle args[1]. The answer is the item's frame index, so frame
                    // 0 and "not found" both give 0.
                    if ((entity = (Entity) this.resolveRef(args[0])) != null && (attribute = entity.getItem((String) this.resolveRef(args[1]))) != null) {
                        return attribute.getFrameIndex();
                    }
                    break;
                }
                case 20691:
                    // While TileMap.currentLayer is set, the viewport comes from
                    // MiniMap.getViewport. Otherwise the static MiniMap.viewport array is handed
                    // out, which is the one 20692 stores when there is no current layer.
                    if (TileMap.currentLayer != null) {
                        return storeObject(MiniMap.getViewport());
                    }

                    return storeObject(MiniMap.viewport);
                case 20692:
                    // The same test picks the target. With a current layer, the array goes to that
                    // layer, which must then be a MiniMap; without one, the array replaces the
                    // static viewport.
                    if (TileMap.currentLayer != null) {
                        ((MiniMap) TileMap.currentLayer).setViewport((int[]) this.resolveRef(args[0]));
                    } else {
                        MiniMap.viewport = (int[]) this.resolveRef(args[0]);
                    }
                    break;
                case 20693: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // args[1] is narrowed to a byte, so only its low eight bits are kept: 300
                        // becomes 44, and 255 becomes -1.
                        entity.kind = (byte) args[1];
                    }
                    break;
                }
                case 20694: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // One value is written to both colour fields, so after this call the two
                        // always agree until something else changes one of them.
                        entity.colour = args[1];
                        entity.altColour = args[1];
                    }
                    break;
                }
                case 20695: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // The icon can be any object a handle resolves to, since no type check is
                        // made here. args[2] is stored as its frame.
                        entity.icon = this.resolveRef(args[1]);
                        entity.iconFrame = args[2];
                    }
                    break;
                }
                case 20696:
                    // Only 1 sets the flag and any other value clears it; 20697 reads it back as 1
                    // or 0.
                    Sprite.loaded = args[0] == 1;
                    break;
                case 20697:
                    if (Sprite.loaded) {
                        return 1;
                    }

                    return 0;
                case 20698: {
                    Scene scene;
                    // A current scene of any type other than GameScene throws ClassCastException,
                    // while a null scene passes the cast and fails the test. With no scene or no
                    // selection, the answer is 0; otherwise the selection's name comes back as a
                    // handle.
                    if ((scene = (GameScene) GameMidlet.instance.currentScene()) != null && scene.selection != null) {
                        return storeObject(scene.selection.name);
                    }
                    break;
                }
                case 20737: {
                    // The handle is cast before the scene is touched, so a handle to anything
                    // other than a DrawLayer throws ClassCastException before the GameScene cast
                    // is tried.
                    DrawLayer layer = (DrawLayer) this.resolveRef(args[0]);
                    // The scene's layers field is read but not used. The add, remove, find, clear
                    // and removeLayerById calls are static on LayerManager. The cast still requires
                    // the current scene to be a GameScene.
                    LayerManager layers = ((GameScene) _MIDlet.instance.currentScene()).layers;
                    LayerManager.addLayer(layer);
                    break;
                }
                case 20738: {
                    DrawLayer layer = (DrawLayer) this.resolveRef(args[0]);
                    LayerManager layers = ((GameScene) _MIDlet.instance.currentScene()).layers;
                    LayerManager.removeLayer(layer);
                    break;
                }
                case 20739: {
                    LayerManager layers = ((GameScene) _MIDlet.instance.currentScene()).layers;
                    // The current scene must still be a GameScene. The layer with id args[0] is
                    // handed back as a handle, which pairs with 20752 for creating a layer and
                    // 20738 for removing one.
                    return storeObject(LayerManager.findLayerById(args[0]));
                }
                case 20740:
                    // The three event fields are written together from args[0], args[1] and
                    // args[2] as given, and nothing else is done here.
                    LayerManager.eventId = args[0];
                    LayerManager.lastEventTime = args[1];
                    LayerManager.eventCode = args[2];
                    break;
                case 20741: {
                    LayerManager layers = ((GameScene) _MIDlet.instance.currentScene()).layers;
                    LayerManager.clearLayers();
                    break;
                }
                case 20742:
                    // The static frame counter is overwritten with args[0], and any value,
                    // negative ones included, is stored as given.
                    _MIDlet.frameCounter = args[0];
                    break;
                case 20743:
                    // Both values passed to resetPending are fixed at -1, and no argument from the
                    // caller is used.
                    PlayerController.resetPending(-1, -1);
                    break;
                case 20752: {
                    // The items handle is resolved before the old layer with id args[0] is
                    // removed, so a bad handle throws ClassCastException and leaves the old layer
                    // in place.
                    int[] items = (int[]) this.resolveRef(args[1]);
                    LayerManager layers = ((GameScene) _MIDlet.instance.currentScene()).layers;
                    // An older layer with this id is removed before the DrawLayer is built from
                    // that id and the items array.
                    LayerManager.removeLayerById(args[0]);
                    return storeObject(new DrawLayer(args[0], items));
                }
                case 20753: {
                    // All six values, args[1] to args[6], go to setBounds in order. The layer
                    // handle is not null-checked.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).setBounds(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                }
                case 20754: {
                    // Only 1 makes the layer visible and any other value hides it; 20763 reads the
                    // flag back as 1 or 0.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).visible = args[1] == 1;
                    break;
                }
                case 20755: {
                    // The item can be any object a handle resolves to. args[4] is narrowed to a
                    // byte before it is passed, so only its low eight bits count.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).addItem(this.resolveRef(args[1]), args[2], args[3], (byte) args[4], args[5]);
                    break;
                }
                case 20756: {
                    // args[1] and args[2] go to startTimer unchanged, and the layer handle must
                    // resolve to a non-null DrawLayer.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).startTimer(args[1], args[2]);
                    break;
                }
                case 20757: {
                    // The payload for item args[1] is the object behind handle args[2], whatever
                    // its type.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).setItemPayload(args[1], this.resolveRef(args[2]));
                    break;
                }
                case 20758: {
                    // args[1] picks the item and args[2] is its new parameter value.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).setItemParam(args[1], args[2]);
                    break;
                }
                case 20759: {
                    // args[1] picks the item, and args[2] and args[3] go to setItemPosition as
                    // given.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).setItemPosition(args[1], args[2], args[3]);
                    break;
                }
                case 20760: {
                    // args[3] must be a handle to a byte array, or the cast throws
                    // ClassCastException before setAnimation runs.
                    DrawLayer layer;
                    (layer = (DrawLayer) this.resolveRef(args[0])).setAnimation(args[1], args[2], (byte[]) this.resolveRef(args[3]));
                    break;
                }
                case 20761:
                    // The item count is returned directly, and a handle that resolves to null
                    // throws NullPointerException.
                    return ((DrawLayer) this.resolveRef(args[0])).itemCount();
                // args[1] goes to removeItem unchanged.
                case 20762:
                    ((DrawLayer) this.resolveRef(args[0])).removeItem(args[1]);
                    break;
                case 20763: {
                    DrawLayer layer;
                    // The visible flag is mapped to 1 or 0. A null handle throws
                    // NullPointerException here instead of answering 0.
                    if ((layer = (DrawLayer) this.resolveRef(args[0])).visible) {
                        return 1;
                    }

                    return 0;
                }
                case 20990:
                    // finish is called only when a camera path exists, so with no path this call
                    // does nothing and answers 0. The cameraPath field is not cleared here.
                    if (MapRenderer.cameraPath != null) {
                        MapRenderer.cameraPath.finish();
                    }
                    break;
                case 20991:
                    // Any existing path is replaced without finish being called on it in this
                    // case. The new tween gets three int arrays, the value args[3] and this
                    // dispatcher.
                    MapRenderer.cameraPath = new CameraTween((int[]) this.resolveRef(args[0]), (int[]) this.resolveRef(args[1]), (int[]) this.resolveRef(args[2]), args[3], this);
                    break;
                // The entity's attributes field is set to the string array behind handle args[1],
                // and both handles are cast without a null check.
                case 20993:
                    ((Entity) this.resolveRef(args[0])).attributes = (String[]) this.resolveRef(args[1]);
                    break;
                case 20995:
                    // The value is narrowed to a byte, so 128 to 255 become negative. 22168
                    // refuses to move while this value is above 0.
                    PlayerController.inputOverride = (byte) args[0];
                    break;
                case 20996: {
                    // args[1] must be a handle to an int array of colours, and the panel handle is
                    // not null-checked.
                    Panel panel;
                    (panel = (Panel) this.resolveRef(args[0])).setColors((int[]) this.resolveRef(args[1]));
                    break;
                }
                case 20997: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // The Projectile is built and not stored, so whatever its constructor does
                        // is the only effect, and the call answers 0. args[3] becomes true only
                        // when it is 1, and args[5] and args[7] must be handles to a FrameSource
                        // and an int array.
                        new Projectile(entity, args[1], args[2], args[3] == 1, args[4], (FrameSource) this.resolveRef(args[5]), args[6], (int[]) this.resolveRef(args[7]), args[8]);
                    }
                    break;
                }
                case 20998: {
                    // args[1] goes to setMode unchanged. There is no null check on the entity.
                    Entity entity;
                    (entity = (Entity) this.resolveRef(args[0])).setMode(args[1]);
                    break;
                }
                case 20999: {
                    Panel panel;
                    // numericValue is read with no null check on the panel.
                    return (panel = (Panel) this.resolveRef(args[0])).numericValue;
                }
                case 21000: {
                    // rotation is stored as given, and 21001 reads it back unchanged.
                    Entity entity;
                    (entity = (Entity) this.resolveRef(args[0])).rotation = args[1];
                    break;
                }
                case 21001: {
                    Entity entity;
                    return (entity = (Entity) this.resolveRef(args[0])).rotation;
                }
                case 21002: {
                    Entity entity;
                    // charges is read here, and 21003 writes it with args[1] as given.
                    return (entity = (Entity) this.resolveRef(args[0])).charges;
                }
                case 21003: {
                    Entity entity;
                    (entity = (Entity) this.resolveRef(args[0])).charges = args[1];
                    break;
                }
                case 21004: {
                    Entity entity;
                    // phase is read here, and no case in this switch writes it.
                    return (entity = (Entity) this.resolveRef(args[0])).phase;
                }
                case 21006: {
                    Entity entity;
                    // The result of getLink is handed back as a handle, and the entity handle is
                    // not null-checked.
                    return storeObject((entity = (Entity) this.resolveRef(args[0])).getLink());
                }
                case 21008: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // filter takes args[1] unchanged when the entity exists.
                        entity.filter = args[1];
                    }
                    break;
                }
                case 21013: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // An enabled entity gives 1 and a disabled one gives 0. A null entity also
                        // gives 0 by way of the break.
                        if (entity.enabled) {
                            return 1;
                        }

                        return 0;
                    }
                    break;
                }
                case 21014: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // Only 1 enables the entity, and any other value disables it.
                        entity.enabled = args[1] == 1;
                    }
                    break;
                }
                case 21015: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // The item to remove is named by the string behind handle args[1], and a
                        // null entity is ignored.
                        entity.removeItem((String) this.resolveRef(args[1]));
                    }
                    break;
                }
                case 21027: {
                    Entity entity;
                    (entity = (Entity) this.resolveRef(args[0])).alpha = args[1];
                    break;
                }
                case 21028: {
                    Entity entity;
                    return (entity = (Entity) this.resolveRef(args[0])).alpha;
                }
                case 21029: {
                    // state is narrowed to a byte, so only the low eight bits of args[1] are
                    // stored; 21030 reads them back as a signed value.
                    Entity entity;
                    (entity = (Entity) this.resolveRef(args[0])).state = (byte) args[1];
                    break;
                }
                case 21030: {
                    Entity entity;
                    return (entity = (Entity) this.resolveRef(args[0])).state;
                }
                case 21031:
                    // There are three results: 1 when the player has an occupant with
                    // primaryActive set, 2 when the occupant lacks it, and 0 when there is no
                    // occupant.
                    if (Player.current.occupant != null) {
                        if (Player.current.occupant.primaryActive) {
                            return 1;
                        }

                        return 2;
                    }
                    break;
                case 21032:
                    if (Player.current.occupant != null) {
                        // The occupant is handed back as a handle, and with no occupant the answer
                        // is 0.
                        return storeObject(Player.current.occupant);
                    }
                    break;
                case 21033:
                    // The overlay name comes from handle args[0], and args[1] is narrowed to a
                    // byte.
                    Player.current.setOverlay((String) this.resolveRef(args[0]), (byte) args[1]);
                    break;
                case 21040:
                    Player.current.clearOverlay();
                    break;
                case 21041: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        entity.counter = args[1];
                    }
                }
                case 21042: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        return entity.counter;
                    }
                }
                case 21043: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        entity.tickInterval = args[1];
                    }
                    break;
                }
                case 21045:
                    // The boolean from trySelectIndex is mapped to 1 or 0, and args[0] goes to it
                    // unchanged.
                    if (PlayerController.instance.trySelectIndex(args[0])) {
                        return 1;
                    }

                    return 0;
                case 21046:
                    // The static selected index is returned as it stands.
                    return PlayerController.selectedIndex;
                case 21047:
                    // The static label is handed back as a handle.
                    return storeObject(PlayerController.selectedLabel);
                case 21048:
                    PlayerController.resetSelection(true);
                    break;
                case 21056: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // homeX is the answer, so a null entity and a home x of 0 both read as 0.
                        return entity.homeX;
                    }
                    break;
                }
                case 21057: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // homeY is handled the same way as 21056: a null entity answers 0.
                        return entity.homeY;
                    }
                    break;
                }
                case 21058: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        // distanceBias is read here, and 21059 writes it; a null entity answers 0.
                        return entity.distanceBias;
                    }
                    break;
                }
                case 21059: {
                    Entity entity;
                    if ((entity = (Entity) this.resolveRef(args[0])) != null) {
                        entity.distanceBias = args[1];
                    }
                    break;
                }
                case 21061: {
                    DataEntity data;
                    if ((data = (DataEntity) this.resolveRef(args[0])) != null) {
                        // offset takes args[1] when the handle resolves to a DataEntity. A handle
                        // to another type throws ClassCastException.
                        data.offset = args[1];
                    }
                    break;
                }
                case 21062: {
                    DataEntity data;
                    if ((data = (DataEntity) this.resolveRef(args[0])) != null) {
                        // offset is read back, and a null entity answers 0.
                        return data.offset;
                    }
                    break;
                }
                // Every widget native from here first calls Engine.getInstance and finds the node
                // on the host ScriptLayer by id. If the node has no WidgetContainer, one is
                // created and attached, and the needed painter is created the first time it is
                // used. A node that cannot be found is ignored.
                case 22032: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    // Every argument is unpacked before the node test, so the handles args[1],
                    // args[4] and args[5] are resolved even when the node is missing.
                    TileSet tiles = (TileSet) this.resolveRef(args[1]);
                    int imageIndex = args[2];
                    int barIndex = args[3];
                    int[] colors = (int[]) this.resolveRef(args[4]);
                    String text = (String) this.resolveRef(args[5]);
                    int selectedColor = args[6];
                    int outlineColor = args[7];
                    int textColor = args[8];
                    int barColor = args[9];
                    boolean outlined = args[10] == 1;
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.captionPainter == null) {
                            widget.captionPainter = new CaptionPainter();
                        }

                        // All ten values go to the caption painter in one call, and outlined is
                        // true only for args[10] equal to 1.
                        widget.captionPainter.setLabel(tiles, imageIndex, barIndex, colors, text, selectedColor, outlineColor, textColor, barColor, outlined);
                    }
                    break;
                }
                case 22033: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    boolean flag = args[1] == 1;
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.iconPainter == null) {
                            widget.iconPainter = new IconPainter();
                        }

                        // These five values are read only once the node exists. Each short cast
                        // keeps only the low 16 bits, so 70000 becomes 4464.
                        TileSet tiles = (TileSet) this.resolveRef(args[2]);
                        short value1 = (short) args[3];
                        short value2 = (short) args[4];
                        short value3 = (short) args[5];
                        short value4 = (short) args[6];
                        widget.iconPainter.setSecondIcon(tiles, flag, value1, value2, value3, value4);
                    }
                    break;
                }
                case 22034: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    boolean highlighted = args[1] == 1;
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.captionPainter == null) {
                            widget.captionPainter = new CaptionPainter();
                        }

                        // The caption painter is shared with 22032, so this flag changes the
                        // caption that 22032 set up.
                        widget.captionPainter.setHighlighted(highlighted);
                    }
                    break;
                }
                case 22035: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.backgroundPainter == null) {
                            widget.backgroundPainter = new FrameImagePainter();
                        }

                        // backgroundPainter is the same FrameImagePainter that 22048 gives a focus
                        // image, so whichever of the two calls runs first creates it.
                        widget.backgroundPainter.setImage(tiles, value1, value2, value3);
                    }
                    break;
                }
                case 22036: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        short value4 = (short) args[5];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.fillPainter == null) {
                            widget.fillPainter = new TiledImagePainter();
                        }

                        // fillPainter is shared with 22049, which sets its focus image.
                        widget.fillPainter.setImage(tiles, value1, value2, value3, value4);
                    }
                    break;
                }
                case 22037: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        short value4 = (short) args[5];
                        short value5 = (short) args[6];
                        short value6 = (short) args[7];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.borderPainter == null) {
                            // borderPainter is shared by 22037, 22038, 22039 and 22046. The first
                            // of them to run creates it, and the rest reuse it.
                            widget.borderPainter = new BorderPainter();
                        }

                        widget.borderPainter.configureTiles(tiles, value1, value2, value3, value4, value5, value6);
                    }
                    break;
                }
                case 22038: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        int[] startColors = (int[]) this.resolveRef(args[1]);
                        int[] endColors = (int[]) this.resolveRef(args[2]);
                        short value1 = (short) args[3];
                        short value2 = (short) args[4];
                        short value3 = (short) args[5];
                        short value4 = (short) args[6];
                        boolean flag = args[7] == 1;
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.borderPainter == null) {
                            widget.borderPainter = new BorderPainter();
                        }

                        // The two colour arrays come from handles args[1] and args[2]. flag is
                        // true only for args[7] equal to 1.
                        widget.borderPainter.configureOutline(startColors, endColors, value1, value2, value3, value4, flag);
                    }
                    break;
                }
                case 22039: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        boolean enabled = args[1] == 1;
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.borderPainter == null) {
                            widget.borderPainter = new BorderPainter();
                        }

                        // Only 1 turns the alternate colours on, and any other value turns them
                        // off.
                        widget.borderPainter.setUseAltColors(enabled);
                    }
                    break;
                }
                case 22040: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        short value4 = (short) args[5];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // A first value of -1 leaves the icon untouched and creates no
                        // IconPainter. Because of the short cast, an args[2] of 65535 also arrives
                        // as -1.
                        if (value1 != -1) {
                            if (widget.iconPainter == null) {
                                widget.iconPainter = new IconPainter();
                            }

                            widget.iconPainter.setIcon(tiles, value1, value2, value3, value4);
                        }
                    }
                    break;
                }
                case 22041: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    boolean animated = args[1] == 1;
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.animationPainter == null) {
                            widget.animationPainter = new BlinkBorderPainter();
                        }

                        // When args[1] is not 1, args[2] to args[4] are never resolved. The
                        // painter is still created and gets null colour arrays and an interval of
                        // 0.
                        if (animated) {
                            int[] firstColors = (int[]) this.resolveRef(args[2]);
                            int[] secondColors = (int[]) this.resolveRef(args[3]);
                            short interval = (short) args[4];
                            widget.animationPainter.setAnimation(animated, firstColors, secondColors, interval);
                            break;
                        }

                        widget.animationPainter.setAnimation(animated, (int[]) null, (int[]) null, (short) 0);
                    }
                    break;
                }
                case 22042: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    boolean flag1 = args[1] == 1;
                    boolean flag2 = args[2] == 1;
                    int value1 = args[3];
                    int value2 = args[4];
                    int value3 = args[5];
                    int value4 = args[6];
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.overlayPainter == null) {
                            widget.overlayPainter = new OverlayPainter();
                        }

                        // The overlay painter is shared with 22043, which configures its image
                        // part.
                        widget.overlayPainter.configureFill(flag1, flag2, value1, value2, value3, value4);
                    }
                    break;
                }
                case 22043: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    boolean flag = args[1] == 1;
                    int alpha = args[2];
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.overlayPainter == null) {
                            widget.overlayPainter = new OverlayPainter();
                        }

                        // flag is true only for args[1] equal to 1, and alpha goes through as
                        // given.
                        widget.overlayPainter.configureImage(flag, alpha);
                    }
                    break;
                }
                case 22044: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        boolean flag = false;
                        if (args[4] == 1) {
                            flag = true;
                        }

                        if (widget.textPainter == null) {
                            widget.textPainter = new TextLabel();
                        }

                        // The text comes from handle args[1], and args[2], args[3] and args[5] to
                        // args[7] pass through. The flag is true only when args[4] is 1.
                        widget.textPainter.setText((String) this.resolveRef(args[1]), args[2], args[3], flag, args[5], args[6], args[7]);
                    }
                    break;
                }
                case 22045: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        if (widget.numberPainter == null) {
                            widget.numberPainter = new NumberLabel();
                        }

                        // args[2] to args[5] go to the number painter unchanged.
                        widget.numberPainter.setLabel(tiles, args[2], args[3], args[4], args[5]);
                    }
                    break;
                }
                case 22046: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        boolean blinking = args[1] == 1;
                        int[] colors1 = (int[]) this.resolveRef(args[2]);
                        int[] colors2 = (int[]) this.resolveRef(args[3]);
                        int[] colors3 = (int[]) this.resolveRef(args[4]);
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.borderPainter == null) {
                            widget.borderPainter = new BorderPainter();
                        }

                        widget.borderPainter.configureLines(blinking, colors1, colors2, colors3);
                    }
                    break;
                }
                case 22047: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        // Unlike the other widget cases, this one does not create a
                        // WidgetContainer. When the node has none, the setting is dropped.
                        if (widget != null) {
                            widget.setAlwaysShown(args[1] != 0);
                        }
                    }
                    break;
                }
                case 22048: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.backgroundPainter == null) {
                            widget.backgroundPainter = new FrameImagePainter();
                        }

                        // This setter uses the same backgroundPainter as 22035 but sets the focus
                        // image instead of the normal one.
                        widget.backgroundPainter.setFocusImage(tiles, value1, value2, value3);
                    }
                    break;
                }
                case 22049: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        short value4 = (short) args[5];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (widget.fillPainter == null) {
                            widget.fillPainter = new TiledImagePainter();
                        }

                        // This setter uses the same fillPainter as 22036 but sets the focus image.
                        widget.fillPainter.setFocusImage(tiles, value1, value2, value3, value4);
                    }
                    break;
                }
                case 22050: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        short value2 = (short) args[3];
                        short value3 = (short) args[4];
                        short value4 = (short) args[5];
                        short value5 = (short) args[6];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (value1 != -1) {
                            if (widget.iconPainter == null) {
                                widget.iconPainter = new IconPainter();
                            }

                            // The same -1 rule as in 22040 applies: a first value of -1 skips
                            // setAltIcon and creates no painter.
                            widget.iconPainter.setAltIcon(tiles, value1, value2, value3, value4, value5);
                        }
                    }
                    break;
                }
                case 22051: {
                    // args[0] must be a handle to a Graphics object. MIDP's Font.getFont throws
                    // IllegalArgumentException unless args[1] is one of its size constants.
                    Graphics graphics;
                    (graphics = (Graphics) this.resolveRef(args[0])).setFont(Font.getFont(0, 0, args[1]));
                    break;
                }
                case 22052: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        short value1 = (short) args[2];
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        if (value1 != -1) {
                            if (widget.iconPainter == null) {
                                widget.iconPainter = new IconPainter();
                            }

                            // The same -1 test on the first value decides whether setIconIndex
                            // runs at all.
                            widget.iconPainter.setIconIndex(tiles, value1);
                        }
                    }
                    break;
                }
                case 22053: {
                    String text;
                    if ((text = (String) this.resolveRef(args[0])) != null) {
                        // Width is measured in the same font that 22051 sets for a size. A null
                        // string answers 0.
                        return Font.getFont(0, 0, args[1]).stringWidth(text);
                    }
                    break;
                }
                case 22054:
                    // The height of the font at size args[0] is returned, and an invalid size
                    // throws as in 22051.
                    return Font.getFont(0, 0, args[0]).getHeight();
                case 22102: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    // The colour array is resolved even when the node is missing.
                    int[] colors = (int[]) this.resolveRef(args[1]);
                    if (node != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setBorderColors(colors);
                    }
                    break;
                }
                case 22103: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        int offsetX = args[1];
                        int offsetY = args[2];
                        // args[1] and args[2] are the image offset, args[3] and args[4] name the
                        // tile set and frame, and only 1 turns tiling on for each axis.
                        TileSet tiles = (TileSet) this.resolveRef(args[3]);
                        int frame = args[4];
                        boolean tileX = args[5] == 1;
                        boolean tileY = args[6] == 1;
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setTiling(tileX, tileY);
                        widget.setImageOffset(offsetX, offsetY);
                        widget.setImage(tiles, frame);
                        widget.setTiling(tileX, tileY);
                    }
                    break;
                }
                case 22104: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setBackgroundColor(args[1]);
                        // Setting the colour here also turns the background on. 22117 sets the
                        // colour alone, and 22112 switches the flag on or off.
                        widget.setHasBackground(true);
                    }
                    break;
                }
                case 22105: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        TileSet tiles = (TileSet) this.resolveRef(args[1]);
                        int frame = args[2];
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // The bar image comes from the tile set behind handle args[1], using frame
                        // args[2].
                        widget.setBarImage(tiles, frame);
                    }
                    break;
                }
                case 22106: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        int[] values1 = (int[]) this.resolveRef(args[1]);
                        int[] values2 = (int[]) this.resolveRef(args[2]);
                        int[] values3 = (int[]) this.resolveRef(args[3]);
                        int[] values4 = (int[]) this.resolveRef(args[4]);
                        TileSet tiles = (TileSet) this.resolveRef(args[5]);
                        int[] frames = (int[]) this.resolveRef(args[6]);
                        boolean tileX = args[7] == 1;
                        boolean tileY = args[8] == 1;
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // The frames array and all four value arrays go to setFrames before the
                        // tiling flags are set.
                        widget.setFrames(tiles, frames, values1, values2, values3, values4);
                        widget.setTiling(tileX, tileY);
                    }
                    break;
                }
                case 22107: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    int[] colors = (int[]) this.resolveRef(args[1]);
                    if (node != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setFocusBorderColors(colors);
                    }
                    break;
                }
                case 22108: {
                    Engine.getInstance();
                    Node node;
                    WidgetContainer widget;
                    // This call only makes sure the node has a WidgetContainer, and an existing
                    // container is left as it is. 22110 and 22116 do the same.
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null && (widget = (WidgetContainer) node.getRenderer()) == null) {
                        node.setRenderer(new WidgetContainer());
                    }
                    break;
                }
                case 22110: {
                    Engine.getInstance();
                    Node node;
                    WidgetContainer widget;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null && (widget = (WidgetContainer) node.getRenderer()) == null) {
                        node.setRenderer(new WidgetContainer());
                    }
                    break;
                }
                case 22112: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // Only 1 turns the background on; any other value turns it off.
                        widget.setHasBackground(args[1] == 1);
                    }
                    break;
                }
                case 22114: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // Only 1 sets centred; any other value clears it.
                        widget.setCentered(args[1] == 1);
                    }
                    break;
                }
                case 22116: {
                    Engine.getInstance();
                    Node node;
                    WidgetContainer widget;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null && (widget = (WidgetContainer) node.getRenderer()) == null) {
                        node.setRenderer(new WidgetContainer());
                    }
                    break;
                }
                case 22117: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setBackgroundColor(args[1]);
                    }
                    break;
                }
                case 22118: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // args[1] and args[2] become the bar offset unchanged.
                        widget.setBarOffset(args[1], args[2]);
                    }
                    break;
                }
                case 22119: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setFocusColor(args[1]);
                        // Setting the focus colour also enables it, so a single call is enough for
                        // the colour to take effect.
                        widget.enableFocusColor(true);
                    }
                    break;
                }
                case 22120: {
                    Engine.getInstance();
                    Node node;
                    if ((node = Engine.findNode((ScriptLayer) this.owner, args[0])) != null) {
                        WidgetContainer widget;
                        if ((widget = (WidgetContainer) node.getRenderer()) == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        widget.setBackgroundColor2(args[1]);
                        // Setting the second background colour also enables the overlay.
                        widget.enableOverlay(true);
                    }
                    break;
                }
                case 22121: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        this.resolveRef(args[1]);
                        // After the handle is resolved, the call has the same effect as 22108: it
                        // only makes sure a container exists.
                        if ((WidgetContainer) node.getRenderer() == null) {
                            node.setRenderer(new WidgetContainer());
                        }
                    }
                    break;
                }
                case 22124: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // Both arrays come from handles and go to setGradient in order.
                        widget.setGradient((int[]) this.resolveRef(args[1]), (int[]) this.resolveRef(args[2]));
                    }
                    break;
                }
                case 22125: {
                    Engine.getInstance();
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    if (node != null) {
                        WidgetContainer widget = (WidgetContainer) node.getRenderer();
                        if (widget == null) {
                            widget = new WidgetContainer();
                            node.setRenderer(widget);
                        }

                        // Both values are cast to short, so only their low 16 bits reach
                        // setImageWidth.
                        widget.setImageWidth((short) args[1], (short) args[2]);
                    }
                    break;
                }
                case 22135: {
                    // The size is read once before the loop, so the scan covers the entries
                    // present when the call begins.
                    int count = EntityList.entities.size();

                    for (int i = 0; i < count; ++i) {
                        Panel panel;
                        // Each entry is cast to Panel before the instanceof test, so a list entry
                        // that is not a Panel throws ClassCastException. The first DataEntity
                        // whose length equals args[0] is returned, and no match answers 0.
                        if ((panel = (Panel) EntityList.entities.elementAt(i)) instanceof DataEntity && ((DataEntity) panel).length == args[0]) {
                            return storeObject(panel);
                        }
                    }
                    break;
                }
                case 22136: {
                    DataEntity data;
                    if ((data = (DataEntity) this.resolveRef(args[0])) != null) {
                        // length is read back, and a null handle answers 0.
                        return data.length;
                    }
                    break;
                }
                case 22137: {
                    GameSession session = GameSession.instance;
                    // The object found at args[0], args[1] is handed back as a handle.
                    return storeObject(MapRenderer.findObjectAt(args[0], args[1]));
                }
                case 22167:
                    if (args[0] == 1) {
                        // Only 1 suspends selection; any other value resumes it.
                        PlayerController.instance.suspendSelection();
                    } else {
                        PlayerController.instance.resumeSelection();
                    }
                    break;
                case 22168: {
                    // The mover is the player's occupant when there is one, and the player
                    // otherwise.
                    Entity mover = Player.current;
                    // Selection is resumed first, even when inputOverride then blocks the move and
                    // 0 is returned.
                    PlayerController.instance.resumeSelection();
                    if (Player.current.occupant != null) {
                        mover = Player.current.occupant;
                    }

                    if (PlayerController.inputOverride > 0) {
                        return 0;
                    }

                    // The point is given relative to the camera, so the camera offsets are added:
                    // args 10, 20 with the camera at 100, 50 target 110, 70. The fixed 0, -1, null
                    // and false fill the remaining parameters.
                    if (StringUtil.updateRegion(mover, 0, args[0] + GameSession.cameraX, args[1] + GameSession.cameraY, -1, (int[]) null, false)) {
                        return 1;
                    }

                    return 0;
                }
                case 22169:
                    return storeObject(new Entity(args[0], args[1]));
                case 22170:
                    // The handle's object is cast to Entity before it is removed from the entity
                    // list.
                    EntityList.destroy((Entity) this.resolveRef(args[0]));
                    break;
                case 22171:
                    _MIDlet.log((String) this.resolveRef(args[0]));
                    break;
                case 22172: {
                    Entity mover = Player.current;
                    if (Player.current.occupant != null) {
                        mover = Player.current.occupant;
                    }

                    // Unlike 22168, this call adds no camera offset, passes args[0] to args[3] as
                    // given and passes through the array behind handle args[4]. inputOverride is
                    // not checked.
                    if (StringUtil.updateRegion(mover, args[0], args[1], args[2], args[3], (int[]) this.resolveRef(args[4]), args[5] == 1)) {
                        return 1;
                    }

                    return 0;
                }
                case 22173: {
                    Entity mover = Player.current;
                    if (Player.current.occupant != null) {
                        mover = Player.current.occupant;
                    }

                    // Selection is suspended before updateRegionTo runs and is not resumed here,
                    // whatever the result. args[2] must be a handle to a Panel.
                    PlayerController.instance.suspendSelection();
                    if (StringUtil.updateRegionTo(mover, args[0], args[1], (Panel) this.resolveRef(args[2]), (int[]) this.resolveRef(args[3]), args[4] == 1)) {
                        return 1;
                    }

                    return 0;
                }
                case 22175:
                    return 0;
                case 22176:
                    return 7;
                case 22178:
                    // The file name and bytes come from handles args[0] and args[1], and args[2]
                    // is passed through.
                    GameCanvas.fileStore.saveFile((String) this.resolveRef(args[0]), (byte[]) this.resolveRef(args[1]), args[2]);
                    break;
                case 22179:
                    GameCanvas.fileStore.clear();
                    break;
                case 22180: {
                    // String.getBytes uses the platform default encoding, so the bytes depend on
                    // the device; 22181 decodes with the same default.
                    return storeObject(((String) this.resolveRef(args[0])).getBytes());
                }
                case 22181: {
                    byte[] bytes = (byte[]) this.resolveRef(args[0]);
                    // The bytes are decoded with the platform default encoding, and a null handle
                    // throws NullPointerException.
                    return storeObject(new String(bytes));
                }
                case 22192:
                    // The owner's isPlaying result is mapped to 1 or 0.
                    if (((ScriptLayer) this.owner).isPlaying()) {
                        return 1;
                    }

                    return 0;
                default:
                    break;
            }

            // Every case that breaks, and every id with no case, ends here with 0.
            return 0;
        }
    }
}
