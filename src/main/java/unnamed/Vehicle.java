/*
 * An entity of kind 35 that seats other entities by index and attaches each one to a named track
 * on its body. Seating the player hands steering to the vehicle, and removing the player gives it
 * back. tick then runs auto-selection or full control according to controlMode. State changes pass
 * to every seated entity, and painting and visibility require the player to share its selected and
 * hover indices.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Vehicle extends Entity {
    /**
     * Maps seat index to entity; an entry can exist before its track is attached.
     */
    private Hashtable seats = new Hashtable();
    public boolean primaryActive = false;
    /**
     * 2 runs only auto-selection each tick and 1 runs full control; other values run neither.
     */
    public byte controlMode = 2;

    public Vehicle(int elementId) {
        super(35, elementId);
        this.setClipped(true);
    }

    public final void tick() {
        super.tick();
        // Runs only while the player sits in seat 0.
        if (this.primaryActive && this.controlMode == 2) {
            PlayerController.instance.refreshAutoSelect();
        }

        if (this.primaryActive && this.controlMode == 1) {
            PlayerController.instance.updateControl();
        }

    }

    public final void addChild(Entity entity, int index) {
        this.seats.put(new Integer(index), entity);
        this.registerChild(entity, index);
    }

    private void registerChild(Entity entity, int index) {
        FormItem body;
        // Without a body the entity stays seated but unregistered, and onItemAdded registers it
        // later.
        if ((body = this.getBody()) != null) {
            body.attachTrack(this.getBody().getName() + "_" + index, index, entity);
            entity.occupant = this;
            entity.state = this.state;
            // Any seat hands steering to the vehicle, but only seat 0 enables control in tick.
            if (entity == Player.current) {
                if (index == 0) {
                    this.primaryActive = true;
                }

                // the player now steers this container instead of itself
                PlayerController.instance.setControlledEntity(this);
                Player.current.mode = 2;
            }

            // Command 10040 carries 2 on seating and 1 on leaving.
            entity.sendCommand(10040, new Integer(2));
        }
    }

    public final void removeChildAt(int index) {
        // -1 is what removeChild passes when the entity is not seated.
        if (index == -1) {
            return;
        }

        Entity entity = null;
        if ((entity = (Entity)this.seats.remove(new Integer(index))) != null) {
            entity.occupant = null;
            entity.state = 0;
            entity.sendCommand(10040, new Integer(1));
        }

        FormItem body;
        if ((body = this.getBody()) != null && index != -1) {
            body.detach(this.getBody().getName() + "_" + index);
        }

        // Restores player control only if the removed child was the player.
        if (entity != null && entity == Player.current) {
            this.primaryActive = false;
            PlayerController.instance.setControlledEntity(Player.current);
            Player.current.mode = 0;
        }

    }

    public final void removeChild(Entity entity) {
        // look up the slot index holding this entity, -1 if none
        int index;
        label26: {
            Enumeration en = this.seats.keys();

            while(true) {
                Integer n;
                if (!en.hasMoreElements()) {
                    index = -1;
                    break;
                }

                // Matches by identity, using the first matching seat found.
                if (entity == this.seats.get(n = (Integer)en.nextElement())) {
                    index = n;
                    break label26;
                }
            }
        }

        this.removeChildAt(index);

    }

    public final void onItemAdded(String layoutInfo) {
        super.onItemAdded(layoutInfo);
        Enumeration en = this.seats.keys();

        while(en.hasMoreElements()) {
            Integer idx;
            Entity e;
            // Registers seats whose occupant was never set, such as those filled before the body
            // existed.
            if ((e = (Entity)this.seats.get(idx = (Integer)en.nextElement())).occupant == null) {
                this.registerChild(e, idx);
            }
        }

    }

    public final void paintEntity(Graphics g, int x, int y) {
        if (Player.current == null || Player.current.getSelectedIndex() != this.getSelectedIndex() || Player.current.getHoverIndex() != this.getHoverIndex()) {
            return;
        }

        super.paintEntity(g, x, y);
    }

    public final boolean setState(int s, boolean i, boolean b) {
        boolean result;
        // Seated entities get the new state, without forward motion, only when the vehicle's own
        // change succeeds.
        if (result = super.setState(s, i, b)) {
            Enumeration en = this.seats.keys();

            while(en.hasMoreElements()) {
                Entity child;
                (child = (Entity)this.seats.get((Integer)en.nextElement())).setState(s, false, false);
            }
        }

        return result;
    }

    public final void clearItems() {
        super.clearItems();
        Enumeration en = this.seats.keys();

        while(en.hasMoreElements()) {
            this.removeChild((Entity)this.seats.get((Integer)en.nextElement()));
        }

    }

    public final void setVisible(boolean v) {
        // Hidden unless the player shares its selected and hover indices, the same test
        // paintEntity uses.
        if (v && Player.current != null && this.selectedIndex == Player.current.getSelectedIndex() && this.hoverIndex == Player.current.getHoverIndex()) {
            super.setVisible(v);
        } else {
            super.setVisible(false);
        }
    }
}
