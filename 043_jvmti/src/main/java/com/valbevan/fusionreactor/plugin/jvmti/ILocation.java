package com.valbevan.fusionreactor.plugin.jvmti;

import java.lang.reflect.Member;

/**
 * Represents the location of a breakpoint
 */
public interface ILocation {
    /**
     * Sets the enabled/disabled state of the breakpoint
     *
     * @param enabled
     */
    void setEnabled(boolean enabled);

    /**
     * Returns the enabled/disabled state of the breakpoint
     *
     * @return
     */
    boolean isEnabled();

    /**
     * Returns true if the breakpoint has been installed
     * @return
     */
    boolean isInstalled();

    /**
     * a unique id for the breakpoint
     *
     * @return
     */
    long getId();

    /**
     * The {@link java.lang.reflect.Member} property of an ILocation, may be null
     *
     * @return
     */
    Member getMember();

    /**
     * Gets the file name of the matched breakpoint
     *
     * @return
     */
    String getFileName();


}
