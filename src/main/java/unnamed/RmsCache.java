/*
 * Backs PersistentCache with StringUtil record stores and adds a buffered mode. putBuffered keeps
 * new data on the entry and only updates counters, and saveAll later writes everything out.
 * saveAll first pulls each unbuffered entry into memory, then deletes all stores, repacks each
 * entry into fresh slots and writes the index. dropBuffers discards pending buffers without
 * writing them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

/**
 * Cache backed by StringUtil records, whose index is stored with a type byte of 0.
 */
public final class RmsCache extends PersistentCache {
    public RmsCache(byte slotCount, int maxEntrySize, String indexName, boolean accountOnReplace) {
        super(slotCount, maxEntrySize, indexName, accountOnReplace);
    }

    protected final void deleteData(String recordName, int recordId) {
        StringUtil.deleteRecord2(recordName, recordId);
    }

    protected final void deleteRecord(String recordName) {
        StringUtil.deleteStore(recordName);
    }

    protected final byte[] readData(String recordName, int recordId) {
        return StringUtil.readRecord(recordName, recordId);
    }

    protected final int writeData(String recordName, byte[] data) {
        return StringUtil.appendRecord(recordName, data);
    }

    /**
     * The index is read and written as a tagged record with tag byte 0.
     */
    protected final byte[] readRecord(String recordName) {
        return StringUtil.readTaggedRecord(recordName, (byte)0);
    }

    protected final void writeRecord(String recordName, byte[] data) {
        StringUtil.writeTaggedRecord(recordName, data,(byte)0);
    }

    /**
     * Discards every entry's in-memory copy, including data from putBuffered that saveAll has not
     * yet written; those entries keep their earlier slot and record id.
     */
    public final void dropBuffers() {
        FileEntry entry;
        Enumeration enu = entries.elements();
        while (enu.hasMoreElements()) {
            (entry = (FileEntry)enu.nextElement()).data = null;
        }
    }

    /**
     * Returns at once unless a put or putBuffered has set dirty.
     */
    public final void saveAll() {
        if (!dirty) {
            return;
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);

        try {
            stream.writeInt(entries.size());
            FileEntry entry;
            Enumeration enu = entries.elements();
            // First pass: copy each unbuffered entry's bytes into memory, because every store is
            // deleted below.
            while (enu.hasMoreElements()) {
                entry = (FileEntry)enu.nextElement();
                if (entry.data == null) {
                    entry.data = StringUtil.readRecord(slotNames[entry.type], entry.recordId);
                }
            }
        } catch (Exception error) {
            // a read that throws leaves every record in place
            return;
        } finally {
            try {
                stream.close();
            } catch (Exception error2) {
            }
        }

        output = new ByteArrayOutputStream();
        stream = new DataOutputStream(output);

        try {
            // From here the stores are rebuilt from memory, with counters restarting at zero so
            // slots fill as if new.
            deleteAll();
            for (int i = 0; i < slotUsed.length; i++) {
                slotUsed[i] = 0;
                slotLive[i] = 0;
            }
            stream.writeInt(entries.size());
            FileEntry entry;
            Enumeration enu = entries.elements();
            while (enu.hasMoreElements()) {
                entry = (FileEntry)enu.nextElement();
                // Entries whose bytes could not be read are skipped and keep their old slot and
                // record id in the index.
                if (entry.data == null) {
                    continue;
                }

                entry.type = findSlot(entry.data.length);
                if (entry.type < 0) {
                    entry.type = findSlotToEvict();
                    StringUtil.deleteStore(slotNames[entry.type]);
                    clearSlot(entry.type);
                }

                entry.recordId = StringUtil.appendRecord(slotNames[entry.type], entry.data);
                slotUsed[entry.type] += entry.data.length;
                slotLive[entry.type] += entry.data.length;
                // Each buffer is released right after its own write.
                entry.data = null;
                // An entry whose write failed is dropped from the index; the rest are still written.
                if (entry.recordId < 0) {
                    reportCorruption(entry.name);
                    entries.remove(entry.name);
                }
            }

            // dirty is still set here, so save writes the rebuilt index and clears it.
            save(true);
        } catch (Exception error) {
            try {
                reportCorruption("saveall error");
            } catch (Exception error2) {
            }
        } finally {
            try {
                stream.close();
            } catch (Exception error2) {
            }
        }
    }

    /**
     * Like put but defers the write: data stays on the entry and the replaced value's bytes leave
     * slotLive only, as saveAll rewrites every store anyway.
     */
    public final synchronized void putBuffered(String name, byte[] data, int timestamp) {
        if (data.length > maxEntrySize) {
            return;
        }

        FileEntry entry;
        if ((entry = (FileEntry)entries.get(name)) != null) {
            // Takes the old length from a pending buffer if there is one, otherwise from storage.
            byte[] old = (entry.data != null) ? entry.data : readData(slotNames[entry.type], entry.recordId);
            slotLive[entry.type] -= (old == null) ? 0 : old.length;
        } else {
            entry = new FileEntry();
            entry.name = name;
        }

        entry.type = findSlot(data.length);
        entry.stamp = timestamp;
        entry.invalidated = false;
        entry.data = data;
        // With no room, a slot store is deleted at once even though the new data is only buffered.
        if (entry.type < 0) {
            entry.type = findSlotToEvict();
            StringUtil.deleteStore(slotNames[entry.type]);
            clearSlot(entry.type);
        }

        slotUsed[entry.type] += data.length;
        slotLive[entry.type] += data.length;
        entries.put(name, (Object)entry);
        dirty = true;
    }

    /**
     * Logs the store name and schedules event 999 through EventSender.
     */
    private static void reportCorruption(String rmsName) {
        GameMidlet.log("rms_corrupt " + rmsName);
        EventSender.scheduleEvent(999, 0, false);
    }
}
