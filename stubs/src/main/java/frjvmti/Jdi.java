/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

/**
 * The loopback JDI connection to this JVM's own jdwp agent, and the translations between this
 * JVM's objects and their JDI mirrors. The connection is made once and kept for the JVM's life:
 * closing it would resume every thread the debugger holds.
 */
final class Jdi {

    private static final String SOCKET_ATTACH = "com.sun.jdi.SocketAttach";

    private final VirtualMachine vm;
    private final ClassType bridgeType;
    private final Field slotsField;
    private final ClassType dispatchType;
    private final Method dispatchRun;

    private final Object bridgeLock = new Object();
    private final Map<Class<?>, ReferenceType> types = Collections.synchronizedMap(new WeakHashMap<Class<?>, ReferenceType>());
    private final Map<ReferenceType, Class<?>> classes = Collections.synchronizedMap(new HashMap<ReferenceType, Class<?>>());
    private final Map<Thread, ThreadReference> threads = Collections.synchronizedMap(new WeakHashMap<Thread, ThreadReference>());
    private final Map<Long, java.lang.ref.WeakReference<Thread>> threadsById = Collections.synchronizedMap(
            new HashMap<Long, java.lang.ref.WeakReference<Thread>>());
    private final Map<Method, Member> members = Collections.synchronizedMap(new HashMap<Method, Member>());

    private Jdi(VirtualMachine vm) {
        this.vm = vm;
        vm.setDefaultStratum("Java");
        // make sure the classes invoked or read through JDI are loaded and initialised
        try {
            Class.forName(Bridge.class.getName(), true, Bridge.class.getClassLoader());
            Class.forName(Dispatch.class.getName(), true, Dispatch.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        this.bridgeType = (ClassType) single(vm.classesByName(Bridge.class.getName()), Bridge.class);
        this.slotsField = bridgeType.fieldByName("slots");
        this.dispatchType = (ClassType) single(vm.classesByName(Dispatch.class.getName()), Dispatch.class);
        this.dispatchRun = dispatchType.methodsByName("run", "(J)I").get(0);
    }

    private static ReferenceType single(List<ReferenceType> found, Class<?> c) {
        for (ReferenceType type : found) {
            if (type.classLoader() != null || c.getClassLoader() == null) {
                return type;
            }
        }
        if (found.isEmpty()) {
            throw new IllegalStateException(c + " is not known to the debug connection");
        }
        return found.get(0);
    }

    /**
     * The address this JVM's jdwp agent listens on, as "host:port", or null when the JVM runs
     * without a socket jdwp agent in server mode.
     */
    static String findAddress() {
        String configured = System.getProperty("frjvmti.jdwp.address");
        if (configured != null && !configured.isEmpty()) {
            return withHost(configured);
        }
        String jdwp = null;
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-agentlib:jdwp=") || arg.startsWith("-Xrunjdwp:")) {
                jdwp = arg.substring(arg.indexOf(arg.startsWith("-X") ? ':' : '=') + 1);
            }
        }
        if (jdwp == null || !jdwp.contains("dt_socket") || !jdwp.contains("server=y")) {
            return null;
        }
        String address = null;
        for (String option : jdwp.split(",")) {
            if (option.startsWith("address=")) {
                address = option.substring("address=".length());
            }
        }
        if (address == null || address.endsWith(":0") || address.equals("0")) {
            // the agent chose the port: it is in the agent's properties
            String listening = agentListenerAddress();
            if (listening == null) {
                return null;
            }
            address = listening;
        }
        return withHost(address);
    }

    /**
     * The jdwp agent's "sun.jdwp.listenerAddress" property, e.g. "dt_socket:127.0.0.1:45123".
     */
    private static String agentListenerAddress() {
        try {
            Class<?> vmSupport = Class.forName("jdk.internal.vm.VMSupport");
            Properties props = (Properties) vmSupport.getMethod("getAgentProperties").invoke(null);
            String value = props.getProperty("sun.jdwp.listenerAddress");
            if (value != null && value.startsWith("dt_socket:")) {
                return value.substring("dt_socket:".length());
            }
            return value;
        } catch (Throwable t) {
            FrJvmti.log("cannot read the jdwp agent's address: " + t);
            return null;
        }
    }

    /**
     * "port" or "*:port" become "loopback:port".
     */
    private static String withHost(String address) {
        int colon = address.lastIndexOf(':');
        String host = colon == -1 ? "" : address.substring(0, colon);
        String port = address.substring(colon + 1);
        if (host.isEmpty() || host.equals("*") || host.equals("0.0.0.0") || host.equals("::")) {
            host = InetAddress.getLoopbackAddress().getHostAddress();
        }
        return host + ":" + port;
    }

