package com.valbevan.fusionreactor.capi.log;

import java.util.Collection;

/**
 * A collection interface that returns collections of log file names and handles retrieval of the nice name for a log file.
 */
public interface ILogLookupService {

    /**
     * Does this provider know of the supplied log file name.
     *
     * @param fileName the log file name to look up
     * @return true if we know of this log
     */
    boolean contains(String fileName);

    /**
     * The names of the known log files.
     *
     * @return a collection of log names
     */
    Collection<String> list();

    /**
     * A sorted list of log names that can be used for navigation
     *
     * @return a sorted collection of log names
     */
    Collection<String> sortedList();

    /**
     * Return the nice name of a log file for a logkey
     *
     * @param key the key for the log file that we want the nice name for
     * @return a nice name to display
     */
    String getNiceName(String key);
}
