package unnamed;

import java.util.Hashtable;

public final class ResourceLinks {

    public FrameSource owner;

    public ResourceEntry[] slots;

    public EntityForm[] sprites;

    public Hashtable linkMap = new Hashtable();

    /**
     * Installs itself as the track's table as soon as it is created.
     */
    public ResourceLinks(FrameSource track) {
        this.owner = track;
        track.setTable(this);
    }

    /**
     * Unlinks key. A PropertyValue clears the slots its entries filled for this owner's parts and
     * is returned. A EntityForm is cleared from every sprite slot and null is returned, as for an
     * unknown key.
     */
    public final PropertyValue remove(String key) {
        Object old;
        if ((old = this.linkMap.get(key)) == null) {
            return null;
        }

        int count;
        int i;
        if (old instanceof PropertyValue) {
            PropertyValue value = (PropertyValue) old;
            count = value.keys.length;
            String ownerId = this.owner.name;

            for(i = 0; i < count; ++i) {
                int slot;
                if (value.keys[i].equals(ownerId) && (slot = this.owner.indexOfPart(value.ids[i])) >= 0) {
                    this.slots[slot] = null;
                }
            }

            this.linkMap.remove(key);
            return (PropertyValue)old;
        }

        EntityForm other = (EntityForm)old;
        count = this.sprites.length;

        for(i = 0; i < count; ++i) {
            if (this.sprites[i] == other) {
                this.sprites[i] = null;
            }
        }

        this.linkMap.remove(key);
        return null;
    }
}
