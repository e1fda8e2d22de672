package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Subclasses supply dispatch for native calls. One instance acts as the root whose stack,
 * registers and modules array drive execution, while linked modules contribute only their code,
 * function tables, strings, globals and their own dependency lists.
 */
public abstract class ScriptVm {
    // Length in bytes of each instruction, the opcode byte included.
    public static final byte[] opcodeSize = new byte[]{
            0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 5, 6, 6, 0,
            0, 1, 1, 1, 2, 2, 2, 2, 5, 6, 6, 5, 5, 2, 0, 0,
            0, 3, 3, 3, 4, 1, 1, 5, 2, 2, 2, 2, 0, 0, 2, 0,
            0, 1, 1, 5, 3, 2, 1, 1, 2, 1, 3, 1, 1, 5, 5, 3,
            0, 13, 9, 3, 6, 6, 9, 6, 7, 5, 5};
    // Change of the stack top applied after each opcode.
    public static final byte[] opcodeStackDelta = new byte[]{
            0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 1, 0,
            0, -1, -1, -1, 0, 0, 0, 0, 0, 1, 1, 1, -1, 1, 0, 0,
            0, 0, -1, -1, 0, 0, 0, 0, 0, -2, 0, -2, -1, -1, 0, 0,
            0, 0, -2, 1, 1, 1, -1, -3, 0, -1, 1, -1, -3, 1, -1, 1,
            0, 3, 2, 2, 2, 2, 0, 1, 2, -1, 0};
    /**
     * Low byte of the image's magic; parseImage reads the export and dependency sections only when
     * it is positive.
     */
    private byte formatVersion = 0;
    public String name;
    public Object owner;
    /**
     * Image kind from the header; only kind 0 gets an execution stack, and it also decides how
     * globalCount is set.
     */
    private short kind;
    /**
     * Id matched against the module field of string-constant references in resolveRef.
     */
    private short moduleId;
    /**
     * Module globals, reached by getGlobal, setGlobal and opcodes 12-14, 61 and 62; sized from the
     * header as an unsigned 16-bit count.
     */
    protected int[] globals;
    /**
     * Operand stack shared by all frames; only kind-0 images allocate one.
     */
    protected int[] stack;
    /**
     * Index of the top stack entry, -1 when empty; pushes write at stackTop + 1 and the loop's
     * common step applies the opcode's delta.
     */
    protected int stackTop;
    /**
     * Stack index of the current frame's first argument; frame-slot operands are offsets from it.
     */
    protected int frameBase;
    /**
     * Index into the root's modules array of the module whose code is executing.
     */
    protected int moduleIndex;
    /**
     * Number of script-level calls in progress; a return at depth 0 ends execute instead of
     * popping a frame.
     */
    protected int callDepth;
    /**
     * Absolute offset into the executing module's code array, not relative to the function start.
     */
    protected int pc;
    protected int funcIndex;
    /**
     * Shared by every instance; references carry the slot in their low 16 bits.
     */
    protected static Object[] heap;
    /**
     * Free-list links: a free slot holds the next free slot and an allocated one holds 0, which
     * tryRelease uses to tell live slots from freed ones.
     */
    protected static short[] freeNext;
    /**
     * Sentinel slot (reservedSlots - 1) heading the circular free list; allocation takes the slot
     * after it.
     */
    protected static int freeHead;
    /**
     * Last free slot; freeSlot appends after it, so freed slots are reused as late as possible.
     */
    private static int freeTail;
    /**
     * Per-slot counter bumped on each allocation, counting modulo 256, and copied into bits 21-28
     * of new references.
     */
    private static byte[] heapGeneration;
    /**
     * Next ring slot storeObject writes, wrapping within 0..reservedSlots - 1.
     */
    private static int nextSlot;
    /**
     * Size of the ring at the bottom of the heap; the wrap mask in storeObject needs it to be a
     * power of two.
     */
    protected static int reservedSlots;
    /**
     * String constants of this image; string references index it with their low 16 bits.
     */
    private String[] strings;
    /**
     * Code of all functions concatenated; funcTable holds each function's bounds in it.
     */
    protected byte[] code;
    /**
     * Three ints per function: paramCount << 16 | localCount, code start, code end.
     */
    protected int[] funcTable;
    /**
     * Export name mapped to a Short function id within this image.
     */
    private Hashtable exports;
    /**
     * Names of images this one depends on, looked up in the registry by linkModules.
     */
    protected String[] dependencies;
    /**
     * Index 0 is this VM, then one entry per dependency in declaration order; a name missing from
     * the registry leaves null.
     */
    protected ScriptVm[] modules;
    /**
     * Starts at 5; parseImage adds the export count for kind 0 and replaces it with that count for
     * other kinds.
     */
    private int globalCount = 5;
    /**
     * Checked before each instruction unless execute was told to ignore it; when set, execute
     * saves its state and returns.
     */
    protected boolean stopRequested;
    /**
     * Snapshot from saveState taken when a stop interrupted execution; resume consumes it once.
     */
    protected int[] savedState;
    /**
     * Always funcIndex * 3, the offset of the current function's entry in funcTable.
     */
    protected int funcOffset;
    /**
     * Set by resumeWith; the next invoke with id 3 resumes the saved run instead of starting a new
     * call.
     */
    protected boolean resumePending;
    /**
     * True while invoke runs; a nested invoke returns at once, and callFunction uses it to detect
     * re-entry.
     */
    protected boolean running;
    /**
     * Scratch buffer for native-call arguments reused on every call, so argCount must not exceed
     * its 20 entries, and entries past argCount keep earlier values.
     */
    protected int[] argBuffer = new int[20];
    /**
     * Static map from image name to VM, filled by register and read by linkModules.
     */
    private static Hashtable registry = new Hashtable();
    /**
     * Guards the shared heap and serialises invoke across all instances.
     */
    protected static Object lock = new Object();
    /**
     * 2 when the owner is a Feedback; enables forwarding of global writes.
     */
    protected byte hostKind;
    /**
     * Bitset with one bit per heap slot (byte slot >> 3, bit slot & 7) marking slots this VM
     * pinned through copyRefPinned; releasePinned frees them.
     */
    private byte[] pinnedBits;

    /**
     * Stores the owner, whose name appears in callFunction's error output when it is a ScriptLayer
     * and whose id accompanies forwarded global writes when it is a Feedback.
     */
    protected ScriptVm(Object owner) {
        this.owner = owner;
        if (owner instanceof Feedback) {
            this.hostKind = 2;
        }

    }

    /**
     * Parses first, so a bad image throws before any register is reset; then empties the stack,
     * starts at function 0 with pc 0, and creates the shared heap on first use.
     */
    public final void load(byte[] data) throws IOException {
        this.parseImage(data);
        this.stackTop = -1;
        this.frameBase = -1;
        this.pc = 0;
        this.funcIndex = 0;
        initHeap();
    }

