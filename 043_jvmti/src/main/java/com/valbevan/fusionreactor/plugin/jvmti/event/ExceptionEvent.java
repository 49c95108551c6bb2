package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;

/**
 * An exception was caught: the source is the location of the catch.
 */
public class ExceptionEvent extends BreakpointEvent {

    private static final long serialVersionUID = 1L;

    private final transient Throwable exception;

    public ExceptionEvent(ThreadContext threadContext, BreakpointLocation location, Throwable exception) {
        super(threadContext, location);
        this.exception = exception;
    }

    public Throwable getException() {
        return exception;
    }
}
