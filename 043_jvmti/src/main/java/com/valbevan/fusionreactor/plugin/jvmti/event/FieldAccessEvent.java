package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;

import java.lang.reflect.Field;

/**
 * A watched field is read: the source is the location of the read, the object is the instance
 * that holds the field (null for a static field).
 */
public class FieldAccessEvent extends BreakpointEvent {

    private static final long serialVersionUID = 1L;

    private final transient Field field;
    private final transient Object object;

    public FieldAccessEvent(ThreadContext threadContext, BreakpointLocation location, Field field, Object object) {
        super(threadContext, location);
        this.field = field;
        this.object = object;
    }

    public Field getField() {
        return field;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Reads the field's current value; for a modification this is the value before the write.
     * Returns null when the field cannot be read.
     */
    public Object getValue() {
        try {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }
}
