package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Low-level callback that runs when a breakpoint is hit, before the replaced bytecode executes.
 */
public interface IBreakpointHook {

    /**
     * Called when a breakpoint is encountered just prior to the bytecode being executed that would have been replaced by the breakpoint
     *
     * @param location contains the information about the method and location for the breakpoint registration
     * @param threadContext used to examine the state of the threadContext at the time the breakpoint was hit
     * @return {@code IBreakpointListener.STOP} if the breakpoint should suspend the current thread,
     *         {@code IBreakpointListener.CONTINUE} if the current thread should be allowed to continue executing
     */
    int breakpointHit(final BreakpointLocation location, final ThreadContext threadContext);

}
