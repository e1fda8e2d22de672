/*
 * Carries length-framed packets over a stream connection. The public constructor opens the URL,
 * may write a preamble, and clears the shared outgoing queue. start2 runs the link on a thread
 * that creates two child links: one reads frames into MessageDispatcher, the other drains the
 * static queue to the socket. The children reach the streams, marker bytes and running flag
 * through parent, so close on the parent stops both loops. A frame is a two-byte marker, then a
 * big-endian length that also counts the marker and length bytes, then the payload.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class NetworkLink implements Runnable {

    /**
     * Only the root link opens these streams; child links leave them null.
     */
    private DataInputStream input;
    private DataOutputStream output;
    private StreamConnection connection;

    /**
     * run sets these child links on the root only.
     */
    private NetworkLink reader;
    private NetworkLink writer;

    private boolean running;
    /**
     * The queue is static, so every link shares one outgoing queue; enqueue appends and the writer
     * removes from the head.
     */
    private static Vector queue = new Vector();
    private Thread thread = null;
    /**
     * On reads this adds the declared frame length, and on writes the full frame size, summed
     * across all links.
     */
    public static int bytesTransferred = 0;
    /**
     * When set, queued packets are still finished and counted but not written to the socket.
     */
    public static boolean discardOutput = false;
    /**
     * Written before every outgoing frame. Its 0x41 second byte is the four-byte length form that
     * the reader accepts.
     */
    private byte[] header;
    /**
     * Its length sets how many leading marker bytes of an incoming frame are compared with header,
     * which here is only the first.
     */
    private byte[] prefix;
    private NetworkLink parent;
    private byte mode; // 0=reader, 1=writer

    public NetworkLink(String url) {
        try {
            System.currentTimeMillis();
            System.currentTimeMillis();
            header = new byte[]{0x55, 0x41};
            prefix = new byte[]{0x55};

            // an optional "#<hex>" suffix holds bytes sent right after connecting
            int asset = url.indexOf("#");
            byte[] addr = null;
            if (asset != -1) {
                String aux = url.substring(asset + 1);
                url = url.substring(0, asset);
                // Each byte takes two hex digits; for example "#0aff" gives the bytes 0x0a and
                // 0xff.
                addr = new byte[aux.length() / 2];
                for (int k = 0; k < aux.length(); k += 2) {
                    addr[k / 2] = (byte) Integer.parseInt(aux.substring(k, k + 2), 16);
                }
            }
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            connection = (StreamConnection) Connector.open(url, 3, true);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            running = true;
            // Packets left from an earlier link are dropped, because the queue is static.
            queue.removeAllElements();
            if (addr != null) {
                output.write(addr);
                output.flush();
            }
        } catch (Throwable t) {
            // Any failure is rethrown as it is, without wrapping, so callers see the original
            // IOException.
            throw sneakyThrow(t);
        }
    }

    /**
     * Creates a child link that owns no streams and works only through parent.
     */
    private NetworkLink(NetworkLink network, byte state) {
        System.currentTimeMillis();
        System.currentTimeMillis();
        header = new byte[]{0x55, 0x41};
        prefix = new byte[]{0x55};
        parent = network;
        mode = state;
    }

    public final void run() {
        // On the root, run returns as soon as both children start, so the root's own thread ends
        // at once.
        if (parent == null) {
            reader = new NetworkLink(this, (byte) 0);
            new Thread(reader).start();
            writer = new NetworkLink(this, (byte) 1);
            new Thread(writer).start();
            return;
        }
        if (mode == 0) {
            readLoop();
        } else {
            writeLoop();
        }
    }

    /**
     * Traffic starts only after this call. Each call starts another thread and therefore another
     * reader and writer pair.
     */
    public final void start2() {
        thread = new Thread(this);
        thread.start();
    }

    public static void enqueue(Packet game) {
        queue.addElement(game);
    }

    /**
     * Blocks until target is full and then returns target.length. On end of stream it throws, and
     * the finally block zeroes the unfilled tail first.
     */
    private static int readExact(InputStream stream, byte[] target) throws IOException {
        int pos = 0;
        try {
            while (pos < target.length) {
                int r = stream.read(target, pos, target.length - pos);
                if (r < 0) {
                    throw new IOException("Wrong protocol");
                }
                pos += r;
            }
        } finally {
            for (int k = pos; k < target.length; k++) {
                target[k] = 0;
            }
        }
        return pos;
    }

    // buffers the payload as it arrives rather than sizing it from the header up front
    private static byte[] readPayload(InputStream stream, int size) throws IOException {
        // Chunks hold at most 4096 bytes. For example, a size of 10000 takes at least three reads,
        // and more if reads come back short.
        int chunkSize = Math.min(size, 4096);
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            int r = stream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (r < 0) {
                throw new IOException("Wrong protocol");
            }
            collected.write(chunk, 0, r);
            remaining -= r;
        }
        return collected.toByteArray();
    }

    /**
     * Builds a big-endian value from the first length bytes; for example {0, 0, 1, 2} gives 258.
     */
    private static long bytesToLong(byte[] data, int offset, int length) {
        long result = 0;
        for (int i = 0; i < length; i++) {
            result <<= 8;
            result += data[i + 0] & 0xFF;
        }
        return result;
    }

    public final void close() {
        // Clearing running makes both child loops leave at their next check. Each close has its
        // own catch, so one failure does not skip the others.
        running = false;
        if (input != null) {
            try {
                input.close();
            } catch (IOException _e) {
            }
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException _e) {
            }
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException _e) {
            }

        }
        // The fields are nulled so a later close skips them.
        input = null;
        output = null;
        connection = null;
    }

    private void readLoop() {
        int pollCount = 0;
        while (parent.running) {
            try {
                // while throttled, two short sleeps precede each read
                if (GameCanvas.throttle) {
                    if (pollCount < 2) {
                        pollCount++;
                        try {
                            Thread.sleep(10);
                        } catch (Exception exception) {
                        }
                        continue;
                    }
                    pollCount = 0;
                }
                NetworkLink link = parent;
                Packet game = null;
                int size = 0;
                // This local header hides the field and receives the two marker bytes from the
                // wire.
                byte[] header = new byte[2];
                if (readExact(link.input, header) == header.length) {
                    // Only the first prefix.length bytes are compared with the expected marker;
                    // the switch below checks the second byte.
                    for (int i = 0; i < link.prefix.length; i++) {
                        if (link.header[i] == header[i]) {
                            continue;
                        }
                        throw new IOException("Wrong protocol");
                    }
                    byte[] lengthBytes = null;
                    // 0x41, 0x42 and 0x43 select a 4-, 2- or 1-byte length field, and any other
                    // value ends the reader.
                    switch (header[1]) {
                        case 0x41:
                            lengthBytes = new byte[4];
                            break;
                        case 0x42:
                            lengthBytes = new byte[2];
                            break;
                        case 0x43:
                            lengthBytes = new byte[1];
                            break;
                        default:
                            throw new IOException("Wrong protocol");
                    }
                    if (readExact(link.input, lengthBytes) == lengthBytes.length) {
                        switch (header[1]) {
                            case 0x41:
                                size = (int) bytesToLong(lengthBytes, 0, 4);
                                break;
                            case 0x42:
                                size = (int) (bytesToLong(lengthBytes, 0, 2) & 0xFFFF);
                                break;
                            case 0x43:
                                size = (int) (bytesToLong(lengthBytes, 0, 1) & 0xFF);
                                break;
                        }
                        bytesTransferred += size;
                        // The declared length counts the marker and length bytes, so they are
                        // removed to get the payload size. For example, marker 0x55 0x43 with
                        // length 10 leaves 10 - 3 = 7 payload bytes.
                        size -= header.length + lengthBytes.length;
                        byte[] payload = null;
                        // A size of zero or less gives a Packet whose payload is null.
                        if (size > 0) {
                            payload = readPayload(link.input, size);
                            if (payload.length != size) {
                                throw new IOException("Not enough input");
                            }
                        }
                        game = new Packet(payload);
                    }
                }
                if (game == null) {
                    continue;
                }
                System.currentTimeMillis();
                // Each received packet is handed to MessageDispatcher.
                MessageDispatcher.enqueue(game);
            } catch (Exception e) {
                try {
                    if (parent.running) {
                        NetworkSender.releaseSession();
                        NetworkSender.release();
                        EventSender.scheduleEvent(0, 0, false);
                    }
                } catch (Exception ignored) {
                }
                return;
            }
        }

    }

    private void writeLoop() {
        while (parent.running) {
            try {
                // Sends everything queued before the 50 ms sleep in finally.
                while (queue.size() != 0) {
                    Packet game = (Packet) queue.elementAt(0);
                    queue.removeElementAt(0);
                    NetworkLink link = parent;

                    // finish runs before data is used, and it also runs when output is discarded.
                    game.finish();

                    if (!discardOutput) {
                        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                        DataOutputStream dataOut;
                        (dataOut = new DataOutputStream(byteOut)).write(link.header);
                        // The length covers the header, the four length bytes and the payload. For
                        // example, 10 payload bytes after the two-byte header give 16.
                        dataOut.writeInt(game.data.length + link.header.length + 4);
                        dataOut.write(game.data);
                        dataOut.flush();
                        // The frame is built in memory first, so it reaches the socket in a single
                        // write.
                        link.output.write(byteOut.toByteArray());
                        link.output.flush();
                        dataOut.close();
                    }
                    // This uses the child's own header field, which holds the same two bytes as
                    // the parent's.
                    bytesTransferred += game.data.length + header.length + 4;
                    System.currentTimeMillis();
                }
            } catch (Exception exception) {
                try {
                    if (parent.running) {
                        NetworkSender.releaseSession();
                        NetworkSender.release();
                        EventSender.scheduleEvent(0, 0, false);
                    }
                } catch (Exception ignored) {
                }
                return;
            } finally {
                try {
                    // Runs after every pass, including the failing pass just before return.
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The generic cast is erased at runtime, so a checked Throwable can be thrown from code that
     * does not declare it. The RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
