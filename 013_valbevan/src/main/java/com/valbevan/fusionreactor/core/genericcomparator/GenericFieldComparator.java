package com.valbevan.fusionreactor.core.genericcomparator;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders objects of a class by the value of one of their fields, read by reflection. Values of a
 * common Comparable class are ordered naturally, others by their text; nulls come first.
 */
public class GenericFieldComparator implements Comparator {

    private final Field field;

    /**
     * @param clazz the class of the objects to compare
     * @param fieldName the name of a field of the class or one of its superclasses
     * @throws IncomparableException if there is no such field
     */
    public GenericFieldComparator(Class clazz, String fieldName) throws IncomparableException {
        Field found = null;
        for (Class c = clazz; c != null && found == null; c = c.getSuperclass()) {
            try {
                found = c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        if (found == null) {
            throw new IncomparableException("Class " + clazz.getName() + " has no field " + fieldName);
        }
        try {
            found.setAccessible(true);
        } catch (SecurityException e) {
            throw new IncomparableException("Field " + fieldName + " of " + clazz.getName() + " cannot be read", e);
        }
        this.field = found;
    }

    public int compare(Object o1, Object o2) {
        try {
            return ValueComparison.compare(field.get(o1), field.get(o2));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Field " + field.getName() + " cannot be read", e);
        }
    }
}
