package com.valbevan.fusionreactor.plugin.jvmti.impl;

/**
 * Converts between the forms a class name comes in: JVM signatures ("Ljava/lang/String;", "[I"),
 * internal and binary names ("java/lang/String", "[Ljava.lang.String;") and the display form used
 * in the pages ("java.lang.String", "int[]").
 */
public class NamingUtils {

    private NamingUtils() {
    }

    /**
     * Turns a signature, an internal name or a binary name into the display form, e.g.
     * "[[Ljava/lang/String;" or "[[Ljava.lang.String;" into "java.lang.String[][]", "J" into
     * "long" and "java/util/Map$Entry" into "java.util.Map$Entry".
     */
    public static String internalToDisplay(String name) {
        if (name == null) {
            return null;
        }
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        String element = name.substring(dims);
        String display;
        if (element.length() > 2 && element.charAt(0) == 'L' && element.endsWith(";")) {
            display = element.substring(1, element.length() - 1).replace('/', '.');
        } else if (element.length() == 1 && (dims > 0 || isPrimitiveDescriptor(element.charAt(0)))) {
            display = primitiveName(element.charAt(0));
            if (display == null) {
                display = element;
            }
        } else {
            display = element.replace('/', '.');
        }
        StringBuilder sb = new StringBuilder(display);
        for (int i = 0; i < dims; i++) {
            sb.append("[]");
        }
        return sb.toString();
    }

    /**
     * Same as {@link #internalToDisplay(String)}: a type descriptor shown as a readable type.
     */
    public static String signatureToDisplay(String signature) {
        return internalToDisplay(signature);
    }

    /**
     * Turns a display name into a JVM signature, e.g. "java.lang.String" into
     * "Ljava/lang/String;", "int[]" into "[I" and "java.lang.Object[][]" into
     * "[[Ljava/lang/Object;". A name already given as a signature or array binary name is
     * converted to the slashed signature form.
     */
    public static String displayToSignature(String display) {
        if (display == null) {
            return null;
        }
        String name = display.trim();
        if (name.startsWith("[") || (name.startsWith("L") && name.endsWith(";"))) {
            return name.replace('.', '/');
        }
        int dims = 0;
        while (name.endsWith("[]")) {
            dims++;
            name = name.substring(0, name.length() - 2).trim();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dims; i++) {
            sb.append('[');
        }
        String primitive = primitiveDescriptor(name);
        if (primitive != null) {
            sb.append(primitive);
        } else {
            sb.append('L').append(name.replace('.', '/')).append(';');
        }
        return sb.toString();
    }

    private static boolean isPrimitiveDescriptor(char c) {
        return primitiveName(c) != null;
    }

    private static String primitiveName(char c) {
        switch (c) {
            case 'Z':
                return "boolean";
            case 'B':
                return "byte";
            case 'C':
                return "char";
            case 'S':
                return "short";
            case 'I':
                return "int";
            case 'J':
                return "long";
            case 'F':
                return "float";
            case 'D':
                return "double";
            case 'V':
                return "void";
            default:
                return null;
        }
    }

    private static String primitiveDescriptor(String name) {
        if (name.equals("boolean")) return "Z";
        if (name.equals("byte")) return "B";
        if (name.equals("char")) return "C";
        if (name.equals("short")) return "S";
        if (name.equals("int")) return "I";
        if (name.equals("long")) return "J";
        if (name.equals("float")) return "F";
        if (name.equals("double")) return "D";
        if (name.equals("void")) return "V";
        return null;
    }
}
