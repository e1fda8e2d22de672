/*
 * Parses an archive held in memory into a table that maps each entry name to either an Integer
 * offset (type 1) or the entry's raw bytes. It counts names ending in .ldf while parsing. The
 * leading string and int are read and dropped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ResourceArchive {

    public int ldfCount;
    protected Hashtable entries;

    public ResourceArchive(byte[] data) throws IOException {
        DataInputStream input;
        StringUtil.readString(input = new DataInputStream(new ByteArrayInputStream(data)));
        input.readInt();
        // readShort is signed, so a count of 0x8000 or more is negative and no entries are read.
        int count = input.readShort();
        entries = new Hashtable();
        for (int i = 0; i < count; i++) {
            String key;
            if ((key = StringUtil.readString(input)).endsWith(".ldf")) {
                ldfCount++;
            }
            byte type;
            if ((type = input.readByte()) == 1) {
                Integer offset = new Integer(input.readInt());
                // A repeated name keeps the last entry read.
                entries.put(key, offset);
            } else {
                byte[] chunk = new byte[input.readInt()];
                input.readFully(chunk);
                entries.put(key, chunk);
            }
        }
    }

    public final Object get(Object key) {
        return entries.get(key);
    }
}
