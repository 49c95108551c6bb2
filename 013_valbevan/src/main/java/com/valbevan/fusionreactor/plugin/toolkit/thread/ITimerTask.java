package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * The work of a {@link DriftAwareThread}, run once per period.
 */
public interface ITimerTask {

    /**
     * Does one run.
     *
     * @param now the time in milliseconds at which the run started
     */
    public void run(long now) throws Exception;

    /**
     * Called after each run.
     *
     * @param duration          how long the run took, in milliseconds
     * @param nextExecutionTime when the next run is due, in milliseconds
     * @return when the next run shall start, in milliseconds (return nextExecutionTime to keep the
     * schedule)
     */
    public long callback(long duration, long nextExecutionTime) throws Exception;
}
