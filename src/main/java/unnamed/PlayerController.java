/*
 * Turns input into movement and target selection for whichever entity the player steers, through
 * one shared instance. updateControl reads pending or key input, continues any walk toward a
 * chosen entity and refreshes auto-selection and hover. It then reports position through
 * updateTracking and applies the state. The selection lives on Player.current.target and changes
 * through setSelection, which sends command 10100 to the old and new targets. Position and walk
 * requests go to the server as packets 1638, 1687 and 1688.
 */
package unnamed;

import java.io.IOException;

public final class PlayerController {
    /**
     * Last position sent; moveTo skips a send when the new position matches it.
     */
    public int lastTargetX;
    public int lastTargetY;
    public Entity controlledEntity;
    /**
     * Time of the last sent position; it throttles updateTracking.
     */
    private static int lastMoveTime;
    public static boolean autoSelectEnabled;
    private boolean selectionSuspended;
    private boolean savedAutoSelect;
    public static byte inputOverride;
    /**
     * Id of the entity being walked to, 0 when none; targetX and targetY keep its last known
     * position.
     */
    public static int selectedIndex;
    public static String selectedLabel;
    public static int targetX;
    public static int targetY;
    private static Panel hoveredEntity;
    /**
     * When not -1, updateControl uses these in place of key input.
     */
    private static byte pendingMode = -1;
    private static byte pendingFlag = -1;
    public static TargetFinder pathPicker = new TargetFinder();
    public static PlayerController instance = new PlayerController();

    private PlayerController() {
        pathPicker = new TargetFinder();
    }

    public final Entity getControlledEntity() {
        return this.controlledEntity;
    }

    public final void setControlledEntity(Entity e) {
        this.controlledEntity = e;
    }

    public final void updateControl() {
        // While scrolling or while the layer stack loads, input is ignored and only position
        // reporting runs.
        if (this.controlledEntity.scrolling || LayerStack.loadState != -1) {
            this.controlledEntity.isScrollable();
            this.controlledEntity.getAlignment();
            this.updateTracking();
        } else {
            byte requestedMode = this.controlledEntity.getAlignment();
            boolean forward = false;
            if (pendingMode != -1) {
                requestedMode = pendingMode;
                this.controlledEntity.pendingFlag = pendingFlag;
                forward = true;
            } else {
                this.controlledEntity.pendingFlag = -1;
                // Keys 1, 2, 3 and 0 map to modes 0, 2, 1 and 3; the first held key wins.
                if (KeyState.checkKey(1, false)) {
                    requestedMode = 0;
                    forward = true;
                } else if (KeyState.checkKey(2, false)) {
                    requestedMode = 2;
                    forward = true;
                } else if (KeyState.checkKey(3, false)) {
                    requestedMode = 1;
                    forward = true;
                } else if (KeyState.checkKey(0, false)) {
                    requestedMode = 3;
                    forward = true;
                }
            }

            if (forward) {
                // Direct input cancels the walk toward a chosen entity.
                selectedIndex = 0;
                selectedLabel = null;
            } else if (selectedIndex != 0 && !this.controlledEntity.isScrollable()) {
                // keep walking towards the selected entity, or its last known position
                Panel target;
                if ((target = EntityList.getById(selectedIndex)) != null) {
                    // Restarting each frame follows a moving target; the stored coordinates are
                    // used once the id no longer resolves.
                    this.controlledEntity.scroller2.start(this.controlledEntity.getWidth(), this.controlledEntity.getHeight(), target.getWidth(), target.getHeight(), 20, this.controlledEntity.getSpeed(), -1, (int[])null, true);
                } else {
                    this.controlledEntity.scroller2.start(this.controlledEntity.getWidth(), this.controlledEntity.getHeight(), targetX, targetY, 0, this.controlledEntity.getSpeed(), -1, (int[])null, true);
                }
            }

            // Key 4 with a target sends command 10900 and skips this frame's state update.
            if (KeyState.checkKey(4, true) && Player.current.target != null) {
                Panel target;
                (target = Player.current.target).sendCommand(10900, new Integer(1));
            } else {
                if (this.controlledEntity.isScrollable() || this.controlledEntity.scroller2.active) {
                    this.refreshAutoSelect();
                }

                if (this.controlledEntity.isScrollable()) {
                    this.updateHover();
                }

                // Direct input interrupts a running walk; the result buffer is read before stop
                // and passed on with command 10121.
                if (forward && this.controlledEntity.scroller2.active) {
                    int[] dest = this.controlledEntity.scroller2.resultBuffer;
                    this.controlledEntity.scroller2.stop();
                    this.resumeSelection();
                    this.controlledEntity.sendCommand(10121, dest);
                }

                if (this.controlledEntity.scroller.moving) {
                    forward = true;
                }

                // Override 1 suppresses forward motion; override 2 also keeps the current
                // alignment.
                if (inputOverride == 1) {
                    forward = false;
                } else if (inputOverride == 2) {
                    forward = false;
                    requestedMode = this.controlledEntity.getAlignment();
                }

                this.updateTracking();
                this.controlledEntity.setState(requestedMode, forward, false);
            }
        }
    }

