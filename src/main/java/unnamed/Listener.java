package unnamed;

/**
 * Receives events.
 */
public interface Listener {
    /**
     * Called when an event occurs.
     */
    void onEvent(int listenerId, int arg, Object data);
}
