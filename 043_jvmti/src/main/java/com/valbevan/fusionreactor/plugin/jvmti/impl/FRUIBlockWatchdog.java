/*
 * Runs a low-priority daemon thread that, while the interactive handler holds paused threads,
 * looks up the running FusionReactor UI request threads. When one of them is blocked on a lock
 * owned by a paused thread, the watchdog resumes that paused thread so the UI request can
 * continue. start and stop coordinate with the worker through the lock monitor and the running
 * flag: stop clears the flag, wakes the worker with notifyAll and joins it. After a resume the
 * worker polls every 200 ms until POLL_TIME has passed, then returns to waiting a full POLL_TIME
 * between checks.
 */
package com.valbevan.fusionreactor.plugin.jvmti.impl;

import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;
import com.valbevan.fusionreactor.toolkit.LongUtils;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FRUIBlockWatchdog {
    private static final boolean ENABLED =
        Boolean.parseBoolean(System.getProperty("fr.jvmti.watchdog.enabled", "true"));
    /**
     * Static, so it is shared by all instances, and volatile so the worker sees the value that
     * start() sets.
     */
    private static volatile long POLL_TIME = 15000L;

    private static final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

    private final IInteractiveHandler interactiveHandler;
    private final IFRUIRequests frRequests;

    private final Object lock = new Object();
    private volatile DebuggerWatchdogThread thread;
    private volatile boolean running = false;

    public FRUIBlockWatchdog(IInteractiveHandler interactiveHandler, IFRUIRequests frRequests) {
        this.interactiveHandler = interactiveHandler;
        this.frRequests = frRequests;
    }

    public synchronized void start() {
        // When the watchdog is disabled or either dependency is null, both start and stop return
        // at once.
        if (!ENABLED || interactiveHandler == null || frRequests == null) {
            return;
        }

        try {
            // If the property does not parse, the error is logged and the previous POLL_TIME is
            // kept.
            POLL_TIME = Long.parseLong(System.getProperty("fr.jvmti.watchdog.poll", "15000"));
        } catch (NumberFormatException nfe) {
            Log.logError("-Dfr.jvmti.watchdog.poll is not a valid long.");
        }

        // stop() joins the old thread, which needs the lock to leave its wait
        stop();
        synchronized (lock) {
            thread = new DebuggerWatchdogThread();
            // running must be true before the thread starts, or its loop would exit on the first
            // check.
            running = true;
            thread.start();
        }
    }

    public synchronized void stop() {
        if (!ENABLED || interactiveHandler == null || frRequests == null) {
            return;
        }

        synchronized (lock) {
            if (!running) {
                return;
            }
            // Clearing the flag and calling notifyAll while holding lock wakes the worker from
            // either wait, and it then sees running as false and returns.
            running = false;
            lock.notifyAll();
        }

        try {
            if (thread != null && thread.isAlive()) {
                // The join has no timeout; on interruption the thread's interrupt flag is
                // restored, and the field is cleared in every case.
                thread.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            thread = null;
        }
    }

    private class DebuggerWatchdogThread extends FusionReactorThread {
        public DebuggerWatchdogThread() {
            super("FusionReactor - Debugger Watchdog");
            // Being a daemon thread, the watchdog does not keep the JVM alive.
            setDaemon(true);
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            try {
                // Holds the time of the last resume, or -1 when there has been none in the current
                // fast-poll window.
                long issueTime = -1;
                while (running) {
                    if (interactiveHandler.hasPausedThreads()) {
                        Collection<Thread> runningFrThreads = frRequests.listRunningFRRequests();

                        if (!runningFrThreads.isEmpty()) {
                            List<Long> ids = new ArrayList<Long>(runningFrThreads.size());

                            // running is checked again between steps so that stop() does not wait
                            // for a full scan to finish.
                            if (!running) {
                                return;
                            }

                            for (Thread t : runningFrThreads) {
                                ids.add(t.getId());

                                if (!running) {
                                    return;
                                }
                            }

                            long[] idArray = LongUtils.toArray(ids);
                            // getThreadInfo returns a null entry for any thread that is no longer
                            // alive, which is why the loop skips nulls.
                            ThreadInfo[] threadInfos = threadBean.getThreadInfo(idArray);

                            // Resume any paused thread that holds a lock an FR UI request is blocked on
                            for (ThreadInfo ti : threadInfos) {
                                if (!running) {
                                    return;
                                }
                                if (ti != null) {
                                    long owner = ti.getLockOwnerId();
                                    // getLockOwnerId is -1 when the thread is not blocked on a
                                    // lock owned by another thread.
                                    if (owner != -1) {
                                        ParkedThreadContext hit =
                                            interactiveHandler.getHitForThread(owner);
                                        if (hit != null) {
                                            hit.resume();
                                            issueTime = System.currentTimeMillis();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // For example, a resume at time 1000 with POLL_TIME 15000 gives 200 ms waits
                    // until time 16000, then one full POLL_TIME wait, after which issueTime is
                    // reset.
                    if (issueTime != -1 && issueTime + POLL_TIME > System.currentTimeMillis()) {
                        try {
                            synchronized (lock) {
                                lock.wait(200L);
                            }

                            if (!running) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    } else {
                        try {
                            synchronized (lock) {
                                lock.wait(POLL_TIME);
                            }

                            if (!running) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                        issueTime = -1;
                    }
                }
            } catch (Throwable t) {
                // Any Throwable ends the worker; the trace goes to standard error.
                System.err.println("FusionReactor - Debugger Watchdog: Terminating");
                t.printStackTrace();
            }
        }
    }
}
