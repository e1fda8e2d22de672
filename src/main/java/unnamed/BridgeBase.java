/*
 * Turns native calls from script code into engine calls. A script passes a native id and an int
 * array, and dispatch picks one case by id. Each case turns argument handles into objects through
 * resolveRef, calls one engine service (the layer stack, events, network and packets, record
 * stores, request queue, UI nodes, drawing, keys, timers, text or panels), and gives its result
 * back as an int. Objects go back as new handles from storeObject, booleans as 1 or 0, and other
 * ints as they are. The static vars table is filled by the host through put and read by GET_VAR,
 * and every VM instance sees the same table. The UI node natives register each new node in the
 * owning layer's properties map, so a node must be created before any native that finds it by id.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the script VMs: named values set by the host, and the base natives (ids below 20480).
 */
public abstract class BridgeBase extends ScriptVm {
    // VM and memory
    public static final short COPY_REF = 1;
    /**
     * For COPY_REF_PINNED, args[1] of exactly 1 pins the copy; 0, 2 or any other value passes
     * false, the same 1-means-true rule every flag argument in dispatch follows.
     */
    public static final short COPY_REF_PINNED = 2;
    public static final short LENGTH_OF = 3;
    /**
     * GET_VAR resolves args[0] to the key object and looks it up in vars; the value found, or null
     * for a name never put, gets a fresh handle from storeObject.
     */
    public static final short GET_VAR = 4;
    // Layers and modules
    public static final short REQUEST_OBJECT = 100;
    public static final short TAKE_OBJECT = 101;
    public static final short LOAD = 102;
    public static final short REMOVE = 103;
    public static final short BRING_TO_FRONT = 104;
    public static final short DISPOSE_DOWN_TO = 105;
    public static final short DISPOSE_ENTRY = 106;
    public static final short DISPOSE_BY_NAME = 107;
    public static final short IS_LOADED = 108;
    public static final short GET_ENTRY = 109;
    public static final short GET_TOP_ACTIVE = 110;
    public static final short SET_CURRENT_SCOPE = 111;
    public static final short STORE_DATA = 112;
    public static final short NEXT_ID = 113;
    public static final short RESET = 114;
    public static final short SET_PAUSED = 115;
    public static final short SET_VISIBLE = 116;
    public static final short SET_PLAYING = 117;
    public static final short SET_ATTACHED = 118;
    public static final short NOTIFY_LAYER = 119;
    // Events
    public static final short ADD_LISTENER = 200;
    public static final short REMOVE_LISTENER = 201;
    public static final short REMOVE_LISTENER_FROM_ALL = 202;
    public static final short SCHEDULE_EVENT = 203;
    public static final short CANCEL_EVENT = 204;
    public static final short GET_HEAD_ID = 205;
    public static final short GET_HEAD_VALUE = 206;
    public static final short SET_HEAD_VALUE = 207;
    public static final short CLEAR_EVENTS = 208;
    // Network
    public static final short NET_NEW = 300;
    public static final short NET_START = 301;
    public static final short NET_RESPONSE = 302;
    public static final short NET_SEND = 303;
    public static final short NET_RELEASE = 304;
    public static final short MSG_NEW = 305;
    public static final short MSG_FROM_BYTES = 306;
    public static final short MSG_CURRENT = 307;
    public static final short MSG_CONSUME = 308;
    public static final short MSG_READ_BOOLEAN = 310;
    public static final short MSG_READ_BYTE = 311;
    public static final short MSG_READ_UBYTE = 312;
    public static final short MSG_READ_SHORT = 313;
    public static final short MSG_READ_USHORT = 314;
    public static final short MSG_READ_INT = 315;
    public static final short MSG_READ_STRING = 316;
    public static final short MSG_READ_BOOLEANS = 317;
    public static final short MSG_READ_BYTES = 318;
    public static final short MSG_READ_RAW = 319;
    public static final short MSG_READ_SHORTS = 320;
    public static final short MSG_READ_INTS = 321;
    public static final short MSG_READ_STRINGS = 322;
    public static final short MSG_WRITE_BOOLEAN = 330;
    public static final short MSG_WRITE_BYTE = 331;
    public static final short MSG_WRITE_SHORT = 332;
    public static final short MSG_WRITE_INT = 333;
    public static final short MSG_WRITE_STRING = 334;
    public static final short MSG_WRITE_BOOLEANS = 335;
    public static final short MSG_WRITE_BYTES = 336;
    public static final short MSG_WRITE_SHORTS = 337;
    public static final short MSG_WRITE_INTS = 338;
    public static final short MSG_WRITE_STRINGS = 339;
    // Storage
    public static final short RMS_APPEND = 400;
    public static final short RMS_DELETE_RECORD = 401;
    public static final short RMS_DELETE_STORE = 402;
    public static final short RMS_READ_STORE = 403;
    public static final short RMS_WRITE_STORE = 404;
    public static final short FILE_READ = 405;
    // Resources
    public static final short RQ_ADD_REQUEST = 500;
    public static final short RQ_IS_COMPLETE = 501;
    public static final short RQ_GET_URL = 502;
    public static final short RQ_TAKE_RESULT = 503;
    public static final short EFFECT_REQUEST_LOAD = 504;
    public static final short EFFECT_CREATE_PLAYER = 505;
    public static final short RESOURCE_LOAD = 506;
    // UI nodes
    public static final short NEW_WINDOW = 600;
    public static final short NEW_CONTAINER = 601;
    public static final short NEW_PROGRESS_BAR = 602;
    public static final short NEW_RADIO_BUTTON = 603;
    public static final short NEW_TEXT_INPUT = 604;
    public static final short TEXT_INPUT_SHOW = 605;
    public static final short TEXT_INPUT_SET_MAX_LENGTH = 606;
    public static final short TEXT_INPUT_GET_TEXT = 607;
    public static final short NEW_WRAPPED_TEXT = 608;
    public static final short SET_BORDER_LAYOUT = 609;
    public static final short SET_GRID_LAYOUT = 610;
    public static final short SET_LINEAR_LAYOUT = 611;
    public static final short PLACE_NODE = 612;
    public static final short SET_SHOWN = 613;
    public static final short SET_DIRTY = 614;
    public static final short NEW_MARQUEE = 615;
    public static final short FOCUS_NODE = 616;
    public static final short SET_GRID_CELL = 617;
    public static final short WRAPPED_TEXT_SET_TEXT = 618;
    public static final short WRAPPED_TEXT_REFRESH = 619;
    // Drawing
    public static final short GET_GRAPHICS = 700;
    public static final short DRAW_BEVEL_FRAME = 701;
    public static final short DRAW_BORDER_LINES = 702;
    public static final short DRAW_CORNER_TILES = 703;
    public static final short DRAW_OUTLINED_TEXT = 704;
    public static final short TILESET_DRAW = 705;
    public static final short SHEET_SET_BRIGHTNESS = 706;
    public static final short SHEET_SET_DARKNESS = 707;
    public static final short SHEET_SET_MASK = 708;
    public static final short SHEET_RESET_EFFECT = 709;
    public static final short SET_DIGIT_SHEET = 710;
    // Input
    public static final short CHECK_KEY = 800;
    public static final short CHECK_ANY_KEY = 801;
    public static final short ANY_KEY_HELD = 802;
    public static final short CLEAR_KEYS = 803;
    // Time
    public static final short TIMER_CREATE = 900;
    public static final short TIMER_CANCEL = 901;
    public static final short TIMER_RESET = 902;
    public static final short TIMER_CLEAR_ALL = 903;
    public static final short TIMER_SECONDS = 904;
    public static final short TIMER_MILLIS = 905;
    // Text and maths
    public static final short SPLIT_LINES = 1000;
    public static final short MAX_WIDTH = 1001;
    public static final short IS_NUMERIC = 1003;
    public static final short RANDOM_INT = 1004;
    // Entity scripting
    public static final short PANEL_SET_PARAMS = 1100;
    public static final short PANEL_ADD_ITEM = 1101;
    public static final short PANEL_ADD_SIMPLE_ITEM = 1102;
    public static final short PANEL_ADD_TEXT_ITEM = 1103;
    public static final short PANEL_REMOVE_ITEM_BY_NAME = 1104;
    public static final short PANEL_CLEAR_ITEMS2 = 1105;
    public static final short PANEL_FIND_ITEM = 1106;
    public static final short FORM_UPDATE_ITEM = 1107;
    public static final short PARTICLE_PLAY = 1108;
    public static final short REGISTER_ITEM = 1109;
    public static final short REGISTER_ITEM_WITH_ACTION = 1110;
    public static final short SET_ITEM = 1111;
    public static final short BEGIN_PATH = 1112;
    public static final short END_PATH = 1113;
    public static final short APPLY_TEXT = 1114;
    public static final short GET_LOCATION = 1115;
    // Debug overlay and exit
    public static final short SET_DEBUG = 1200;
    public static final short SET_DEBUG_TEXT = 1201;
    public static final short SHUTDOWN = 1202;

