package com.valbevan.fusionreactor.plugin.jvmti;

public interface IController {

    /**
     * Sets a breakpoint for the specified trigger that will call the listener when triggered
     *
     * @param trigger the trigger that defines the breakpoint
     * @param listener the target used the {@link IBreakpointListener#breakpointHit(BreakpointEvent)} is called when the breakpoint is triggered
     * @param isEnabled sets the breakpoint to the active state when {@code enabled} is {@code true} or inactive when it is false.
     * @return returns an {@link IBreakpointRegistration}
     */
    IBreakpointRegistration setBreakpoint(ITrigger trigger, IBreakpointListener listener, boolean isEnabled);


    /**
     * Removes the {@link IBreakpointRegistration} so that its associated breakpoints are no longer installed.
     *
     * @param registration the IBreakpointRegistration to remove
     */
    void removeBreakpoint(IBreakpointRegistration registration);

    /**
     * Re-installs breakpoints whose classes have been redefined.
     */
    void rescanRedefinedBreakpoints();

}
