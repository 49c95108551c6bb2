package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;

import java.lang.reflect.Field;

/**
 * A watched field is about to be written: {@link #getValue()} still gives the old value and
 * {@link #getNewValue()} the value being written.
 */
public class FieldModificationEvent extends FieldAccessEvent {

    private static final long serialVersionUID = 1L;

    private final transient Object newValue;

    public FieldModificationEvent(ThreadContext threadContext, BreakpointLocation location, Field field, Object object,
            Object newValue) {
        super(threadContext, location, field, object);
        this.newValue = newValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
