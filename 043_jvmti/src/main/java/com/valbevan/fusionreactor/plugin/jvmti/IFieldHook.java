/*
 * Callbacks for field access and field modification at a breakpoint location. They receive the
 * class, instance, field and new value, and a separate call follows a completed modification. Each
 * returns an int action.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

import java.lang.reflect.Field;

public interface IFieldHook {
    public int fieldAccess(BreakpointLocation location, ThreadContext threadContext, Class clazz, Object instance, Field field);

    public int fieldModified(BreakpointLocation location, ThreadContext threadContext, Class clazz, Object instance, Field field, Object value);

    public int fieldModifiedComplete(BreakpointLocation location, ThreadContext threadContext);
}