    /**
     * Creates the shared heap once with 128 slots: slot 31 becomes the head sentinel and slots 32
     * through 127 are chained after it in order, the last linking back to 31.
     */
    private static void initHeap() {
        if (heap == null) {
            reservedSlots = 32;
            heap = new Object[128];
            freeNext = new short[128];

            // Slots below reservedSlots - 1 are kept out of the free list.
            for (int slot = reservedSlots - 1; slot < 127; ++slot) {
                freeNext[slot] = (short) (slot + 1);
            }

            // Closing the chain back to the sentinel keeps the list circular; freeSlot relies on
            // the tail's link pointing at the head.
            freeNext[127] = (short) (reservedSlots - 1);
            freeHead = reservedSlots - 1;
            freeTail = 127;
            heapGeneration = new byte[128];
        }

    }

    public final boolean isStopRequested() {
        return this.stopRequested;
    }

    /**
     * Only sets the flag; a running execute notices it before its next instruction and saves its
     * state.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Marks the paused run for resumption and overwrites the snapshot's last word, the saved top
     * of stack, so the resumed code finds value there; e.g. with stackTop 3 the snapshot has 9
     * words and index 8 receives value.
     */
    public final void resumeWith(int value) {
        this.resumePending = true;
        if (this.savedState != null) {
            this.savedState[this.savedState.length - 1] = value;
        }

    }

    /**
     * Snapshot layout: frameBase, moduleIndex, pc, funcIndex, callDepth, then stack[0..stackTop];
     * the length alone encodes stackTop, so an empty stack (-1) gives exactly five words.
     */
    protected final int[] saveState() {
        int[] state;
        (state = new int[this.stackTop + 6])[0] = this.frameBase;
        state[1] = this.moduleIndex;
        state[2] = this.pc;
        state[3] = this.funcIndex;
        state[4] = this.callDepth;
        if (this.stackTop >= 0) {
            System.arraycopy(this.stack, 0, state, 5, this.stackTop + 1);
        }

        return state;
    }

    /**
     * Inverse of saveState: derives stackTop as length - 6 and recomputes funcOffset, which the
     * snapshot does not hold.
     */
    protected final void restoreState(int[] state) {
        this.frameBase = state[0];
        this.moduleIndex = state[1];
        this.pc = state[2];
        this.funcIndex = state[3];
        this.callDepth = state[4];
        this.funcOffset = this.funcIndex * 3;
        this.stackTop = state.length - 6;
        if (this.stackTop >= 0) {
            System.arraycopy(state, 5, this.stack, 0, this.stackTop + 1);
        }

    }

    /**
     * Continues a paused run with stop checks active. The snapshot is cleared first, so once the
     * run ends without a new stop no snapshot remains and a later resume does nothing; exceptions
     * end the run silently.
     */
    protected void resume() {
        this.stopRequested = false;
        if (this.savedState != null) {
            int[] state = this.savedState;
            this.savedState = null;
            this.restoreState(state);

            try {
                this.execute(false);
            } catch (Exception e) {
                // errors while resuming are ignored
            }

        }
    }

    /**
     * Builds the module list only once, so every dependency must be registered before the first
     * call; later registrations are not picked up.
     */
    public final void linkModules() {
        if (this.modules == null) {
            this.modules = new ScriptVm[this.dependencies.length + 1];
            this.modules[0] = this;

            for (int i = 0; i < this.dependencies.length; ++i) {
                this.modules[i + 1] = (ScriptVm) registry.get(this.dependencies[i]);
            }
        }

    }

    /**
     * Keys by name; a later VM with the same name replaces the earlier one.
     */
    public static void register(ScriptVm vm) {
        registry.put(vm.name, vm);
    }

    public static void clearRegistry() {
        registry.clear();
    }

    /**
     * Reads a fixed header followed by tagged sections: an optional string table, a required code
     * table and, for a positive formatVersion, an export table and a dependency list. Each
     * variable-length section carries a byte count that is decremented per item and must reach
     * exactly zero, otherwise IOException is thrown. The tables are assigned to fields only after
     * every check has passed.
     */
    public final void parseImage(byte[] data) throws IOException {
        DataInputStream in;
        int magic;
        // Two magic values are accepted; formatVersion keeps the low byte of whichever was read.
        if ((magic = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt()) == 1162300418 || magic == 1162300419) {
            this.formatVersion = (byte) magic;
            this.kind = in.readShort();
            this.moduleId = in.readShort();
            // The next four bytes, two strings and one int of the header are read and discarded.
            in.skip(4L);
            short globalsSize = in.readShort();
            short stackSize = in.readShort();
            StringUtil.readString(in);
            StringUtil.readString(in);
            in.readInt();
            short tag;
            String[] stringTable;
            // The string section is optional: without its tag, the short just read is treated as
            // the next section's tag.
            if ((tag = in.readShort()) == 21332) {
                short stringCount;
                if ((stringCount = in.readShort()) <= 0) {
                    throw new IOException("Invalid ETF file!");
                }

                stringTable = new String[stringCount];
                short remaining = in.readShort();
                short count = 0;

                String str;
                while (remaining > 0) {
                    // Each string is charged a one-byte length prefix below 128 characters and a
                    // two-byte prefix otherwise, plus two bytes per character; e.g. "abc" costs 1
                    // + 6 = 7 bytes.
                    if ((str = StringUtil.readString(in)).length() < 128) {
                        remaining = (short) (remaining - (1 + 2 * str.length()));
                    } else {
                        remaining = (short) (remaining - (2 + 2 * str.length()));
                    }

                    short index = count;
                    count = (short) (count + 1);
                    stringTable[index] = str;
                }

                // Both the byte budget and the declared string count must be met exactly.
                if (remaining != 0 || count != stringTable.length) {
                    throw new IOException("Invalid ETF file!");
                }

                tag = in.readShort();
            } else {
                stringTable = new String[0];
            }

            // The code section is mandatory and must hold at least one function.
            if (tag == 17236) {
                short funcCount;
                if ((funcCount = in.readShort()) > 0) {
                    int[] table = new int[funcCount * 3];
                    int length;
                    // The declared length covers the per-function headers as well as the code, so
                    // codeBytes has room for all the code.
                    int remaining = length = in.readInt();
                    byte[] codeBytes = new byte[length];
                    int offset = 0;
                    int entry = 0;

                    for (int n = 0; n < funcCount; ++n) {
                        // Per function: a parameter count byte, that many skipped bytes, an
                        // unsigned 16-bit local count, a code length and the code itself, each
                        // part subtracted from the budget.
                        int paramCount = in.readByte() & 255;
                        --remaining;
                        in.skip(paramCount);
                        remaining -= paramCount;
                        int localCount = in.readShort() & '\uffff';
                        remaining -= 2;
                        length = in.readInt();
                        remaining -= 4;
                        // E.g. 2 params and 3 locals give 0x20003; a first function of 10 code
                        // bytes spans [0, 10) and the next one starts at 10.
                        table[entry] = paramCount << 16 | localCount;
                        table[entry + 1] = offset;
                        in.read(codeBytes, offset, length);
                        table[entry + 2] = offset + length;
                        offset += length;
                        remaining -= length;
                        entry += 3;
                    }

                    if (remaining != 0) {
                        throw new IOException("Invalid ETF file!");
                    }

                    // Only images with a positive formatVersion carry exports and dependencies;
                    // otherwise both fields stay null.
                    if (this.formatVersion > 0) {
                        if (in.readShort() != 17218) {
                            throw new IOException("Invalid ETF file!");
                        }

                        short exportCount;
                        if ((exportCount = in.readShort()) < 0) {
                            throw new IOException("Invalid ETF file!");
                        }

                        this.exports = new Hashtable();
                        short exportBytes = in.readShort();

                        // Export names use the same length-prefix accounting as strings, plus two
                        // bytes for each function id.
                        for (int i = 0; i < exportCount; ++i) {
                            String exportName;
                            if ((exportName = StringUtil.readString(in)).length() < 128) {
                                exportBytes -= 1 + 2 * exportName.length();
                            } else {
                                exportBytes -= 2 + 2 * exportName.length();
                            }

                            short funcId = in.readShort();
                            exportBytes -= 2;
                            this.exports.put(exportName, new Short(funcId));
                        }

                        if (exportBytes != 0) {
                            throw new IOException("Invalid ETF file!");
                        }

                        if (this.kind == 0) {
                            this.globalCount += this.exports.size();
                        } else {
                            this.globalCount = this.exports.size();
                        }

                        if (in.readShort() != 19522) {
                            throw new IOException("Invalid ETF file!");
                        }

                        short dependencyCount;
                        if ((dependencyCount = in.readShort()) < 0) {
                            throw new IOException("Invalid ETF file!");
                        }

                        this.dependencies = new String[dependencyCount];
                        short dependencyBytes = in.readShort();

                        // Dependency names are counted like strings and become modules 1..n after
                        // linkModules, in this order.
                        for (int i = 0; i < dependencyCount; ++i) {
                            this.dependencies[i] = StringUtil.readString(in);
                            if (this.dependencies[i].length() < 128) {
                                dependencyBytes -= 1 + 2 * this.dependencies[i].length();
                            } else {
                                dependencyBytes -= 2 + 2 * this.dependencies[i].length();
                            }
                        }

                        if (dependencyBytes != 0) {
                            throw new IOException("Invalid ETF file!");
                        }
                    }

                    // Sizes are unsigned 16-bit values; kinds other than 0 get globals but no
                    // stack.
                    this.globals = new int[globalsSize & '\uffff'];
                    if (this.kind == 0) {
                        this.stack = new int[stackSize & '\uffff'];
                    }

                    this.strings = stringTable;
                    this.funcTable = table;
                    this.code = codeBytes;
                } else {
                    throw new IOException("Invalid ETF file!");
                }
            } else {
                throw new IOException("Invalid ETF file!");
            }
        } else {
            throw new IOException("Invalid ETF file! Head Code miss match.");
        }
    }