    /**
     * Named values for scripts, by name
     */
    private static Hashtable vars = new Hashtable();

    /**
     * The owner is kept by ScriptVm; most natives below cast it to ScriptLayer, so a VM built with
     * any other owner fails on those natives.
     */
    protected BridgeBase(Object owner) {
        super(owner);
    }

    /**
     * The table is static, so a value put here is seen by every VM. A second put under the same
     * name replaces the first. Hashtable rejects a null name or value with NullPointerException.
     */
    public static void put(String name, Object value) {
        vars.put(name, value);
    }

    /**
     * Base natives; an unknown id gives 0, as a failed native does in execute.
     */
    protected int dispatch(short id, int[] args) {
        // Only IOException is caught. It jumps to the final return 0, so a failed read or store
        // looks to the script like a plain 0 result. Any other exception, such as a bad cast or a
        // too-short args array, leaves dispatch.
        try {
            switch (id) {
                case COPY_REF:
                    return this.copyRef(args[0]);
                case COPY_REF_PINNED:
                    // args[1] == 1 is the pin flag; args[0] is the handle being copied.
                    return this.copyRefPinned(args[0], args[1] == 1);
                case LENGTH_OF:
                    // The handle is resolved first, and lengthOf measures the object it names.
                    return this.lengthOf(this.resolveRef(args[0]));
                case GET_VAR:
                    // The key is whatever object args[0] resolves to, usually a String, because
                    // put stores values under String names.
                    return storeObject(vars.get(this.resolveRef(args[0])));
                case REQUEST_OBJECT:
                    // requestObject returns an int, which goes back to the script as is, with no
                    // handle made.
                    return LayerStack.requestObject((String) this.resolveRef(args[0]), this.resolveRef(args[1]));
                case TAKE_OBJECT:
                    return storeObject(LayerStack.takeObject((String) this.resolveRef(args[0])));
                case LOAD:
                    // args[1] is narrowed to byte, so only its low 8 bits reach load; for example
                    // 257 arrives as 1 and 255 as -1.
                    return LayerStack.load((String) this.resolveRef(args[0]), (byte) args[1]);
                case REMOVE:
                    LayerStack.remove((String) this.resolveRef(args[0]));
                    break;
                case BRING_TO_FRONT:
                    LayerStack.bringToFront((String) this.resolveRef(args[0]));
                    break;
                case DISPOSE_DOWN_TO:
                    // The calling VM's own layer is passed along with args[0], so the stack is
                    // disposed relative to that layer.
                    LayerStack.disposeDownTo((ScriptLayer) this.owner, args[0]);
                    break;
                case DISPOSE_ENTRY:
                    LayerStack.disposeEntry(args[0]);
                    break;
                case DISPOSE_BY_NAME:
                    LayerStack.disposeByName((String) this.resolveRef(args[0]));
                    break;
                case IS_LOADED:
                    // A loaded name gives 1 and anything else gives 0.
                    return LayerStack.isLoaded((String) this.resolveRef(args[0])) ? 1 : 0;
                case GET_ENTRY:
                    return storeObject(LayerStack.getEntry(args[0]));
                case GET_TOP_ACTIVE:
                    return storeObject(LayerStack.getTopActive());
                case SET_CURRENT_SCOPE:
                    LayerStack.setCurrentScope((String) this.resolveRef(args[0]));
                    break;
                case STORE_DATA:
                    LayerStack.storeData((String) this.resolveRef(args[0]), (byte[]) this.resolveRef(args[1]));
                    break;
                case NEXT_ID:
                    // The new id comes straight from LayerStack as an int.
                    return LayerStack.nextId();
                case RESET:
                    LayerStack.reset();
                    break;
                case SET_PAUSED:
                    // layer(args[0]) picks the target, so {0, 1} pauses this VM's own layer and
                    // {h, 0} unpauses the layer under handle h.
                    this.layer(args[0]).setPaused(args[1] == 1);
                    break;
                case SET_VISIBLE:
                    this.layer(args[0]).setVisible(args[1] == 1);
                    break;
                case SET_PLAYING:
                    this.layer(args[0]).setPlaying(args[1] == 1);
                    break;
                case SET_ATTACHED:
                    this.layer(args[0]).setAttached(args[1] == 1);
                    break;
                case NOTIFY_LAYER:
                    // The layer is named by a string; args[1] goes as an int and args[2] as the
                    // resolved object.
                    ScriptLayer.notifyLayer((String) this.resolveRef(args[0]), args[1], this.resolveRef(args[2]));
                    break;
                case ADD_LISTENER:
                    EventSender.addListener(args[0], (ScriptLayer) this.owner);
                    break;
                case REMOVE_LISTENER:
                    EventSender.removeListener(args[0], (ScriptLayer) this.owner);
                    break;
                case REMOVE_LISTENER_FROM_ALL:
                    EventSender.removeListenerFromAll((ScriptLayer) this.owner);
                    break;
                case SCHEDULE_EVENT:
                    // args[2] of 1 passes true as the third argument; args[0] and args[1] go
                    // through unchanged.
                    EventSender.scheduleEvent(args[0], args[1], args[2] == 1);
                    break;
                case CANCEL_EVENT:
                    EventSender.cancelEvent(args[0]);
                    break;
                case GET_HEAD_ID:
                    // The head id and head value are ints and go back directly.
                    return EventSender.getHeadId();
                case GET_HEAD_VALUE:
                    return EventSender.getHeadValue();
                case SET_HEAD_VALUE:
                    EventSender.setHeadValue(args[0]);
                    break;
                case CLEAR_EVENTS:
                    EventSender.clearAll();
                    break;
                case NET_NEW: {
                    // headers: a String[] of name, value pairs, or none
                    NetworkSender sender = new NetworkSender((String) this.resolveRef(args[0]), args[1], this, args[2] == 1);
                    String[] headers = (String[]) this.resolveRef(args[3]);
                    // Pairs are read two at a time, so ["A","1","B","2"] puts A to 1 at i = 0 and
                    // B to 2 at i = 2. The array length must be even, or headers[i + 1] runs past
                    // the end. A null array skips the loop.
                    for (int i = 0; headers != null && i < headers.length; i += 2) {
                        // The header list is made only when the first pair arrives, so a null or
                        // empty array leaves headers null.
                        if (sender.headers == null) {
                            sender.headers = new EntryList();
                        }
                        sender.headers.put(headers[i], headers[i + 1]);
                    }
                    // The body is whatever args[4] resolves to and is set after the headers,
                    // before the handle goes back.
                    sender.body = (byte[]) this.resolveRef(args[4]);
                    return storeObject(sender);
                }
                case NET_START:
                    // With a1 set the script waits here until the sender's resumeWith gives 1 or 0.
                    new Thread((NetworkSender) this.resolveRef(args[0])).start();
                    if (args[1] == 1) {
                        this.requestStop();
                    }
                    break;
                case NET_RESPONSE:
                    // response is read at once, with no wait, so a script that did not wait on
                    // NET_START may see the field before the thread has set it.
                    return storeObject(((NetworkSender) this.resolveRef(args[0])).response);
                case NET_SEND:
                    // sendRequest takes a Packet handle and returns an int that passes straight
                    // back.
                    return NetworkSender.sendRequest((Packet) this.resolveRef(args[0]));
                case NET_RELEASE:
                    NetworkSender.release();
                    break;
                case MSG_NEW:
                    // args[1] == 1 becomes the boolean second argument of the new packet.
                    return storeObject(new Packet(args[0], args[1] == 1));
                case MSG_FROM_BYTES:
                    return storeObject(new Packet((byte[]) this.resolveRef(args[0])));
                case MSG_CURRENT:
                    // The current dispatcher message gets a new handle, so MSG_READ and MSG_WRITE
                    // natives can act on it.
                    return storeObject(MessageDispatcher.current);
                case MSG_CONSUME:
                    // Sets sent on the current message directly, with no handle involved.
                    MessageDispatcher.current.sent = true;
                    break;
                case MSG_READ_BOOLEAN:
                    // Numeric reads pass their value back directly, boolean reads pass 1 or 0, and
                    // string or array reads pass a handle.
                    return ((Packet) this.resolveRef(args[0])).readBoolean() ? 1 : 0;
                case MSG_READ_BYTE:
                    return ((Packet) this.resolveRef(args[0])).readByte();
                case MSG_READ_UBYTE:
                    return ((Packet) this.resolveRef(args[0])).readUnsignedByte();
                case MSG_READ_SHORT:
                    return ((Packet) this.resolveRef(args[0])).readShort();
                case MSG_READ_USHORT:
                    return ((Packet) this.resolveRef(args[0])).readUnsignedShort();
                case MSG_READ_INT:
                    return ((Packet) this.resolveRef(args[0])).readInt();
                case MSG_READ_STRING:
                    return storeObject(((Packet) this.resolveRef(args[0])).readString());
                case MSG_READ_BOOLEANS:
                    return storeObject(((Packet) this.resolveRef(args[0])).readBooleanArray());
                case MSG_READ_BYTES:
                    return storeObject(((Packet) this.resolveRef(args[0])).readByteArray());
                case MSG_READ_RAW:
                    // args[1] is the count handed to readBytes; the bytes come back as a handle.
                    return storeObject(((Packet) this.resolveRef(args[0])).readBytes(args[1]));
                case MSG_READ_SHORTS:
                    return storeObject(((Packet) this.resolveRef(args[0])).readShortArray());
                case MSG_READ_INTS:
                    return storeObject(((Packet) this.resolveRef(args[0])).readIntArray());
                case MSG_READ_STRINGS:
                    return storeObject(((Packet) this.resolveRef(args[0])).readStringArray());
                case MSG_WRITE_BOOLEAN:
                    ((Packet) this.resolveRef(args[0])).writeBoolean(args[1] == 1);
                    break;
                case MSG_WRITE_BYTE:
                    ((Packet) this.resolveRef(args[0])).writeByte((byte) args[1]);
                    break;
                case MSG_WRITE_SHORT:
                    ((Packet) this.resolveRef(args[0])).writeShort((short) args[1]);
                    break;
                case MSG_WRITE_INT:
                    ((Packet) this.resolveRef(args[0])).writeInt(args[1]);
                    break;
                case MSG_WRITE_STRING:
                    ((Packet) this.resolveRef(args[0])).writeString((String) this.resolveRef(args[1]));
                    break;
                case MSG_WRITE_BOOLEANS:
                    ((Packet) this.resolveRef(args[0])).writeBooleanArray((boolean[]) this.resolveRef(args[1]));
                    break;
                case MSG_WRITE_BYTES:
                    ((Packet) this.resolveRef(args[0])).writeByteArray((byte[]) this.resolveRef(args[1]));
                    break;
                case MSG_WRITE_SHORTS:
                    ((Packet) this.resolveRef(args[0])).writeShortArray((short[]) this.resolveRef(args[1]));
                    break;
                case MSG_WRITE_INTS:
                    ((Packet) this.resolveRef(args[0])).writeIntArray((int[]) this.resolveRef(args[1]));
                    break;
                case MSG_WRITE_STRINGS:
                    ((Packet) this.resolveRef(args[0])).writeStringArray((String[]) this.resolveRef(args[1]));
                    break;
                case RMS_APPEND:
                    // appendRecord's int result goes back to the script directly.
                    return StringUtil.appendRecord((String) this.resolveRef(args[0]), (byte[]) this.resolveRef(args[1]));
                case RMS_DELETE_RECORD:
                    // args[1] is the record number; a true result gives 1.
                    return StringUtil.deleteRecord2((String) this.resolveRef(args[0]), args[1]) ? 1 : 0;
                case RMS_DELETE_STORE:
                    StringUtil.deleteStore((String) this.resolveRef(args[0]));
                    break;
                case RMS_READ_STORE:
                    return storeObject(StringUtil.readStore((String) this.resolveRef(args[0])));
                case RMS_WRITE_STORE:
                    return StringUtil.writeStore((String) this.resolveRef(args[0]), (byte[]) this.resolveRef(args[1])) ? 1 : 0;
                case FILE_READ:
                    // The file store is the static one on GameCanvas; the bytes it reads go back
                    // as a handle.
                    return storeObject(GameCanvas.fileStore.read((String) this.resolveRef(args[0])));
                case RQ_ADD_REQUEST:
                    // args[0] is narrowed to byte as the request type; the int returned is the id
                    // the other RQ natives take.
                    return GameCanvas.requestQueue.addRequest((byte) args[0], (String) this.resolveRef(args[1]), (byte[]) this.resolveRef(args[2]));
                case RQ_IS_COMPLETE:
                    return GameCanvas.requestQueue.isComplete(args[0]) ? 1 : 0;
                case RQ_GET_URL:
                    return storeObject(GameCanvas.requestQueue.getUrl(args[0]));
                case RQ_TAKE_RESULT:
                    return storeObject(GameCanvas.requestQueue.takeResult(args[0]));
                case EFFECT_REQUEST_LOAD:
                    EffectManager.requestLoad((String) this.resolveRef(args[0]));
                    break;
                case EFFECT_CREATE_PLAYER:
                    return storeObject(EffectManager.createPlayer((String) this.resolveRef(args[0]), args[1]));
                case RESOURCE_LOAD:
                    // args[1] == 1 is the flag passed with the resource name; the loaded object
                    // goes back as a handle.
                    return storeObject(ResourceCache.load((String) this.resolveRef(args[0]), args[1] == 1));
                case NEW_WINDOW:
                    // a window is a scene item of this layer; node ids (state slot 0) are not 0
                    ((ScriptLayer) this.owner).items.addElement(this.addNode(0, new SceneLayer((ScriptLayer) this.owner, (int[]) this.resolveRef(args[0]), (String) this.resolveRef(args[1]))));
                    break;
                case NEW_CONTAINER:
                    // Unlike NEW_WINDOW, a container is not added to items; it is only registered
                    // and attached under parent args[0].
                    this.addNode(args[0], new LayoutHost((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2])));
                    break;
                case NEW_PROGRESS_BAR:
                    // Two TileSet handles come in args[3] and args[4], and the six ints args[5] to
                    // args[10] go to the ProgressBar as they are.
                    this.addNode(args[0], new ProgressBar((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2]), (TileSet) this.resolveRef(args[3]), (TileSet) this.resolveRef(args[4]), args[5], args[6], args[7], args[8], args[9], args[10]));
                    break;
                case NEW_RADIO_BUTTON:
                    this.addNode(args[0], new RadioButton((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2]), (String) this.resolveRef(args[3])));
                    break;
                case NEW_TEXT_INPUT:
                    this.addNode(args[0], new TextInput((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2])));
                    break;
                case TEXT_INPUT_SHOW:
                    ((TextInput) Engine.findNode((ScriptLayer) this.owner, args[0])).show();
                    break;
                case TEXT_INPUT_SET_MAX_LENGTH:
                    ((TextInput) Engine.findNode((ScriptLayer) this.owner, args[0])).setMaxLength(args[1]);
                    break;
                case TEXT_INPUT_GET_TEXT:
                    // The text goes back as a handle to the String.
                    return storeObject(((TextInput) Engine.findNode((ScriptLayer) this.owner, args[0])).getText());
                case NEW_WRAPPED_TEXT:
                    this.addNode(args[0], new WrappedText((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2])));
                    break;
                case SET_BORDER_LAYOUT:
                    ((LayoutHost) Engine.findNode((ScriptLayer) this.owner, args[0])).layout = new BorderLayout(args[1], args[2], args[3], args[4]);
                    break;
                case SET_GRID_LAYOUT:
                    ((LayoutHost) Engine.findNode((ScriptLayer) this.owner, args[0])).layout = new GridLayout(args[1], args[2]);
                    break;
                case SET_LINEAR_LAYOUT:
                    ((LayoutHost) Engine.findNode((ScriptLayer) this.owner, args[0])).layout = new LinearLayout(args[1], args[2], args[3]);
                    break;
                case PLACE_NODE: {
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    // The node must have a parent, which addNode sets only when the parent id was
                    // found. That parent's layout decides what args[1] means, so a SET_ layout
                    // native on the parent comes first.
                    node.getParent().layout.place(node, args[1]);
                    break;
                }
                case SET_SHOWN:
                    // args[1] == 1 shows the node and any other value hides it.
                    Engine.findNode((ScriptLayer) this.owner, args[0]).setShown(args[1] == 1);
                    break;
                case SET_DIRTY:
                    Engine.findNode((ScriptLayer) this.owner, args[0]).setDirty(args[1] == 1);
                    break;
                case NEW_MARQUEE:
                    this.addNode(args[0], new MarqueeText((ScriptLayer) this.owner, (int[]) this.resolveRef(args[1]), (String) this.resolveRef(args[2]), (String) this.resolveRef(args[3])));
                    break;
                case FOCUS_NODE:
                    // the node gets the key focus, as a key press moving to it gives it
                    Engine.findNode((ScriptLayer) this.owner, args[0]).firePressed();
                    break;
                case SET_GRID_CELL: {
                    // node, column, row, column span, row span in its parent's grid
                    Node node = Engine.findNode((ScriptLayer) this.owner, args[0]);
                    // The parent's layout must be a GridLayout, so SET_GRID_LAYOUT on the parent
                    // must come before this call.
                    GridLayout grid = (GridLayout) node.getParent().layout;
                    // The four trailing constraint values are always 0; only column, row and their
                    // spans come from the script, each narrowed to short.
                    grid.cells.put(node, new CellConstraint(grid, (short) args[1], (short) args[2], (short) args[3], (short) args[4], (short) 0, (short) 0, (short) 0, (short) 0));
                    // invalidate marks the node so that the new cell takes effect the next time it
                    // is laid out.
                    node.invalidate();
                    break;
                }
                case WRAPPED_TEXT_SET_TEXT:
                    ((WrappedText) Engine.findNode((ScriptLayer) this.owner, args[0])).setText((String) this.resolveRef(args[1]));
                    break;
                case WRAPPED_TEXT_REFRESH:
                    ((WrappedText) Engine.findNode((ScriptLayer) this.owner, args[0])).refresh();
                    break;
                case GET_GRAPHICS:
                    // The Graphics comes from the Engine singleton and goes back as a handle for
                    // the drawing natives.
                    return storeObject(Engine.getInstance().getGraphics());
                case DRAW_BEVEL_FRAME:
                    DrawUtil.drawBevelFrame((Graphics) this.resolveRef(args[0]), args[1], args[2], args[3], args[4]);
                    break;
                case DRAW_BORDER_LINES:
                    // args[5] is an int array handle and args[6] == 1 is the boolean flag.
                    DrawUtil.drawBorderLines((Graphics) this.resolveRef(args[0]), args[1], args[2], args[3], args[4], (int[]) this.resolveRef(args[5]), args[6] == 1);
                    break;
                case DRAW_CORNER_TILES:
                    DrawUtil.drawCornerTiles((Graphics) this.resolveRef(args[0]), args[1], args[2], args[3], args[4], (TileSet) this.resolveRef(args[5]), args[6], args[7]);
                    break;
                case DRAW_OUTLINED_TEXT:
                    DrawUtil.drawOutlinedText((Graphics) this.resolveRef(args[0]), (String) this.resolveRef(args[1]), args[2], args[3], args[4], args[5], args[6]);
                    break;
                case TILESET_DRAW:
                    ((TileSet) this.resolveRef(args[0])).draw((Graphics) this.resolveRef(args[1]), args[2], args[3], args[4], args[5], args[6]);
                    break;
                case SHEET_SET_BRIGHTNESS:
                    ((TileSet) this.resolveRef(args[0])).table.setBrightness(args[1]);
                    break;
                case SHEET_SET_DARKNESS:
                    ((TileSet) this.resolveRef(args[0])).table.setDarkness(args[1]);
                    break;
                case SHEET_SET_MASK:
                    ((TileSet) this.resolveRef(args[0])).table.setMask(args[1]);
                    break;
                case SHEET_RESET_EFFECT:
                    ((TileSet) this.resolveRef(args[0])).table.resetEffect();
                    break;
                case SET_DIGIT_SHEET:
                    // the UI digit sheet: glyphs 0-9 + - / ( ) % from frame a1; floating numbers from frame a3, a4 frames per colour
                    GameConfig.digitSheet = (TileSet) this.resolveRef(args[0]);
                    // These are static fields, so the sheet and frames set here apply to every
                    // layer until set again.
                    GameConfig.digitFrame = args[1];
                    GameMidlet.outlineStyle = args[2];
                    GameMidlet.iconFrame = args[3];
                    GameMidlet.iconFrameStep = args[4];
                    break;
                case CHECK_KEY:
                    // args[0] is the key and args[1] == 1 the flag passed with it.
                    return KeyState.checkKey(args[0], args[1] == 1) ? 1 : 0;
                case CHECK_ANY_KEY:
                    // The key list is an int[] handle; the int result from KeyState goes back
                    // unchanged.
                    return KeyState.checkAnyKey((int[]) this.resolveRef(args[0]), args[1] == 1);
                case ANY_KEY_HELD:
                    return KeyState.anyKeyHeld() ? 1 : 0;
                case CLEAR_KEYS:
                    KeyState.clearKeys();
                    break;
                case TIMER_CREATE:
                    return CountdownTimers.create(args[0]);
                case TIMER_CANCEL:
                    CountdownTimers.cancel(args[0]);
                    break;
                case TIMER_RESET:
                    CountdownTimers.reset(args[0]);
                    break;
                case TIMER_CLEAR_ALL:
                    CountdownTimers.clearAll();
                    break;
                case TIMER_SECONDS:
                    // Remaining time comes back as an int in seconds here and in milliseconds
                    // below, both for the timer id args[0].
                    return CountdownTimers.getRemainingSeconds(args[0]);
                case TIMER_MILLIS:
                    return CountdownTimers.getRemainingMillis(args[0]);
                case SPLIT_LINES:
                    return storeObject(StringUtil.splitLines((String) this.resolveRef(args[0])));
                case MAX_WIDTH:
                    // args[0] must resolve to a String[], for example the result of SPLIT_LINES;
                    // the width goes back as an int.
                    return StringUtil.maxWidth((String[]) this.resolveRef(args[0]), args[1] == 1);
                case IS_NUMERIC:
                    return DrawUtil.isNumeric((String) this.resolveRef(args[0]));
                case RANDOM_INT:
                    // Both bounds go to randomInt unchanged, and its int comes back directly.
                    return Geometry.randomInt(args[0], args[1]);
                case PANEL_SET_PARAMS:
                    ((Panel) this.resolveRef(args[0])).setParams(args[1], args[2], args[3], args[4], args[5], args[6]);
                    break;
                case PANEL_ADD_ITEM:
                    ((Panel) this.resolveRef(args[0])).addItem((byte) args[1], (String) this.resolveRef(args[2]), args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10], this.resolveRef(args[11]), this, (byte[]) this.resolveRef(args[12]), args[13], args[14]);
                    break;
                case PANEL_ADD_SIMPLE_ITEM:
                    ((Panel) this.resolveRef(args[0])).addSimpleItem((byte) args[1], (String) this.resolveRef(args[2]), args[3], args[4], args[5], args[6], args[7], args[8]);
                    break;
                case PANEL_ADD_TEXT_ITEM:
                    ((Panel) this.resolveRef(args[0])).addTextItem((byte) args[1], (String) this.resolveRef(args[2]), args[3], args[4], args[5], args[6], args[7], args[8], args[9], args[10], args[11], args[12], args[13]);
                    break;
                case PANEL_REMOVE_ITEM_BY_NAME:
                    ((Panel) this.resolveRef(args[0])).removeItemByName((String) this.resolveRef(args[1]));
                    break;
                case PANEL_CLEAR_ITEMS2:
                    ((Panel) this.resolveRef(args[0])).clearItems2();
                    break;
                case PANEL_FIND_ITEM:
                    // The item found for args[1] goes back as a handle.
                    return storeObject(((Panel) this.resolveRef(args[0])).findItem(args[1]));
                case GET_LOCATION:
                    return storeObject(StringUtil.getLocation((Panel) this.resolveRef(args[0])));
                case FORM_UPDATE_ITEM:
                    ((EntityForm) this.resolveRef(args[0])).updateItem((String) this.resolveRef(args[1]), args[2], args[3], args[4], this.resolveRef(args[5]), args[6] == 1);
                    break;
                case PARTICLE_PLAY:
                    ((ParticlePlayer) this.resolveRef(args[0])).play(args[1], args[2], args[3], (Listener) this.resolveRef(args[4]), this.resolveRef(args[5]), args[6]);
                    break;
                case REGISTER_ITEM:
                    // registerItem returns an int that goes back as is; args[5] == 1 is its flag.
                    return StringUtil.registerItem((FormItem) this.resolveRef(args[0]), args[1], args[2], args[3], args[4], args[5] == 1);
                case REGISTER_ITEM_WITH_ACTION:
                    return StringUtil.registerItemWithAction((FormItem) this.resolveRef(args[0]), args[1], args[2], args[3], args[4], args[5], (Listener) this.resolveRef(args[6]), this.resolveRef(args[7]));
                case SET_ITEM:
                    StringUtil.setItem((Panel) this.resolveRef(args[0]), (String) this.resolveRef(args[1]), args[2], this.resolveRef(args[3]), (int[]) this.resolveRef(args[4]));
                    break;
                case BEGIN_PATH:
                    // Starts a path on the Panel; END_PATH with the same handle closes it.
                    StringUtil.beginPath((Panel) this.resolveRef(args[0]), args[1] == 1, args[2], args[3], args[4], (int[]) this.resolveRef(args[5]));
                    break;
                case END_PATH:
                    StringUtil.endPath((Panel) this.resolveRef(args[0]));
                    break;
                case APPLY_TEXT:
                    StringUtil.applyText((Panel) this.resolveRef(args[0]), (String) this.resolveRef(args[1]), args[2] == 1);
                    break;
                case SET_DEBUG:
                    // Only args[0] == 1 turns the debug overlay on; any other value turns it off.
                    GameCanvas.debugEnabled = args[0] == 1;
                    break;
                case SET_DEBUG_TEXT:
                    // The overlay text is the resolved String; a handle that resolves to null sets
                    // null.
                    GameCanvas.debugText = (String) this.resolveRef(args[0]);
                    break;
                case SHUTDOWN:
                    GameMidlet.shutdown();
                    break;
            }
        } catch (IOException e) {
        }
        // Every case that breaks, an unknown id and a caught IOException all end here with 0.
        return 0;
    }

    /**
     * A layer by handle; 0 is this VM's own layer.
     */
    private ScriptLayer layer(int handle) {
        // Handle 0 is checked before resolveRef, so it always means this VM's owner and is never
        // resolved.
        return (ScriptLayer) (handle == 0 ? this.owner : this.resolveRef(handle));
    }

    /**
     * Registers a new node under its id (state slot 0) in the layer's id to node map, the map
     * Engine.findNode reads, and adds it to the parent node with the given id, if there is one.
     */
    private Node addNode(int parentId, Node node) {
        ((ScriptLayer) this.owner).properties.put(new Integer(node.state[0]), node);
        // The node is registered before its parent is looked up, so it can be found by id even
        // when no parent exists.
        LayoutHost parent = (LayoutHost) Engine.findNode((ScriptLayer) this.owner, parentId);
        // With no node under parentId, as with 0 from NEW_WINDOW, the node stays registered but
        // has no parent.
        if (parent != null) {
            // The parent is set before notifyParentAdded runs, so the notification already sees
            // the new parent.
            node.setParent(parent);
            node.notifyParentAdded();
        }
        // The node is returned so that NEW_WINDOW can also add it to the layer's items.
        return node;
    }
}