    private void updateTracking() {
        // Returns until recheckDelay milliseconds (2000 by default) have passed since the last
        // sent position.
        if (Clock.getElapsed() - lastMoveTime < GameSettings.recheckDelay) {
            return;
        }

        int[] pos;
        int dx = Math.abs((pos = this.controlledEntity.getPlacement(0))[1] - this.lastTargetX);
        int dy = Math.abs(pos[2] - this.lastTargetY);
        boolean moved = false;
        // Example: last (100,100) and now (115,125) give dx 15 and dy 25, and 25 exceeds the
        // tolerance of 20, so this counts as movement.
        if (this.controlledEntity.isScrollable() || dx > GameSettings.tolerance || dy > GameSettings.tolerance) {
            moved = true;
        }

        if (moved) {
            // The position is sent only for a parentless entity or where the map reports the spot
            // solid, but the pulse runs on any movement.
            if (this.controlledEntity.parent == null || GameSession.instance.map.isSolid(this.controlledEntity.getWidth(), this.controlledEntity.getHeight())) {
                this.moveTo(pos[1], pos[2]);
            }

            Feedback.pulse(2);
        }
    }

    public final void moveTo(int x, int y) {
        // While steering a vehicle, the player's origin follows the sent position.
        if (this.controlledEntity != Player.current) {
            Player.current.setOrigin(x, y);
        }

        if (this.lastTargetX == x && this.lastTargetY == y) {
            return;
        }

        // report the new position to the server
        Packet e = new Packet(1638);

        try {
            // The casts to short wrap values outside -32768..32767.
            e.writeShort((short) x);
            e.writeShort((short) y);
            NetworkSender.sendRequest(e);
            // These are updated only after a successful send, so a failed send is retried on the
            // next tracking pass.
            lastMoveTime = Clock.getElapsed();
            this.lastTargetX = x;
            this.lastTargetY = y;
        } catch (IOException ex) {
            IOException err = ex;
            ex.printStackTrace();
        }
    }

    public final void refreshAutoSelect() {
        // The drop distance of 160 exceeds the pick distance of 140, so a target picked just
        // inside range is not dropped at once.
        if (Player.current.target == null) {
            this.resumeSelection();
            autoSelectEnabled = true;
        } else if (this.distanceToSelected() > GameSettings.holdDistance) {
            this.resumeSelection();
            setSelection((Panel)null);
            autoSelectEnabled = true;
        }

        if (autoSelectEnabled) {
            Panel best = null;
            if (GameSession.instance != null) {
                TargetFinder pf = pathPicker;
                // Only entities closer than stopDistance qualify, and the strict less-than keeps
                // the earliest entity on a tie.
                int prevDist = GameSettings.stopDistance;
                int bestIdx = -1;
                Entity player;
                int py = (player = (Entity)GameMidlet.instance.getControlledEntity()).getHeight();
                int qs = EntityList.entities.size();

                // pick the closest eligible entity within the stop distance
                for(int i = 0; i < qs; ++i) {
                    Entity e;
                    int d;
                    // distanceBias is added to the raw distance. Skipped are the steered entity,
                    // the player's link, markers and entities that filterTarget rejects.
                    if ((e = (Entity)EntityList.entities.elementAt(i)) != GameMidlet.instance.getControlledEntity() && e != player.getLink() && !(e instanceof Marker) && (d = Geometry.distance(player.getWidth(), py, e.getWidth(), e.getHeight()) + e.distanceBias) < prevDist && TargetFinder.filterTarget(e) != null) {
                        bestIdx = i;
                        prevDist = d;
                    }
                }

                best = bestIdx == -1 ? null : (Entity)EntityList.entities.elementAt(bestIdx);
                // A non-selectable closest entity clears the choice rather than falling back to
                // the next one.
                if (best != null && !best.selectable) {
                    best = null;
                }
            }

            setSelection(best);
        }
    }

