package com.valbevan.fusionreactor.plugin.jvmti;

/**
 * Represents the details of the breakpoint to be installed
 */
public interface ITrigger {
    /**
     * Returns the name of the class for which breakpoints are to be installed
     */
    String getName();

    /**
     * Returns an identifier of the breakpoint to be installed. This can be a file name, fully qualified classname or anything suitable for matching
     * one or more {@link java.lang.Class}es that should have breakpoints installed.
     */
    String getPath();

}
