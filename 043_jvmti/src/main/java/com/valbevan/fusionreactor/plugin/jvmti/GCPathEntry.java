/*
 * Models one node of a garbage-collection reference path. Each node holds the kind of heap
 * reference, numbered as in the constants, the referring class and field name, a quantity and a
 * byte size. Nodes form a tree through addChild, which keeps at most ten children, each above five
 * percent of the parent's size, ordered largest first by compareTo. referenceKindToString turns a
 * kind into a display label.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GCPathEntry implements Comparable<GCPathEntry> {
    /**
     * The values follow the JVMTI heap reference kind numbering, where 1 to 10 are references
     * between objects and 21 to 27 are root kinds, hence the gap.
     */
    public static final int JVMTI_HEAP_REFERENCE_CLASS = 1;

    public static final int JVMTI_HEAP_REFERENCE_FIELD = 2;

    public static final int JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT = 3;

    public static final int JVMTI_HEAP_REFERENCE_CLASS_LOADER = 4;

    public static final int JVMTI_HEAP_REFERENCE_SIGNERS = 5;

    public static final int JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN = 6;

    public static final int JVMTI_HEAP_REFERENCE_INTERFACE = 7;

    public static final int JVMTI_HEAP_REFERENCE_STATIC_FIELD = 8;

    public static final int JVMTI_HEAP_REFERENCE_CONSTANT_POOL = 9;

    public static final int JVMTI_HEAP_REFERENCE_SUPERCLASS = 10;

    public static final int JVMTI_HEAP_REFERENCE_JNI_GLOBAL = 21;

    public static final int JVMTI_HEAP_REFERENCE_SYSTEM_CLASS = 22;

    public static final int JVMTI_HEAP_REFERENCE_MONITOR = 23;

    public static final int JVMTI_HEAP_REFERENCE_STACK_LOCAL = 24;

    public static final int JVMTI_HEAP_REFERENCE_JNI_LOCAL = 25;

    public static final int JVMTI_HEAP_REFERENCE_THREAD = 26;

    public static final int JVMTI_HEAP_REFERENCE_OTHER = 27;

    private final int referenceKind;
    private final int referenceId;
    private final Class referenceClass;
    private final String fieldName;
    private final int quantity;
    private final long size;
    /**
     * Stays null until a child passes the size threshold, so getChildren returns null, not an
     * empty list, for a node with no kept children.
     */
    private List<GCPathEntry> children;

    public GCPathEntry(int referenceKind, int referenceId, Class clazz, String fieldName, int quantity, long size) {
        this.referenceClass = clazz;
        this.referenceKind = referenceKind;
        this.referenceId = referenceId;
        this.fieldName = fieldName;
        this.quantity = quantity;
        this.size = size;
    }

    public Class getReferenceClass() {
        return referenceClass;
    }

    public int getReferenceKind() {
        return referenceKind;
    }

    public int getReferenceId() {
        return referenceId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getSize() {
        return size;
    }

    /**
     * Maps each constant above to a label; any other value, such as 0 or 11, yields "Unknown:"
     * followed by the number.
     */
    public static String referenceKindToString(int referenceKind) {
        switch (referenceKind) {
            case JVMTI_HEAP_REFERENCE_CLASS:
                return "Class";
            case JVMTI_HEAP_REFERENCE_FIELD:
                return "Field";
            case JVMTI_HEAP_REFERENCE_ARRAY_ELEMENT:
                return "Array";
            case JVMTI_HEAP_REFERENCE_CLASS_LOADER:
                return "ClassLoader";
            case JVMTI_HEAP_REFERENCE_SIGNERS:
                return "Signers";
            case JVMTI_HEAP_REFERENCE_PROTECTION_DOMAIN:
                return "Protected Domain";
            case JVMTI_HEAP_REFERENCE_INTERFACE:
                return "Interface";
            case JVMTI_HEAP_REFERENCE_STATIC_FIELD:
                return "Static Field";
            case JVMTI_HEAP_REFERENCE_CONSTANT_POOL:
                return "Constant Pool";
            case JVMTI_HEAP_REFERENCE_SUPERCLASS:
                return "Super Class";
            case JVMTI_HEAP_REFERENCE_JNI_GLOBAL:
                return "JNI Global";
            case JVMTI_HEAP_REFERENCE_SYSTEM_CLASS:
                return "System Class";
            case JVMTI_HEAP_REFERENCE_MONITOR:
                return "Monitor";
            case JVMTI_HEAP_REFERENCE_STACK_LOCAL:
                return "Stack Local";
            case JVMTI_HEAP_REFERENCE_JNI_LOCAL:
                return "JNI Local";
            case JVMTI_HEAP_REFERENCE_THREAD:
                return "Thread";
            case JVMTI_HEAP_REFERENCE_OTHER:
                return "Other";
        }
        return "Unknown:" + referenceKind;
    }

    protected void addChild(GCPathEntry child) {
        // The threshold is strict and computed in double: with size 1000 a child of size 50 is
        // dropped, since 50 is not above 50.0, while one of size 51 is kept.
        if (child.getSize() > size * 0.05) {
            if (children == null) {
                children = new ArrayList<GCPathEntry>();
            }
            children.add(child);
            // Re-sorting after each add keeps the list in descending size, so index 10 holds the
            // smallest of eleven entries.
            Collections.sort(children);
            // Only one child is added per call, so removing one entry keeps the list at ten. A new
            // child smaller than all ten held is added and then removed at once.
            if (children.size() > 10) {
                children.remove(10);
            }
        }
    }

    public List<GCPathEntry> getChildren() {
        return children;
    }

    @Override
    public String toString() {
        return "GCathEntry:" + referenceKindToString(referenceKind) + ":"
                + referenceClass + "." + fieldName + " " + quantity + " "
                + size;
    }

    /*
     * descending order of size
     */
    @Override
    public int compareTo(GCPathEntry o) {
        // Identity shortcut; the size comparison below would also give 0 here.
        if (o == this) {
            return 0;
        }

        // Reversed so larger sizes sort first: this.size 200 against o.size 100 gives -1, and
        // equal sizes give 0.
        return o.size < size ? -1 : o.size == size ? 0 : 1;
    }
}
