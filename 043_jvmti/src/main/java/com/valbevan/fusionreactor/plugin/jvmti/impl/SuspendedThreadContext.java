/*
 * A thread context that does not park its own thread. park, unpark and parkWithTimeout do nothing.
 * Each resume or step command is passed to an IResumeListener along with the event's thread and
 * the matching listener operation. The inherited howToProceed starts as STOP.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IBreakpointListener;
import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;

public class SuspendedThreadContext extends ParkedThreadContext {

    private final IResumeListener resumeListener;

    public SuspendedThreadContext(final BreakpointEvent event, final IResumeListener resumeListener) {

        super(event);
        this.resumeListener = resumeListener;
        howToProceed = IBreakpointListener.STOP;
    }

    @Override
    public synchronized void resume() {

        resume(IBreakpointListener.CONTINUE);
    }

    @Override
    public synchronized void stepIn() {

        resume(IBreakpointListener.STEP_IN);
    }

    @Override
    public synchronized void stepOut() {

        resume(IBreakpointListener.STEP_OUT);
    }

    @Override
    public synchronized void stepOver() {

        resume(IBreakpointListener.STEP_OVER);
    }

    private void resume(int op) {

        // The thread comes from the event's context. The op is CONTINUE, STEP_IN, STEP_OUT or
        // STEP_OVER, depending on the caller.
        final Thread thread = getContext().getThread();
        resumeListener.resume(thread, op);
    }

    @Override
    public void stop() throws IllegalStateException {
        // nothing
    }

    @Override
    boolean parkWithTimeout(final long timeout) {
        // Returns false at once without waiting.
        return false;
    }

    @Override
    void park() {
        //nothing
    }

    @Override
    void unpark() {
        //nothing
    }

}
