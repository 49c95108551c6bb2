package com.valbevan.fusionreactor.osgi.fwh.impl;

import com.valbevan.fusionreactor.osgi.fwh.IInstrumentationProvider;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class InstrumentationProviderImpl implements IInstrumentationProvider {

    private Instrumentation instrumentation;

    public InstrumentationProviderImpl(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /**
     * Sums shallow sizes over the whole reachable graph, iteratively, so deep graphs do not
     * overflow the call stack. A null argument gives 0. Without Instrumentation the method throws.
     */
    public long getDeepObjectSize(Object obj) throws IllegalStateException {

        if (instrumentation == null) {
            throw new IllegalStateException("Java Instrumentation is not available");
        }

        if (obj == null) {
            return 0;
        }

        long size = 0;
        Stack<Object> objectStack = new Stack<>();
        Set<Integer> processedObjects = new HashSet<>();

        Class<?> clazz = null;
        Class<?> componentType = null;

        objectStack.push(obj);

        while (!objectStack.isEmpty()) {

            Object currentObject = objectStack.pop();

            // Identity hash codes can collide, so two distinct objects may share a code. The
            // second one, and everything reachable only through it, is then skipped, and the total
            // comes out low.
            if (!processedObjects.add(new Integer(System.identityHashCode(currentObject)))) {
                /*
                 * Warning: Given the use of System.identityHashCode()
                 * None of the following objects are counted twice. But there
                 * might be some that we would like to count twice but won't
                 */
                continue;
            }

            if (currentObject != null) {

                // Increase the total size
                size += instrumentation.getObjectSize(currentObject);

                clazz = currentObject.getClass();

                // Push all array elements, if they are objects, onto the stack
                if (clazz.isArray() && (componentType = clazz.getComponentType()).isPrimitive() == false) {
                    for (Object element : (Object[]) currentObject) {
                        if (element != null) {
                            objectStack.push(element);
                        }
                    }
                }

                // Walks up the superclass chain so inherited instance fields are followed too.
                while (clazz != null) {

                    // Iterate over all the declared fields
                    for (Field field : clazz.getDeclaredFields()) {

                        // Skip static fields
                        if ((field.getModifiers() & Modifier.STATIC) == 0) {

                            // Skip primitive fields
                            if (field.getType().isPrimitive() == false) {

                                // Can throw InaccessibleObjectException on module-protected JDK
                                // classes (Java 9+). Such fields are skipped.
                                try {
                                    field.setAccessible(true);
                                } catch (RuntimeException inaccessible) {
                                    continue;
                                }

                                try {
                                    Object child = field.get(currentObject);

                                    if (child != null) {
                                        objectStack.push(child);
                                    }

                                } catch (IllegalAccessException iae) { // No way really
                                    throw new RuntimeException(iae);
                                }

                            }
                        }
                    }

                    clazz = clazz.getSuperclass();
                }
            }
        }

        return size;
    }
}
