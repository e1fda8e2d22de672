/*
 * A LayoutHost that uses a FocusTracker as its handler and turns raw input into commands aimed at
 * its nodes. Key events with bit 8 set become KeyCommands on the focused node. Touch events with
 * bit 0x80 set track a pressed cell through the down, release and drag types, may produce a
 * PointEvent, and are always passed on to Engine. It also keeps four node lists, which
 * collectCategory fills on demand by walking its own subtree and testing state flags; a filled
 * list stays cached until reset.
 */
package unnamed;

import java.util.Vector;

public final class SceneLayer extends LayoutHost {
    /**
     * collectCategory and getCategory key the lists by category number: 1 is primaryItems, 2 is
     * secondItems, 4 is tertiaryItems and 5 is quaternaryItems.
     */
    private Vector secondItems;
    private Vector primaryItems;
    private Vector tertiaryItems;
    private Vector quaternaryItems;


    
    private FocusTracker focusTracker;
    /**
     * The cell pressed by the last touch-down (type 144); it is cleared on release (160) and read
     * on drag (176).
     */
    private Node current;
    /**
     * Each flag marks its list as filled. collectCategory skips the walk while the flag is set,
     * and reset clears all four flags.
     */
    private boolean firstCollected;
    private boolean tertiaryCollected;
    private boolean secondCollected;
    private boolean quaternaryCollected;


    public SceneLayer(ScriptLayer scriptLayer, int[] level, String line) {
        super(scriptLayer, level, line);
        this.focusTracker = new FocusTracker();
        // The same tracker is this layer's handler, the source for getFocus and the target that
        // handleInput uses for key commands.
        this.setHandler(this.focusTracker);

        this.state[2] = 17;
        
        this.firstCollected =false;
        this.tertiaryCollected = false;
        this.secondCollected = false;
        this.quaternaryCollected = false;


        this.secondItems = new Vector();
        this.primaryItems = new Vector();
        this.tertiaryItems = new Vector();
        this.quaternaryItems = new Vector();
        
        this.current = null;

        return;
    }

    public final Node getFocus() {
        return this.focusTracker.getFocus();
    }

    public final Node getCurrent() {
        return this.current;
    }

    public final void setCurrent(Node current) {
        this.current = current;
    }




    /**
     * Converts screen coordinates to layer-local ones by subtracting the layer's absolute
     * position. For example, a touch at (50, 80) on a layer at (10, 20) looks up the child at (40,
     * 60). Node.tmpPoint is shared scratch space and is overwritten here.
     */
    public final Node findCellAt(int x, int y) {
        this.computeAbsolutePosition(Node.tmpPoint);
        return this.getChildAt(x - Node.tmpPoint.x, y - Node.tmpPoint.y);
    }


    /**
     * Selectable when state slot 50 is non-zero.
     */
    public final boolean isSelectable() {
        return this.state[50] != 0;
    }


    /**
     * Fills the list for category 1, 2, 4 or 5 once. Later calls do nothing until reset, so tree
     * changes after the first call are not picked up. Other values are ignored. The list is
     * emptied before the walk so that nodes are not added twice.
     */
    public final void collectCategory(int category) {

        switch (category) {
            case 1:

                if (!this.firstCollected) {

                    int count = primaryItems.size();
                    if (count > 0) {
                        this.primaryItems.removeAllElements();
                    }

                    this.collectFirst(this);
                    this.firstCollected = true;
                }
                break;

            case 2:

                if (!this.secondCollected) {

                    int count = secondItems.size();
                    if (count > 0) {
                        this.secondItems.removeAllElements();
                    }

                    this.collectSecond(this);
                    this.secondCollected = true;
                }
                break;

            case 4:

                if (!this.tertiaryCollected) {

                    int count = tertiaryItems.size();
                    if (count > 0) {
                        this.tertiaryItems.removeAllElements();
                    }

                    this.collectTertiary(this);
                    this.tertiaryCollected = true;
                }
                break;

            case 5:

                if (!this.quaternaryCollected) {

                    int count = quaternaryItems.size();
                    if (count > 0) {
                        this.quaternaryItems.removeAllElements();
                    }

                    this.collectQuaternary(this);
                    this.quaternaryCollected = true;
                }
                break;
        }

        return;
    }



    /**
     * Returns the list without collecting, so it is empty or stale unless collectCategory ran
     * first; any other category gives null.
     */
    public final Vector getCategory(int category) {
        Vector result = null;

        switch (category) {
            case 1:
                result = this.primaryItems;
                break;

            case 2:
                result = this.secondItems;
                break;

            case 4:
                result = this.tertiaryItems;
                break;

            case 5:
                result = this.quaternaryItems;
                break;

        }

        return result;
    }


