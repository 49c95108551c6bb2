package com.valbevan.fusionreactor.plugin.toolkit.thread;

/**
 * A daemon thread that runs an {@link ITimerTask} once per period. The runs keep to the times the
 * schedule set out (start time plus whole periods) rather than to the end of the previous run,
 * so the schedule does not drift; periods missed because a run took too long are skipped rather
 * than run late.
 */
public class DriftAwareThread extends Thread {

    private final ITimerTask task;
    private final long period;
    private final Object lock = new Object();

    private volatile boolean stopped = false;
    private long initialDelay = 0L;

    /**
     * @param name   the thread's name
     * @param task   the work to run
     * @param period the time between runs, in milliseconds
     */
    public DriftAwareThread(String name, ITimerTask task, long period) {
        super(name);
        this.task = task;
        this.period = period;
        setDaemon(true);
    }

    /**
     * Starts the thread; the first run comes after the given delay.
     *
     * @param initialDelay the delay before the first run, in milliseconds
     */
    public void start(long initialDelay) {
        this.initialDelay = Math.max(0L, initialDelay);
        start();
    }

    /**
     * Asks the thread to end: no run starts after this, and a wait for the next run ends at once.
     * A run in progress is not interrupted.
     */
    public void stopTask() {
        stopped = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void run() {
        long nextExecutionTime = System.currentTimeMillis() + initialDelay;
        while (!stopped) {
            if (!waitUntil(nextExecutionTime)) {
                return;
            }
            long now = System.currentTimeMillis();
            try {
                task.run(now);
            } catch (Throwable t) {
                // a failed run does not end the schedule
            }
            long end = System.currentTimeMillis();
            nextExecutionTime += period;
            if (nextExecutionTime <= end) {
                // skip the periods that passed during the run
                long missed = (end - nextExecutionTime) / period + 1;
                nextExecutionTime += missed * period;
            }
            try {
                nextExecutionTime = task.callback(end - now, nextExecutionTime);
            } catch (Throwable t) {
                // keep the schedule
            }
        }
    }

    /**
     * Waits until the given time.
     *
     * @return false if the thread was stopped or interrupted meanwhile
     */
    private boolean waitUntil(long time) {
        synchronized (lock) {
            long wait;
            while (!stopped && (wait = time - System.currentTimeMillis()) > 0) {
                try {
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return !stopped;
    }
}