    /**
     * Drops this VM's tables and frees every slot it pinned, testing the bitset bit by bit and
     * stopping at slots beyond the current heap length; e.g. byte 5 bit 2 frees slot 42.
     */
    public void releasePinned() {
        this.globals = null;
        this.stack = null;
        this.strings = null;
        this.funcTable = null;
        byte bits;
        if (this.pinnedBits != null) {
            int i;
            int bit;
            for (i = 0; i < this.pinnedBits.length; ++i) {
                bits = this.pinnedBits[i];

                for (bit = 0; bit < 8; ++bit) {
                    int slot;
                    if ((slot = i << 3 | bit) >= heap.length) {
                        break;
                    }

                    if ((bits & 1 << bit) != 0) {
                        freeSlot(slot);
                    }
                }
            }

            this.pinnedBits = null;
        }

    }

    /**
     * Pops the slot after the head sentinel under the shared lock, growing the heap first when
     * that slot is the tail. The popped slot's link is zeroed, which marks it as allocated for
     * tryRelease.
     */
    private static int allocSlot() {
        synchronized (lock) {
            // Growing while the tail is still free keeps at least one free slot after the
            // sentinel; e.g. 128 slots grow by 64 to 192.
            if (freeNext[freeHead] == freeTail) {
                // Free list exhausted: grow the heap by half.
                int extra = heap.length / 2;
                Object[] newHeap = new Object[heap.length + extra];
                short[] newNext = new short[heap.length + extra];
                byte[] newGeneration = new byte[heap.length + extra];
                System.arraycopy(heap, 0, newHeap, 0, heap.length);
                System.arraycopy(freeNext, 0, newNext, 0, heap.length);

                // New slots 128..191 are chained in order, the last links back to the sentinel and
                // the old tail links to the first new slot, so they are appended to the list.
                for (int slot = heap.length; slot < newNext.length; ++slot) {
                    newNext[slot] = (short) (slot + 1);
                }

                newNext[newNext.length - 1] = (short) freeHead;
                newNext[freeTail] = (short) heap.length;
                System.arraycopy(heapGeneration, 0, newGeneration, 0, heap.length);
                heap = newHeap;
                freeNext = newNext;
                freeTail = newNext.length - 1;
                heapGeneration = newGeneration;
            }

            int slot = freeNext[freeHead] & '\uffff';
            freeNext[freeHead] = freeNext[slot];
            freeNext[slot] = 0;
            return slot;
        }
    }

    /**
     * Overridable allocation hook; allocArray, copyRefPinned and storeInModule go through it.
     */
    public int allocate() {
        return allocSlot();
    }

    /**
     * Drops the slot's object and appends the slot after the tail; the slot must not already be on
     * the list, which tryRelease checks through its link.
     */
    public static void freeSlot(int slot) {
        synchronized (lock) {
            heap[slot] = null;
            short next = freeNext[freeTail];
            freeNext[freeTail] = (short) slot;
            freeNext[slot] = next;
            freeTail = slot;
        }
    }

    /**
     * Clears the slot's pin bit, if the bitset covers it, before freeing, so releasePinned will
     * not free it again.
     */
    public void releaseSlot(int slot) {
        if (this.pinnedBits != null) {
            int index = slot >> 3;
            int bit = slot & 7;
            if (index < this.pinnedBits.length) {
                this.pinnedBits[index] &= (byte) (~(1 << bit));
            }
        }

        freeSlot(slot);
    }

    // Bit 31 selects a stack-frame slot; otherwise bits 26-29 select the module.
    public final int getGlobal(int id) {
        int module;
        if ((id & 0x80000000) == 0) {
            if ((module = id >> 26 & 15) == 0) {
                // Module 0 is this VM's own globals; other module numbers index this VM's modules
                // array, e.g. id 0x08000005 reads modules[2].globals[5].
                return this.globals[id & 0x3ffffff];
            } else {
                return this.modules[module].globals[id & 0x3ffffff];
            }
        } else {
            // Frame slots are offsets from frameBase, e.g. id 0x80000001 reads stack[frameBase +
            // 1].
            return this.stack[this.frameBase + (id & 0x3ffffff)];
        }
    }

    /**
     * Decodes ids like getGlobal; only module-global writes, not frame slots, are forwarded to
     * DownloadManager with the owner's id, the raw id and the value.
     */
    public final void setGlobal(int id, int val) {
        int module;
        if ((id & 0x80000000) == 0) {
            if ((module = id >> 26 & 15) == 0) {
                this.globals[id & 0x3fffffff] = val;
            } else {
                this.modules[module].globals[id & 0x3ffffff] = val;
            }

            if (this.hostKind == 2) {
                DownloadManager.sendTripleCommand(((Feedback) this.owner).id, id, val);
            }
        } else {
            this.stack[this.frameBase + (id & 0x3fffffff)] = val;
        }

    }

