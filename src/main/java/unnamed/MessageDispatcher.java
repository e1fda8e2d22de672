/*
 * Holds incoming packets in one shared FIFO and drains it on each processQueue call. Type 103
 * passes its second int to Clock.sync. Type 101 goes to RequestQueue.mainTasks. Every other type
 * goes to the midlet, and then to LayerStack unless marked sent; while LayerStack handles it, the
 * packet is exposed as current.
 */
package unnamed;

import java.util.Vector;

public final class MessageDispatcher {
    public static Vector queue = new Vector();
    public static Packet current;

    public static void enqueue(Packet payload) {
        queue.addElement(payload);
    }

    public static void processQueue() {
        // The count is taken before the loop, so packets added while handling wait for the next
        // call.
        int count = queue.size();

        for (int idx = 0; idx < count; idx++) {
            Packet msg = (Packet) queue.elementAt(0);
            queue.removeElementAt(0);

            try {
                Packet msg2 = msg;
                if (msg.type == 103) {
                    // the first int is skipped, the second one is passed on
                    int lag = msg2.readInt();
                    lag = msg2.readInt();
                    Clock.sync(lag);
                } else if (msg2.type == 101) {
                    RequestQueue.mainTasks.addElement(msg2);
                } else {
                    GameMidlet.instance.onEvent(msg2);
                    // current is non-null only during dispatchEvent, and the finally block clears
                    // it even if that call throws.
                    current = msg2;
                    try {
                        if (!msg2.sent) {
                            LayerStack.dispatchEvent(msg2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        current = null;
                    }
                }
            } catch (Exception e) {
                // Each packet gets its own catch, so one failing packet does not stop the rest of
                // the batch.
                e.printStackTrace();
            }
        }
    }
}
