/*
 * Stand-in for the art the game's server hands out, which can't be had: makes the plainest files of each kind the
 * client reads, from a few numbers. Every picture is a solid colour.
 *
 *   java -cp target/classes:target/test-classes stubs.ArtContent CONTENTDIR
 *
 * writes, under the names the client asks for:
 *   0_0.png  minimap of map 0 (Sprite: "<map>>4>_<map&15>.png"), a plain PNG
 *   1.pip    image sheet (TileSet/ImageSheet "PIP": one palette, one solid frame per colour)
 *   1.ctn    frame table over 1.pip (FrameSource, format 0): cell i shows frame i; animation 0 plays every cell
 *            in turn; the body an entity binds for property 16 = 1
 *   1.ppe    particle file (EffectDefinition) whose particles draw animation 0 of 1.ctn
 *   num.pip  the UI digit sheet (DrawUtil's numbers): white glyphs, then green, then yellow
 */
package stubs;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import unnamed.LzwCompressor;

public class ArtContent {

    /** A w x h PNG (8-bit RGBA) filled with argb. */
    public static byte[] png(int w, int h, int argb) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(rows);
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                z.write(new byte[] { (byte) (argb >> 16), (byte) (argb >> 8), (byte) argb, (byte) (argb >>> 24) });
            }
        }
        z.close();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] { 8, 6, 0, 0, 0 });
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", rows.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return b.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A "PIP" sheet: palette = colours, frame i is w x h of colour i. */
    public static byte[] imageSheet(int w, int h, int[] colours) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("PIP");
        out.writeByte(1);
        out.writeInt(colours.length);
        out.writeInt(0);
        for (int i = 0; i < colours.length; i++) {
            out.writeInt(colours[i]);
        }
        out.writeByte(colours.length);
        for (int i = 0; i < colours.length; i++) {
            byte[] pixels = new byte[w * h];
            java.util.Arrays.fill(pixels, (byte) i);
            frame(out, w, h, pixels);
        }
        return b.toByteArray();
    }

    /** A "PIP" sheet frame of palette indices. */
    private static void frame(DataOutputStream out, int w, int h, byte[] pixels) throws IOException {
        byte[] data = LzwCompressor.compress2(pixels);
        out.writeInt(data.length + 6);
        out.writeInt(0);
        out.write(new byte[] { 1, 0 });
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(0);
        out.write(data);
    }

    /**
     * The UI digit sheet (a "PIP" sheet): frames 0-15 are the glyphs "0123456789+-/()%" drawn by java.awt, w x h each;
     * one palette (clear, colour) per colour, so frame 16 * c + i is glyph i in colour c.
     */
    public static byte[] digitSheet(int w, int h, int[] colours) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("PIP");
        out.writeByte(colours.length);
        for (int i = 0; i < colours.length; i++) {
            out.writeInt(2);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(colours[i]);
        }
        String glyphs = "0123456789+-/()%";
        out.writeByte(glyphs.length());
        for (int i = 0; i < glyphs.length(); i++) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = img.createGraphics();
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, h));
            g.drawString(glyphs.substring(i, i + 1), 0, h - 2);
            byte[] pixels = new byte[w * h];
            for (int p = 0; p < pixels.length; p++) {
                pixels[p] = (byte) (img.getRGB(p % w, p / w) & 1);
            }
            frame(out, w, h, pixels);
        }
        return b.toByteArray();
    }

    /** A format-0 frame table over one sheet: cell i shows its frame i at the origin; animation 0 plays cells 0..cells-1, ticks each. */
    public static byte[] frameTable(String sheet, int cells, int ticks) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeShort(cells);
        for (int i = 0; i < cells; i++) {
            out.writeByte(1);
            out.writeInt(i << 21);
        }
        out.writeByte(1);
        out.writeByte(cells);
        for (int i = 0; i < cells; i++) {
            out.writeInt(i << 24 | ticks);
        }
        out.writeByte(1);
        out.writeUTF(sheet);
        out.writeByte(0);
        return b.toByteArray();
    }

    /**
     * A particle file: count particles start at (x, y) on tick 0, live `life` ticks and fly `speed` pixels a tick
     * at `angle` degrees (LinePath), each drawing animation 0 of the frame table `label`.
     */
    public static byte[] particles(String label, int x, int y, int count, int life, int speed, int angle) throws IOException {
        return particles(label, x, y, count, life, "LinePath", new int[] { speed * 100, 0, 0, angle * 100, 0 });
    }

    /** The same particles on another path (FirePath, HelixPath, SinusoidPath, ...), given its parameters. */
    public static byte[] particles(String label, int x, int y, int count, int life, String pathName, int[] path) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeBytes("PPE");
        out.writeByte(1);
        out.writeUTF(label);
        out.writeByte(1);
        out.writeShort(-1);
        out.writeShort(-1);
        out.writeByte(1);
        int[] spec = { 0, count, 0, 0, 1, x, y, 0, 0, 0, life, 0, count };
        for (int i = 0; i < spec.length; i++) {
            out.writeShort(spec[i]);
        }
        out.writeUTF(pathName);
        out.writeByte(path.length);
        for (int i = 0; i < path.length; i++) {
            out.writeInt(path[i]);
        }
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        Files.write(dir.resolve("0_0.png"), png(40, 40, 0xff336633));
        Files.write(dir.resolve("1.pip"), imageSheet(16, 24, new int[] { 0xffcc3333, 0xff3333cc }));
        Files.write(dir.resolve("1.ctn"), frameTable("1.pip", 2, 5));
        Files.write(dir.resolve("1.ppe"), particles("1.ctn", 88, 110, 4, 12, 2, 90));
        Files.write(dir.resolve("num.pip"), digitSheet(8, 12, new int[] { 0xffffffff, 0xff40ff40, 0xffffff40 }));
    }
}
