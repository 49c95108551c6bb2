/*
 * Pairs a trigger with a listener in a registration, optionally enabled at once; remove later
 * withdraws it.
 */
package com.valbevan.fusionreactor.plugin.jvmti;

public interface IBreakpointListenerFactory {

    IBreakpointRegistration register(ITrigger trigger, IBreakpointListener listener, boolean enabled);

    void remove(IBreakpointRegistration iBreakpointRegistration);

}
