/*
 * Stand-in for the maker's script compiler, which can't be had: a small assembler that turns a plain listing into an
 * .etf module as ScriptVm.parseImage reads it, compressed as LzwCompressor writes it.
 *
 *   java -cp target/classes:target/test-classes stubs.Assembler listing.asm out.etf
 *
 * Listing, one statement a line (';' starts a comment):
 *   module KIND ID GLOBALS STACK      header (kind 0 = runnable, else library)
 *   dep NAME                          a module this one links to
 *   export NAME FUNC                  an exported function
 *   func INDEX PARAMS LOCALS          starts function INDEX (entries 0..6 are the engine's callbacks)
 *   NAME:                             a label, for jmp/jz/jnz
 *   MNEMONIC OPERANDS                 an instruction; "text" pushes a string constant, natives are named by
 *                                     BridgeBase's id table or given as numbers
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unnamed.LzwCompressor;

public class Assembler {

    /** Opcode and operand kinds: i int32, s int16, b int8, B uint8, L label, N native id, F function id. */
    private static final Object[][] OPS = {
        {"add", 1, ""}, {"sub", 2, ""}, {"mul", 3, ""}, {"div", 4, ""}, {"mod", 5, ""},
        {"land", 6, ""}, {"lor", 7, ""}, {"and", 8, ""}, {"or", 9, ""}, {"shl", 10, ""}, {"shr", 11, ""},
        {"ginc", 12, "i"}, {"gaddb", 13, "ib"}, {"gsubb", 14, "ib"},
        {"eq", 17, ""}, {"gt", 18, ""}, {"lt", 19, ""},
        {"eqb", 20, "b"}, {"gtb", 21, "b"}, {"ltb", 22, "b"}, {"neb", 23, "b"},
        {"inc", 24, "i"}, {"laddb", 25, "ib"}, {"lsubb", 26, "ib"}, {"load", 27, "i"}, {"store", 28, "i"},
        {"pick", 29, "b"}, {"jmp", 33, "L"}, {"jnz", 34, "L"}, {"jz", 35, "L"}, {"call", 36, "BF"},
        {"ret", 37, ""}, {"retv", 38, ""}, {"native", 39, "NBB"}, {"elem", 40, "b"}, {"setelem", 41, "b"},
        {"field", 42, "b"}, {"setfield", 43, "b"}, {"callind", 46, "B"}, {"getvar", 49, ""}, {"setvar", 50, ""},
        {"pushi", 51, "i"}, {"pushs", 52, "s"}, {"pushb", 53, "b"}, {"aget", 54, ""}, {"aset", 55, ""},
        {"newarray", 56, "B"}, {"free", 57, ""}, {"newstruct", 58, "s"}, {"fget", 59, ""}, {"fset", 60, ""},
        {"gload", 61, "i"}, {"gstore", 62, "i"}, {"fnref", 63, "F"}, {"nativel", 70, "NBBi"},
    };

    private final Map<String, Integer> natives = new HashMap<String, Integer>();
    private final List<String> strings = new ArrayList<String>();
    private final List<String> deps = new ArrayList<String>();
    private final Map<String, Integer> exports = new TreeMap<String, Integer>();
    private final TreeMap<Integer, byte[]> funcs = new TreeMap<Integer, byte[]>();
    private final TreeMap<Integer, int[]> funcShape = new TreeMap<Integer, int[]>();
    private int kind, moduleId, globals, stackSize = 256;

    public Assembler() throws IllegalAccessException {
        try {
            for (Field f : Class.forName("unnamed.BridgeBase").getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && Modifier.isFinal(m) && f.getType() == short.class) {
                    f.setAccessible(true);
                    natives.put(f.getName(), (int) f.getShort(null));
                }
            }
        } catch (ClassNotFoundException e) {
            // numbers only
        }
    }

    /** Assembles a listing into an uncompressed module image. */
    public byte[] assemble(String listing) throws IOException {
        List<String[]> body = null;
        int func = -1;
        for (String raw : listing.split("\n")) {
            String[] t = tokens(raw);
            if (t.length == 0) {
                continue;
            }
            if (t[0].equals("module")) {
                kind = num(t[1]);
                moduleId = num(t[2]);
                globals = num(t[3]);
                stackSize = num(t[4]);
            } else if (t[0].equals("dep")) {
                deps.add(t[1]);
            } else if (t[0].equals("export")) {
                exports.put(t[1], num(t[2]));
            } else if (t[0].equals("func")) {
                if (body != null) {
                    funcs.put(func, code(body));
                }
                func = num(t[1]);
                funcShape.put(func, new int[] {num(t[2]), num(t[3])});
                body = new ArrayList<String[]>();
            } else {
                body.add(t);
            }
        }
        if (body != null) {
            funcs.put(func, code(body));
        }
        return image();
    }

    private byte[] code(List<String[]> body) throws IOException {
        Map<String, Integer> labels = new HashMap<String, Integer>();
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (String[] t : body) {
                if (t[0].endsWith(":")) {
                    labels.put(t[0].substring(0, t[0].length() - 1), out.size());
                } else if (t[0].startsWith("\"")) {
                    out.writeByte(51);
                    out.writeInt(0x80000000 | moduleId << 16 | string(t[0].substring(1, t[0].length() - 1)));
                } else if (t[0].equals("push")) {
                    int v = num(t[1]);
                    if (v == (byte) v) {
                        out.writeByte(53);
                        out.writeByte(v);
                    } else if (v == (short) v) {
                        out.writeByte(52);
                        out.writeShort(v);
                    } else {
                        out.writeByte(51);
                        out.writeInt(v);
                    }
                } else {
                    Object[] op = op(t[0]);
                    out.writeByte((Integer) op[1]);
                    String kinds = (String) op[2];
                    for (int i = 0; i < kinds.length(); i++) {
                        String a = t[i + 1];
                        switch (kinds.charAt(i)) {
                            case 'i': out.writeInt(num(a)); break;
                            case 's': out.writeShort(num(a)); break;
                            case 'b': case 'B': out.writeByte(num(a)); break;
                            case 'F': out.writeShort(num(a)); break;
                            case 'N': out.writeShort(natives.containsKey(a) ? natives.get(a) : num(a)); break;
                            default:
                                Integer at = labels.get(a);
                                if (at == null && pass == 1) {
                                    throw new IOException("no label " + a);
                                }
                                out.writeShort(at == null ? 0 : at);
                        }
                    }
                }
            }
            if (pass == 1) {
                return bytes.toByteArray();
            }
        }
        return null;
    }

    private byte[] image() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45474C03);
        out.writeShort(kind);
        out.writeShort(moduleId);
        out.writeInt(0);
        out.writeShort(globals);
        out.writeShort(stackSize);
        writeString(out, "");
        writeString(out, "");
        out.writeInt(0);
        if (!strings.isEmpty()) {
            out.writeShort(0x5354);
            out.writeShort(strings.size());
            out.writeShort(size(strings));
            for (String s : strings) {
                writeString(out, s);
            }
        }
        int count = funcs.lastKey() + 1;
        int length = 0;
        for (int f = 0; f < count; f++) {
            int params = funcShape.containsKey(f) ? funcShape.get(f)[0] : 0;
            length += 1 + params + 2 + 4 + (funcs.containsKey(f) ? funcs.get(f).length : 1);
        }
        out.writeShort(0x4354);
        out.writeShort(count);
        out.writeInt(length);
        for (int f = 0; f < count; f++) {
            int[] shape = funcShape.containsKey(f) ? funcShape.get(f) : new int[2];
            byte[] code = funcs.containsKey(f) ? funcs.get(f) : new byte[] {37};
            out.writeByte(shape[0]);
            out.write(new byte[shape[0]]);
            out.writeShort(shape[1]);
            out.writeInt(code.length);
            out.write(code);
        }
        out.writeShort(0x4342);
        out.writeShort(exports.size());
        out.writeShort(size(new ArrayList<String>(exports.keySet())) + 2 * exports.size());
        for (Map.Entry<String, Integer> e : exports.entrySet()) {
            writeString(out, e.getKey());
            out.writeShort(e.getValue());
        }
        out.writeShort(0x4C42);
        out.writeShort(deps.size());
        out.writeShort(size(deps));
        for (String s : deps) {
            writeString(out, s);
        }
        return bytes.toByteArray();
    }

    private int string(String s) {
        s = s.replace("\\n", "\n");
        if (!strings.contains(s)) {
            strings.add(s);
        }
        return strings.indexOf(s);
    }

    private static Object[] op(String name) throws IOException {
        for (Object[] op : OPS) {
            if (op[0].equals(name)) {
                return op;
            }
        }
        throw new IOException("unknown instruction " + name);
    }

    private static String[] tokens(String line) {
        List<String> t = new ArrayList<String>();
        line = line.trim();
        while (!line.isEmpty() && !line.startsWith(";")) {
            int end = line.startsWith("\"") ? line.indexOf('"', 1) + 1 : line.split("\\s")[0].length();
            t.add(line.substring(0, end));
            line = line.substring(end).trim();
        }
        return t.toArray(new String[0]);
    }

    private static int num(String s) {
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    private static int size(List<String> list) {
        int n = 0;
        for (String s : list) {
            n += (s.length() < 128 ? 1 : 2) + 2 * s.length();
        }
        return n;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s.length() < 128) {
            out.writeByte(s.length());
        } else {
            out.writeShort(0x8000 | s.length());
        }
        out.writeChars(s);
    }

    public static void main(String[] args) throws Exception {
        byte[] image = new Assembler().assemble(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"));
        Files.write(Paths.get(args[1]), LzwCompressor.compress2(image));
    }
}
