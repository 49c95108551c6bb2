package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;

/**
 * An object provides timeouts for stepping threads
 */
public interface ITimeoutProvider {

    long getTimeout();

    /**
     * Decides the action once the timeout from getTimeout elapses.
     */
    int timedOut(BreakpointEvent event);

}
