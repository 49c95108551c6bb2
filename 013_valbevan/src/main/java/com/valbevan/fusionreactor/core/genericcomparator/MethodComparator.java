package com.valbevan.fusionreactor.core.genericcomparator;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects of a class by the result of one of their public no-argument methods. Results of
 * a common Comparable class are ordered naturally, others by their text; nulls come first.
 */
public class MethodComparator implements Comparator {

    private final Method method;

    /**
     * @param clazz the class of the objects to compare
     * @param methodName the name of a public method of the class that takes no arguments
     * @throws IncomparableException if there is no such method
     */
    public MethodComparator(Class clazz, String methodName) throws IncomparableException {
        this.method = GenericMethodComparator.findMethod(clazz, methodName);
    }

    public int compare(Object o1, Object o2) {
        return ValueComparison.compare(GenericMethodComparator.invoke(method, o1),
                GenericMethodComparator.invoke(method, o2));
    }
}