    /**
     * For primitive arrays, bits 16-19 choose boolean, byte, short or int (booleans read as 1 or
     * 0) and other type codes read 0. For object arrays, e.g. slot 37 with bit 30 and index 3
     * gives 0x60030025; the generation bits are dropped.
     */
    protected static int loadElement(int ref, int index) {
        if ((ref & 1073741824) != 0) {
            // Object arrays yield an element reference instead of a value.
            return ref & 0x4000ffff | index << 16 | 536870912;
        } else {
            Object array = heap[ref & '\uffff'];
            switch (ref >> 16 & 15) {
                case 0:
                    if (((boolean[]) array)[index]) {
                        return 1;
                    }

                    return 0;
                case 1:
                    return ((byte[]) array)[index];
                case 2:
                    return ((short[]) array)[index];
                case 3:
                    return ((int[]) array)[index];
                default:
                    return 0;
            }
        }
    }

    /**
     * Object arrays receive the Java object val refers to, through resolveRef; primitive arrays
     * receive val narrowed to the element type, any non-zero value stored as true.
     */
    protected final void storeElement(int ref, int index, int val) {
        Object array = heap[ref & '\uffff'];
        if ((ref & 1073741824) != 0) {
            ((Object[]) array)[index] = this.resolveRef(val);
        } else {
            switch (ref >> 16 & 15) {
                case 0:
                    ((boolean[]) array)[index] = val != 0;
                    break;
                case 1:
                    ((byte[]) array)[index] = (byte) val;
                    break;
                case 2:
                    ((short[]) array)[index] = (short) val;
                    break;
                case 3:
                    ((int[]) array)[index] = val;
            }
        }

    }

    // Bit 31 marks a string constant (bits 16-30 hold the module id); otherwise the low
    // 16 bits index the heap, bit 30 marks an object array and bit 29 one of its elements.
    public final Object resolveRef(int ref) {
        // Reference 0 always means null.
        if (ref == 0) {
            return null;
        } else {
            short owningModule;
            if ((ref & 0x80000000) != 0) {
                // Module id 0 reads this VM's own strings; otherwise the executing module is tried
                // first, then each linked module from index 1, and an unknown id yields null.
                if ((owningModule = (short) (ref >> 16 & 32767)) == 0) {
                    return this.strings[ref & '\uffff'];
                } else if (owningModule == this.modules[this.moduleIndex].moduleId) {
                    return this.modules[this.moduleIndex].strings[ref & '\uffff'];
                } else {
                    for (int i = 1; i < this.modules.length; ++i) {
                        if (owningModule == this.modules[i].moduleId) {
                            return this.modules[i].strings[ref & '\uffff'];
                        }
                    }

                    return null;
                }
            } else {
                Object value = heap[ref & '\uffff'];
                // Element references hold the index in bits 16-28 and resolve to the element
                // itself.
                if ((ref & 1073741824) != 0) {
                    Object[] array = (Object[]) value;
                    if ((ref & 536870912) != 0) {
                        return array[ref >> 16 & 8191];
                    } else {
                        return array;
                    }
                } else {
                    return value;
                }
            }
        }
    }

    /**
     * Codes 0-3 build boolean, byte, short or int arrays tagged in bits 16-19; code 11 builds a
     * String array and any other code an Object array, both tagged with bit 30. E.g. code 3 in
     * slot 40 at generation 1 gives 40 | 0x30000 | 1 << 21 = 0x230028.
     */
    protected final int allocArray(byte elemType, int length) {
        int slot = this.allocate();
        switch (elemType) {
            case 0:
                heap[slot] = new boolean[length];
                break;
            case 1:
                heap[slot] = new byte[length];
                break;
            case 2:
                heap[slot] = new short[length];
                break;
            case 3:
                heap[slot] = new int[length];
                break;
            case 11:
                heap[slot] = new String[length];
                break;
            default:
                heap[slot] = new Object[length];
        }

        int generation = bumpGeneration(slot);
        return elemType < 4 ? slot | elemType << 16 | generation : slot | 1073741824 | generation;
    }

    /**
     * Frees a slot only for a live free-list allocation: ring slots, string constants,
     * out-of-range slots, element references, already freed slots and stale references are all
     * ignored.
     */
    public final void tryRelease(int ref) {
        if ((ref & '\uffff') < reservedSlots) {
            return;
        }

        if ((ref & 0x80000000) != 0) {
            return;
        }

        if ((ref & '\uffff') >= heap.length) {
            return;
        }

        if ((ref & 536870912) == 536870912) {
            return;
        }

        // A non-zero link means the slot is already on the free list.
        if (freeNext[ref & '\uffff'] > 0) {
            return;
        }

        // Stale reference: the slot has been reused since.
        if ((ref >> 21 & 255) != (heapGeneration[ref & '\uffff'] & 255)) {
            return;
        }

        // E.g. slot 40 allocated at generation 3, freed and reallocated at generation 4: a release
        // through the old reference compares 3 with 4 and stops before reaching here.
        this.releaseSlot(ref & '\uffff');
    }

    /**
     * Uses the same codes as allocArray: boolean 0, byte 1, short 2 and int 3 in bits 16-19, any
     * Object array bit 30, and type code 4 for anything else.
     */
    private static int typeTag(Object obj, int ref) {
        if (obj instanceof boolean[]) {
            return ref;
        } else if (obj instanceof byte[]) {
            return ref | 65536;
        } else if (obj instanceof short[]) {
            return ref | 131072;
        } else if (obj instanceof int[]) {
            return ref | 196608;
        } else {
            return obj instanceof Object[] ? ref | 1073741824 : ref | 262144;
        }
    }

    /**
     * Increments the slot's generation, wrapping from 255 to 0, and returns it shifted into bits
     * 21-28.
     */
    private static int bumpGeneration(int ref) {
        heapGeneration[ref]++;
        return (heapGeneration[ref] & 255) << 21;
    }

    /**
     * Puts a host object into the next ring slot without touching the free list, so the slot is
     * overwritten once the ring comes round again; copyRef moves an object out of the ring to keep
     * it. Null yields reference 0.
     */
    public static int storeObject(Object obj) {
        synchronized (lock) {
            if (obj != null) {
                heap[nextSlot] = obj;
                // With 32 reserved slots the mask turns 31 + 1 into 0.
                int slot = nextSlot;
                // Cycles through the reserved slots.
                nextSlot = nextSlot + 1 & reservedSlots - 1;
                int generation = bumpGeneration(slot);
                return typeTag(obj, slot) | generation;
            } else {
                return 0;
            }
        }
    }

