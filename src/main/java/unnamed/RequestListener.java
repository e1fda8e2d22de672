package unnamed;

/**
 * Callback of RequestQueue.addCallback: type 110 hands over the data, type 111 reports completion.
 */
public interface RequestListener {
    /**
     * Receives the payload handed over with callback type 110.
     */
    void onData(String url, byte[] data, int arg);

    void onFinished(boolean ok);
}
