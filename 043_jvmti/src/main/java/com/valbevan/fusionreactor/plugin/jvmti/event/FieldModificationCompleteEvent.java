package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;

import java.lang.reflect.Field;

/**
 * Sent after a field write that a listener asked to follow (state FIELD_MODIFICATION_COMPLETE)
 * has been done: the field now holds the written value, and the old value is the one the field
 * held when the modification was reported.
 */
public class FieldModificationCompleteEvent extends BreakpointEvent {

    private static final long serialVersionUID = 1L;

    private final transient Field field;
    private final transient Object object;
    private final transient Object oldValue;

    public FieldModificationCompleteEvent(ThreadContext threadContext, BreakpointLocation location, Field field,
            Object object, Object oldValue) {
        super(threadContext, location);
        this.field = field;
        this.object = object;
        this.oldValue = oldValue;
    }

    public Field getField() {
        return field;
    }

    public Object getObject() {
        return object;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