    /**
     * Returns a command for this layer, or null. For key input, key type 9 becomes action 9 and
     * type 10 becomes action 11; other key types or a missing focus give null. Touch input yields
     * a PointEvent only when the matching case leaves a cell set.
     */
    public final StringUtil handleInput(InputEvent input) {
        boolean isCursorEvent = false;
        StringUtil result = null;
        
        if ((input != null) && ((input.getType() & 8) != 0)) {
            isCursorEvent = true;
        }
        
        if (isCursorEvent) {
            KeyEvent key = (KeyEvent) input;
            int keyIndex = key.getKeyIndex();
            int data = key.getData();
            
            Node focus;
            focus = this.focusTracker.getFocus();
            if (focus == null) {
                result = null;
            } else {

                int action = -1;
                int cursorAction = key.getType();

                switch (cursorAction) {
                    case 9:
                        action = 9;
                        break;
                        
                    case 10:
                        action = 11;
                        break;
                        
                    default:
                        result = null;
                        return result;
                }

                result = new KeyCommand(action, focus, keyIndex, data);
            }

        } else if ((input != null) && ((input.getType() & 0x80) != 0)) {

            TouchEvent touchEvent = (TouchEvent) input;
            Point touchPoint = touchEvent.point;
            int action = 0;
            Node cell = null;
            int touchAction = touchEvent.getType();
            switch (touchAction) {
                // Touch-down: the cell under the point becomes current and is marked as pressed in
                // the tracker.
                case 144:
                
                    action = 144;
                    cell = this.findCellAt(touchPoint.x, touchPoint.y);
                    this.current = cell;
                    this.focusTracker.setPressed(cell);
                    
                    break;
                    
                // Release: the pressed cell is reported if its slot 47 is set; otherwise a cell is
                // reported only when the release lands on the cell that was pressed. For example,
                // pressing on A and releasing on B gives no event. The pressed state is cleared
                // either way.
                case 160:
                    cell = this.findCellAt(touchPoint.x, touchPoint.y);
                    Node pressed = this.current;
                    
                    if (pressed != null && pressed.state[47] != 0) {
                        cell = pressed;
                    } else {
                        if (cell != pressed) {
                            cell = null;
                        }
                    }
                    
                    focusTracker.setPressed(null);
                    current = null;
                    action = 160;
                    break;
                
                // Drag: cell is always set to current. A current cell with slot 47 set gets action
                // 192; without it, a PointEvent is still made with action 0.
                case 176:
                    if ((cell = this.current) != null && cell.state[47] != 0) {
                        action = 192;
                    }
                    break;
            }
            
            if (cell != null) {
                result = new PointEvent(action, cell, touchPoint.x, touchPoint.y);
            }
            
            // The raw touch event goes to Engine for every touch type, whether or not a PointEvent
            // was made.
            Engine.getInstance().handleEvent(touchEvent);
            
        }
        
        return result;
    }


    // *** Cleanup methods ***
    public final void reset() {
        // Clears all four flags so the next collectCategory walks the tree again. Non-empty lists
        // are replaced with new Vectors rather than emptied, so a list that getCategory returned
        // earlier keeps its contents.
        firstCollected = false;
        tertiaryCollected = false;
        secondCollected = false;
        quaternaryCollected = false;

        int count = secondItems.size();
        if (count > 0) {
            this.secondItems = new Vector();
        }

        count = primaryItems.size();
        if(count > 0) {
            this.primaryItems = new Vector();
        }
        
        count = tertiaryItems.size();
        if (count > 0) {
            this.tertiaryItems = new Vector();
        }

        count = quaternaryItems.size();
        if (count > 0) {
            this.quaternaryItems = new Vector();
        }
    }


    /**
     * Post-order walk over shown nodes: a LayoutHost's children are visited before the node
     * itself, and a hidden node's whole subtree is skipped. Nodes with state slot 29 set are
     * added.
     */
    private void collectFirst(Node node) {
        if (node.isShown()) {
            if (node instanceof LayoutHost) {
                LayoutHost container = (LayoutHost) node;
                int count = container.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Node object = container.getChild(i);
                        collectFirst(object);
                    }
                }
            }

            boolean check = node.state[29] != 0;

            if (check) {
                primaryItems.addElement(node);
            }

        }
    }


    /**
     * Pre-order walk: a shown node with slot 31 set is added before its children, and hidden
     * subtrees are skipped. The layer itself is tested too, since collectCategory starts the walk
     * at this.
     */
    private void collectTertiary(Node node) {
        if (node.isShown()) {
            boolean check = node.state[31] != 0;

            if (check) {
                tertiaryItems.addElement(node);
            }

            if (node instanceof LayoutHost) {
                LayoutHost container = (LayoutHost) node;
                int count = container.getChildCount();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        Node object = container.getChild(i);
                        collectTertiary(object);
                    }
                }
            }

        }
    }


    /**
     * Post-order walk without an isShown check, so nodes in inactive subtrees are collected too.
     * The same applies to collectQuaternary.
     */
    private void collectSecond(Node node) {
                if (node instanceof LayoutHost) {
                    int count;
                    LayoutHost container = (LayoutHost) node;
                    count = container.getChildCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            Node object = container.getChild(i);
                            collectSecond(object);
                        }
                    }
                }
                
                // Slot 32 decides membership. Because children are added first, this layer comes
                // last in the list when it is flagged.
                boolean check = node.state[32] != 0;
                
                if (check) {
                    secondItems.addElement(node);
                }
        
    }


    /**
     * The same post-order walk as collectSecond, with no visibility check, keyed on state slot 33.
     */
    private void collectQuaternary(Node node) {
        if (node instanceof LayoutHost) {
            LayoutHost container = (LayoutHost)node;
            int count = container.getChildCount();
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Node child = container.getChild(i);
                    this.collectQuaternary(child);
                }
            }
        }

        boolean check = node.state[33] != 0;
    
        if (check) {
            quaternaryItems.addElement(node);
        }
    }

}
