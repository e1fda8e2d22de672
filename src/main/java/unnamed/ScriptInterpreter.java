/*
 * Runs a stack-based bytecode interpreter over the module array inherited from BridgeBase. Each
 * function occupies three funcTable ints: packed parameter and local counts, entry pc and end pc.
 * invoke seeds a top-level frame from a packed module/function id and calls execute, which
 * dispatches opcodes, pushes four linkage words per call and unwinds them on return. A stop
 * request saves state that resume restores when function 3 is invoked while resumePending is set.
 * Slot allocation and release are mirrored into static tables that map each id to a call-stack
 * snapshot, and releasePinned drains those tables and resets the stepping fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.SocketConnection;

public final class ScriptInterpreter extends BridgeBase implements Runnable {
    /**
     * Selects how execute treats each instruction: 1 counts every instruction as a hit and skips
     * the breakpoint scan, 2 compares against the three step fields below, and 3 compares only the
     * frame base.
     */
    private int stepMode;
    /**
     * Holds a module index: step mode 2 compares it with moduleIndex.
     */
    private int stepFunction;
    /**
     * Step mode 2 compares this with funcIndex.
     */
    private int stepPosition;
    /**
     * Frame base recorded for stepping; a current frameBase below it means execution has returned
     * out of that frame into a caller.
     */
    private int stepFrameBase;
    /**
     * Sum over all instances of instructions executed, increased after each successful invoke by
     * the difference in the per-instance counter.
     */
    private static int totalInstructions = 0;
    private static boolean traceEnabled;
    private static boolean checkpointed;
    /**
     * Slots allocated through this class minus slots released through it, shared by every instance
     * and reported by getActiveCount.
     */
    private static int liveSlots;
    /**
     * Maps a slot id (as Integer) to the int[][] call stack captured at allocation; savedFrames
     * maps the same id to the allocating interpreter.
     */
    private static Hashtable savedStacks;
    private static Hashtable savedFrames;
    /**
     * Maps a released slot id to the call stack captured at release, with pendingFrames holding
     * the releasing interpreter; an id leaves these tables when it is allocated again.
     */
    private static Hashtable pendingStacks;
    private static Hashtable pendingFrames;
    private SocketConnection socket;
    private DataOutputStream output;
    private DataInputStream input;
    /**
     * Incremented once per dispatched opcode; invoke subtracts its starting value to update
     * totalInstructions.
     */
    private int instructionCount;
    /**
     * Incremented once per native call, that is, per opcode 39 or 70.
     */
    private int nativeCallCount;
    /**
     * BreakRange entries; an entry matches when its key equals (moduleIndex << 12) + funcIndex and
     * start <= pc < end.
     */
    private Vector breakpoints = new Vector();

    public ScriptInterpreter(Object owner) {
        super(owner);
    }

    static {
        System.currentTimeMillis();
        traceEnabled = false;
        checkpointed = false;
        savedStacks = new Hashtable();
        savedFrames = new Hashtable();
        pendingStacks = new Hashtable();
        pendingFrames = new Hashtable();
    }


    /**
     * The base class chooses the id; this override then records the allocating interpreter and its
     * position so the id can be traced while it is live.
     */
    public final int allocate() {
        int id = super.allocate();
        liveSlots++;
        if (!checkpointed) {
            checkpointed = true;
        }

        // Allocating a slot clears any pending entry under the same id, so an id is never both
        // saved and pending.
        pendingStacks.remove(new Integer(id));
        pendingFrames.remove(new Integer(id));
        // The snapshot describes where this interpreter is executing at the moment of allocation,
        // innermost frame first.
        savedStacks.put(new Integer(id), buildCallStack());
        savedFrames.put(new Integer(id), this);
        return id;
    }


    /**
     * Mirror of allocate: the id is dropped from the saved tables and moved to the pending ones
     * before the base class frees it.
     */
    public final void releaseSlot(int id) {
        savedStacks.remove(new Integer(id));
        savedFrames.remove(new Integer(id));
        // Releasing moves the id from saved to pending and records the call stack as it is at
        // release time.
        pendingStacks.put(new Integer(id), buildCallStack());
        pendingFrames.put(new Integer(id), this);
        liveSlots = liveSlots - 1;
        super.releaseSlot(id);
    }

    /**
     * The Runnable entry point does nothing; execution runs through call and invoke instead.
     */
    public final void run() {
    }

    // Each entry is {(module << 12) + function, offset of pc within the function}, innermost frame first.
    private int[][] buildCallStack() {
        Vector frames = new Vector();
        int mod = this.moduleIndex;
        int fn = this.funcIndex;
        // The innermost offset is taken relative to the function's entry pc. For example, module
        // 1, function 5, entry 100 and pc 120 give the entry {4101, 20}.
        int offset = this.pc - modules[mod].funcTable[fn * 3 + 1];
        int base = this.frameBase;
        frames.addElement(new int[]{(mod << 12) + fn, offset});

        // Each iteration follows one call link, so the result has callDepth + 1 entries, and a
        // top-level invoke with callDepth 0 yields a single entry.
        for (int step = 0; step < this.callDepth; step++) {
            // The linkage words sit directly after the callee's parameters and locals: caller
            // frame base, module, function and return pc, in the order that opcodes 36 and 46
            // write them.
            int i2 = base + (modules[mod].funcTable[fn * 3] >> 16) + (modules[mod].funcTable[fn * 3] & 65535);
            base = stack[i2];
            mod = stack[i2 + 1];
            fn = stack[i2 + 2];
            // Opcode 36 stores pc + 4 as its return pc, so subtracting 4 gives the call
            // instruction's own offset within the caller, whose module and function are already
            // loaded into mod and fn.
            int off = stack[i2 + 3] - 4 - modules[mod].funcTable[fn * 3 + 1];
            frames.addElement(new int[]{(mod << 12) + fn, off});
        }

        int[][] result = new int[frames.size()][];

        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = (int[]) frames.elementAt(idx);
        }

        return result;
    }

    /**
     * Runs the base class's releasePinned, then empties the static slot tables and resets this
     * instance's breakpoints, step mode and connection fields.
     */
    public final void releasePinned() {
        super.releasePinned();
        Vector entries = new Vector();
        int pos;
        // Each id is flattened into three consecutive entries (id, stack, frame), and both saved
        // tables are cleared inside the same block synchronized on savedStacks.
        synchronized (savedStacks) {
            Enumeration enumeration = savedStacks.keys();

            while (enumeration.hasMoreElements()) {
                Integer integer = (Integer) enumeration.nextElement();
                entries.addElement(integer);
                entries.addElement(savedStacks.get(integer));
                entries.addElement(savedFrames.get(integer));
            }

            savedStacks.clear();
            savedFrames.clear();
            pos = 0;
        }

        for (; pos < entries.size(); pos += 3) {
            ((Integer) entries.elementAt(pos)).intValue();
            entries.elementAt(pos + 1);
            entries.elementAt(pos + 2);
        }

        Vector entries1 = new Vector();
        int pos1;
        // The pending tables get the same treatment under the pendingStacks monitor.
        synchronized (pendingStacks) {
            Enumeration enumeration = pendingStacks.keys();

            while (enumeration.hasMoreElements()) {
                Integer integer = (Integer) enumeration.nextElement();
                entries1.addElement(integer);
                entries1.addElement(pendingStacks.get(integer));
                entries1.addElement(pendingFrames.get(integer));
            }

            pendingStacks.clear();
            pendingFrames.clear();
            pos1 = 0;
        }

        for (; pos1 < entries1.size(); pos1 += 3) {
            ((Integer) entries1.elementAt(pos1)).intValue();
            entries1.elementAt(pos1 + 1);
            entries1.elementAt(pos1 + 2);
        }

        // With the list emptied and stepMode set to 1, execute no longer scans breakpoint ranges.
        Vector entries2 = this.breakpoints;
        entries2.removeAllElements();

        this.stepMode = 1;
        ScriptInterpreter self = this;

        try {
            ((DataInputStream) null).close();
        } catch (Exception e) {
        }

        // The socket and both stream fields are null when this method returns.
        self.input = null;

        try {
            ((DataOutputStream) null).close();
        } catch (Exception e) {
        }

        self.output = null;

        try {
            ((SocketConnection) null).close();
        } catch (Exception e) {
        }

        self.socket = null;
    }

    /**
     * Continues a run that execute halted on a stop request; invoke calls it only when
     * resumePending is set and the requested id is 3.
     */
    protected final void resume() {
        // Cleared first, because the resumed execute runs with ignoreStop false and would
        // otherwise halt at once on the same request.
        this.stopRequested = false;
        int[] saved;
        if (this.savedState != null) {
            saved = this.savedState;
            // Cleared before restoring so the same snapshot is not replayed; a new stop inside
            // execute stores a fresh one.
            this.savedState = null;
            this.restoreState(saved);

            try {
                this.execute(false);
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure, execution restarts at the current function's entry, with the
                // stack cut to its frame and its locals zeroed.
                this.pc = modules[this.moduleIndex].funcTable[this.funcOffset + 1];
                int i2 = modules[this.moduleIndex].funcTable[this.funcOffset] >> 16;
                int i3 = modules[this.moduleIndex].funcTable[this.funcOffset] & 65535;
                // For example, frameBase 0 with 2 parameters and 3 locals gives stackTop 7, and
                // the loop zeroes slots 4, 3 and 2, which are the locals that follow the
                // parameters.
                this.stackTop = this.frameBase + i2 + i3 + 3 - 1;

                for (int i4 = 0; i4 < i3; i4++) {
                    stack[this.stackTop - 3 - i4] = 0;
                }
            }

        }
    }

    /**
     * Interprets bytecode until pc reaches the current function's end, a return happens at call
     * depth 0, or a stop request arrives while ignoreStop is false. funcTable, code and end are
     * cached in locals for the current module and function, so the call and return opcodes reload
     * them whenever the module or function changes.
     */
    public final void execute(boolean ignoreStop) {

        try {
            int[] funcTable = modules[moduleIndex].funcTable;
            byte[] code = modules[moduleIndex].code;
            // end is the exclusive pc limit of the current function; running past it also ends
            // execute without a return opcode.
            int end = funcTable[this.funcOffset + 2];

            while (this.pc < end) {
                if (ignoreStop || !this.stopRequested) {
                    int suspend = 0;
                    // Outside step mode 1 the breakpoint list is scanned linearly for a range that
                    // covers the current function and pc.
                    if (this.stepMode != 1) {
                        int key = (moduleIndex << 12) + this.funcIndex;
                        int pcNow = this.pc;
                        int target = key;
                        ScriptInterpreter self = this;
                        int i5 = 0;

                        int found;
                        while (true) {
                            if (i5 < this.breakpoints.size()) {
                                BreakRange breakRange;
                                // For example, an entry with key 4101, start 10 and end 20 matches
                                // module 1, function 5 only at pc values 10 through 19.
                                if ((breakRange = (BreakRange) this.breakpoints.elementAt(i5)).key != target || pcNow < breakRange.start || pcNow >= breakRange.end) {
                                    ++i5;
                                    continue;
                                }

                                found = 1;
                                break;
                            }

                            found = 0;
                            break;
                        }

                        if (found != 0) {
                            int unused = 3;
                            self = this;
                            suspend = 1;
                        }
                    } else {
                        int arg = 3;
                        ScriptInterpreter self = this;
                        suspend = 1;
                    }

                    int arg;
                    // Step mode 2 hits when execution is back in the recorded module, function and
                    // frame, or has returned to a shallower frame with a smaller frame base.
                    if (suspend == 0 && this.stepMode == 2) {
                        arg = 0;
                        if (this.moduleIndex == this.stepFunction && this.funcIndex == this.stepPosition && this.frameBase == this.stepFrameBase) {
                            arg = 1;
                        } else if (this.frameBase < this.stepFrameBase) {
                            arg = 1;
                        }

                        if (arg != 0) {
                            arg = 4;
                            ScriptInterpreter self = this;
                            suspend = 1;
                        }
                    }

                    // Step mode 3 checks only for a return to a shallower frame.
                    if (suspend == 0 && this.stepMode == 3 && this.frameBase < this.stepFrameBase) {
                        arg = 4;
                        ScriptInterpreter self = this;
                    }

                    // Opcode bytes are signed; the tables after the switch are indexed with op &
                    // 255, so bytes above 127 still map to entries 128 to 255.
                    byte op = code[this.pc];
                    ++this.instructionCount;
                    // Binary cases combine the two top slots into stackTop - 1 and leave the stack
                    // adjustment to opcodeStackDelta after the switch; opcodeSize skips any
                    // operand bytes that follow the opcode.
                    switch (op) {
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
                            // A zero divisor in opcodes 4 and 5 raises ArithmeticException, which
                            // leaves through sneakyThrow and is caught by invoke or resume.
                            this.stack[this.stackTop - 1] /= this.stack[this.stackTop];
                            break;
                        case 5:
                            this.stack[this.stackTop - 1] %= this.stack[this.stackTop];
                            break;
                        case 6:
                            // Logical AND and OR yield 0 or 1 rather than a bitwise result.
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
                            // Java int shifts use only the low five bits of the count, and >>
                            // keeps the sign.
                            this.stack[this.stackTop - 1] >>= this.stack[this.stackTop];
                            break;
                        case 12:
                            // Global operand: when bits 2 to 5 of the first operand byte (mask 60)
                            // are zero, the 32-bit operand indexes this module's globals directly.
                            // Otherwise those bits choose an entry in
                            // modules[moduleIndex].modules, and the low 26 bits (mask 67108863)
                            // index that module's globals; a first byte of 4 selects entry 1.
                            if ((code[this.pc + 1] & 60) == 0) {
                                modules[moduleIndex].globals[Geometry.readInt(code, this.pc + 1)]++;
                            } else {
                                modules[moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863]++;
                            }

                            // When hostKind is 2, the incremented value is also sent through
                            // DownloadManager together with the owner's id and the raw operand.
                            if (this.hostKind == 2) {
                                if ((code[this.pc + 1] & 60) == 0) {
                                    DownloadManager.sendTripleCommand(((Feedback) this.owner).id, StringUtil.readInt(code, this.pc + 1), modules[this.moduleIndex].globals[StringUtil.readInt(code, this.pc + 1)]);
                                } else {
                                    DownloadManager.sendTripleCommand(((Feedback) this.owner).id, StringUtil.readInt(code, this.pc + 1), modules[this.moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863]);
                                }
                            }
                            break;
                        case 13:
                            if ((code[this.pc + 1] & 60) == 0) {
                                // Pushes the global plus the signed byte at pc + 5 and leaves the
                                // global unchanged; opcode 14 subtracts that byte instead.
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].globals[Geometry.readInt(code, this.pc + 1)] + code[this.pc + 5];
                            } else {
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863] + code[this.pc + 5];
                            }
                            break;
                        case 14:
                            if ((code[this.pc + 1] & 60) == 0) {
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].globals[Geometry.readInt(code, this.pc + 1)] - code[this.pc + 5];
                            } else {
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863] - code[this.pc + 5];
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
                        case 20:
                            // Opcodes 20 to 23 compare the top value with a signed immediate byte
                            // and replace it in place with 0 or 1; opcode 23 is the negation of
                            // opcode 20.
                            this.stack[this.stackTop] = this.stack[this.stackTop] == code[this.pc + 1] ? 1 : 0;
                            break;
                        case 21:
                            this.stack[this.stackTop] = this.stack[this.stackTop] > code[this.pc + 1] ? 1 : 0;
                            break;
                        case 22:
                            this.stack[this.stackTop] = this.stack[this.stackTop] < code[this.pc + 1] ? 1 : 0;
                            break;
                        case 23:
                            this.stack[this.stackTop] = this.stack[this.stackTop] == code[this.pc + 1] ? 0 : 1;
                            break;
                        case 24:
                            // A local's address is frameBase plus the 32-bit operand, so
                            // parameters start at offset 0 and locals follow them.
                            this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)]++;
                            break;
                        case 25:
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)] + code[this.pc + 5];
                            break;
                        case 26:
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)] - code[this.pc + 5];
                            break;
                        case 27:
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            break;
                        case 28:
                            this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)] = this.stack[this.stackTop];
                            break;
                        case 29:
                            // Pushes a copy of the slot that sits code[pc + 1] positions below the
                            // top; an operand of 0 duplicates the top.
                            this.stack[this.stackTop + 1] = this.stack[this.stackTop - code[this.pc + 1]];
                            break;
                        case 33:
                            // Jump targets are unsigned 16-bit offsets from the current function's
                            // entry pc, and continue skips the table adjustments below, so a taken
                            // branch moves only pc.
                            this.pc = funcTable[this.funcOffset + 1] + (Geometry.readShort(code, this.pc + 1) & '\uffff');
                            continue;
                        case 34:
                            // Conditional branches pop the tested value themselves only when
                            // taken; on fall-through the break leaves the stack adjustment to
                            // opcodeStackDelta.
                            if (this.stack[this.stackTop] != 0) {
                                this.pc = funcTable[this.funcOffset + 1] + (Geometry.readShort(code, this.pc + 1) & '\uffff');
                                --this.stackTop;
                                continue;
                            }
                            break;
                        case 35:
                            if (this.stack[this.stackTop] == 0) {
                                this.pc = funcTable[this.funcOffset + 1] + (Geometry.readShort(code, this.pc + 1) & '\uffff');
                                --this.stackTop;
                                continue;
                            }
                            break;
                        case 36:
                        case 46: {
                            // Call: the frame holds the locals, then the caller's frame base, module, function and return pc.
                            int count = code[this.pc + 1] & 255;
                            int target;
                            if (op == 36) {
                                // The 16-bit target holds a module in bits 12 to 15 and a function
                                // in bits 0 to 11; opcode 46 pops the target from the stack
                                // instead of reading it from the code.
                                target = Geometry.readShort(code, this.pc + 2) & '\uffff';
                            } else {
                                target = this.stack[this.stackTop] & '\uffff';
                                --this.stackTop;
                            }

                            int newModule;
                            // For opcode 36 in a module other than 0, a nonzero nibble is an
                            // import index, translated to a position in modules by an identity
                            // search. References pushed by opcode 63 are already translated, so
                            // opcode 46 uses the nibble as it is. A zero nibble means the current
                            // module for 36 and module 0 for 46.
                            if ((target & '\uf000') != 0) {
                                newModule = (target & '\uf000') >> 12;
                                if (this.moduleIndex != 0 && op == 36) {
                                    ScriptVm mod = modules[this.moduleIndex].modules[newModule];

                                    for (int idx = 0; idx < modules.length; ++idx) {
                                        if (mod == modules[idx]) {
                                            newModule = idx;
                                            break;
                                        }
                                    }
                                }

                                funcTable = modules[newModule].funcTable;
                                code = modules[newModule].code;
                                target &= 4095;
                            } else if (op == 36) {
                                newModule = this.moduleIndex;
                            } else {
                                newModule = 0;
                                funcTable = modules[0].funcTable;
                                code = modules[0].code;
                            }

                            // For example, stackTop 10, 2 arguments and 3 locals give argBase 9;
                            // slots 11 to 13 are zeroed, the linkage goes into 14 to 17, and the
                            // callee starts with stackTop 17 and frameBase 9.
                            int argBase = this.stackTop - count + 1;
                            int frameSize = funcTable[target * 3] & '\uffff';

                            for (int slot = this.stackTop + 1; slot <= this.stackTop + frameSize; ++slot) {
                                this.stack[slot] = 0;
                            }

                            this.stackTop += frameSize;
                            this.stack[this.stackTop + 1] = this.frameBase;
                            this.stack[this.stackTop + 2] = this.moduleIndex;
                            this.stack[this.stackTop + 3] = this.funcIndex;
                            if (op == 36) {
                                // The return pc points past the call: opcode 36 is four bytes
                                // (opcode, count, 16-bit target) and opcode 46 is two.
                                this.stack[this.stackTop + 4] = this.pc + 4;
                            } else {
                                this.stack[this.stackTop + 4] = this.pc + 2;
                            }

                            this.stackTop += 4;
                            this.frameBase = argBase;
                            this.moduleIndex = newModule;
                            ++this.callDepth;
                            this.funcIndex = target;
                            this.funcOffset = this.funcIndex * 3;
                            this.pc = funcTable[this.funcOffset + 1];
                            end = funcTable[this.funcOffset + 2];
                            if (traceEnabled) {
                                int slot = this.funcIndex | this.moduleIndex << 12;
                                ScriptInterpreter self = this;
                            }
                            continue;
                        }
                        case 37: {
                            if (traceEnabled) {
                                int key = this.funcIndex | this.moduleIndex << 12;
                                ScriptInterpreter self = this;
                            }

                            // A return at call depth 0 ends the function started by invoke, which
                            // has no linkage words, so execute simply returns.
                            if (this.callDepth == 0) {
                                return;
                            }

                            int paramSize = funcTable[this.funcOffset] >> 16;
                            int localSize = funcTable[this.funcOffset] & '\uffff';
                            // The stack must hold exactly the parameters, the locals and the four
                            // linkage words; anything else throws an exception naming the
                            // function. In the call example this is 9 + 3 + 2 + 4 - 1 = 17.
                            int expectedTop = this.frameBase + localSize + paramSize + 4 - 1;
                            if (this.stackTop != expectedTop) {
                                throw new Exception(new StringBuffer("从函数返回时栈不为空，函数ID：").append(this.funcIndex).toString());
                            }

                            this.pc = this.stack[this.stackTop];
                            this.funcIndex = this.stack[this.stackTop - 1];
                            this.moduleIndex = this.stack[this.stackTop - 2];
                            funcTable = modules[this.moduleIndex].funcTable;
                            code = modules[this.moduleIndex].code;
                            expectedTop = this.frameBase;
                            this.frameBase = this.stack[this.stackTop - 3];
                            --this.callDepth;
                            // Dropping to frameBase - 1 also removes the arguments the caller
                            // pushed, for example stackTop 8 when frameBase was 9.
                            this.stackTop = expectedTop - 1;
                            this.funcOffset = this.funcIndex * 3;
                            end = funcTable[this.funcOffset + 2];
                            continue;
                        }
                        case 38: {
                            if (traceEnabled) {
                                int key = this.funcIndex | this.moduleIndex << 12;
                                ScriptInterpreter self = this;
                            }

                            if (this.callDepth == 0) {
                                return;
                            }

                            int paramSize = funcTable[this.funcOffset] >> 16;
                            int localSize = funcTable[this.funcOffset] & '\uffff';
                            // One slot higher than in opcode 37, because the return value sits
                            // above the linkage words.
                            int expectedTop = this.frameBase + localSize + paramSize + 4;
                            if (this.stackTop != expectedTop) {
                                throw new Exception(new StringBuffer("从函数返回时栈不为空，函数ID：").append(this.funcIndex).toString());
                            }

                            int retVal = this.stack[this.stackTop];
                            this.pc = this.stack[this.stackTop - 1];
                            this.funcIndex = this.stack[this.stackTop - 2];
                            this.moduleIndex = this.stack[this.stackTop - 3];
                            funcTable = modules[this.moduleIndex].funcTable;
                            code = modules[this.moduleIndex].code;
                            expectedTop = this.frameBase;
                            this.frameBase = this.stack[this.stackTop - 4];
                            --this.callDepth;
                            // The return value lands in the first argument slot, so the caller
                            // sees its arguments replaced by one result: stackTop 9 in the call
                            // example.
                            this.stackTop = expectedTop;
                            this.stack[this.stackTop] = retVal;
                            this.funcOffset = this.funcIndex * 3;
                            end = funcTable[this.funcOffset + 2];
                            continue;
                        }
                        case 39:
                        case 70: {
                            // A 16-bit native id, an argument count and a result flag follow the
                            // opcode, and only flag 1 keeps the result.
                            ++this.nativeCallCount;
                            short nativeId = Geometry.readShort(code, this.pc + 1);
                            int argCount = code[this.pc + 3] & 255;
                            byte flag = code[this.pc + 4];
                            boolean hasResult = flag == 1;
                            // Arguments are copied in stack order into argBuffer from index 0,
                            // then popped before dispatch, so the first pushed argument is
                            // argBuffer[0].
                            System.arraycopy(this.stack, this.stackTop - argCount + 1, this.argBuffer, 0, argCount);
                            this.stackTop -= argCount;
                            int result = this.dispatch(nativeId, this.argBuffer);
                            if (hasResult) {
                                if (op == 70) {
                                    // Opcode 70 stores the result into the local whose offset
                                    // follows at pc + 5 instead of pushing it.
                                    this.stack[this.frameBase + Geometry.readInt(code, this.pc + 5)] = result;
                                } else {
                                    this.stack[this.stackTop + 1] = result;
                                    ++this.stackTop;
                                }
                            }
                            break;
                        }
                        case 40:
                            // The handle comes from the stack and the index from a signed
                            // immediate byte; storeElement writes the value that sits just below
                            // the handle.
                            this.stack[this.stackTop] = this.loadElement(this.stack[this.stackTop], code[this.pc + 1]);
                            break;
                        case 41:
                            this.storeElement(this.stack[this.stackTop], code[this.pc + 1], this.stack[this.stackTop - 1]);
                            break;
                        case 42: {
                            // resolveRef maps the handle on top to its int array, and the
                            // immediate byte selects the element.
                            int[] arr = (int[]) this.resolveRef(this.stack[this.stackTop]);
                            this.stack[this.stackTop] = arr[code[this.pc + 1]];
                            break;
                        }
                        case 43:
                            ((int[]) this.resolveRef(this.stack[this.stackTop])) [code[this.pc + 1] & 1073741823] = this.stack[this.stackTop - 1];
                            break;
                        case 44: {
                            // Table switch: default offset, low and high bounds, then one 16-bit offset per value.
                            int lo = Geometry.readInt(code, this.pc + 3);
                            int hi = Geometry.readInt(code, this.pc + 7);
                            int val = this.stack[this.stackTop];
                            // For example, lo 5 and hi 7 make a 17-byte instruction, and value 6
                            // reads its offset at pc + 13. An entry of 0xffff falls back to the
                            // default, and every jump counts from the end of the instruction
                            // because size is added after the offset.
                            int size = 11 + 2 * (hi - lo + 1);
                            int jump;
                            if (val >= lo && val <= hi) {
                                if ((jump = Geometry.readShort(code, this.pc + 11 + (val - lo << 1)) & '\uffff') == '\uffff') {
                                    this.pc += Geometry.readShort(code, this.pc + 1) & '\uffff';
                                } else {
                                    this.pc += jump;
                                }
                            } else {
                                this.pc += Geometry.readShort(code, this.pc + 1) & '\uffff';
                            }

                            this.pc += size;
                            break;
                        }
                        case 45: {
                            // Lookup switch: default offset, entry count and key width, then the sorted entries.
                            short count = Geometry.readShort(code, this.pc + 3);
                            byte width = code[this.pc + 5];
                            int val = this.stack[this.stackTop];
                            // Each entry is a key of width bytes plus a 2-byte offset, so 3
                            // entries with 4-byte keys take 6 + 3 * 6 = 24 bytes. A non-negative
                            // binarySearch result is used as the jump offset, counted like the
                            // default from the end of the instruction.
                            int size = 6 + count * (width + 2);
                            int off;
                            if ((off = binarySearch(code, this.pc + 6, count, width, val)) >= 0) {
                                this.pc += off;
                            } else {
                                this.pc += Geometry.readShort(code, this.pc + 1) & '\uffff';
                            }

                            this.pc += size;
                            break;
                        }
                        case 49:
                            // Reads and writes a global by a dynamic index from the stack, through
                            // getGlobal and setGlobal.
                            this.stack[this.stackTop] = this.getGlobal(this.stack[this.stackTop]);
                            break;
                        case 50:
                            this.setGlobal(this.stack[this.stackTop], this.stack[this.stackTop - 1]);
                            break;
                        case 51:
                            // Opcodes 51 to 53 push a 4-, 2- or 1-byte immediate; the short and
                            // byte forms are sign-extended.
                            this.stack[this.stackTop + 1] = Geometry.readInt(code, this.pc + 1);
                            break;
                        case 52:
                            this.stack[this.stackTop + 1] = Geometry.readShort(code, this.pc + 1);
                            break;
                        case 53:
                            this.stack[this.stackTop + 1] = code[this.pc + 1];
                            break;
                        case 54:
                            this.stack[this.stackTop - 1] = this.loadElement(this.stack[this.stackTop - 1], this.stack[this.stackTop]);
                            break;
                        case 55:
                            this.storeElement(this.stack[this.stackTop - 1], this.stack[this.stackTop], this.stack[this.stackTop - 2]);
                            break;
                        case 56:
                            // allocArray gets the element type byte and the length from the top,
                            // and the new handle replaces the length.
                            this.stack[this.stackTop] = this.allocArray(code[this.pc + 1], this.stack[this.stackTop]);
                            break;
                        case 57:
                            // The handle on top is passed to tryRelease and then zeroed in its
                            // slot.
                            this.tryRelease(this.stack[this.stackTop]);
                            this.stack[this.stackTop] = 0;
                            break;
                        case 58:
                            // Creates a zero-filled int array of the immediate length, stores it
                            // through storeObject and pushes the returned handle.
                            this.stack[this.stackTop + 1] = this.storeObject(new int[Geometry.readShort(code, this.pc + 1)]);
                            break;
                        case 59: {
                            int[] arr = (int[]) this.resolveRef(this.stack[this.stackTop - 1]);
                            // The index from the stack is masked to its low 30 bits before the
                            // load.
                            this.stack[this.stackTop - 1] = arr[this.stack[this.stackTop] & 1073741823];
                            break;
                        }
                        case 60:
                            ((int[]) this.resolveRef(this.stack[this.stackTop - 1])) [this.stack[this.stackTop] & 1073741823] = this.stack[this.stackTop - 2];
                            break;
                        case 61:
                            if ((code[this.pc + 1] & 60) == 0) {
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].globals[Geometry.readInt(code, this.pc + 1)];
                            } else {
                                this.stack[this.stackTop + 1] = modules[this.moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863];
                            }
                            break;
                        case 62:
                            if ((code[this.pc + 1] & 60) == 0) {
                                modules[this.moduleIndex].globals[Geometry.readInt(code, this.pc + 1)] = this.stack[this.stackTop];
                            } else {
                                modules[this.moduleIndex].modules[code[this.pc + 1] >> 2 & 15].globals[Geometry.readInt(code, this.pc + 1) & 67108863] = this.stack[this.stackTop];
                            }

                            // The same hostKind 2 forwarding as opcode 12, sending the raw operand
                            // and the stored value.
                            if (this.hostKind == 2) {
                                DownloadManager.sendTripleCommand(((Feedback) this.owner).id, Geometry.readInt(code, this.pc + 1), this.stack[this.stackTop]);
                            }
                            break;
                        case 63: {
                            // Pushes a function reference for opcode 46. Outside module 0 the
                            // module nibble is remapped from an import index to a position in
                            // modules, keeping the low 12 function bits; an import that resolves
                            // to modules[5] yields (ref & 4095) | 5 << 12.
                            short ref = Geometry.readShort(code, this.pc + 1);
                            if (this.moduleIndex != 0) {
                                int mi = (ref & '\uf000') >> 12;
                                ScriptVm mod = modules[this.moduleIndex].modules[mi];

                                for (int j2 = 0; j2 < modules.length; ++j2) {
                                    if (mod == modules[j2]) {
                                        mi = j2;
                                        break;
                                    }
                                }

                                ref = (short) (ref & 4095 | mi << 12);
                            }

                            this.stack[this.stackTop + 1] = ref;
                            break;
                        }
                        case 65:
                            // Opcodes 65 to 69 push several values at once: three locals, two
                            // locals, two immediate bytes, a byte then a local, or a local then a
                            // byte.
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 5)];
                            this.stack[this.stackTop + 3] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 9)];
                            break;
                        case 66:
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 5)];
                            break;
                        case 67:
                            this.stack[this.stackTop + 1] = code[this.pc + 1];
                            this.stack[this.stackTop + 2] = code[this.pc + 2];
                            break;
                        case 68:
                            this.stack[this.stackTop + 1] = code[this.pc + 1];
                            this.stack[this.stackTop + 2] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 2)];
                            break;
                        case 69:
                            this.stack[this.stackTop + 1] = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            this.stack[this.stackTop + 2] = code[this.pc + 5];
                            break;
                        case 71: {
                            // Pushes the element at a constant index of the array whose handle is
                            // stored in a local.
                            int[] arr = (int[]) this.resolveRef(this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)]);
                            this.stack[this.stackTop + 1] = arr[code[this.pc + 5]];
                            break;
                        }
                        case 72: {
                            // Opcode 72 pushes an immediate byte and then the element at a
                            // constant index of the array whose handle is stored in a local.
                            this.stack[this.stackTop + 1] = code[this.pc + 1];
                            int[] arr = (int[]) this.resolveRef(this.stack[this.frameBase + Geometry.readInt(code, this.pc + 2)]);
                            this.stack[this.stackTop + 2] = arr[code[this.pc + 6]];
                            break;
                        }
                        case 73: {
                            // The index is the top value plus a local, and the loaded element
                            // replaces the handle below it.
                            int v = this.stack[this.stackTop] + this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            this.stack[this.stackTop - 1] = this.loadElement(this.stack[this.stackTop - 1], v);
                            break;
                        }
                        case 74: {
                            int v = this.stack[this.frameBase + Geometry.readInt(code, this.pc + 1)];
                            this.stack[this.stackTop] = this.loadElement(this.stack[this.stackTop], v);
                            break;
                        }
                        default:
                            break;
                    }

                    // Every opcode that did not jump ends here, with the stack depth and pc moved
                    // by per-opcode table entries, so a new opcode needs entries in both tables.
                    this.stackTop += opcodeStackDelta[op & 255];
                    this.pc += opcodeSize[op & 255];
                    continue;
                }

                // A stop request saves the full state so resume can continue later from
                // this exact point.
                this.savedState = this.saveState();
                break;
            }
        } catch (Throwable th) {
            // Any Throwable, including the checked Exception from the return-depth check, is
            // rethrown as it is without execute having to declare it.
            throw sneakyThrow(th);
        }
    }

    /**
     * Runs the packed id with no arguments.
     */
    public final synchronized void call(int i) {
        invoke(i, null);
    }

    /**
     * Runs one packed function id to completion or to a stop, holding lock and refusing re-entry
     * while running is set.
     */
    public final synchronized void invoke(int i, int[] args) {
        synchronized (lock) {
            // A call made while another invoke is running returns at once and does nothing.
            if (running) {
                return;
            }

            try {
                running = true;
                System.currentTimeMillis();
                int startCount = this.instructionCount;
                int startNative = this.nativeCallCount;
                if (traceEnabled) {
                    int fn = i;
                    ScriptInterpreter self = this;
                }

                // Id 3 doubles as a resume point: with resumePending it continues the saved run,
                // and with stopRequested set and no pending resume it does nothing.
                if (this.resumePending && i == 3) {
                    this.resumePending = false;
                    this.resume();
                } else if (!this.stopRequested || i != 3) {
                    // For example, id 0x2005 runs module 2, function 5.
                    this.moduleIndex = i >> 12 & 15;
                    this.funcIndex = i & 4095;
                    this.funcOffset = this.funcIndex * 3;
                    int argLen = 0;
                    if (args != null) {
                        // Arguments occupy stack[0] onward and the locals are zeroed right after
                        // them; frameBase 0 and callDepth 0 mark a top-level frame without linkage
                        // words.
                        System.arraycopy(args, 0, this.stack, 0, args.length);
                        argLen = argLen + args.length;
                    }

                    int frameSize = modules[this.moduleIndex].funcTable[this.funcOffset] & '\uffff';
                    // For example, 2 arguments and 3 locals give stackTop 4, and the loop zeroes
                    // slots 2 to 4.
                    this.stackTop = argLen + frameSize - 1;
                    this.frameBase = 0;
                    this.callDepth = 0;

                    for (int k = 0; k < frameSize; ++k) {
                        this.stack[k + argLen] = 0;
                    }

                    this.pc = modules[this.moduleIndex].funcTable[this.funcOffset + 1];
                    // When a stop is already requested, ignoreStop is true, so this run finishes
                    // regardless of it.
                    this.execute(this.stopRequested);
                }

                // Counts only this invoke's instructions, and is skipped when execution throws.
                totalInstructions += this.instructionCount - startCount;
                if (traceEnabled) {
                    int fn = i;
                    ScriptInterpreter self = this;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Recovery as in resume: pc returns to the entry, the stack is trimmed to the
                // frame and the locals are zeroed before the method returns.
                this.pc = modules[this.moduleIndex].funcTable[this.funcOffset + 1];
                int i2 = modules[this.moduleIndex].funcTable[this.funcOffset] >> 16;
                int i3 = modules[this.moduleIndex].funcTable[this.funcOffset] & 65535;
                this.stackTop = this.frameBase + i2 + i3 + 3 - 1;

                for (int i4 = 0; i4 < i3; ++i4) {
                    this.stack[this.stackTop - 3 - i4] = 0;
                }

                return;
            } finally {
                // Always cleared, so later invokes are accepted even after a failure.
                this.running = false;
            }

        }
    }

    public static int getActiveCount() {
        // Returns allocations minus releases across all instances.
        return liveSlots;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates;
        // the RuntimeException return type exists only so callers can write throw in front of the
        // call.
        throw (T) thrown;
    }
}
