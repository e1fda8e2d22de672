/*
 * Packs messages as a two-byte big-endian type followed by typed fields, in a DataOutputStream
 * layout. One constructor builds an outgoing packet, optionally writing a fresh request id after
 * the type; finish then turns the written stream into data. The other constructor wraps received
 * bytes and reads fields in order through a cursor that starts after the type. Array fields carry
 * a count prefix that the read and write methods use in matching widths. openConnection opens an
 * HTTP connection, optionally through a fixed proxy.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Packet {
    public short type;

    public byte[] data;

    /**
     * The read cursor into data. Every read advances it, so fields must be read in the order they
     * were written.
     */
    private int readPos;

    /**
     * The writer fields are non-null only while building. finish sets them to null, so any write
     * after that throws.
     */
    private ByteArrayOutputStream buffer = null;

    private DataOutputStream writer = null;

    /**
     * Stays -1 unless allocated. When allocated, it sits right after the type as a four-byte int.
     */
    public int requestId = -1;

    /**
     * When set, MessageDispatcher skips LayerStack dispatch for this packet.
     */
    public boolean sent;

    public boolean reply;

    private static final IdGenerator idGenerator = new IdGenerator();

    public Packet(int type) {
        this(type, false);
    }

    public Packet(int type, boolean allocateId) {
        this.type = (short)type;
        try {
            this.buffer = new ByteArrayOutputStream();
            this.writer = new DataOutputStream(this.buffer);
            this.writer.writeShort(type);
            if (allocateId) {
                this.requestId = idGenerator.next();
                this.writer.writeInt(this.requestId);
            }
        } catch (IOException ex) {
        }
    }

    public Packet(byte[] bytes) {
        this.data = bytes;
        // The first two bytes are read as an unsigned big-endian number and narrowed, so the type
        // keeps its sign as a short.
        this.type = (short)(int)readNumber(this.data, 0, 2);
        this.readPos = 2;
    }

    public void resetRead() {
        // Rewinds to just after the type. An allocated request id is not skipped, so it is read as
        // the first field.
        this.readPos = 2;
    }

    /**
     * A second call returns at once because buffer is already null.
     */
    public void finish() {
        if (this.buffer == null)
            return;
        try {
            this.writer.flush();
            this.data = this.buffer.toByteArray();
        } catch (Exception ex) {
        } finally {
            try {
                this.writer.close();
            } catch (Exception ex2) {
                ;
            }
        }
        this.buffer = null;
        this.writer = null;
        // Writes the type back into bytes 0 and 1 of data.
        writeNumber(this.type, this.data, 0, 2);
    }

    public boolean readBoolean() {
        byte a = this.data[this.readPos++];
        // Only a byte of exactly 1 is true, so any other non-zero byte reads as false.
        if (a == 1)
            return true;
        return false;
    }

    public byte readByte() {
        return this.data[this.readPos++];
    }

    public int readUnsignedByte() {
        return this.data[this.readPos++] & 0xFF;
    }

    public short readShort() {
        this.readPos += 2;
        // The cursor moves first, then the two bytes just passed are read and sign-extended: 0xFF
        // 0xFE gives -2.
        return (short)(int)readNumber(this.data, this.readPos - 2, 2);
    }

    public int readUnsignedShort() {
        // The mask removes the sign: 0xFF 0xFE gives 65534.
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        this.readPos += 4;
        return (int)readNumber(this.data, this.readPos - 4, 4);
    }

    public String readString() {
        DataInputStream reader = null;
        String ret = "";
        try {
            // high bit clear: UTF string; set: 15-bit byte length followed by UTF-16 chars
            if ((this.data[this.readPos] & 0x80) == 0) {
                reader = new DataInputStream(new ByteArrayInputStream(this.data, this.readPos, this.data.length - this.readPos));
                // The cursor skips the two-byte length plus that many bytes, the same span that
                // writeUTF in writeString produces.
                this.readPos = (int)(this.readPos + (readNumber(this.data, this.readPos, 2) + 2L));
                ret = StringUtil.readUtf(reader);
            } else {
                int len = (int)(readNumber(this.data, this.readPos, 2) & 0x7FFFL);
                this.readPos += 2;
                // len counts bytes, so 6 gives three chars. An odd last byte is left unconsumed.
                char[] buf = new char[len / 2];
                for (int i = 0; i < buf.length; i++) {
                    buf[i] = (char)((this.data[this.readPos] & 0xFF) << 8 | this.data[this.readPos + 1] & 0xFF);
                    this.readPos += 2;
                }
                ret = new String(buf);
            }
        } catch (Exception ex) {
            // On any error, the method returns whatever ret held, which is the empty string unless
            // reading had finished.
            ex.printStackTrace();
        } finally {
            try {
                // reader stays null in the UTF-16 branch, and the exception this close raises is
                // swallowed.
                reader.close();
            } catch (Exception ex2) {
                ;
            }
        }
        return ret;
    }

    public boolean[] readBooleanArray() {
        // Boolean, short, int and string arrays use a two-byte count. Only byte arrays use four
        // bytes, as in the write methods.
        int n = (int)readNumber(this.data, this.readPos, 2);
        this.readPos += 2;
        boolean[] array = new boolean[n];
        for (int i = 0; i < n; i++)
            array[i] = readBoolean();
        return array;
    }

    public byte[] readByteArray() {
        int n = (int)readNumber(this.data, this.readPos, 4);
        this.readPos += 4;
        byte[] array = new byte[n];
        for (int i = 0; i < n; i++)
            array[i] = readByte();
        return array;
    }

    public byte[] readBytes(int sizeBytes) {
        // sizeBytes sets the width of the count prefix, so 1 allows counts up to 255.
        int n = (int)readNumber(this.data, this.readPos, sizeBytes);
        this.readPos += sizeBytes;
        byte[] array = new byte[n];
        for (int i = 0; i < n; i++)
            array[i] = readByte();
        return array;
    }

    public short[] readShortArray() {
        int n = (int)readNumber(this.data, this.readPos, 2);
        this.readPos += 2;
        short[] array = new short[n];
        for (int i = 0; i < n; i++)
            array[i] = readShort();
        return array;
    }

    public int[] readIntArray() {
        int n = (int)readNumber(this.data, this.readPos, 2);
        this.readPos += 2;
        int[] array = new int[n];
        for (int i = 0; i < n; i++)
            array[i] = readInt();
        return array;
    }

    public String[] readStringArray() {
        int n = (int)readNumber(this.data, this.readPos, 2);
        this.readPos += 2;
        String[] array = new String[n];
        for (int i = 0; i < n; i++)
            array[i] = readString();
        return array;
    }

    public void writeBoolean(boolean a) throws IOException {
        this.writer.writeBoolean(a);
    }

    public void writeByte(byte a) throws IOException {
        this.writer.writeByte(a);
    }

    public void writeShort(short a) throws IOException {
        this.writer.writeShort(a);
    }

    public void writeInt(int a) throws IOException {
        this.writer.writeInt(a);
    }

    public void writeString(String s) throws IOException {
        // null is written as an empty string.
        this.writer.writeUTF((s == null) ? "" : s);
    }

    public void writeBooleanArray(boolean[] array) throws IOException {
        this.writer.writeShort(array.length);
        for (int i = 0; i < array.length; i++)
            this.writer.writeBoolean(array[i]);
    }

    public void writeByteArray(byte[] array) throws IOException {
        this.writer.writeInt(array.length);
        for (int i = 0; i < array.length; i++)
            this.writer.writeByte(array[i]);
    }

    public void writeShortArray(short[] array) throws IOException {
        this.writer.writeShort(array.length);
        for (int i = 0; i < array.length; i++)
            this.writer.writeShort(array[i]);
    }

    public void writeIntArray(int[] array) throws IOException {
        this.writer.writeShort(array.length);
        for (int i = 0; i < array.length; i++)
            this.writer.writeInt(array[i]);
    }

    public void writeStringArray(String[] array) throws IOException {
        this.writer.writeShort(array.length);
        // The elements are written without the null check that writeString applies.
        for (int i = 0; i < array.length; i++)
            this.writer.writeUTF(array[i]);
    }

    public static long readNumber(byte[] buffer, int offset, int bytes) {
        long result = 0L;
        // The bytes are read big-endian and unsigned: 0x01 0x02 gives 258. Up to eight bytes fit
        // in the long.
        for (int i = 0; i < bytes; i++)
            result = result << 8L | (buffer[offset + i] & 0xFF);
        return result;
    }

    public static void writeNumber(int value, byte[] buffer, int offset, int bytes) {
        // Writes the low bytes of value big-endian into buffer[0] through buffer[bytes-1]: 258
        // with bytes 2 gives 0x01 0x02.
        for (int i = bytes - 1; i >= 0; i--) {
            buffer[0 + i] = (byte)value;
            value >>= 8;
        }
    }

    public static HttpConnection openConnection(String url, boolean proxy) throws IOException {
        String proxyUrl = null;
        if (proxy)
            proxyUrl = "10.0.0.172:80";
        String realUrl = url, host = null;
        // through the proxy, the original host is passed in the X-Online-Host header
        if (proxyUrl != null) {
            int index = url.indexOf('/', "http://".length());
            if (index >= 0) {
                realUrl = url.substring(0, "http://".length()) + proxyUrl + url.substring(index);
                host = url.substring("http://".length(), index);
            }
        }
        HttpConnection conn = (HttpConnection)Connector.open(realUrl);
        if (host != null)
            conn.setRequestProperty("X-Online-Host", host);
        return conn;
    }
}
