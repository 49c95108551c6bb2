package com.valbevan.fusionreactor.plugin.impl;

import java.util.TimerTask;

/**
 * A timer task that can tell whether it has been cancelled, so that a runner thread started for
 * it (see {@link ThreadedDriftAwareTimerTask}) knows when to stop.
 */
public abstract class CheckableTimerTask extends TimerTask {

    private volatile boolean cancelled = false;

    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    /**
     * @return true once {@link #cancel()} has been called.
     */
    public boolean isCancelled() {
        return cancelled;
    }
}