    /**
     * Attaches to this JVM's jdwp agent at the given address.
     */
    static Jdi attach(String address) throws Exception {
        AttachingConnector connector = null;
        for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors()) {
            if (c.name().equals(SOCKET_ATTACH)) {
                connector = c;
            }
        }
        if (connector == null) {
            throw new IllegalStateException("no socket attaching connector in this JDK");
        }
        Map<String, Connector.Argument> args = connector.defaultArguments();
        int colon = address.lastIndexOf(':');
        args.get("hostname").setValue(address.substring(0, colon));
        args.get("port").setValue(address.substring(colon + 1));
        if (args.containsKey("timeout")) {
            args.get("timeout").setValue("10000");
        }
        VirtualMachine vm = connector.attach(args);
        try {
            return new Jdi(vm);
        } catch (RuntimeException e) {
            vm.dispose();
            throw e;
        }
    }

    VirtualMachine vm() {
        return vm;
    }

    ClassType dispatchType() {
        return dispatchType;
    }

    Method dispatchRun() {
        return dispatchRun;
    }

    // ---------------------------------------------------------------- bridging

    /**
     * The mirrors of these objects (null for null).
     */
    List<Value> mirrorsOf(List<?> objects) {
        synchronized (bridgeLock) {
            Object[] slots = objects.toArray();
            Bridge.slots = slots;
            try {
                ArrayReference array = (ArrayReference) bridgeType.getValue(slotsField);
                return slots.length == 0 ? new ArrayList<Value>() : array.getValues();
            } finally {
                Bridge.slots = null;
            }
        }
    }

    Value mirrorOf(Object object) {
        if (object == null) {
            return null;
        }
        return mirrorsOf(Collections.singletonList(object)).get(0);
    }

    /**
     * The objects these mirrors stand for: primitive values boxed, object mirrors as the objects
     * themselves.
     */
    Object[] objectsOf(List<? extends Value> values) {
        Object[] result = new Object[values.size()];
        List<Value> references = new ArrayList<Value>();
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < values.size(); i++) {
            Value v = values.get(i);
            if (v instanceof ObjectReference) {
                references.add(v);
                positions.add(i);
            } else {
                result[i] = primitive(v);
            }
        }
        if (!references.isEmpty()) {
            synchronized (bridgeLock) {
                Object[] slots = new Object[references.size()];
                Bridge.slots = slots;
                try {
                    ArrayReference array = (ArrayReference) bridgeType.getValue(slotsField);
                    array.setValues(0, references, 0, references.size());
                } catch (Exception e) {
                    throw new IllegalStateException("cannot read objects through the debug connection", e);
                } finally {
                    Bridge.slots = null;
                }
                for (int i = 0; i < slots.length; i++) {
                    result[positions.get(i)] = slots[i];
                }
            }
        }
        return result;
    }

    Object objectOf(Value value) {
        return objectsOf(Collections.singletonList(value))[0];
    }

    static Object primitive(Value v) {
        if (v == null) {
            return null;
        }
        if (v instanceof IntegerValue) {
            return ((IntegerValue) v).value();
        }
        if (v instanceof LongValue) {
            return ((LongValue) v).value();
        }
        if (v instanceof BooleanValue) {
            return ((BooleanValue) v).value();
        }
        if (v instanceof ByteValue) {
            return ((ByteValue) v).value();
        }
        if (v instanceof CharValue) {
            return ((CharValue) v).value();
        }
        if (v instanceof ShortValue) {
            return ((ShortValue) v).value();
        }
        if (v instanceof FloatValue) {
            return ((FloatValue) v).value();
        }
        if (v instanceof DoubleValue) {
            return ((DoubleValue) v).value();
        }
        return null;
    }

    /**
     * A value for a variable or field of the given JNI signature: boxed primitives are converted to
     * that primitive, objects are mirrored.
     */
    Value valueFor(String signature, Object value) {
        if (value == null) {
            if (signature.length() == 1) {
                throw new IllegalArgumentException("null for a primitive " + signature);
            }
            return null;
        }
        switch (signature.charAt(0)) {
            case 'Z':
                return vm.mirrorOf(value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString()));
            case 'B':
                return vm.mirrorOf(((Number) value).byteValue());
            case 'C':
                return vm.mirrorOf(value instanceof Character ? (Character) value : value.toString().charAt(0));
            case 'S':
                return vm.mirrorOf(((Number) value).shortValue());
            case 'I':
                return vm.mirrorOf(((Number) value).intValue());
            case 'J':
                return vm.mirrorOf(((Number) value).longValue());
            case 'F':
                return vm.mirrorOf(((Number) value).floatValue());
            case 'D':
                return vm.mirrorOf(((Number) value).doubleValue());
            default:
                return mirrorOf(value);
        }
    }

    // ---------------------------------------------------------------- threads

    ThreadReference thread(Thread thread) {
        ThreadReference ref = threads.get(thread);
        if (ref == null) {
            ref = (ThreadReference) mirrorOf(thread);
            threads.put(thread, ref);
            threadsById.put(ref.uniqueID(), new java.lang.ref.WeakReference<Thread>(thread));
        }
        return ref;
    }

    Thread thread(ThreadReference ref) {
        java.lang.ref.WeakReference<Thread> known = threadsById.get(ref.uniqueID());
        Thread thread = known == null ? null : known.get();
        if (thread == null) {
            thread = (Thread) objectOf(ref);
            threads.put(thread, ref);
            threadsById.put(ref.uniqueID(), new java.lang.ref.WeakReference<Thread>(thread));
        }
        return thread;
    }

    void forget(ThreadReference ref) {
        java.lang.ref.WeakReference<Thread> known = threadsById.remove(ref.uniqueID());
        Thread thread = known == null ? null : known.get();
        if (thread != null) {
            threads.remove(thread);
        }
    }

    // ---------------------------------------------------------------- classes and members

    ReferenceType type(Class<?> clazz) {
        ReferenceType type = types.get(clazz);
        if (type == null) {
            List<ReferenceType> found = vm.classesByName(clazz.getName());
            if (found.size() == 1) {
                type = found.get(0);
            } else {
                type = ((ClassObjectReference) mirrorOf(clazz)).reflectedType();
            }
            types.put(clazz, type);
            classes.put(type, clazz);
        }
        return type;
    }

    void knownType(Class<?> clazz, ReferenceType type) {
        types.put(clazz, type);
        classes.put(type, clazz);
    }

    Class<?> clazz(ReferenceType type) {
        Class<?> clazz = classes.get(type);
        if (clazz == null) {
            clazz = (Class<?>) objectOf(type.classObject());
            knownType(clazz, type);
        }
        return clazz;
    }

    /**
     * The Method or Constructor a JDI method stands for. A class initialiser has none; it is given
     * the class's first constructor, as its frames need a member, or null without one.
     */
    Member member(Method method) {
        Member member = members.get(method);
        if (member == null) {
            Class<?> clazz = clazz(method.declaringType());
            String name = method.name();
            String signature = method.signature();
            if (name.equals("<init>")) {
                for (Constructor<?> c : clazz.getDeclaredConstructors()) {
                    if (signature.equals(descriptor(c.getParameterTypes(), void.class))) {
                        member = c;
                    }
                }
            } else if (name.equals("<clinit>")) {
                Constructor<?>[] constructors = clazz.getDeclaredConstructors();
                member = constructors.length > 0 ? constructors[0] : null;
            } else {
                for (java.lang.reflect.Method m : clazz.getDeclaredMethods()) {
                    if (m.getName().equals(name)
                            && signature.equals(descriptor(m.getParameterTypes(), m.getReturnType()))) {
                        member = m;
                    }
                }
            }
            if (member != null) {
                members.put(method, member);
            }
        }
        return member;
    }

    /**
     * The JDI method of a Method or Constructor (a static "constructor" meaning the class
     * initialiser, as the debugger's BreakpointLocation has it).
     */
    Method method(Member member) {
        ReferenceType type = type(member.getDeclaringClass());
        String name;
        String signature;
        if (member instanceof java.lang.reflect.Method) {
            java.lang.reflect.Method m = (java.lang.reflect.Method) member;
            name = m.getName();
            signature = descriptor(m.getParameterTypes(), m.getReturnType());
        } else {
            Constructor<?> c = (Constructor<?>) member;
            name = Modifier.isStatic(c.getModifiers()) ? "<clinit>" : "<init>";
            signature = descriptor(c.getParameterTypes(), void.class);
        }
        return method(type, name, signature);
    }

    Method method(ReferenceType type, String name, String signature) {
        List<Method> found = type.methodsByName(name, signature);
        return found.isEmpty() ? null : found.get(0);
    }

    static String descriptor(Class<?>[] parameters, Class<?> returnType) {
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> p : parameters) {
            sb.append(descriptor(p));
        }
        return sb.append(')').append(descriptor(returnType)).toString();
    }

    static String descriptor(Class<?> c) {
        if (c.isArray()) {
            return c.getName().replace('.', '/');
        }
        if (c.isPrimitive()) {
            if (c == int.class) return "I";
            if (c == long.class) return "J";
            if (c == boolean.class) return "Z";
            if (c == byte.class) return "B";
            if (c == char.class) return "C";
            if (c == short.class) return "S";
            if (c == float.class) return "F";
            if (c == double.class) return "D";
            return "V";
        }
        return "L" + c.getName().replace('.', '/') + ";";
    }

    /**
     * The source file name the class records, or "" without one.
     */
    String sourceName(Class<?> clazz) {
        try {
            return type(clazz).sourceName();
        } catch (AbsentInformationException e) {
            return "";
        }
    }

    /**
     * The SourceDebugExtension of the class, or "" without one.
     */
    String sourceDebugExtension(Class<?> clazz) {
        try {
            return type(clazz).sourceDebugExtension();
        } catch (AbsentInformationException e) {
            return "";
        } catch (UnsupportedOperationException e) {
            return "";
        }
    }

    /**
     * Identity set helper for callers that collect mirrors.
     */
    static <T> java.util.Set<T> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<T, Boolean>());
    }
}
