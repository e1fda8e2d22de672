/*
 * Keeps a bounded table of per-item counts in static state. tryCall raises an item's count or
 * admits a new item, and once capacity entries exist it evicts the entry with the smallest count.
 * Before an evicted item is dropped, each Entity listening on it gets its body text through
 * setProperty. release drops an item whose listener list exists and holds at most one entry.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class CallCounter {
    /**
     * Also sets the table's initial size when the class loads, so raising it later only changes
     * the admission limit.
     */
    public static int capacity = 100;
    /**
     * Entry count kept by tryCall and release; the full check compares it with capacity.
     */
    private static int size = 0;
    private static Hashtable counts = new Hashtable(capacity);

    public static boolean tryCall(String item, int inc) {
        Integer v;
        if ((v = (Integer)counts.get(item)) != null) {
            // The stored count becomes the larger of inc and the old count plus one: old 5 with
            // inc 3 gives 6, and old 2 with inc 7 gives 7.
            if (v >= inc) {
                inc = v + 1;
            }

            counts.put(item, new Integer(inc));
            return true;
        } else if (size < capacity) {
            counts.put(item, new Integer(inc));
            ++size;
            return true;
        } else {
            // table is full: only admit the item if it beats the smallest count
            Enumeration en = counts.keys();
            // Counts of 1000 or more are never picked as the minimum.
            int min = 1000;

            Integer a;
            String k, minKey = null;
            while(en.hasMoreElements()) {
                if ((a = (Integer)counts.get(k = (String)en.nextElement())) < min) {
                    min = a;
                    minKey = k;
                }
            }

            // Strictly greater, so a count equal to the smallest does not displace it.
            if (inc > min) {
                Vector entities = ResourceCache.getListeners(minKey);

                for(int i = 0; entities != null && i < entities.size(); ++i) {
                    Object c;
                    if ((c = entities.elementAt(i)) instanceof Entity) {
                        Entity e;
                        String s = (e = (Entity)c).getBodyText(minKey);
                        e.setProperty(s);
                    }
                }

                if (size >= capacity) {
                    counts.remove(minKey);
                    --size;
                }

                counts.put(item, new Integer(inc));
                ++size;
                return true;
            } else {
                return false;
            }
        }
    }

    public static void release(String item) {
        Integer v;
        if ((v = (Integer)counts.get(item)) != null) {
            Vector entities;
            // A null listener list keeps the item in the table.
            if ((entities = ResourceCache.getListeners(item)) != null && entities.size() <= 1) {
                counts.remove(item);
                --size;
            }
        }

    }
}