    public static void clearSelection() {
        if (Player.current.target != null) {
            Player.current.target.sendCommand(10100, new Integer(0));
            Player.current.target = null;
        }

        autoSelectEnabled = true;
    }

    private static void setSelection(Panel target) {
        // The same target is a no-op, so the commands are not repeated each frame.
        if (target != Player.current.target) {
            if (Player.current.target != null) {
                Player.current.target.sendCommand(10100, new Integer(0));
                Player.current.target = null;
            }

            if (target != null) {
                target.sendCommand(10100, new Integer(1));
            }

            Player.current.target = target;
        }
    }

    public final void reselect() {
        // With auto off, refreshAutoSelect keeps this target until it goes beyond holdDistance.
        autoSelectEnabled = false;
        if (GameSession.instance != null) {
            setSelection(pathPicker.findNearest(Player.current.target));
        } else {
            setSelection((Panel)null);
        }
    }

    public final void updateHover() {
        for(int idx = 0; idx < EntityList.entities.size(); ++idx) {
            Entity e;
            if ((e = (Entity)EntityList.entities.elementAt(idx)).getType() == 8) {
                try {
                    // The hover box is 50 by 40, with its corner 25 left of and 20 above the
                    // entity's coordinates.
                    if (!Geometry.isNear(e.getWidth() - 25, e.getHeight() - 20, 50, 40, this.controlledEntity.getWidth(), this.controlledEntity.getHeight())) {
                        continue;
                    }

                    // Command 10900 with 0 is sent once on entering hover, not every frame.
                    if (e != hoveredEntity) {
                        e.sendCommand(10900, new Integer(0));
                        hoveredEntity = e;
                    }

                    return;
                } catch (Exception ex) {
                }
            }
        }

        hoveredEntity = null;
    }

    /**
     * Requires a current target; refreshAutoSelect checks for one first.
     */
    public final int distanceToSelected() {
        return Geometry.distance(Player.current.target.getWidth(), Player.current.target.getHeight(), this.controlledEntity.getWidth(), this.controlledEntity.getHeight());
    }

    public final void selectByIndex(int i) {
        Panel e = EntityList.getById(i);
        if (GameSession.instance != null) {
            TargetFinder pf = pathPicker;
            e = TargetFinder.filterTarget(e);
        }

        setSelection(e);
    }

    public final boolean trySelectIndex(int idx) {
        boolean ok = false;
        Panel e;
        if ((e = EntityList.getById(idx)) == null) {
            return false;
        } else if ((ok = e.getSelectedIndex() == Player.current.getSelectedIndex() && e.getHoverIndex() == Player.current.getHoverIndex())) {
            selectedIndex = idx;
            selectedLabel = e.getCaption();
            targetX = e.getWidth();
            targetY = e.getHeight();
            // The walk target is already recorded even if this start fails; packet 1687 is sent
            // only on success.
            ok = this.controlledEntity.scroller2.start(this.controlledEntity.getWidth(), this.controlledEntity.getHeight(), targetX, targetY, 20, this.controlledEntity.getSpeed(), -1, (int[])null, true);
            if (ok) {
                Packet event = new Packet(1687);

                try {
                    event.writeInt(idx);
                    NetworkSender.sendRequest(event);
                } catch (IOException ex) {
                    IOException err = ex;
                    ex.printStackTrace();
                }

                return ok;
            } else {
                return ok;
            }
        } else {
            return ok;
        }
    }

    public static void resetSelection(boolean b) {
        // Packet 1688 is sent only when requested and a walk target exists.
        if (b && selectedIndex != 0) {
            Packet setLocationEvent;
            NetworkSender.sendRequest(setLocationEvent = new Packet(1688));
        }

        selectedIndex = 0;
        selectedLabel = null;
    }

    public final void suspendSelection() {
        savedAutoSelect = autoSelectEnabled;
        autoSelectEnabled = false;
        this.selectionSuspended = true;
    }

    public final void resumeSelection() {
        if (this.selectionSuspended) {
            autoSelectEnabled = savedAutoSelect;
        }

        this.selectionSuspended = false;
    }

    /**
     * The arguments are not used.
     */
    public static void resetPending(int mx, int my) {
        pendingMode = -1;
        pendingFlag = -1;
    }
}
