package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;

/**
 * An exception was thrown: the source is the throw location, and the catch location is where it
 * will be caught, or null when nothing on the stack catches it.
 */
public class ExceptionThrownEvent extends ExceptionEvent {

    private static final long serialVersionUID = 1L;

    private final BreakpointLocation catchLocation;

    public ExceptionThrownEvent(ThreadContext threadContext, BreakpointLocation location, Throwable exception,
            BreakpointLocation catchLocation) {
        super(threadContext, location, exception);
        this.catchLocation = catchLocation;
    }

    public BreakpointLocation getCatchLocation() {
        return catchLocation;
    }
}
