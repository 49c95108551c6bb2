package com.valbevan.fusionreactor.agent.instrumentation.coldfusion;

import java.util.TreeMap;

/**
 * The type Source line metrics.
 */
public class SourceLineMetrics {

    /**
     * The Source line map.
     */
    TreeMap<Integer, LineMetric> sourceLineMap = new TreeMap<Integer, com.valbevan.fusionreactor.agent.instrumentation.coldfusion.LineMetric>();

    /**
     * Gets line metric.
     *
     * @param lineNumber the line number
     * @return the line metric
     */
    public synchronized LineMetric getLineMetric(int lineNumber) {
        return sourceLineMap.get(lineNumber);
    }

    /**
     * Put line metric line metric.
     *
     * @param lineNumber the line number
     * @param metric     the metric
     * @return the line metric
     */
    public synchronized LineMetric putLineMetric(int lineNumber, LineMetric metric) {
        return sourceLineMap.put(lineNumber, metric);
    }

    /**
     * Gets total metric.
     *
     * @return the total metric
     */
    public synchronized LineMetric getTotalMetric() {
        long count = 0;
        long nanoTime = 0;

        for (LineMetric lineMetric : sourceLineMap.values()) {
            count += lineMetric.getCount();
            nanoTime += lineMetric.getNanoTime();
        }

        return new LineMetric(0, count, nanoTime);
    }

    /**
     * Track.
     *
     * @param lineNumber         the line number
     * @param lineExecutionNanos the line execution time in nanoseconds
     */
    public synchronized void track(int lineNumber, long lineExecutionNanos) {
        if (!sourceLineMap.containsKey(lineNumber)) {
            sourceLineMap.put(lineNumber, new LineMetric(lineNumber, 0, 0));
        }

        sourceLineMap.get(lineNumber).track(lineExecutionNanos);
    }

    /**
     * Track no count.
     *
     * @param lineNumber         the line number
     * @param lineExecutionNanos the line execution time in nanoseconds
     */
    public synchronized void trackNoCount(int lineNumber, long lineExecutionNanos) {
        if (!sourceLineMap.containsKey(lineNumber)) {
            sourceLineMap.put(lineNumber, new LineMetric(lineNumber, 0, 0));
        }

        sourceLineMap.get(lineNumber).trackNoCount(lineExecutionNanos);
    }

    /**
     * Get lines object [ ].
     *
     * @return the object [ ]
     */
    public synchronized Object[] getLines() {
        return sourceLineMap.keySet().toArray();
    }
}
