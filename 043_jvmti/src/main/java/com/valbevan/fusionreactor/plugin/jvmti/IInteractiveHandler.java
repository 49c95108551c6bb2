package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ParkedThreadContext;

import java.util.Collection;

/**
 * Decides whether a thread that hit a breakpoint is parked and tracks the parked threads.
 */
public interface IInteractiveHandler {

    /**
     * Handles the supplied event, pausing the current thread when required
     *
     * @param event contains the information about the breakpoint location
     * @param timeoutProvider used for threads that may suspend but for which a time or other condition is specified so that it can be automatically resumed without user interaction
     * @param rateLimiter
     * @param interactive
     * @return {@link IBreakpointListener#CONTINUE} if the current thread should be allowed to continue executing or
     * {@link IBreakpointListener#PARKING} or {@link IBreakpointListener#STOP} if the current thread should be prevented from executing until it is resumed by the IDE
     */
    int handle(final BreakpointEvent event, final ITimeoutProvider timeoutProvider, final IThreadPauseRateLimiter rateLimiter, boolean interactive);

    ParkedThreadContext getHitForThread(long threadId);

    Collection<ParkedThreadContext> listAll();

    void resumeAll();

    boolean hasPausedThreads();

}
