/*
 * Reads a CACT chunk: an unsigned count, then for each item four bytes taken as a four-character
 * tag and an unsigned byte index, stored in a Hashtable keyed by tag.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class StringIndexChunk implements Chunk {

    private Hashtable index = new Hashtable();

    public final String getTag() {
        return "CACT";
    }

    public final void read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        // Cleared first, so reading again replaces the table instead of merging into it.
        this.index.clear();
        int count = in.readByte() & 255;

        for(int i = 0; i < count; ++i) {
            char[] tag = new char[4];

            for(int j = 0; j < 4; ++j) {
                tag[j] = (char)(in.readByte() & 255);
            }
            int idx = in.readByte() & 255;
            // A repeated tag keeps the later index.
            this.index.put(new String(tag), new Integer(idx));
        }

    }
}
