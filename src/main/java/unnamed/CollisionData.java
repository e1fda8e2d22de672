package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CollisionData implements Chunk {

    public EdgeRule[] edges;

    public final String getTag() {
        return "EDGE";
    }

    /**
     * Layout is an unsigned rule count, then a format byte. Format 2 uses signed shorts for top
     * and the row extents and an unsigned short height; any other value uses bytes.
     */
    public final void read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int rules = in.readByte() & 255;
        int format = in.readByte();
        this.edges = new EdgeRule[rules];

        for(int i = 0; i < rules; ++i) {
            EdgeRule rule = new EdgeRule();
            // Start coordinates are signed bytes in both formats.
            rule.startFrame = in.readByte();
            rule.endFrame = in.readByte();
            if (format == 2) {
                rule.top = in.readShort();
                rule.height = in.readShort() & '\uffff';
            } else {
                rule.top = in.readByte();
                rule.height = in.readByte() & 255;
            }

            rule.minXs = new int[rule.height];
            rule.maxXs = new int[rule.height];

            for(int j = 0; j < rule.height; ++j) {
                if (format == 2) {
                    rule.minXs[j] = in.readShort();
                    rule.maxXs[j] = in.readShort();
                } else {
                    rule.minXs[j] = in.readByte();
                    rule.maxXs[j] = in.readByte();
                }
            }

            this.edges[i] = rule;
        }

    }
}
