package com.valbevan.fusionreactor.plugin.jvmti.event;

import com.valbevan.fusionreactor.plugin.jvmti.BreakpointLocation;
import com.valbevan.fusionreactor.plugin.jvmti.ILocalVariableListener;
import com.valbevan.fusionreactor.plugin.jvmti.IMonitorListener;
import com.valbevan.fusionreactor.plugin.jvmti.IStackTraceListener;
import com.valbevan.fusionreactor.plugin.jvmti.ThreadContext;
import com.valbevan.fusionreactor.plugin.jvmti.api.JvmtiApi;

import java.util.EventObject;

/**
 * A breakpoint was hit: the source is the location, and the thread context names the thread and
 * the depth of the breakpoint frame. Frame depths count from the bottom of the stack, so the
 * frame {@code n} below the breakpoint frame has depth {@code getStackFrameDepth() - n}; the
 * frame reads go through {@link JvmtiApi} and need the thread to stay where it stopped.
 */
public class BreakpointEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ThreadContext threadContext;

    public BreakpointEvent(ThreadContext threadContext, BreakpointLocation location) {
        super(location);
        if (threadContext == null) {
            throw new IllegalArgumentException("threadContext is null");
        }
        this.threadContext = threadContext;
    }

    @Override
    public BreakpointLocation getSource() {
        return (BreakpointLocation) super.getSource();
    }

    public ThreadContext getThreadContext() {
        return threadContext;
    }

    /**
     * Lists the local variables of the breakpoint frame.
     */
    public void listVariables(ILocalVariableListener listener) {
        listVariables(listener, 0, 1);
    }

    /**
     * Lists the local variables of {@code frames} frames, starting {@code frameStart} frames below
     * the breakpoint frame and going towards the bottom of the stack. The listing stops when the
     * listener returns false.
     */
    public void listVariables(ILocalVariableListener listener, int frameStart, int frames) {
        JvmtiApi.listVariables(threadContext.getThread(), threadContext.getStackFrameDepth() - frameStart, frames,
                listener);
    }

    /**
     * Lists the stack from the breakpoint frame down to the bottom of the stack.
     */
    public void listStack(IStackTraceListener listener) {
        JvmtiApi.listStack(threadContext.getThread(), threadContext.getStackFrameDepth(), listener);
    }

    /**
     * Lists the monitors the thread owns, each with the index of the frame that locked it, counted
     * from the breakpoint frame (0).
     */
    public void listOwnedMonitors(IMonitorListener listener) {
        JvmtiApi.listOwnedMonitors(threadContext.getThread(), threadContext.getStackFrameDepth(), listener);
    }

    /**
     * Reports the monitor the thread is waiting for, if any.
     */
    public void listContendedMonitor(IMonitorListener listener) {
        JvmtiApi.listContendedMonitor(threadContext.getThread(), listener);
    }

    /**
     * Sets a local variable in the frame {@code frameOffset} frames below the breakpoint frame.
     */
    public void setVariable(int frameOffset, String name, Object value) {
        JvmtiApi.setVariable(threadContext.getThread(), threadContext.getStackFrameDepth() - frameOffset, name, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getSource() + " " + threadContext + "]";
    }
}
