/*
 * Subclass of GameMidlet that supplies the game's factories and drives each frame. initGame stores
 * device and build values in BridgeBase. startGame flushes the file store, creates the GameScene
 * and requests the game_init object; updateFrame and paint do nothing before that. Each frame,
 * updateFrame advances layers, events, entities and the camera, sends a timed packet of type 102,
 * and ticks settings and sprites, while paint draws the world, the layers, the LayerStack and the
 * sprites in a fixed order. onEvent routes incoming packets by type to StringUtil,
 * PlayerController, EntityList and DownloadManager, and paintOverlay draws debug text when
 * GameCanvas.debugEnabled is set.
 */
package shaft;

import javax.microedition.lcdui.Graphics;

import unnamed.BridgeBase;
import unnamed.NetworkSender;
import unnamed.Packet;
import unnamed.NetworkLink;
import unnamed.TileMapData;
import unnamed.GameSession;
import unnamed.TileMap;
import unnamed.Sprite;
import unnamed.ScriptInterpreter;
import unnamed.LayerStack;
import unnamed.SpriteRegistry;
import unnamed.Panel;
import unnamed.Mover;
import unnamed.DrawUtil;
import unnamed.DownloadManager;
import unnamed.GameConfig;
import unnamed.EntityList;
import unnamed.Clock;
import unnamed.Scene;
import unnamed.Feedback;
import unnamed.NativeDispatcher;
import unnamed.MiniMap;
import unnamed.Player;
import unnamed.Entity;
import unnamed.PlayerController;
import unnamed.GameSettings;
import unnamed.MapRenderer;
import unnamed.GameScene;
import unnamed.GameMidlet;
import unnamed.GameCanvas;
import unnamed.StringUtil;
import unnamed.EventSender;

public class _MIDlet extends GameMidlet {
    

    /**
     * Created in startGame and returned by currentScene; while it is null, updateFrame and paint
     * return at once.
     */
    private GameScene gameScene;

    public static int frameCounter;
    /**
     * Time in ms when updateFrame last sent packet 102; it starts at 0, so the first packet goes
     * out once a session and a scene connection exist.
     */
    private long lastUpdateTime;


    /**
     * Every script descriptor is wrapped in a NativeDispatcher.
     */
    public final BridgeBase createScript(Object descriptor) {
        NativeDispatcher dispatcher = new NativeDispatcher(descriptor);
        return dispatcher;
    }

    /**
     * Stores device and build values in BridgeBase under fixed keys, turns the debug overlay off
     * (paintOverlay then clears debugText and draws nothing) and marks GameConfig as configured.
     */
    public final void initGame() {
        BridgeBase.put("varModel", GameSettings.getDeviceModel());
        BridgeBase.put("varVersion", GameSettings.getAppVersion());
        BridgeBase.put("varUIModel", GameSettings.getPlatform());
        BridgeBase.put("varChannelCode", GameSettings.getChannelCode());
        BridgeBase.put("varJVMCode", GameSettings.getMidpVersion());
        BridgeBase.put("varRevision", "PiP");
        GameCanvas.debugEnabled = false;
        GameConfig.configured = true;
    }

    /**
     * The file store is flushed before the scene is built, and the game_init request is made only
     * after gameScene exists, so the frame methods are live by then.
     */
    public final void startGame() {
        GameCanvas.fileStore.flush();
        this.gameScene = new GameScene();
        LayerStack.requestObject("game_init", null);
    }

    public final GameSession createWorldView(TileMapData mapFile) {
        return new MapRenderer(mapFile);
    }


