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
     * Layout is an unsigned rule count, then a format byte. Format 2 uses signed shorts for span
     * and points and an unsigned short point count; any other value uses bytes.
     */
    public final void read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int rules = in.readByte() & 255;
        int format = in.readByte();
        this.edges = new EdgeRule[rules];

        for(int i = 0; i < rules; ++i) {
            EdgeRule rule = new EdgeRule();
            // Start coordinates are signed bytes in both formats.
            rule.startX = in.readByte();
            rule.startY = in.readByte();
            if (format == 2) {
                rule.spanX = in.readShort();
                rule.pointCount = in.readShort() & '\uffff';
            } else {
                rule.spanX = in.readByte();
                rule.pointCount = in.readByte() & 255;
            }

            rule.xs = new int[rule.pointCount];
            rule.ys = new int[rule.pointCount];

            for(int j = 0; j < rule.pointCount; ++j) {
                if (format == 2) {
                    rule.xs[j] = in.readShort();
                    rule.ys[j] = in.readShort();
                } else {
                    rule.xs[j] = in.readByte();
                    rule.ys[j] = in.readByte();
                }
            }

            this.edges[i] = rule;
        }

    }
}
