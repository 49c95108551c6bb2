package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * The shared scheduler of the core, an OSGi service. All times are in milliseconds. A run that
 * throws does not stop later runs.
 */
public interface IScheduler {

    /**
     * Runs the task repeatedly, each run starting the given delay after the previous run ended.
     */
    public IScheduledTask scheduleWithFixedDelay(Runnable task, long initialDelay, long delay);

    /**
     * Runs the task repeatedly, at the start time plus whole periods; a run that is late because
     * the previous one took too long starts as soon as that one ends, and runs never overlap.
     */
    public IScheduledTask scheduleAtFixedPeriod(Runnable task, long initialDelay, long period);
}
