package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A task scheduled with an {@link IScheduler}.
 */
public interface IScheduledTask {

    /**
     * Stops further runs; a run in progress completes.
     */
    public void cancel();
}
