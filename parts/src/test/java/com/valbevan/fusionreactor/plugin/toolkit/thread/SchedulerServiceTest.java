package com.valbevan.fusionreactor.plugin.toolkit.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The core's scheduler and the drift-aware timer thread run tasks again and again, also after a run that
 * throws, and stop when asked.
 */
public class SchedulerServiceTest {

    @Test
    public void schedulerKeepsRunningATaskThatThrowsUntilDeactivated() throws Exception {
        SchedulerService scheduler = new SchedulerService();
        scheduler.activate(null);
        try {
            final CountDownLatch delayed = new CountDownLatch(3);
            final CountDownLatch periodic = new CountDownLatch(3);
            IScheduledTask a = scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    delayed.countDown();
                    throw new IllegalStateException("a failed run");
                }
            }, 0, 5);
            IScheduledTask b = scheduler.scheduleAtFixedPeriod(new Runnable() {
                public void run() {
                    periodic.countDown();
                    throw new IllegalStateException("a failed run");
                }
            }, 0, 5);
            assertTrue(delayed.await(10, TimeUnit.SECONDS));
            assertTrue(periodic.await(10, TimeUnit.SECONDS));
            a.cancel();
            b.cancel();
        } finally {
            scheduler.deactivate(null);
        }
        try {
            scheduler.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                }
            }, 0, 5);
            fail("scheduled on a deactivated scheduler");
        } catch (IllegalStateException expected) {
            // not active
        }
    }

    @Test
    public void driftAwareThreadRunsEachPeriodUntilStopped() throws Exception {
        final CountDownLatch runs = new CountDownLatch(3);
        DriftAwareThread thread = new DriftAwareThread("test timer", new ITimerTask() {
            public void run(long now) {
                runs.countDown();
                throw new IllegalStateException("a failed run");
            }

            public long callback(long duration, long nextExecutionTime) {
                return nextExecutionTime;
            }
        }, 5);
        assertTrue(thread.isDaemon());
        thread.start(0);
        try {
            assertTrue(runs.await(10, TimeUnit.SECONDS));
        } finally {
            thread.stopTask();
            thread.join(10000);
        }
        assertFalse(thread.isAlive());
    }
}