    /**
     * Per-frame tick. It does nothing until startGame() has created the scene, and any exception is
     * printed and swallowed so that one bad frame does not stop the loop.
     */
    public final void updateFrame() {
        if (this.gameScene == null) {
            return;
        }
        try {
            long currentTime = System.currentTimeMillis();
            // The scene comes from the GameMidlet instance, not from this.gameScene; it may be
            // null or have no world, and each step below checks for that.
            GameScene scene = (GameScene) GameMidlet.instance.currentScene();
            if (scene != null && scene.world != null) {
                // The 100 to 200 layer range is updated before LayerStack and events; the 0 to 100
                // range is updated later, after the entity, feedback and camera steps.
                scene.layers.updateRange(100, 200);
            }

            LayerStack.update();
            EventSender.dispatchEvents();
            
            if (scene != null) {
                EntityList.flush();
                Feedback.update();
                GameSession.updateCamera();
                if (scene.world != null) {
                    scene.layers.updateRange(0, 100);
                    scene.world.refresh();
                }
            }


            // Sends packet 102 carrying Clock.now() cast to int, at most once every 15000 ms and
            // only while a session and a scene connection exist. Example: with lastUpdateTime
            // 30000, currentTime 45001 sends and stores 45001, but 45000 sends nothing.
            if (NetworkSender.session != null && currentTime > this.lastUpdateTime + 15000 && scene != null && scene.connection != null) {
                Packet updateEvent = new Packet(102);
                updateEvent.writeInt((int) Clock.now());
                NetworkSender.sendRequest(updateEvent);
                this.lastUpdateTime = currentTime;
            } 
            // settingsList entries are expected to be non-null; extraSettings entries may be null
            // and are skipped.
            if (GameSettings.settingsList != null) {
                for (int i = 0; i < GameSettings.settingsList.length; i++) {
                    GameSettings.settingsList[i].update();
                }
            }
            if (GameSettings.extraSettings != null) {
                for (int i = 0; i < GameSettings.extraSettings.length; i++) {
                    if (GameSettings.extraSettings[i] != null) {
                       GameSettings.extraSettings[i].update();
                    }
                }
            }

            SpriteRegistry.updateAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    /**
     * Draws back to front: the world at the camera offset, layer range 0 to 100 and the current
     * tile map layer, then the LayerStack, then layer range 100 to 200, then all sprites.
     */
    public final void paint(Graphics g) {
        if (this.gameScene == null) {
           return;
        }
        GameScene scene = (GameScene) GameMidlet.instance.currentScene();

        // The world block is drawn only while LayerStack.isIdle(false) holds and a scene with a
        // world exists.
        if (LayerStack.isIdle(false) && scene != null && scene.world != null) {
            scene.world.paint(g, GameSession.cameraX, GameSession.cameraY);
            scene.layers.paintRange(g, 0, 100);
            TileMap.currentLayer.draw(g);
        }
        // Resets the clip to the full screen before the LayerStack and later steps draw, whatever
        // clip the world drawing left.
        g.setClip(0, 0, GameSession.screenWidth, GameSession.screenHeight);

        LayerStack.paint(g);
        
        if (scene != null && scene.world != null) {
            scene.layers.paintRange(g, 100, 200);
        }
        
        SpriteRegistry.paintAll(g);
    }

    /**
     * Handles a packet by its type. Handled types set sent to true, except -1, 99 and 101, and
     * unknown types are ignored. Multi-entry types read a count byte, then repeat the single-entry
     * read that many times.
     */
    public final void onEvent(Packet gameEvent) {
        switch (gameEvent.type) {
            case 1639:
            case 2732:
                // Reads an int id and two shorts as x and y; the false flag is where type 1686,
                // which passes true, differs.
                StringUtil.applyPositionChange(gameEvent.readInt(), gameEvent.readShort(), gameEvent.readShort(), false);
                gameEvent.sent = true;
                return;
                
            case 1640:
                int count = gameEvent.readByte();
                for (int i = 0; i < count; i++) {
                    StringUtil.applyPositionChange(gameEvent.readInt(), gameEvent.readShort(), gameEvent.readShort(), false);
                }
                gameEvent.sent = true;
                return;

            case -1:
                // Reads id, op code and text for the log line, then calls resetRead; sent is left
                // unchanged.
                int packetId = gameEvent.readInt();
                short errorOpCode = gameEvent.readShort();
                String description = gameEvent.readString();
                gameEvent.resetRead();
                GameMidlet.log(">>> " + packetId + " OpCode : " + errorOpCode + " : ERROR : " + description);
                return;

            case 1641:
                StringUtil.removeObject(gameEvent.readInt());
                gameEvent.sent = true;
                return;

            case 1642:
                int enemyRemoveCount = gameEvent.readByte();
                for (int i = 0; i < enemyRemoveCount; i++) {
                    StringUtil.removeObject(gameEvent.readInt());
                }
                gameEvent.sent = true;
                return;

            case 1643:
                StringUtil.applyCreate(gameEvent);
                gameEvent.sent = true;
                return;

            case 1644:
                int inventoryListCount = gameEvent.readByte();
                for (int i = 0; i < inventoryListCount; i++) {
                    StringUtil.applyCreate(gameEvent);
                }
                gameEvent.sent = true;
                return;

            case 1646:
                StringUtil.applyUpdate(gameEvent);
                gameEvent.sent = true;
                return;

            case 1686:
                StringUtil.applyPositionChange(gameEvent.readInt(), gameEvent.readShort(), gameEvent.readShort(), true);
                gameEvent.sent = true;
                return;

            case 1689:
                PlayerController.resetSelection(false);
                gameEvent.sent = true;
                return;

            case 1648:
                int objectUID = gameEvent.readInt();
                int posX = gameEvent.readShort();
                int posY = gameEvent.readShort();
                Entity entity = (Entity) EntityList.getById(objectUID);
                // The update is skipped for the local Player.current and for ids with no entity;
                // any other entity gets new home coordinates and command 20112.
                if (entity != Player.current && entity != null) {
                    entity.homeX = posX;
                    entity.homeY = posY;
                    entity.sendCommand(20112, null);
                }

                gameEvent.sent = true;
                return;
                
            case 99:
                // Chunk packets (99) and reply packets (101) leave sent unchanged, unlike 610.
                DownloadManager.handleFileChunk(gameEvent);
                return;

            case 610:
                DownloadManager.receiveFiles(gameEvent);
                gameEvent.sent = true;
                return;
                
            case 101:
                DownloadManager.handleDownloadReply(gameEvent);
        }
    }


    public final Sprite createMiniMap() {
        return new MiniMap();
    }


    public final Mover createMover() {
        return new Mover();
    }


    public final Panel getControlledEntity() {
        return PlayerController.instance.controlledEntity;
    }



    public final Scene currentScene() {
        return this.gameScene;
    }


    /**
     * Draws debugText, the log lines from the top down, and four counters 8, 7, 6 and 5 font
     * heights above the bottom edge. With fontHeight 10 and screenHeight 320, debugText sits at y
     * 200 and the V counter at y 240. When debugging is off, debugText is cleared instead. Any
     * Throwable is swallowed.
     */
    public final void paintOverlay(Graphics g) {
        try {
            if (GameCanvas.debugEnabled) {
                g.setClip(0, 0, GameSession.screenWidth, GameSession.screenHeight);

                if (GameCanvas.debugText != null) {
                    DrawUtil.drawOutlinedText(g, GameCanvas.debugText, 10, GameSession.screenHeight - (DrawUtil.fontHeight * 12), 0xFFFFFF, 0x000000, 0x14);
                }

                if (logLines.size() > 0) {
                    for (int i = 0; i < logLines.size(); i++) {
                        DrawUtil.drawOutlinedText(g, (String) logLines.elementAt(i), 10, 5 + (i * DrawUtil.fontHeight), 0xFFFFFF, 0x000000, 0x14);
                    }
                }

                // fontHeight << 3 equals fontHeight * 8, placing this line one row above the F
                // line.
                DrawUtil.drawOutlinedText(g, " V: " + ScriptInterpreter.getActiveCount(), 10, GameSession.screenHeight - (DrawUtil.fontHeight << 3), 0xFFFFFF, 0x000000, 0x14);
                DrawUtil.drawOutlinedText(g, " F: " + NetworkLink.bytesTransferred, 10, GameSession.screenHeight - (DrawUtil.fontHeight * 7), 0xFFFFFF, 0x000000, 0x14);
                DrawUtil.drawOutlinedText(g, " P: " + GameCanvas.pendingCount, 10, GameSession.screenHeight - (DrawUtil.fontHeight * 6), 0xFFFFFF, 0x000000, 0x14);
                DrawUtil.drawOutlinedText(g, " C: " + GameCanvas.cacheCount, 10, GameSession.screenHeight - (DrawUtil.fontHeight * 5), 0xFFFFFF, 0x000000, 0x14);
            } else {
                GameCanvas.debugText = null;
                return;
            }

        } catch (Throwable th) {
            return;
        }
    }
}
