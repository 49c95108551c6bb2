package com.valbevan.fusionreactor.core.genericcomparator;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Orders objects of a class by the number one of their public no-argument methods gives, also when
 * the method returns the number as text (for example an execution time as a String). A result
 * that is no number sorts before every number.
 */
public class NumericMethodComparator implements Comparator {

    private final Method method;

    /**
     * @param clazz the class of the objects to compare
     * @param methodName the name of a public method of the class that takes no arguments
     * @throws IncomparableException if there is no such method
     */
    public NumericMethodComparator(Class clazz, String methodName) throws IncomparableException {
        this.method = GenericMethodComparator.findMethod(clazz, methodName);
    }

    public int compare(Object o1, Object o2) {
        return ValueComparison.compareNumerically(GenericMethodComparator.invoke(method, o1),
                GenericMethodComparator.invoke(method, o2));
    }
}
