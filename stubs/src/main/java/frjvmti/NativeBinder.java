/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binds the native methods of JvmtiApi to the stand-in, in place of the JNI binding the native
 * library would give them: when the class is defined, each static native method gets a body that
 * boxes its arguments and calls
 * {@code ((InvocationHandler) Class.forName("frjvmti.FrJvmti", true, systemLoader).getField("HANDLER").get(null))
 * .invoke(JvmtiApi.class, null, new Object[]{name, descriptor, arguments})}, then unboxes and
 * returns the answer. Only java.* types are named in the new code, so the class needs no import of
 * the stand-in's package in its OSGi bundle. The bodies have no branches, so no stack map frames are
 * needed; everything else in the class file is copied unchanged.
 */
final class NativeBinder implements ClassFileTransformer {

    static final String TARGET = "com/valbevan/fusionreactor/plugin/jvmti/api/JvmtiApi";

    private static final int ACC_STATIC = 0x0008;
    private static final int ACC_NATIVE = 0x0100;

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (!TARGET.equals(className) || classBeingRedefined != null) {
            return null;
        }
        try {
            byte[] bound = bind(classfileBuffer);
            FrJvmti.log("bound the native methods of " + className.replace('/', '.'));
            return bound;
        } catch (Throwable t) {
            FrJvmti.log("cannot bind the native methods of " + className + ": " + t);
            return null;
        }
    }

    /**
     * Returns the class file with every static native method given a body.
     */
    static byte[] bind(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        if (in.readInt() != 0xCAFEBABE) {
            throw new IOException("not a class file");
        }
        in.readUnsignedShort();
        in.readUnsignedShort();
        int cpCount = in.readUnsignedShort();
        String[] utf8 = new String[cpCount];
        int[] classNameIndex = new int[cpCount];
        int cpStart = 10;
        for (int i = 1; i < cpCount; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1:
                    utf8[i] = in.readUTF();
                    break;
                case 7:
                    classNameIndex[i] = in.readUnsignedShort();
                    break;
                case 8:
                case 16:
                case 19:
                case 20:
                    in.readUnsignedShort();
                    break;
                case 15:
                    in.readUnsignedByte();
                    in.readUnsignedShort();
                    break;
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 18:
                    in.readInt();
                    break;
                case 5:
                case 6:
                    in.readLong();
                    i++;
                    break;
                default:
                    throw new IOException("unknown constant pool tag " + tag);
            }
        }
        int cpEnd = bytes.length - in.available();
        in.readUnsignedShort(); // access flags
        int thisClass = in.readUnsignedShort();
        in.readUnsignedShort(); // super class
        int interfaces = in.readUnsignedShort();
        for (int i = 0; i < interfaces; i++) {
            in.readUnsignedShort();
        }
        int fields = in.readUnsignedShort();
        for (int i = 0; i < fields; i++) {
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            skipAttributes(in);
        }
        int methodsStart = bytes.length - in.available();

        Pool pool = new Pool(cpCount);
        String thisClassName = utf8[classNameIndex[thisClass]];
        ByteArrayOutputStream methodsOut = new ByteArrayOutputStream();
        DataOutputStream methods = new DataOutputStream(methodsOut);
        int methodCount = in.readUnsignedShort();
        methods.writeShort(methodCount);
        for (int m = 0; m < methodCount; m++) {
            int flags = in.readUnsignedShort();
            int nameIndex = in.readUnsignedShort();
            int descIndex = in.readUnsignedShort();
            int attrCount = in.readUnsignedShort();
            ByteArrayOutputStream attrsOut = new ByteArrayOutputStream();
            DataOutputStream attrs = new DataOutputStream(attrsOut);
            for (int a = 0; a < attrCount; a++) {
                int attrName = in.readUnsignedShort();
                int length = in.readInt();
                byte[] data = new byte[length];
                in.readFully(data);
                attrs.writeShort(attrName);
                attrs.writeInt(length);
                attrs.write(data);
            }
            boolean bind = (flags & ACC_NATIVE) != 0 && (flags & ACC_STATIC) != 0;
            if (bind) {
                String name = utf8[nameIndex];
                String desc = utf8[descIndex];
                byte[] code = body(pool, thisClassName, name, desc);
                attrs.write(code);
                attrCount++;
                flags &= ~ACC_NATIVE;
            }
            methods.writeShort(flags);
            methods.writeShort(nameIndex);
            methods.writeShort(descIndex);
            methods.writeShort(attrCount);
            methods.write(attrsOut.toByteArray());
        }
        int rest = bytes.length - in.available();

        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length + 4096);
        DataOutputStream dout = new DataOutputStream(out);
        dout.write(bytes, 0, 8);
        dout.writeShort(pool.count());
        dout.write(bytes, cpStart, cpEnd - cpStart);
        dout.write(pool.bytes());
        dout.write(bytes, cpEnd, methodsStart - cpEnd);
        dout.write(methodsOut.toByteArray());
        dout.write(bytes, rest, bytes.length - rest);
        dout.flush();
        return out.toByteArray();
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.readUnsignedShort();
            int length = in.readInt();
            in.readFully(new byte[length]);
        }
    }

    /**
     * The Code attribute of the body that forwards one native method to the handler.
     */
    private static byte[] body(Pool pool, String thisClass, String name, String desc) throws IOException {
        List<String> params = parameterTypes(desc);
        String returnType = desc.substring(desc.indexOf(')') + 1);
        ByteArrayOutputStream codeOut = new ByteArrayOutputStream();
        DataOutputStream code = new DataOutputStream(codeOut);

        // the handler: Class.forName("frjvmti.FrJvmti", true, systemLoader).getField("HANDLER").get(null)
        ldc(code, pool.string("frjvmti.FrJvmti"));
        code.writeByte(0x04); // iconst_1
        invoke(code, 0xb8, pool.methodref("java/lang/ClassLoader", "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
        invoke(code, 0xb8, pool.methodref("java/lang/Class", "forName",
                "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"));
        ldc(code, pool.string("HANDLER"));
        invoke(code, 0xb6, pool.methodref("java/lang/Class", "getField", "(Ljava/lang/String;)Ljava/lang/reflect/Field;"));
        code.writeByte(0x01); // aconst_null
        invoke(code, 0xb6, pool.methodref("java/lang/reflect/Field", "get", "(Ljava/lang/Object;)Ljava/lang/Object;"));
        code.writeByte(0xc0); // checkcast
        code.writeShort(pool.classRef("java/lang/reflect/InvocationHandler"));
        // proxy = this class, method = null
        ldc(code, pool.classRef(thisClass));
        code.writeByte(0x01);
        // new Object[]{name, desc, new Object[]{args...}}
        pushInt(code, 3);
        code.writeByte(0xbd); // anewarray
        code.writeShort(pool.classRef("java/lang/Object"));
        code.writeByte(0x59); // dup
        pushInt(code, 0);
        ldc(code, pool.string(name));
        code.writeByte(0x53); // aastore
        code.writeByte(0x59);
        pushInt(code, 1);
        ldc(code, pool.string(desc));
        code.writeByte(0x53);
        code.writeByte(0x59);
        pushInt(code, 2);
        pushInt(code, params.size());
        code.writeByte(0xbd);
        code.writeShort(pool.classRef("java/lang/Object"));
        int slot = 0;
        for (int i = 0; i < params.size(); i++) {
            String p = params.get(i);
            code.writeByte(0x59);
            pushInt(code, i);
            char c = p.charAt(0);
            switch (c) {
                case 'J':
                    code.writeByte(0x16);
                    break;
                case 'F':
                    code.writeByte(0x17);
                    break;
                case 'D':
                    code.writeByte(0x18);
                    break;
                case 'L':
                case '[':
                    code.writeByte(0x19);
                    break;
                default:
                    code.writeByte(0x15);
            }
            code.writeByte(slot);
            slot += (c == 'J' || c == 'D') ? 2 : 1;
            String box = boxClass(c);
            if (box != null) {
                invoke(code, 0xb8, pool.methodref(box, "valueOf", "(" + c + ")L" + box + ";"));
            }
            code.writeByte(0x53);
        }
        code.writeByte(0x53);
        code.writeByte(0xb9); // invokeinterface
        code.writeShort(pool.interfaceMethodref("java/lang/reflect/InvocationHandler", "invoke",
                "(Ljava/lang/Object;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;"));
        code.writeByte(4);
        code.writeByte(0);
        char r = returnType.charAt(0);
        if (r == 'V') {
            code.writeByte(0x57); // pop
            code.writeByte(0xb1); // return
        } else if (r == 'L' || r == '[') {
            String type = r == 'L' ? returnType.substring(1, returnType.length() - 1) : returnType;
            code.writeByte(0xc0);
            code.writeShort(pool.classRef(type));
            code.writeByte(0xb0); // areturn
        } else {
            String box = boxClass(r);
            code.writeByte(0xc0);
            code.writeShort(pool.classRef(box));
            invoke(code, 0xb6, pool.methodref(box, unboxMethod(r), "()" + r));
            switch (r) {
                case 'J':
                    code.writeByte(0xad);
                    break;
                case 'F':
                    code.writeByte(0xae);
                    break;
                case 'D':
                    code.writeByte(0xaf);
                    break;
                default:
                    code.writeByte(0xac);
            }
        }
        code.flush();
        if (slot > 255) {
            throw new IOException("too many parameters in " + name);
        }
        byte[] bytecode = codeOut.toByteArray();

        ByteArrayOutputStream attrOut = new ByteArrayOutputStream();
        DataOutputStream attr = new DataOutputStream(attrOut);
        attr.writeShort(pool.utf8("Code"));
        attr.writeInt(12 + bytecode.length);
        attr.writeShort(16); // max stack, more than the deepest point above
        attr.writeShort(Math.max(slot, 1));
        attr.writeInt(bytecode.length);
        attr.write(bytecode);
        attr.writeShort(0); // exception table
        attr.writeShort(0); // attributes
        attr.flush();
        return attrOut.toByteArray();
    }

    private static void ldc(DataOutputStream code, int index) throws IOException {
        code.writeByte(0x13); // ldc_w
        code.writeShort(index);
    }

    private static void invoke(DataOutputStream code, int opcode, int index) throws IOException {
        code.writeByte(opcode);
        code.writeShort(index);
    }

    private static void pushInt(DataOutputStream code, int value) throws IOException {
        if (value <= 5) {
            code.writeByte(0x03 + value);
        } else if (value <= 127) {
            code.writeByte(0x10);
            code.writeByte(value);
        } else {
            code.writeByte(0x11);
            code.writeShort(value);
        }
    }

    private static String boxClass(char c) {
        switch (c) {
            case 'Z':
                return "java/lang/Boolean";
            case 'B':
                return "java/lang/Byte";
            case 'C':
                return "java/lang/Character";
            case 'S':
                return "java/lang/Short";
            case 'I':
                return "java/lang/Integer";
            case 'J':
                return "java/lang/Long";
            case 'F':
                return "java/lang/Float";
            case 'D':
                return "java/lang/Double";
            default:
                return null;
        }
    }

    private static String unboxMethod(char c) {
        switch (c) {
            case 'Z':
                return "booleanValue";
            case 'B':
                return "byteValue";
            case 'C':
                return "charValue";
            case 'S':
                return "shortValue";
            case 'I':
                return "intValue";
            case 'J':
                return "longValue";
            case 'F':
                return "floatValue";
            default:
                return "doubleValue";
        }
    }

    static List<String> parameterTypes(String desc) {
        List<String> types = new ArrayList<String>();
        int i = 1;
        while (desc.charAt(i) != ')') {
            int start = i;
            while (desc.charAt(i) == '[') {
                i++;
            }
            if (desc.charAt(i) == 'L') {
                i = desc.indexOf(';', i);
            }
            i++;
            types.add(desc.substring(start, i));
        }
        return types;
    }

    /**
     * Constant pool entries appended after the existing ones.
     */
    private static final class Pool {
        private int next;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);
        private final Map<String, Integer> cache = new HashMap<String, Integer>();

        Pool(int count) {
            this.next = count;
        }

        int count() {
            return next;
        }

        byte[] bytes() throws IOException {
            out.flush();
            return bytes.toByteArray();
        }

        private Integer cached(String key) {
            return cache.get(key);
        }

        private int add(String key) {
            int index = next++;
            cache.put(key, index);
            return index;
        }

        int utf8(String value) throws IOException {
            Integer index = cached("U" + value);
            if (index != null) {
                return index;
            }
            out.writeByte(1);
            out.writeUTF(value);
            return add("U" + value);
        }

        int classRef(String internalName) throws IOException {
            Integer index = cached("C" + internalName);
            if (index != null) {
                return index;
            }
            int name = utf8(internalName);
            out.writeByte(7);
            out.writeShort(name);
            return add("C" + internalName);
        }

        int string(String value) throws IOException {
            Integer index = cached("S" + value);
            if (index != null) {
                return index;
            }
            int utf = utf8(value);
            out.writeByte(8);
            out.writeShort(utf);
            return add("S" + value);
        }

        private int nameAndType(String name, String desc) throws IOException {
            Integer index = cached("N" + name + ":" + desc);
            if (index != null) {
                return index;
            }
            int n = utf8(name);
            int d = utf8(desc);
            out.writeByte(12);
            out.writeShort(n);
            out.writeShort(d);
            return add("N" + name + ":" + desc);
        }

        int methodref(String owner, String name, String desc) throws IOException {
            return ref(10, owner, name, desc);
        }

        int interfaceMethodref(String owner, String name, String desc) throws IOException {
            return ref(11, owner, name, desc);
        }

        private int ref(int tag, String owner, String name, String desc) throws IOException {
            String key = "R" + tag + owner + "." + name + desc;
            Integer index = cached(key);
            if (index != null) {
                return index;
            }
            int c = classRef(owner);
            int nt = nameAndType(name, desc);
            out.writeByte(tag);
            out.writeShort(c);
            out.writeShort(nt);
            return add(key);
        }
    }
}
