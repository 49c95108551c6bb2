/*
 * Part of the stand-in for the native JVMTI library of the Production Debugger; see FrJvmtiAgent.
 */
package frjvmti;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Heap functions of the library: class histograms from the DiagnosticCommand MBean
 * (GC.class_histogram, counting every object without forcing a collection, as a heap iteration
 * does), and reference paths towards the instances of a class, found with JDI.
 */
final class Heap {

    private static final Pattern HISTOGRAM_LINE = Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+).*$");

    private static final int MAX_INSTANCES = Integer.getInteger("frjvmti.gcroots.instances", 2000);
    private static final int MAX_REFERRERS = Integer.getInteger("frjvmti.gcroots.referrers", 50);

    // JVMTI heap reference kinds, as GCPathEntry numbers them
    private static final int REFERENCE_CLASS = 1;
    private static final int REFERENCE_FIELD = 2;
    private static final int REFERENCE_ARRAY_ELEMENT = 3;
    private static final int REFERENCE_STATIC_FIELD = 8;

    private Heap() {
    }

    // ------------------------------------------------------------------ histograms

    /**
     * One histogram: class signatures, instance counts and sizes.
     */
    private static final class Histogram {
        final List<String> names = new ArrayList<String>();
        final List<Long> counts = new ArrayList<Long>();
        final List<Long> sizes = new ArrayList<Long>();
    }

    private static Histogram take(long timeout) throws TimeoutException {
        Future<Histogram> future = FrJvmti.workers.submit(new Callable<Histogram>() {
            @Override
            public Histogram call() throws Exception {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
                String text = (String) server.invoke(name, "gcClassHistogram", new Object[]{new String[]{"-all"}},
                        new String[]{String[].class.getName()});
                return parse(text);
            }
        });
        try {
            return timeout > 0 ? future.get(timeout, TimeUnit.MILLISECONDS) : future.get();
        } catch (ExecutionException e) {
            throw FrJvmti.jvmtiException("the class histogram failed: " + e.getCause(), e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw FrJvmti.jvmtiException("interrupted", e);
        }
    }

    private static Histogram parse(String text) {
        Histogram histogram = new Histogram();
        for (String line : text.split("\n")) {
            Matcher m = HISTOGRAM_LINE.matcher(line);
            if (m.matches()) {
                histogram.counts.add(Long.parseLong(m.group(1)));
                histogram.sizes.add(Long.parseLong(m.group(2)));
                histogram.names.add(toSignature(m.group(3)));
            }
        }
        return histogram;
    }

    /**
     * A class name as the histogram prints it ("java.lang.String", "[I", "[Ljava.lang.Object;") as
     * a JVM signature, the form the library reports.
     */
    static String toSignature(String name) {
        if (name.startsWith("[")) {
            return name.replace('.', '/');
        }
        return "L" + name.replace('.', '/') + ";";
    }

    static void histogram(Object listener, long timeout) throws Exception {
        Histogram histogram = take(timeout);
        int n = histogram.names.size();
        String[] names = histogram.names.toArray(new String[n]);
        long[] counts = new long[n];
        long[] sizes = new long[n];
        for (int i = 0; i < n; i++) {
            counts[i] = histogram.counts.get(i);
            sizes[i] = histogram.sizes.get(i);
        }
        FrJvmti.call(listener, "instance", names, counts, sizes);
    }

    /**
     * Writes "CLASS_NAME,COUNT,SIZE" and one line per class; a histogram that does not finish in
     * time leaves the header and a #TIMEOUT line.
     */
    static void histogramToFile(String path, long timeout) throws Exception {
        Histogram histogram = null;
        TimeoutException timedOut = null;
        try {
            histogram = take(timeout);
        } catch (TimeoutException e) {
            timedOut = e;
        }
        File file = new File(path);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            out.write("CLASS_NAME,COUNT,SIZE\n");
            if (histogram != null) {
                for (int i = 0; i < histogram.names.size(); i++) {
                    out.write(histogram.names.get(i) + "," + histogram.counts.get(i) + "," + histogram.sizes.get(i) + "\n");
                }
            } else {
                out.write("#TIMEOUT\n");
            }
        } finally {
            out.close();
        }
        if (timedOut != null) {
            throw timedOut;
        }
    }

    // ------------------------------------------------------------------ reference paths

    /**
     * Builds the tree of what holds the instances of the class: the root stands for the instances
     * (count and shallow size), each child for the objects of one class referring to them through
     * one field (or array, or static field), with the size of what they hold, down to maxDepth
     * levels. The root is reported even when the time runs out, then TimeoutException is thrown.
     */
    static void gcRoots(final Events events, Object listener, final String signature, long timeout, final int maxDepth)
            throws Exception {
        final long deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        final boolean[] timedOut = new boolean[1];
        Object root = FrJvmti.onWorker(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return new PathBuilder(events.jdi(), deadline, maxDepth <= 0 ? 10 : maxDepth).build(signature, timedOut);
            }
        });
        if (root != null) {
            FrJvmti.call(listener, "gcRoots", root);
        }
        if (timedOut[0]) {
            throw new TimeoutException("gc roots scan timed out");
        }
    }

    private static final class PathBuilder {
        private final Jdi jdi;
        private final VirtualMachine vm;
        private final long deadline;
        private final int maxDepth;
        private final Class<?> entryClass;
        private final Constructor<?> entryConstructor;
        private final Method addChild;
        private final Method getChildren;
        private final Set<ObjectReference> expanded = new HashSet<ObjectReference>();

        PathBuilder(Jdi jdi, long deadline, int maxDepth) throws Exception {
            this.jdi = jdi;
            this.vm = jdi.vm();
            this.deadline = deadline;
            this.maxDepth = maxDepth;
            this.entryClass = FrJvmti.osgiClass("GCPathEntry", "com.valbevan.fusionreactor.plugin.jvmti.GCPathEntry");
            this.entryConstructor = entryClass.getConstructor(int.class, int.class, Class.class, String.class, int.class,
                    long.class);
            this.addChild = entryClass.getDeclaredMethod("addChild", entryClass);
            this.addChild.setAccessible(true);
            this.getChildren = entryClass.getMethod("getChildren");
        }

        private Object entry(int kind, Class<?> clazz, String field, int quantity, long size) throws Exception {
            return entryConstructor.newInstance(kind, 0, clazz, field, quantity, size);
        }

        Object build(String signature, boolean[] timedOut) throws Exception {
            if (!vm.canGetInstanceInfo()) {
                throw FrJvmti.capabilityException("the JVM cannot list instances", null);
            }
            List<ReferenceType> types = vm.classesByName(signatureToTypeName(signature));
            Map<ObjectReference, Long> instances = new LinkedHashMap<ObjectReference, Long>();
            long count = 0;
            Class<?> clazz = null;
            if (!types.isEmpty()) {
                long[] counts = vm.instanceCounts(types);
                for (int i = 0; i < types.size(); i++) {
                    count += counts[i];
                    for (ObjectReference o : types.get(i).instances(MAX_INSTANCES)) {
                        if (instances.size() < MAX_INSTANCES) {
                            instances.put(o, 0L);
                        }
                    }
                }
                clazz = jdi.clazz(types.get(0));
            }
            sizes(instances);
            long total = 0;
            for (long size : instances.values()) {
                total += size;
            }
            Object root = entry(REFERENCE_CLASS, clazz, null, (int) Math.min(count, Integer.MAX_VALUE), total);
            List<Object[]> level = new ArrayList<Object[]>();
            level.add(new Object[]{root, instances});
            expanded.addAll(instances.keySet());
            for (int depth = 0; depth < maxDepth && !level.isEmpty(); depth++) {
                List<Object[]> next = new ArrayList<Object[]>();
                for (Object[] node : level) {
                    if (System.currentTimeMillis() > deadline) {
                        timedOut[0] = true;
                        return root;
                    }
                    @SuppressWarnings("unchecked")
                    Map<ObjectReference, Long> held = (Map<ObjectReference, Long>) node[1];
                    next.addAll(expand(node[0], held, timedOut));
                    if (timedOut[0]) {
                        return root;
                    }
                }
                level = next;
            }
            return root;
        }

        /**
         * Groups what refers to the held objects by kind, class and field, adds the groups as
         * children of the entry and returns those kept (and not static) for the next level.
         */
        private List<Object[]> expand(Object parent, Map<ObjectReference, Long> held, boolean[] timedOut) throws Exception {
            Map<String, Group> groups = new LinkedHashMap<String, Group>();
            for (Map.Entry<ObjectReference, Long> heldObject : held.entrySet()) {
                if (System.currentTimeMillis() > deadline) {
                    timedOut[0] = true;
                    break;
                }
                ObjectReference object = heldObject.getKey();
                for (ObjectReference referrer : object.referringObjects(MAX_REFERRERS)) {
                    int kind;
                    ReferenceType type;
                    String fieldName = null;
                    if (referrer instanceof ClassObjectReference) {
                        kind = REFERENCE_STATIC_FIELD;
                        type = ((ClassObjectReference) referrer).reflectedType();
                        fieldName = fieldHolding(type, null, object);
                    } else if (referrer instanceof ArrayReference) {
                        kind = REFERENCE_ARRAY_ELEMENT;
                        type = referrer.referenceType();
                    } else {
                        kind = REFERENCE_FIELD;
                        type = referrer.referenceType();
                        fieldName = fieldHolding(type, referrer, object);
                    }
                    String key = kind + "|" + type.name() + "|" + type.classLoader() + "|" + fieldName;
                    Group group = groups.get(key);
                    if (group == null) {
                        group = new Group(kind, type, fieldName);
                        groups.put(key, group);
                    }
                    Long sum = group.referrers.get(referrer);
                    group.referrers.put(referrer, (sum == null ? 0L : sum) + heldObject.getValue());
                }
            }
            List<Object[]> next = new ArrayList<Object[]>();
            for (Group group : groups.values()) {
                long size = 0;
                for (long s : group.referrers.values()) {
                    size += s;
                }
                Object child = entry(group.kind, jdi.clazz(group.type), group.field, group.referrers.size(), size);
                addChild.invoke(parent, child);
                List<?> children = (List<?>) getChildren.invoke(parent);
                if (children != null && children.contains(child) && group.kind != REFERENCE_STATIC_FIELD) {
                    Map<ObjectReference, Long> nextHeld = new LinkedHashMap<ObjectReference, Long>();
                    for (Map.Entry<ObjectReference, Long> referrer : group.referrers.entrySet()) {
                        if (expanded.add(referrer.getKey())) {
                            nextHeld.put(referrer.getKey(), referrer.getValue());
                        }
                    }
                    if (!nextHeld.isEmpty()) {
                        next.add(new Object[]{child, nextHeld});
                    }
                }
            }
            return next;
        }

        /**
         * The name of the field of the referrer (or, for a null referrer, the static field of the
         * type) that holds the object, or null when none is found.
         */
        private String fieldHolding(ReferenceType type, ObjectReference referrer, ObjectReference object) {
            List<Field> fields = new ArrayList<Field>();
            for (Field f : type.allFields()) {
                if (f.isStatic() == (referrer == null) && !isPrimitiveSignature(f.signature())) {
                    fields.add(f);
                }
            }
            if (fields.isEmpty()) {
                return null;
            }
            Map<Field, Value> values = referrer == null ? type.getValues(fields) : referrer.getValues(fields);
            for (Field f : fields) {
                if (object.equals(values.get(f))) {
                    return f.name();
                }
            }
            return null;
        }

        /**
         * Shallow sizes of the objects, measured on the objects themselves.
         */
        private void sizes(Map<ObjectReference, Long> objects) {
            Instrumentation inst = FrJvmtiAgent.getInstrumentation();
            List<ObjectReference> keys = new ArrayList<ObjectReference>(objects.keySet());
            Object[] real = jdi.objectsOf(keys);
            for (int i = 0; i < keys.size(); i++) {
                objects.put(keys.get(i), real[i] == null ? 0L : inst.getObjectSize(real[i]));
            }
        }
    }

    private static final class Group {
        final int kind;
        final ReferenceType type;
        final String field;
        final Map<ObjectReference, Long> referrers = new HashMap<ObjectReference, Long>();

        Group(int kind, ReferenceType type, String field) {
            this.kind = kind;
            this.type = type;
            this.field = field;
        }
    }

    private static boolean isPrimitiveSignature(String signature) {
        return signature.length() == 1;
    }

    /**
     * "Ljava/lang/String;" as "java.lang.String", "[I" as "int[]", the names JDI looks types up by.
     */
    static String signatureToTypeName(String signature) {
        String s = signature.replace('.', '/');
        int dims = 0;
        while (dims < s.length() && s.charAt(dims) == '[') {
            dims++;
        }
        String element = s.substring(dims);
        String name;
        if (element.startsWith("L") && element.endsWith(";")) {
            name = element.substring(1, element.length() - 1).replace('/', '.');
        } else if (element.length() == 1) {
            name = primitiveName(element.charAt(0));
        } else {
            name = element.replace('/', '.');
        }
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    private static String primitiveName(char c) {
        switch (c) {
            case 'Z': return "boolean";
            case 'B': return "byte";
            case 'C': return "char";
            case 'S': return "short";
            case 'I': return "int";
            case 'J': return "long";
            case 'F': return "float";
            case 'D': return "double";
            default: return String.valueOf(c);
        }
    }
}
