package com.valbevan.fusionreactor.core.genericcomparator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects of a class by the result of one of their public no-argument methods, called by
 * reflection. Results of a common Comparable class are ordered naturally, others by their text;
 * nulls come first.
 */
public class GenericMethodComparator implements Comparator {

    private final Method method;

    /**
     * @param clazz the class of the objects to compare
     * @param methodName the name of a public method of the class that takes no arguments
     * @throws IncomparableException if there is no such method
     */
    public GenericMethodComparator(Class clazz, String methodName) throws IncomparableException {
        this.method = findMethod(clazz, methodName);
    }

    static Method findMethod(Class clazz, String methodName) throws IncomparableException {
        try {
            return clazz.getMethod(methodName, new Class[0]);
        } catch (NoSuchMethodException e) {
            throw new IncomparableException("Class " + clazz.getName() + " has no public method " + methodName + "()", e);
        }
    }

    static Object invoke(Method method, Object target) {
        try {
            return method.invoke(target, new Object[0]);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Method " + method.getName() + " cannot be called", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Method " + method.getName() + " failed", e.getCause());
        }
    }

    public int compare(Object o1, Object o2) {
        return ValueComparison.compare(invoke(method, o1), invoke(method, o2));
    }
}