    /**
     * Entries are keySize + 2 bytes: a 1-, 2- or 4-byte key (sizes other than 1 and 2 read 4
     * bytes) then a 16-bit value, returned on a match; keys must be sorted ascending and -1 means
     * none matched. E.g. with keySize 2 the middle of 5 entries sits at offset + 2 * 4.
     */
    protected static int binarySearch(byte[] data, int offset, int count, int keySize, int key) {
        int low = 0;
        int high = count - 1;

        while (low <= high) {
            int mid = low + high >> 1;
            int entry = offset + mid * (keySize + 2);
            int entryKey;
            if (keySize == 1) {
                entryKey = data[entry];
            } else if (keySize == 2) {
                entryKey = Geometry.readShort(data, entry);
            } else {
                entryKey = Geometry.readInt(data, entry);
            }

            if (entryKey == key) {
                return Geometry.readShort(data, entry + keySize);
            }

            if (entryKey < key) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }

        return -1;
    }

    /**
     * Interprets from pc until pc reaches the current function's end, a return at depth 0 occurs,
     * or a stop is honoured. Jumps, calls and returns set pc themselves and skip the common step;
     * every other opcode, unknown ones included, falls through to the step that applies the
     * opcode's stack delta and size. Binary operators combine stack[top - 1] with stack[top] into
     * top - 1 and leave the pop to that step.
     */
    public void execute(boolean ignoreStop) {
        // Local copies of the executing module's tables; calls and returns reload them whenever
        // the module changes.
        int[] funcs = this.modules[this.moduleIndex].funcTable;
        byte[] ops = this.modules[this.moduleIndex].code;
        int end = funcs[this.funcOffset + 2];

        while (this.pc < end) {
            // Checked only between instructions, so a stop leaves every register consistent for
            // saveState.
            if (!ignoreStop && this.stopRequested) {
                this.savedState = this.saveState();
                return;
            }

            byte opcode = ops[this.pc];
            switch (opcode) {
                case 1:
                    this.stack[this.stackTop - 1] += this.stack[this.stackTop];
                    break;
                case 2:
                    this.stack[this.stackTop - 1] -= this.stack[this.stackTop];
                    break;
                case 3:
                    this.stack[this.stackTop - 1] *= this.stack[this.stackTop];
                    break;
                case 4:
                    this.stack[this.stackTop - 1] /= this.stack[this.stackTop];
                    break;
                case 5:
                    this.stack[this.stackTop - 1] %= this.stack[this.stackTop];
                    break;
                case 6:
                    // Logical and/or yield 0 or 1, not bitwise results.
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] != 0 && this.stack[this.stackTop] != 0 ? 1 : 0;
                    break;
                case 7:
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == 0 && this.stack[this.stackTop] == 0 ? 0 : 1;
                    break;
                case 8:
                    this.stack[this.stackTop - 1] &= this.stack[this.stackTop];
                    break;
                case 9:
                    this.stack[this.stackTop - 1] |= this.stack[this.stackTop];
                    break;
                case 10:
                    this.stack[this.stackTop - 1] <<= this.stack[this.stackTop];
                    break;
                case 11:
                    this.stack[this.stackTop - 1] >>= this.stack[this.stackTop];
                    break;
                case 12:
                    // Bits 2-5 of the first operand byte name a module from the executing module's
                    // own dependency list; when they are zero the whole 4-byte operand indexes
                    // that module's globals directly.
                    if ((ops[this.pc + 1] & 60) == 0) {
                        this.modules[this.moduleIndex].globals[Geometry.readInt(ops, this.pc + 1)]++;
                    } else {
                        this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff]++;
                    }

                    // Feedback owners also receive the incremented value.
                    if (this.hostKind == 2) {
                        if ((ops[this.pc + 1] & 60) == 0) {
                            DownloadManager.sendTripleCommand(((Feedback) this.owner).id, StringUtil.readInt(ops, this.pc + 1), this.modules[this.moduleIndex].globals[StringUtil.readInt(ops, this.pc + 1)]);
                        } else {
                            DownloadManager.sendTripleCommand(((Feedback) this.owner).id, StringUtil.readInt(ops, this.pc + 1), this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff]);
                        }
                    }
                    break;
                // 13 and 14 push the global plus or minus the signed byte at pc + 5 without
                // changing the global.
                case 13:
                    if ((ops[this.pc + 1] & 60) == 0) {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].globals[Geometry.readInt(ops, this.pc + 1)] + ops[this.pc + 5];
                    } else {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff] + ops[this.pc + 5];
                    }
                    break;
                case 14:
                    if ((ops[this.pc + 1] & 60) == 0) {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].globals[Geometry.readInt(ops, this.pc + 1)] - ops[this.pc + 5];
                    } else {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff] - ops[this.pc + 5];
                    }
                    break;
                case 17:
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] == this.stack[this.stackTop] ? 1 : 0;
                    break;
                case 18:
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] > this.stack[this.stackTop] ? 1 : 0;
                    break;
                case 19:
                    this.stack[this.stackTop - 1] = this.stack[this.stackTop - 1] < this.stack[this.stackTop] ? 1 : 0;
                    break;
                // 20-23 compare the top in place with a signed byte operand; 23 is the not-equal
                // form.
                case 20:
                    this.stack[this.stackTop] = this.stack[this.stackTop] == ops[this.pc + 1] ? 1 : 0;
                    break;
                case 21:
                    this.stack[this.stackTop] = this.stack[this.stackTop] > ops[this.pc + 1] ? 1 : 0;
                    break;
                case 22:
                    this.stack[this.stackTop] = this.stack[this.stackTop] < ops[this.pc + 1] ? 1 : 0;
                    break;
                case 23:
                    this.stack[this.stackTop] = this.stack[this.stackTop] == ops[this.pc + 1] ? 0 : 1;
                    break;
                // Frame-slot operands are 4-byte offsets from frameBase.
                case 24:
                    this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)]++;
                    break;
                case 25:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)] + ops[this.pc + 5];
                    break;
                case 26:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)] - ops[this.pc + 5];
                    break;
                case 27:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    break;
                case 28:
                    this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)] = this.stack[this.stackTop];
                    break;
                // Pushes a copy of the entry the operand's count below the top; operand 0
                // duplicates the top.
                case 29:
                    this.stack[this.stackTop + 1] = this.stack[this.stackTop - ops[this.pc + 1]];
                    break;
                // Jump offsets are unsigned 16-bit values relative to the current function's code
                // start, not to pc.
                case 33:
                    this.pc = funcs[this.funcOffset + 1] + (Geometry.readShort(ops, this.pc + 1) & '\uffff');
                    continue;
                // A taken branch pops the condition here; a fall-through leaves the pop to the
                // common step.
                case 34:
                    if (this.stack[this.stackTop] != 0) {
                        this.pc = funcs[this.funcOffset + 1] + (Geometry.readShort(ops, this.pc + 1) & '\uffff');
                        --this.stackTop;
                        continue;
                    }
                    break;
                case 35:
                    if (this.stack[this.stackTop] == 0) {
                        this.pc = funcs[this.funcOffset + 1] + (Geometry.readShort(ops, this.pc + 1) & '\uffff');
                        --this.stackTop;
                        continue;
                    }
                    break;
                case 36:
                case 46: {
                    // Call: 36 takes the function id from the code, 46 from the stack.
                    int argCount = ops[this.pc + 1] & 255;
                    int func;
                    if (opcode == 36) {
                        func = Geometry.readShort(ops, this.pc + 2) & '\uffff';
                    } else {
                        func = this.stack[this.stackTop] & '\uffff';
                        --this.stackTop;
                    }

                    int targetModule;
                    // Bits 12-15 of the id name a module; for 36 inside a non-root module they
                    // index that module's own dependency list, so the VM is searched in the root's
                    // list to get the index execute uses.
                    if ((func & 61440) != 0) {
                        targetModule = (func & 61440) >> 12;
                        if (this.moduleIndex != 0 && opcode == 36) {
                            ScriptVm dependency = this.modules[this.moduleIndex].modules[targetModule];

                            for (int m = 0; m < this.modules.length; ++m) {
                                if (dependency == this.modules[m]) {
                                    targetModule = m;
                                    break;
                                }
                            }
                        }

                        funcs = this.modules[targetModule].funcTable;
                        ops = this.modules[targetModule].code;
                        func &= 4095;
                    } else if (opcode == 36) {
                        targetModule = this.moduleIndex;
                    } else {
                        targetModule = 0;
                        funcs = this.modules[0].funcTable;
                        ops = this.modules[0].code;
                    }

                    // Frame layout: arguments already on the stack, zeroed locals, then four
                    // linkage words. E.g. top 9 with 2 arguments and 3 locals gives frameBase 8,
                    // locals at 10-12, linkage at 13-16 and top 16.
                    int newFrameBase = this.stackTop - argCount + 1;
                    // Only the low 16 bits of the entry, the local count, are used; the parameter
                    // count is ignored here.
                    int localCount = funcs[func * 3] & '\uffff';

                    for (int slot = this.stackTop + 1; slot <= this.stackTop + localCount; ++slot) {
                        this.stack[slot] = 0;
                    }

                    this.stackTop += localCount;
                    this.stack[this.stackTop + 1] = this.frameBase;
                    this.stack[this.stackTop + 2] = this.moduleIndex;
                    this.stack[this.stackTop + 3] = this.funcIndex;
                    if (opcode == 36) {
                        // The return pc skips the call instruction: 4 bytes for 36, 2 for 46.
                        this.stack[this.stackTop + 4] = this.pc + 4;
                    } else {
                        this.stack[this.stackTop + 4] = this.pc + 2;
                    }

                    this.stackTop += 4;
                    this.frameBase = newFrameBase;
                    this.moduleIndex = targetModule;
                    ++this.callDepth;
                    this.funcIndex = func;
                    this.funcOffset = this.funcIndex * 3;
                    this.pc = funcs[this.funcOffset + 1];
                    end = funcs[this.funcOffset + 2];
                    continue;
                }
                // Return without a value; at depth 0 it ends execute with the stack as it is.
                case 37: {
                    if (this.callDepth == 0) {
                        return;
                    }

                    this.pc = this.stack[this.stackTop];
                    this.funcIndex = this.stack[this.stackTop - 1];
                    this.moduleIndex = this.stack[this.stackTop - 2];
                    funcs = this.modules[this.moduleIndex].funcTable;
                    ops = this.modules[this.moduleIndex].code;
                    int oldFrameBase = this.frameBase;
                    this.frameBase = this.stack[this.stackTop - 3];
                    --this.callDepth;
                    // Dropping to oldFrameBase - 1 discards arguments, locals and linkage.
                    this.stackTop = oldFrameBase - 1;
                    this.funcOffset = this.funcIndex * 3;
                    end = funcs[this.funcOffset + 2];
                    continue;
                }
                // Return with a value: it replaces the callee's first argument slot, so the caller
                // sees one value where its arguments were; with no arguments it lands just above
                // the caller's entries.
                case 38: {
                    // At depth 0 the value stays on top, where callFunction reads it.
                    if (this.callDepth == 0) {
                        return;
                    }

                    int result = this.stack[this.stackTop];
                    this.pc = this.stack[this.stackTop - 1];
                    this.funcIndex = this.stack[this.stackTop - 2];
                    this.moduleIndex = this.stack[this.stackTop - 3];
                    funcs = this.modules[this.moduleIndex].funcTable;
                    ops = this.modules[this.moduleIndex].code;
                    int oldFrameBase = this.frameBase;
                    this.frameBase = this.stack[this.stackTop - 4];
                    --this.callDepth;
                    this.stackTop = oldFrameBase;
                    this.stack[this.stackTop] = result;
                    this.funcOffset = this.funcIndex * 3;
                    end = funcs[this.funcOffset + 2];
                    continue;
                }
                // Native call: a 16-bit native id, an argument count and a result flag; the
                // arguments are copied in order into argBuffer and popped before dispatch.
                case 39:
                case 70: {
                    short nativeId = Geometry.readShort(ops, this.pc + 1);
                    int argCount = ops[this.pc + 3] & 255;
                    boolean hasResult = ops[this.pc + 4] == 1;
                    System.arraycopy(this.stack, this.stackTop - argCount + 1, this.argBuffer, 0, argCount);
                    this.stackTop -= argCount;
                    int result;
                    try {
                        result = this.dispatch(nativeId, this.argBuffer);
                    } catch (Throwable t) {
                        result = 0;
                    }

                    if (hasResult) {
                        // 70 stores the result in the frame slot given after the flag instead of
                        // pushing it.
                        if (opcode == 70) {
                            this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 5)] = result;
                        } else {
                            ++this.stackTop;
                            this.stack[this.stackTop] = result;
                        }
                    }
                    break;
                }
                // 40 and 41 use a signed byte index from the code; 54 and 55 take the index from
                // the stack.
                case 40:
                    this.stack[this.stackTop] = loadElement(this.stack[this.stackTop], ops[this.pc + 1]);
                    break;
                case 41:
                    // Stores the entry below the top into the array referenced by the top.
                    this.storeElement(this.stack[this.stackTop], ops[this.pc + 1], this.stack[this.stackTop - 1]);
                    break;
                // 42, 43, 59, 60, 71 and 72 cast the referenced object straight to an int array.
                case 42: {
                    int[] array = (int[]) this.resolveRef(this.stack[this.stackTop]);
                    this.stack[this.stackTop] = array[ops[this.pc + 1]];
                    break;
                }
                case 43:
                    ((int[]) this.resolveRef(this.stack[this.stackTop]))[ops[this.pc + 1] & 1073741823] = this.stack[this.stackTop - 1];
                    break;
                case 44: {
                    // Table switch over the range [low, high].
                    int low = Geometry.readInt(ops, this.pc + 3);
                    int high = Geometry.readInt(ops, this.pc + 7);
                    int value = this.stack[this.stackTop];
                    // Layout: 2-byte default offset, 4-byte low, 4-byte high, then one 2-byte
                    // offset per value, counted from the instruction's end since size is added
                    // after them. E.g. low 5, high 7: value 6 reads the entry at pc + 13 and size
                    // is 17.
                    int size = 10 + (high - low + 1) * 2 + 1;
                    if (value >= low && value <= high) {
                        int jump = Geometry.readShort(ops, this.pc + 11 + (value - low << 1)) & '\uffff';
                        // An entry of 0xffff means no case, so the default offset applies.
                        if (jump == '\uffff') {
                            this.pc += Geometry.readShort(ops, this.pc + 1) & '\uffff';
                        } else {
                            this.pc += jump;
                        }
                    } else {
                        this.pc += Geometry.readShort(ops, this.pc + 1) & '\uffff';
                    }

                    this.pc += size;
                    break;
                }
                case 45: {
                    // Lookup switch over sorted keys.
                    short count = Geometry.readShort(ops, this.pc + 3);
                    byte keySize = ops[this.pc + 5];
                    int value = this.stack[this.stackTop];
                    // Layout: 2-byte default offset, 2-byte key count, a key-size byte, then the
                    // sorted entries; e.g. 3 entries with 2-byte keys give size 6 + 12 = 18.
                    int size = 1 + 5 + count * (keySize + 2);
                    int jump;
                    if ((jump = binarySearch(ops, this.pc + 6, count, keySize, value)) >= 0) {
                        this.pc += jump;
                    } else {
                        this.pc += Geometry.readShort(ops, this.pc + 1) & '\uffff';
                    }

                    this.pc += size;
                    break;
                }
                // The id on top goes through getGlobal or setGlobal, so it may name a global or a
                // frame slot.
                case 49:
                    this.stack[this.stackTop] = this.getGlobal(this.stack[this.stackTop]);
                    break;
                case 50:
                    this.setGlobal(this.stack[this.stackTop], this.stack[this.stackTop - 1]);
                    break;
                // 51, 52 and 53 push a 4-, 2- or 1-byte constant.
                case 51:
                    this.stack[this.stackTop + 1] = Geometry.readInt(ops, this.pc + 1);
                    break;
                case 52:
                    this.stack[this.stackTop + 1] = Geometry.readShort(ops, this.pc + 1);
                    break;
                case 53:
                    this.stack[this.stackTop + 1] = ops[this.pc + 1];
                    break;
                case 54:
                    this.stack[this.stackTop - 1] = loadElement(this.stack[this.stackTop - 1], this.stack[this.stackTop]);
                    break;
                case 55:
                    this.storeElement(this.stack[this.stackTop - 1], this.stack[this.stackTop], this.stack[this.stackTop - 2]);
                    break;
                // Replaces the length on top with a reference to a new array of the element code
                // in the instruction.
                case 56:
                    this.stack[this.stackTop] = this.allocArray(ops[this.pc + 1], this.stack[this.stackTop]);
                    break;
                // Releases the reference on top if tryRelease accepts it, then clears the entry to
                // 0.
                case 57:
                    this.tryRelease(this.stack[this.stackTop]);
                    this.stack[this.stackTop] = 0;
                    break;
                // Int arrays made here go into the reserved ring through storeObject, not the free
                // list.
                case 58:
                    this.stack[this.stackTop + 1] = storeObject(new int[Geometry.readShort(ops, this.pc + 1)]);
                    break;
                case 59: {
                    int[] array = (int[]) this.resolveRef(this.stack[this.stackTop - 1]);
                    this.stack[this.stackTop - 1] = array[this.stack[this.stackTop] & 1073741823];
                    break;
                }
                case 60:
                    ((int[]) this.resolveRef(this.stack[this.stackTop - 1]))[this.stack[this.stackTop] & 1073741823] = this.stack[this.stackTop - 2];
                    break;
                // 61 and 62 load and store globals with the same operand encoding as opcode 12; 62
                // also forwards the stored value for Feedback owners.
                case 61:
                    if ((ops[this.pc + 1] & 60) == 0) {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].globals[Geometry.readInt(ops, this.pc + 1)];
                    } else {
                        this.stack[this.stackTop + 1] = this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff];
                    }
                    break;
                case 62:
                    if ((ops[this.pc + 1] & 60) == 0) {
                        this.modules[this.moduleIndex].globals[Geometry.readInt(ops, this.pc + 1)] = this.stack[this.stackTop];
                    } else {
                        this.modules[this.moduleIndex].modules[ops[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(ops, this.pc + 1) & 0x3ffffff] = this.stack[this.stackTop];
                    }

                    if (this.hostKind == 2) {
                        DownloadManager.sendTripleCommand(((Feedback) this.owner).id, Geometry.readInt(ops, this.pc + 1), this.stack[this.stackTop]);
                    }
                    break;
                case 63: {
                    // Push a function id, remapping its module to this VM's module list.
                    short funcRef = Geometry.readShort(ops, this.pc + 1);
                    // In module 0 the id already uses the root's numbering and is pushed
                    // unchanged.
                    if (this.moduleIndex != 0) {
                        int targetModule = (funcRef & '\uf000') >> 12;
                        ScriptVm dependency = this.modules[this.moduleIndex].modules[targetModule];

                        for (int m = 0; m < this.modules.length; ++m) {
                            if (dependency == this.modules[m]) {
                                targetModule = m;
                                break;
                            }
                        }

                        // E.g. id 0x1005 in a module whose dependency 1 is root module 3 becomes
                        // 0x3005.
                        funcRef = (short) (funcRef & 4095 | targetModule << 12);
                    }

                    this.stack[this.stackTop + 1] = funcRef;
                    break;
                }
                // 65-69 push up to three frame slots or byte constants in one instruction.
                case 65:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 5)];
                    this.stack[this.stackTop + 3] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 9)];
                    break;
                case 66:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 5)];
                    break;
                case 67:
                    this.stack[this.stackTop + 1] = ops[this.pc + 1];
                    this.stack[this.stackTop + 2] = ops[this.pc + 2];
                    break;
                case 68:
                    this.stack[this.stackTop + 1] = ops[this.pc + 1];
                    this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 2)];
                    break;
                case 69:
                    this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    this.stack[this.stackTop + 2] = ops[this.pc + 5];
                    break;
                // 71 pushes an element of the int array a frame slot refers to; 72 first pushes a
                // byte constant, then does the same.
                case 71: {
                    int[] array = (int[]) this.resolveRef(this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)]);
                    this.stack[this.stackTop + 1] = array[ops[this.pc + 5]];
                    break;
                }
                case 72: {
                    this.stack[this.stackTop + 1] = ops[this.pc + 1];
                    int[] array = (int[]) this.resolveRef(this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 2)]);
                    this.stack[this.stackTop + 2] = array[ops[this.pc + 6]];
                    break;
                }
                // 73 adds a frame slot to the index on top; 74 uses a frame slot as the whole
                // index for the reference on top.
                case 73: {
                    int index = this.stack[this.stackTop] + this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    this.stack[this.stackTop - 1] = loadElement(this.stack[this.stackTop - 1], index);
                    break;
                }
                case 74: {
                    int index = this.stack[this.frameBase + Geometry.readInt(ops, this.pc + 1)];
                    this.stack[this.stackTop] = loadElement(this.stack[this.stackTop], index);
                    break;
                }
                default:
                    break;
            }

            // Common step for non-jumping opcodes: adjust the stack by the opcode's delta and
            // advance pc by its size.
            this.stackTop += opcodeStackDelta[opcode & 255];
            this.pc += opcodeSize[opcode & 255];
        }

    }

    public synchronized void call(int i) {
        this.invoke(i, (int[]) null);
    }

    /**
     * Runs function i, bits 12-15 choosing the module and bits 0-11 the function, holding this
     * VM's monitor and the shared lock, so only one script runs at a time across all instances. Id
     * 3 resumes a paused run if resumeWith was called, and does nothing while a stop is pending.
     */
    public synchronized void invoke(int i, int[] args) {
        synchronized (lock) {
            if (this.running) {
                return;
            } else {
                try {
                    this.running = true;
                    if (this.resumePending && i == 3) {
                        this.resumePending = false;
                        this.resume();
                        return;
                    }

                    if (this.stopRequested && i == 3) {
                        return;
                    }

                    this.moduleIndex = i >> 12 & 15;
                    this.funcIndex = i & 4095;
                    this.funcOffset = this.funcIndex * 3;
                    int argLength = 0;
                    // Arguments occupy stack[0..] as frame slots 0..n-1, followed by zeroed
                    // locals; there are no linkage words, since callDepth 0 marks the outermost
                    // frame.
                    if (args != null) {
                        System.arraycopy(args, 0, this.stack, 0, args.length);
                        argLength = args.length;
                    }

                    int localCount = this.modules[this.moduleIndex].funcTable[this.funcOffset] & '\uffff';
                    // E.g. 2 arguments and 3 locals put stackTop at 4.
                    this.stackTop = localCount - 1 + argLength;
                    this.frameBase = 0;
                    this.callDepth = 0;

                    for (int n = 0; n < localCount; ++n) {
                        this.stack[n + argLength] = 0;
                    }

                    this.pc = this.modules[this.moduleIndex].funcTable[this.funcOffset + 1];
                    // A stop already pending is ignored and this call runs to completion; a stop
                    // requested during the run pauses it.
                    this.execute(this.stopRequested);
                } catch (Exception e) {
                    // A failed call leaves no result: callFunction then returns 0.
                    this.stackTop = -1;
                    return;
                } finally {
                    // Cleared on every exit path so later calls are accepted.
                    this.running = false;
                }

            }
        }
    }

    /**
     * Searches every linked module for the name, the last module declaring it winning, and packs
     * the module index into bits 12-15, e.g. module 2, function 7 gives 0x2007; an unknown name
     * returns 0. linkModules must have run first.
     */
    public final synchronized int invokeExport(String exportName, int[] args) {
        int entry = -1;

        for (int m = 0; m < this.modules.length; ++m) {
            if (this.modules[m] != null) {
                Short funcId;
                if ((funcId = (Short) this.modules[m].exports.get(exportName)) != null) {
                    entry = (m << 12) + funcId;
                }
            }
        }

        if (entry != -1) {
            return this.callFunction(entry, args);
        } else {
            return 0;
        }
    }

    /**
     * Returns the value left on top of the stack after the call, or 0 when the stack is empty or
     * an exception escapes.
     */
    public final synchronized int callFunction(int i, int[] args) {
        try {
            if (!this.running) {
                this.invoke(i, args);
                int result = 0;
                if (this.stackTop >= 0) {
                    result = this.stack[this.stackTop];
                }

                return result;
            }

            // Re-entrant call: save the running state and restore it afterwards.
            int[] saved = this.saveState();
            // Clearing running lets the nested invoke proceed; it rebuilds the stack from index 0,
            // which is why the whole stack was copied first and is restored afterwards.
            this.running = false;
            this.invoke(i, args);
            int result = 0;
            if (this.stackTop >= 0) {
                result = this.stack[this.stackTop];
            }

            this.restoreState(saved);
            this.running = true;
            return result;
        } catch (Exception e) {
            // Prints the owner's name, module index and pc when the owner is a ScriptLayer.
            if (this.owner instanceof ScriptLayer) {
                System.out.println("脚本执行异常：" + ((ScriptLayer) this.owner).name + ", currentVM = " + this.moduleIndex + ", EIP = " + this.pc);
            }

            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Arrays report their length, any other non-null object counts as 1 and null as 0.
     */
    protected int lengthOf(Object obj) {
        if (obj instanceof boolean[]) {
            return ((boolean[]) obj).length;
        } else if (obj instanceof byte[]) {
            return ((byte[]) obj).length;
        } else if (obj instanceof short[]) {
            return ((short[]) obj).length;
        } else if (obj instanceof int[]) {
            return ((int[]) obj).length;
        } else if (obj instanceof Object[]) {
            return ((Object[]) obj).length;
        } else {
            return obj == null ? 0 : 1;
        }
    }

    /**
     * Moves the referenced object into a new free-list slot without pinning it.
     */
    public final int copyRef(int ref) {
        return this.copyRefPinned(ref, false);
    }

    /**
     * Copies what ref resolves to into a new free-list slot and returns a reference to it; a null
     * resolution returns 0. With pin set the slot's bit is recorded in pinnedBits, grown to cover
     * the whole heap, so releasePinned frees it later.
     */
    public final int copyRefPinned(int ref, boolean pin) {
        Object value;
        if ((value = this.resolveRef(ref)) == null) {
            return 0;
        } else {
            // 0xa0000000 tests bits 31 and 29, so only plain heap references into the ring vacate
            // their ring slot.
            if ((ref & 0xa0000000) == 0 && (ref & '\uffff') < reservedSlots) {
                heap[ref & '\uffff'] = null;
            }

            int slot;
            heap[slot = this.allocate()] = value;
            if (pin) {
                // One bit per heap slot, e.g. 192 slots need 24 bytes.
                int size = (heap.length + 7) / 8;
                if (this.pinnedBits == null) {
                    this.pinnedBits = new byte[size];
                } else if (this.pinnedBits.length < size) {
                    byte[] grown = new byte[size];
                    System.arraycopy(this.pinnedBits, 0, grown, 0, this.pinnedBits.length);
                    this.pinnedBits = grown;
                }

                this.pinnedBits[slot >> 3] = (byte) (this.pinnedBits[slot >> 3] | 1 << (slot & 7));
            }

            int generation = bumpGeneration(slot);
            // An element reference resolved to the element itself, so the tag is rebuilt from its
            // runtime type; otherwise bit 30 and bits 16-19 carry over from the old reference.
            if ((ref & 0xa0000000) == 536870912) {
                return typeTag(value, slot) | generation;
            } else {
                return ref & 0x400f0000 | slot | generation;
            }
        }
    }

    /**
     * Stores obj in a free-list slot, allocating through vm when given so a subclass hook applies,
     * and returns a typed reference; initHeap runs first so this works before any image is loaded.
     */
    public static int storeInModule(ScriptVm vm, Object obj) {
        initHeap();
        int slot;
        if (vm == null) {
            slot = allocSlot();
        } else {
            slot = vm.allocate();
        }

        heap[slot] = obj;
        int generation = bumpGeneration(slot);
        return typeTag(obj, slot) | generation;
    }

    /**
     * Receives the native id from opcodes 39 and 70 with the argument buffer, and returns the
     * value pushed or stored when the instruction's result flag is set.
     */
    protected abstract int dispatch(short id, int[] args);
}
