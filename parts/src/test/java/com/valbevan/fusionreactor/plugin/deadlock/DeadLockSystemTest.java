package com.valbevan.fusionreactor.plugin.deadlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * A real deadlock of two threads, found through the thread MXBean as the plugin polls it, gets a
 * notification per thread; once the deadlock is broken the notifications are withdrawn.
 */
public class DeadLockSystemTest {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /** A thread that holds the first lock until it gets the second, once both threads hold their first. */
    static Thread locker(final ReentrantLock first, final ReentrantLock second, final CountDownLatch bothHold, String name) {
        Thread thread = new Thread(() -> {
            first.lock();
            try {
                bothHold.countDown();
                bothHold.await();
                second.lockInterruptibly();
                second.unlock();
            } catch (InterruptedException e) {
                // gives up, so the other thread can go on
            } finally {
                first.unlock();
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static long[] deadlocked(long deadlineMillis) throws InterruptedException {
        long[] ids = THREADS.findDeadlockedThreads();
        while ((ids == null || ids.length < 2) && System.currentTimeMillis() < deadlineMillis) {
            Thread.sleep(10);
            ids = THREADS.findDeadlockedThreads();
        }
        return ids;
    }

    /** The plugin platform, keeping the notifications the plugin registers and withdraws. */
    static IPluginPlatform platform(final List<INotification> registered, final List<INotification> withdrawn) {
        return (IPluginPlatform) Proxy.newProxyInstance(DeadLockSystemTest.class.getClassLoader(),
                new Class<?>[] { IPluginPlatform.class }, (proxy, method, args) -> {
                    if (method.getName().equals("registerNotification")) registered.add((INotification) args[0]);
                    if (method.getName().equals("deregisterNotification")) withdrawn.add((INotification) args[0]);
                    return null;
                });
    }

    @Test
    public void deadlockIsNotifiedAndWithdrawnWhenBroken() throws Exception {
        final List<INotification> registered = new ArrayList<INotification>();
        final List<INotification> withdrawn = new ArrayList<INotification>();
        IPluginPlatform platform = platform(registered, withdrawn);

        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        CountDownLatch bothHold = new CountDownLatch(2);
        Thread first = locker(a, b, bothHold, "deadlock-test-1");
        Thread second = locker(b, a, bothHold, "deadlock-test-2");
        try {
            long[] ids = deadlocked(System.currentTimeMillis() + 10000);
            assertNotNull("the two threads deadlock", ids);
            Arrays.sort(ids);
            long[] expected = { first.getId(), second.getId() };
            Arrays.sort(expected);
            assertTrue(Arrays.equals(expected, ids));

            // as DeadlockPlugin.poll: the first poll seeds the system, later polls update it
            DeadLockSystem system = new DeadLockSystem();
            new NotificationSystem(system, platform);
            system.setDeadLockList(ids);
            assertEquals(2, registered.size());
            assertEquals(2, system.getCurrentDeadLocks().size());
            INotification note = registered.get(0);
            assertEquals("A Java Thread deadlock has occured", note.getTitle());
            assertTrue(note.getMessage(), note.getMessage().contains("waiting to lock"));
            assertTrue(note.getMessage(), note.getMessage().contains("which is held by deadlock-test-"));
            assertEquals("fr-deadlock-detector", note.getSource().getID());

            system.updateDeadlocks(ids);
            assertEquals("a deadlock already notified is not notified again", 2, registered.size());
            assertTrue(withdrawn.isEmpty());

            first.interrupt();
            first.join(10000);
            second.join(10000);
            assertFalse(first.isAlive() || second.isAlive());
            assertNull(THREADS.findDeadlockedThreads());

            system.updateDeadlocks(new long[0]);
            assertEquals(2, withdrawn.size());
            assertTrue(withdrawn.containsAll(registered));
            assertTrue(system.getCurrentDeadLocks().isEmpty());
        } finally {
            first.interrupt();
            second.interrupt();
        }
    }
}
