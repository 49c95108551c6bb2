package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Hooks for exception throw and catch events. The return value decides whether the thread
 * suspends, and 0 means continue without breaking.
 */
public interface IExceptionHook {

    /**
     * Called when when an Exception is thrown
     *
     * @param location the location that the exception was thrown at
     * @param threadContext the thread context
     * @param exception the exception object itself
     * @param catchLocation the location at which the exception will be caught, or {@code null} if there is no catch location
     * @return {@link IBreakpointListener#STOP} will cause the exception to be thrown so that the debugger user can then inspect it but may leave the variable string in an
     *         invalid state, {@link IBreakpointListener#CONTINUE} will allow the thread to continue executing without throwing the exception at this point so that the
     *         debugger user can inspect the exception object and run expressions before then issuing a step instruction to throw the exception. Do not
     *         return {@link IBreakpointListener#CONTINUE} unless applying the STEP_IN flag because the breakpoint will disable itself and no further breakpoints on this
     *         exception will be possible in future. Return 0 to allow execution to continue without breaking.
     */
    int exceptionThrown(BreakpointLocation location, ThreadContext threadContext, Throwable exception, BreakpointLocation catchLocation);

    /**
     * Called when when an Exception is caught
     *
     * @param location the location that the exception was caught at
     * @param threadContext the thread context
     * @param exception the exception object itself
     * @return {@link IBreakpointListener#STOP} will cause the exception to be thrown so that the debugger user can then inspect it but may leave the variable string in an
     *         invalid state, {@link IBreakpointListener#CONTINUE} will allow the thread to continue executing without throwing the exception at this point so that the
     *         debugger user can inspect the exception object and run expressions before then issuing a step instruction to throw the exception. Do not
     *         return {@link IBreakpointListener#CONTINUE} unless applying the STEP_IN flag because the breakpoint will disable itself and no further breakpoints on this
     *         exception will be possible in future. Return 0 to allow execution to continue without breaking.
     */
    int exceptionCatch(BreakpointLocation location, ThreadContext threadContext, Throwable exception);

}
