package com.valbevan.fusionreactor.plugin.jvmti;

import java.util.Collection;

/**
 * Ties one trigger and listener to the locations installed for them.
 */
public interface IBreakpointRegistration {
    /**
     * Returns the ITrigger associated with this registration
     *
     * @return
     */
    ITrigger getTrigger();

    /**
     * Returns the IBreakpointListener associated with this registration
     *
     * @return
     */
    IBreakpointListener getListener();

    /**
     * Returns an immutable collection of locations installed for this registration.
     *
     * @return
     */
    Collection<ILocation> getLocations();

    /**
     * Returns an ILocation relating to the method and file specified if one exists.
     *
     * @param path
     * @return
     */
    ILocation getLocation(String path);

    /**
     * sets the enabled/disabled state of the breakpoints for this registration
     *
     * @param enabled
     */
    void setEnabled(final boolean enabled);

    /**
     * sets the enabled/disabled state of the breakpoints for this registration without locking the locations map, suitable for when the map is already
     * locked
     *
     * @param enabled
     */
    void setEnabledNoLocationsUpdate(final boolean enabled);

    /**
     * returns {@code true} if this registration is enabled or {@code false} otherwise
     *
     * @return
     */
    boolean isEnabled();

    /**
     * Returns true if this registration was inserted in response to the redefinition of a class
     *
     * @return
     */
    boolean isOnRedefinedClass();

}
