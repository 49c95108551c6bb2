package com.valbevan.fusionreactor.capi.log;

import java.util.Collection;
import java.util.List;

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

    /**
     * The folder the agent's own logs are written to now.
     *
     * @return the absolute path of the log folder
     */
    String getDefaultFrLogsFolder();

    /**
     * The absolute paths of the agent's own log files.
     *
     * @return a list of full file paths
     */
    List<String> listFullFilepathNames();
}
