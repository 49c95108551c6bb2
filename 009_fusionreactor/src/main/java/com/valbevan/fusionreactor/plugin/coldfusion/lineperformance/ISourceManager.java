package com.valbevan.fusionreactor.plugin.coldfusion.lineperformance;

/**
 * Store a list of items that are being tracked per line
 */
public interface ISourceManager {

    /**
     * Return a list of source files that have been processed
     *
     * @return Object[] - a list of source files that have been processed
     */
    Object[] getSourceFiles();

    /**
     * Is this source file in the list of executed files.
     */
    boolean hasFileBeenProfiled(String page);

    /**
     * Return the line metrics for this file.
     */
    ISourceLineMetrics getSourceLineMetrics(String page);

    /**
     * Return the line metrics for a class
     */
    ISourceLineMetrics getClassLineMetrics(String page);

    /**
     * The amount of the file that has been profiled.
     *
     * @return amount of profiling in the file
     */
    float getCodeCoverage(String page);

    /**
     * Track a line within a source file
     *
     * @param className   - The classname from which the source is built, so that we can track viewing a source file directly
     * @param sourceFile  - The source file from which we are tracking lines
     */
    void track(String className, String sourceFile, int lineNumber, long nanoTime, boolean accumulator);

    /**
     * Clear all elements
     */
    void clear();

    /**
     * Reset a page
     */
    void reset(Object page);

    /**
     * Reset the manager
     */
    void reset();

    /**
     * Drops a source file and the class entries that were mapped to it.
     */
    void remove(Object page);

    /**
     * Records that a line number exists in a class, without timing it.
     */
    void classLineNumber(int lineNumber, String className);

    /**
     * True only when the class, ignoring any suffix after '$', has a metric for that line.
     */
    boolean hasTrackedClassLineNumber(int lineNumber, String className);
}
