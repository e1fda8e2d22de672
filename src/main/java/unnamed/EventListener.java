/*
 * Callback that receives a named event together with an arbitrary value object.
 */
package unnamed;

public interface EventListener {
    void onEvent(String name, Object value);
}
