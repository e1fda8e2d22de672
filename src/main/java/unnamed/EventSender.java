package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class EventSender {
    /**
     * Event queue
     */
    private static Vector events = new Vector();

    /**
     * Marker value for queue separation
     */
    private static final Byte marker = new Byte((byte)0);

    /**
     * Event listeners: event_id => Vector of listeners
     */
    private static Hashtable listenersById = new Hashtable();

    /**
     * Id whose dispatch should stop
     */
    private static int cancelledId = -1;

    /**
     * Dispatches all events queued before this call. Runs all event listeners
     * registered for each event id.
     */
    public static void dispatchEvents() {
        // Events queued by listeners during this call land after the marker and wait for the next
        // call.
        events.addElement(marker);

        while (true) {
            while(events.size() > 0) {
                int id;
                Object o;
                Vector vector;

                // Compared by identity with the shared marker, so only this Byte object ends a
                // dispatch.
                if ((o = events.elementAt(0)) == marker) {
                    events.removeElementAt(0);
                    return;
                }
                // Entry layout is {id, value, freeOnRun as 1 or 0}.
                int[] entry = (int[]) o;
                id = entry[0];

                if ((vector = (Vector) listenersById.get(new Integer(id))) != null) {
                    //Reset the stop dispatch queue
                    cancelledId = -1;

                    // The count is fixed here, so listeners added during dispatch do not run this
                    // time.
                    int count = vector.size();
                    // Listeners removed during dispatch still run this time.
                    Object[] listeners = new Object[count];
                    vector.copyInto(listeners);
                    for (int i = 0; i < count; i++) {
                        ScriptLayer scriptLayer = (ScriptLayer) listeners[i];
                        if (id == cancelledId) {
                            //Terminate the queue dispatch because a listener decided to stop it
                            cancelledId = -1;
                            break;
                        }
                        if (scriptLayer.script != null) {
                            scriptLayer.script.call(6);
                        }
                    }

                    //Is waiting for this event to finalize
                    // (unless a listener cancelled it: cancelEvent has freed and removed it already)
                    if (entry[2] == 1 && (events.size() == 0 || events.elementAt(0) == o)) {
                        int slot = entry[1];
                        // The slot number is in the low 16 bits of the value. It is freed whether
                        // or not any listener ran.
                        ScriptVm.freeSlot(slot & 0xffff);
                    }
                } else if (entry[2] == 1) {
                    int slot = entry[1];
                    ScriptVm.freeSlot(slot & 0xffff);
                }

                // Guards against listeners having emptied the queue, for example through clearAll.
                if (events.size() > 0 && events.elementAt(0) == o) {
                    events.removeElementAt(0);
                }
            }
            // Reached when the queue empties without meeting the marker, as after clearAll during
            // dispatch.
            return;
        }
    }

    /**
     * Adds an event listener.
     *
     * @param id
     * The event id.
     *
     * @param scriptLayer
     * The event listener.
     */
    public static void addListener(int id, ScriptLayer scriptLayer) {
        Vector vector;

        if((vector = (Vector)listenersById.get(new Integer(id))) == null) {
            vector = new Vector();
            listenersById.put(new Integer(id), vector);
        }
        vector.addElement(scriptLayer);
    }

    /**
     * Adds an event to the queue
     *
     * @param id
     * The event ID
     *
     * @param value
     * The event value
     *
     * @param freeOnRun
     * Flag to free the slot held in the value when the event is finished
     */
    public static void scheduleEvent(int id, int value, boolean freeOnRun) {
        events.addElement(new int[] {id, value, freeOnRun ? 1 : 0});
    }

    /**
     * Stops dispatch of an event id and removes the first queued event with that id
     *
     * @param id
     * The event id
     */
    public static void cancelEvent(int id) {
        //Dispatch queue cancel set to cancel this event id
        cancelledId = id;

        // Skips the marker and removes only the first matching event. Setting cancelledId also stops
        // a dispatch of this id already running.
        for(int i = 0; i < events.size(); i++) {

            Object o;
            int[] entry;
            if ((o = events.elementAt(i)) != marker && (entry = (int[]) o)[0] == id) {

                //Free the slot when the event is removed from the queue
                events.removeElementAt(i);
                if (entry[2] == 1) {
                    int slot = entry[1];
                    ScriptVm.freeSlot(slot & 0xffff);
                }
                return;
            }
        }
    }

    /**
     * Gets the value of the first event in the queue
     *
     * @return The value
     */
    public static int getHeadValue() {
        if (hasHeadEvent()) {
            int[] entry;
            // 0 is returned when the queue is empty or the marker is at its head.
            return (entry = (int[]) events.elementAt(0))[1];
        }
        return 0;
    }

    /**
     * Sets the value of the first event in the queue
     *
     * @param value The value
     */
    public static void setHeadValue(int value) {
        if (hasHeadEvent()) {
            int[] entry;
            //Free the slot held by the old value before replacing it
            if ((entry = (int[]) events.elementAt(0))[2] == 1) {
                int slot = entry[1];
                ScriptVm.freeSlot(slot & 0xffff);
            }
            entry[1] = value;
        }
    }

    /**
     * Has any event in the queue
     *
     * @return The result
     */
    private static boolean hasHeadEvent() {
        return events.size() > 0 && events.elementAt(0) != marker;
    }

    /**
     * Gets the id of the first event in the queue
     *
     * @return The id, or 123456789 when there is none
     */
    public static int getHeadId() {
        if (hasHeadEvent()) {
            int[] entry;
            return (entry = (int[]) events.elementAt(0))[0];
        }
        // 123456789 is returned when no real event is at the head.
        return 123456789;
    }

    /**
     * Removes an event listener from an event id
     *
     * @param id The event id
     * @param scriptLayer The event listener
     */
    public static void removeListener(int id, ScriptLayer scriptLayer) {
        Vector vector;
        if ((vector = (Vector)listenersById.get(new Integer(id))) == null) return;
        int count = vector.size();

        // Searches from the end and removes only the last registration of this layer. Duplicates
        // need one call each.
        for (int i = count - 1; i >= 0; i--) {
            if (vector.elementAt(i) == scriptLayer) {
                vector.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Removes an event listener from all ids
     *
     * @param scriptLayer The event listener
     */
    public static void removeListenerFromAll(ScriptLayer scriptLayer) {
        // Vectors left empty stay in the map.
        Enumeration enumeration = listenersById.keys();
        while (enumeration.hasMoreElements()) {
            int key;
            removeListener(key = ((Integer) enumeration.nextElement()).intValue(), scriptLayer);
        }
    }

    /**
     * Removes all event listeners and all queued events
     */
    public static void clearAll() {
        listenersById.clear();
        events.removeAllElements();
    }
}
