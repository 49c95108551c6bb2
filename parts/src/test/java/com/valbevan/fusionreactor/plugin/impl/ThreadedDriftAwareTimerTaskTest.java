package com.valbevan.fusionreactor.plugin.impl;

import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Plugin polls run in a runner thread per key, woken by the shared poll timer.
 */
public class ThreadedDriftAwareTimerTaskTest {

    @Test
    public void aLongPollDoesNotHoldUpTheTimer() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch other = new CountDownLatch(1);
        Timer timer = new Timer(true);
        ThreadedDriftAwareTimerTask poll = new ThreadedDriftAwareTimerTask(new CheckableTimerTask() {
            public void run() {
                started.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // ends the run
                }
            }
        }, new Object(), true);
        try {
            timer.schedule(poll, 0, 20);
            assertTrue("the poll runs", started.await(5, TimeUnit.SECONDS));
            timer.schedule(new TimerTask() {
                public void run() {
                    other.countDown();
                }
            }, 100);
            assertTrue("another timer task runs while the poll is busy", other.await(2, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            poll.cancel();
            timer.cancel();
        }
    }

    @Test(timeout = 10000)
    public void cancellingALaterTaskOfTheSameKeyReturns() {
        Object key = new Object();
        ThreadedDriftAwareTimerTask first = new ThreadedDriftAwareTimerTask(new CheckableTimerTask() {
            public void run() {
            }
        }, key, true);
        ThreadedDriftAwareTimerTask second = new ThreadedDriftAwareTimerTask(new CheckableTimerTask() {
            public void run() {
            }
        }, key, true);
        second.cancel();
        first.cancel();
    }
}
