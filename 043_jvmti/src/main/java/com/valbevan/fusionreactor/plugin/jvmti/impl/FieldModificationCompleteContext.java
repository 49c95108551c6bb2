/*
 * An immutable value object that groups a listener with a reflected field, the object that field
 * belongs to and the field's earlier value. Its only behaviour is the getters.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;

import java.lang.reflect.Field;

class FieldModificationCompleteContext {
    private final IBreakpointListener listener;
    private final Field field;
    private final Object object;
    private final Object oldValue;

    public FieldModificationCompleteContext(IBreakpointListener listener, Field field, Object object,
        Object oldValue) {
        this.listener = listener;
        this.field = field;
        this.object = object;
        this.oldValue = oldValue;
    }

    public IBreakpointListener getListener() {
        return listener;
    }

    public Field getField() {
        return field;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getObject() {
        return object;
    }
}
