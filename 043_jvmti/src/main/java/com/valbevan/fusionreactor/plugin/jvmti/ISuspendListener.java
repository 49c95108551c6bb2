/*
 * Receives the location and thread context of a suspended thread.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface ISuspendListener {
    void suspended(BreakpointLocation location, ThreadContext threadContext);
}
