/*
 * Builds JVM method descriptors from a reflected method, a constructor, or a return type plus
 * parameter types. Every public entry point reduces to the private builder. That builder wraps the
 * encoded parameters in parentheses and appends the encoded return type. Each class is encoded as
 * a one-letter primitive code, an array descriptor, or an L...; reference form.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class Signature {

    public static String getSignature(final Method m) {

        return getSignature(m.getReturnType(), m.getParameterTypes());
    }

    /**
     * A constructor has no return type, so an already-encoded "V" is passed as the return part.
     */
    public static String getSignature(final Constructor<?> ctor) {

        return getSignature("V", ctor.getParameterTypes());
    }

    public static String getSignature(final Class<?> returnType, final Class<?>... parameterTypes) {

        return getSignature(getSignature(returnType), parameterTypes);
    }

    /* String  Class
        B     byte
        C     char
        D     double
        F     float
        I     int
        J     long
        Lfully-qualified-class ;    fully-qualified-class
        S     short
        Z     boolean
        V     void
        [  array
            */
    private static String getSignature(String returnSignature, final Class<?>... types) {

        // For example, int f(String, long[]) becomes "(Ljava/lang/String;[J)I".
        StringBuilder sb = new StringBuilder();
        sb.append('(');
        for (Class<?> c : types) {
            sb.append(getSignature(c));
        }
        sb.append(')');
        sb.append(returnSignature);
        return sb.toString();
    }

    private static String getSignature(final Class<?> c) {

        if (c.isPrimitive()) {
            if (int.class == c)
                return "I";
            if (long.class == c)
                return "J";
            if (boolean.class == c)
                return "Z";
            if (byte.class == c)
                return "B";
            if (short.class == c)
                return "S";
            if (char.class == c)
                return "C";
            if (float.class == c)
                return "F";
            if (double.class == c)
                return "D";
            if (void.class == c)
                return "V";
            throw new IllegalArgumentException(c + " is not a valid primative");
        }
        // The Void wrapper class is encoded as "V", the same as primitive void.
        if (Void.class == c)
            return "V";
        String classname = c.getName();
        String internalName = classname.replace('.', '/');
        // For arrays, Class.getName already returns descriptor form, such as "[J" or
        // "[Ljava.lang.String;". Only the dots need replacing, which gives "[Ljava/lang/String;".
        if (c.isArray()) {
            return internalName;
        }
        // For example, String becomes "Ljava/lang/String;".
        return 'L' + internalName + ';';
    }

}
