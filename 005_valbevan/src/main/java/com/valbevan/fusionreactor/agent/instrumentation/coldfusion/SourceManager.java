package com.valbevan.fusionreactor.agent.instrumentation.coldfusion;

import java.util.TreeMap;

/**
 * The type Source manager.
 */
public class SourceManager {

    /**
     * The Source map.
     */
    TreeMap<String, SourceLineMetrics> sourceMap = new TreeMap<String, com.valbevan.fusionreactor.agent.instrumentation.coldfusion.SourceLineMetrics>();


    /**
     * Get source files object [ ].
     *
     * @return the object [ ]
     */
    public Object[] getSourceFiles() {
        return sourceMap.keySet().toArray();
    }

    /**
     * Gets source line metrics.
     *
     * @param sourceFile the source file
     * @return the source line metrics
     */
    public SourceLineMetrics getSourceLineMetrics(String sourceFile) {
        return sourceMap.get(sourceFile);
    }

    /**
     * Track.
     *
     * @param sourceFile the source file
     * @param lineNumber the line number
     * @param nanoTime   the line execution time in nanoseconds
     */
    public synchronized void track(String sourceFile,int lineNumber,long nanoTime) {
        if(!sourceMap.containsKey(sourceFile)) {
            sourceMap.put(sourceFile,new SourceLineMetrics());
        }

        sourceMap.get(sourceFile).track(lineNumber,nanoTime);
    }

    /**
     * Track no count.
     *
     * @param sourceFile the source file
     * @param lineNumber the line number
     * @param nanoTime   the line execution time in nanoseconds
     */
    public synchronized void trackNoCount(String sourceFile,int lineNumber,long nanoTime) {
        if(!sourceMap.containsKey(sourceFile)) {
            sourceMap.put(sourceFile,new SourceLineMetrics());
        }

        sourceMap.get(sourceFile).trackNoCount(lineNumber,nanoTime);
    }

    public synchronized void clear() {
        sourceMap.clear();
    }
}
