/*
 * Keeps named byte blobs spread across a fixed number of slot stores. An in-memory table of
 * FileEntry records maps each name to its slot, record id and stamp, and an index record saves
 * that table together with per-slot byte counters. Subclasses supply the storage through the
 * abstract read, write and delete methods. put picks the first slot with room; when none has room,
 * it wipes the slot with the most dead bytes and forgets every entry in it. load rebuilds the
 * table from the index, and save writes it back only after a change has set dirty.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class PersistentCache {
    private byte slotCount;
    /**
     * Largest blob put accepts, and also the byte capacity findSlot allows each slot.
     */
    protected int maxEntrySize;
    protected Hashtable entries;
    protected String[] slotNames;
    private String indexName;
    /**
     * slotUsed counts bytes written to each slot, including replaced ones, while slotLive counts
     * only bytes still referenced; their difference is the dead space findSlotToEvict ranks slots
     * by.
     */
    protected int[] slotUsed;
    protected int[] slotLive;
    /**
     * When true, put deletes a replaced record and takes its length back out of slotUsed; when
     * false the old bytes stay counted as dead.
     */
    private boolean accountOnReplace;
    /**
     * Set by put and cleared by load and save; save does nothing while it is false.
     */
    protected boolean dirty;

    public PersistentCache(byte slotCount, int maxEntrySize, String indexName, boolean accountOnReplace) {
        this.slotCount = slotCount;
        this.maxEntrySize = maxEntrySize;
        this.accountOnReplace = accountOnReplace;
        this.dirty = false;
        this.entries = new Hashtable();
        this.slotNames = new String[slotCount];
        // The index record lives under the base name with "info" appended, apart from every slot
        // store.
        this.indexName = new StringBuffer().append(indexName).append("info").toString();
        this.slotUsed = new int[slotCount];
        this.slotLive = new int[slotCount];
        int digits;
        digits = 0;
        for (int i = 0; i < slotCount; i++) {
            this.slotNames[i] = indexName;
            this.slotUsed[i] = 0;
            this.slotLive[i] = 0;
            String num = new StringBuffer().append("0000").append(i + 1).toString();
            // Zero-pad the slot number to the digit count of the slot total
            digits = String.valueOf(slotCount).length();
            // Keeps the last digits characters: for slotCount 12 and i 0, "00001" becomes "01",
            // and slot 11 becomes "12"; with 5 slots no padding is left.
            num = num.substring(num.length() - digits);
            StringBuffer newSlotName = new StringBuffer();
            newSlotName.append(this.slotNames[i]).append(num);
            this.slotNames[i] = newSlotName.toString();
        }
    }

    /**
     * Removes the index store and every slot store but leaves the in-memory table and counters as
     * they are.
     */
    public final synchronized void deleteAll() {
        StringUtil.deleteStore(this.indexName);
        for (int i = 0; i < this.slotCount; i++) {
            StringUtil.deleteStore(this.slotNames[i]);
        }
    }

    public final synchronized void clearEntries() {
        this.entries.clear();
    }

    /**
     * Returns true only when the stored version differed and every store was wiped. A length
     * header that disagrees with the record also wipes the stores but returns false, and a read
     * error keeps whatever was parsed before it.
     */
    public final synchronized boolean load() {
        FileEntry entry;
        boolean reset;
        reset = false;
        this.entries.clear();
        for (int i = 0; i < slotCount; i++) {
            slotUsed[i] = 0;
            slotLive[i] = 0;
        }

        byte[] buf;
        if ((buf = readRecord(indexName)) != null) {
            // The first four bytes hold the total record length
            if ((int)Packet.readNumber(buf, 0, 4) != buf.length) {
                deleteAll();
            } else {
                ByteArrayInputStream input = new ByteArrayInputStream(buf, 4, buf.length - 4);
                DataInputStream stream = new DataInputStream(input);

                String verStr;
                try {
                    verStr = StringUtil.readUtf(stream);
                    // Index from another app version: all stores are deleted and the table stays
                    // empty.
                    if (!GameConfig.getAppVersion().equals(verStr)) {
                        StringUtil.deleteStore(indexName);
                        for (int i = 0; i < slotCount; i++) {
                            StringUtil.deleteStore(slotNames[i]);
                        }
                        reset = true;
                    } else {
                        for (int i = 0; i < slotCount; i++) {
                            slotUsed[i] = stream.readInt();
                            slotLive[i] = stream.readInt();
                        }

                        int count;
                        // Entries follow the per-slot counters in the order save writes them:
                        // name, slot byte, record id, stamp.
                        for (count = stream.readInt(); count-- > 0;) {
                            entry = new FileEntry();
                            entry.name = StringUtil.readUtf(stream);
                            entry.type = stream.readByte();
                            entry.recordId = stream.readInt();
                            entry.stamp = stream.readInt();
                            entries.put(entry.name, (Object)entry);
                        }
                    }
                } catch (Exception error) {
                } finally {
                    try {
                        stream.close();
                    } catch (Exception error2) {
                    }
                }
            }
        }
        // Cleared even after a wipe, so save stays a no-op until the next put.
        dirty = false;
        return reset;
    }

    /**
     * Writes the version, the per-slot counters and every entry as one index record behind a
     * 4-byte length header.
     */
    public final synchronized void save(boolean force) {
        if (!dirty) {
            return;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);

        try {
            stream.writeUTF(GameConfig.getAppVersion());
            for (int i = 0; i < slotCount; i++) {
                stream.writeInt(slotUsed[i]);
                stream.writeInt(slotLive[i]);
            }

            stream.writeInt(entries.size());
            Enumeration enu = entries.elements();
            while (enu.hasMoreElements()) {
                FileEntry entry = (FileEntry)enu.nextElement();
                stream.writeUTF(entry.name);
                stream.writeByte(entry.type);
                stream.writeInt(entry.recordId);
                stream.writeInt(entry.stamp);
            }

            byte[] buf = output.toByteArray();
            byte[] headerbuf = new byte[buf.length + 4];
            System.arraycopy(buf, 0, headerbuf, 4, buf.length);
            // The length counts the header itself: a 60-byte body gives a 64-byte record holding
            // 64, which load compares with the record length.
            Packet.writeNumber(headerbuf.length, headerbuf, 0, 4);
            writeRecord(indexName, headerbuf);
        } catch (Exception error) {
        } finally {
            try {
                stream.close();
            } catch (Exception error2) {
            }
        }

        // Cleared after the attempt even if a write threw.
        dirty = false;
    }

    /**
     * Stores data under name, replacing any earlier entry; data longer than maxEntrySize is
     * dropped with no change.
     */
    public final synchronized void put(String name, byte[] data, int timestamp) {
        if (data.length > maxEntrySize) {
            return;
        }

        FileEntry entry;
        if ((entry = (FileEntry)entries.get(name)) != null) {
            // On replace, the old entry's length is subtracted.
            byte[] old = readData(slotNames[entry.type], entry.recordId);
            int oldLength = (old == null) ? 0 : old.length;
            slotLive[entry.type] -= oldLength;
            if (accountOnReplace) {
                slotUsed[entry.type] -= oldLength;
                deleteData(slotNames[entry.type], entry.recordId);
            }
        } else {
            entry = new FileEntry();
            entry.name = name;
        }

        // First fit: with maxEntrySize 1000, slotUsed {900, 400} and 300 bytes, slot 0 would reach
        // 1200, so slot 1 is chosen.
        entry.type = findSlot(data.length);
        entry.stamp = timestamp;
        entry.invalidated = false;
        // No slot has room: the evicted slot is emptied in storage and all its entries leave the
        // table, this name's old entry included if it lived there; the entry is re-added below.
        if (entry.type < 0) {
            entry.type = findSlotToEvict();
            deleteRecord(slotNames[entry.type]);
            clearSlot(entry.type);
        }

        slotUsed[entry.type] += data.length;
        slotLive[entry.type] += data.length;
        entry.recordId = writeData(slotNames[entry.type], data);
        // A negative record id means the write failed; the name then leaves the table, so get
        // returns null for it.
        if (entry.recordId >= 0) {
            entries.put(name, (Object)entry);
        } else {
            entries.remove((Object)name);
        }

        dirty = true;
    }

    /**
     * Returns null for an unknown or invalidated name, otherwise whatever readData gives for its
     * slot and record id.
     */
    public final synchronized byte[] get(String name) {
        FileEntry entry;
        byte[] data = null;
        if ((entry = (FileEntry)entries.get(name)) != null && !entry.invalidated) {
            data = readData(slotNames[entry.type], entry.recordId);
        }

        return data;
    }

    /**
     * Copies the names, invalidated ones included, into a new Vector in Hashtable enumeration
     * order.
     */
    public final Vector keys() {
        Vector keys = new Vector();
        Enumeration keyEnum = entries.keys();
        while (keyEnum.hasMoreElements()) {
            keys.addElement((String)keyEnum.nextElement());
        }

        return keys;
    }

    /**
     * An unknown name yields 0, the same as a stored stamp of 0.
     */
    public final int getStamp(String name) {
        FileEntry entry;
        if ((entry = (FileEntry)entries.get(name)) != null) {
            return entry.stamp;
        }
        return 0;
    }

    /**
     * Only flags the entry so get returns null; it stays in the table, in keys() and in the saved
     * index.
     */
    public final void invalidate(String name) {
        FileEntry entry;
        if ((entry = (FileEntry)entries.get(name)) != null) {
            entry.invalidated = true;
        }
    }

    /**
     * Returns -1 when no slot fits; since put rejects anything over maxEntrySize, an empty slot
     * always fits what it accepts.
     */
    protected final byte findSlot(int dataLength) {
        byte index = -1;
        for (int i = 0; i < slotCount; i++) {
            if (slotUsed[i] + dataLength <= maxEntrySize) {
                index = (byte)i;
                break;
            }
        }

        return index;
    }

    /**
     * Keeps the lowest index on ties and falls back to slot 0 when no slot has dead bytes: used
     * {1000, 900} and live {600, 850} give gaps 400 and 50, so slot 0.
     */
    protected final byte findSlotToEvict() {
        byte index = 0;
        int bestDeleted = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotUsed[i] - slotLive[i] > bestDeleted) {
                bestDeleted = slotUsed[i] - slotLive[i];
                index = (byte)i;
            }
        }

        return index;
    }

    /**
     * Builds a new table without the slot's entries and swaps it in, then zeroes the slot's
     * counters; storage is left to the caller.
     */
    protected final void clearSlot(int slot) {
        FileEntry entry;
        Hashtable newEntries = new Hashtable();
        Enumeration entEnum = entries.elements();
        while (entEnum.hasMoreElements()) {
            if ((entry = (FileEntry)entEnum.nextElement()).type != slot) {
                newEntries.put(entry.name, (Object)entry);
            }
        }

        entries = newEntries;
        slotUsed[slot] = 0;
        slotLive[slot] = 0;
    }

    protected abstract byte[] readRecord(String recordName);

    protected abstract void writeRecord(String recordName, byte[] data);

    protected abstract byte[] readData(String recordName, int recordId);

    /**
     * Returns the new record id; put treats a negative id as failure.
     */
    protected abstract int writeData(String recordName, byte[] data);

    protected abstract void deleteData(String recordName, int recordId);

    /**
     * Removes a whole store, where deleteData removes one record by id.
     */
    protected abstract void deleteRecord(String recordName);
}
