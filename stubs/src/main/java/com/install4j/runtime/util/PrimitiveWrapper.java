/*
 * Stand-in for the install4j runtime (com.install4j.runtime.util.PrimitiveWrapper), which no registry serves.
 * Boxes a script's result so that the host always receives an object.
 */
package com.install4j.runtime.util;

public final class PrimitiveWrapper {

    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }

    public static Object wrap(Object value) {
        return value;
    }
}
