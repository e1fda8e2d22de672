package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * UI engine: the input queues, the Graphics being painted and the nodes of a script layer by id.
 */
public final class Engine {
    /**
     * Created when the class loads; every caller shares this one instance.
     */
    private static Engine instance = new Engine();
    private Dispatcher dispatcher = new Dispatcher();
    private Dispatcher secondary = new Dispatcher();
    private Graphics graphics;

    public static Engine getInstance() {
        return instance;
    }

    public final Dispatcher getDispatcher() {
        return this.dispatcher;
    }

    public final Dispatcher getSecondaryDispatcher() {
        return this.secondary;
    }

    public final Graphics getGraphics() {
        return this.graphics;
    }

    /**
     * Set by the canvas before each paint.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
    }

    /**
     * Every touch a scene item saw; nothing in the tree uses it yet.
     */
    public final void handleEvent(TouchEvent touch) {
    }

    /**
     * Runs the item's phase 5 handlers, then takes it out of the layer.
     */
    public final void removeItem(ScriptLayer layer, SceneLayer item) {
        // The handlers run while the item is still in the layer's list.
        layer.prepareItem(item, 5);
        layer.runPhase(5);
        layer.items.removeElement(item);
    }

    public static Node findNode(ScriptLayer layer, int id) {
        // Returns null when no node is stored under the id.
        return (Node) layer.properties.get(new Integer(id));
    }
}
