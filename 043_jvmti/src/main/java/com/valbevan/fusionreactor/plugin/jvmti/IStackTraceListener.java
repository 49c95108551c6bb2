/*
 * Receives stack frames one per call, each as a BreakpointLocation.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IStackTraceListener {
    public void frame(BreakpointLocation entry);
}
