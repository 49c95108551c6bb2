package com.valbevan.fusionreactor.plugin.jvmti;

import com.valbevan.fusionreactor.plugin.jvmti.event.BreakpointEvent;

public interface IBreakpointListener {

    // flag constants for breakpointHit
    public static final int PARKING = 0;
    /**
     * These results are compared as plain values; only DISABLE, 128, sits above the low range as a
     * separate bit.
     */
    public static final int STOP = 1;
    public static final int CONTINUE = 2;
    public static final int STEP_IN = 3;
    public static final int STEP_OUT = 4;
    public static final int STEP_OVER = 5;
    public static final int STOP_WITH_TIMEOUT = 6;
    public static final int FIELD_MODIFICATION_COMPLETE = 7;
    public static final int NOOP = 8;
    /**
     * Returning DISABLE lets a listener whose answers have become inconsistent switch itself off.
     */
    public static final int DISABLE = 128;

    /**
     * Called when a breakpoint is encountered just prior to the bytecode being executed that would have been replaced by the breakpoint
     *
     * @param event contains the information regarding the breakpoint event
     * @return bit flags of the possible actions to take, different results yield different consequences. These bits are computed internally;
     * listeners that return different results in subsequent calls will exhibit unexpected behaviour and should probably disable themselves by
     * returning {@code IBreakpointListener.DISABLE}
     */
    int breakpointHit(final BreakpointEvent event);

}
