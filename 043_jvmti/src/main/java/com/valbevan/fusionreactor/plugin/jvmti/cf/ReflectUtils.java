package com.valbevan.fusionreactor.plugin.jvmti.cf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Reflection helpers for reading the objects of CFML engines, whose classes the debugger does not
 * link against.
 */
public class ReflectUtils {

    private ReflectUtils() {
    }

    /**
     * Finds a field declared by the class or one of its superclasses, or null when there is none.
     */
    public static Field getField(Class clazz, String name) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * Finds a method with exactly these parameter types, public (including inherited interface
     * methods) or declared by the class or a superclass, or null when there is none.
     */
    public static Method getMethod(Class clazz, String name, Class... parameterTypes) {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            // look for a non-public one
        }
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Arrays.equals(m.getParameterTypes(), parameterTypes)) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Reads a field of an object, making it accessible first.
     */
    public static Object getFieldValue(Object object, String name) throws NoSuchFieldException, IllegalAccessException {
        Field field = getField(object.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(object.getClass().getName() + "." + name);
        }
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * Follows a dot separated path of field names from an object, e.g. "pageContext.SymTab_varScope";
     * returns null as soon as a step is null.
     */
    public static Object getObjectByPath(Object object, String path) throws NoSuchFieldException, IllegalAccessException {
        Object current = object;
        for (String name : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            current = getFieldValue(current, name);
        }
        return current;
    }

    /**
     * Calls a method without arguments by name, or returns null when the object has no such
     * method or the call fails.
     */
    public static Object invoke(Object object, String name) {
        Method m = getMethod(object.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            m.setAccessible(true);
            return m.invoke(object);
        } catch (Exception e) {
            return null;
        }
    }
}
