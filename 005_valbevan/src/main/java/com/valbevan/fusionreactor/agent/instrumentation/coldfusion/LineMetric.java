package com.valbevan.fusionreactor.agent.instrumentation.coldfusion;

/**
 * The type Line metric.
 */
public class LineMetric {

    private long lineNumber;

    private long nanoTime;

    private long count;

    private long lastLineExecutionNanoTime;

    /**
     * Instantiates a new Line metric.
     *
     * @param lineNumber         the line number
     * @param count              the count
     * @param lineExecutionNanos the accumulated execution time in nanoseconds
     */
    LineMetric(int lineNumber, long count,long lineExecutionNanos) {
        this.lineNumber = lineNumber;
        this.count = count;
        this.nanoTime = lineExecutionNanos;
        this.lastLineExecutionNanoTime = 0;
    }

    /**
     * Gets execution time.
     *
     * @return the execution time
     */
    public synchronized long getNanoTime() {
        return this.nanoTime;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public long getCount() {
        return count;
    }

    /**
     * Track.
     *
     * @param lineExecutionTimeNanos the line execution time in nanoseconds
     */
    public synchronized void track(long lineExecutionTimeNanos) {
        this.count++;
        this.nanoTime += lineExecutionTimeNanos;
        this.lastLineExecutionNanoTime = lineExecutionTimeNanos;
    }

    /**
     * Track no count.
     *
     * @param lineExecutionTimeNanos the line execution time in nanoseconds
     */
    public synchronized void trackNoCount(long lineExecutionTimeNanos) {
        this.nanoTime += lineExecutionTimeNanos;
        this.lastLineExecutionNanoTime = lineExecutionTimeNanos;
    }

    @Override
    public String toString() {
        // Average divides by 1 when count is 0, so a no-count-only line shows its total as its
        // average.
        return "Count:" + count + " Execution Time:" + nanoTime + " Average:" + nanoTime / (count!=0 ? count : 1) + " Last Execution: " + lastLineExecutionNanoTime;
    }

    public long getLastLineExecutionNanoTime() {
        return lastLineExecutionNanoTime;
    }

    public long getLineNumber() {
        return lineNumber;
    }
}
