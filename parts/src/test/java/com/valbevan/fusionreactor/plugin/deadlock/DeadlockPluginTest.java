package com.valbevan.fusionreactor.plugin.deadlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.core.CoreTestSupport.RecordingFRAPI;
import com.valbevan.fusionreactor.core.ThreadMXBeanUtil;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

/**
 * The plugin's poll, with contention monitoring on as the core turns it on, finds a real deadlock of
 * two threads, writes a DEADLOCK line per thread to the "deadlock" log and notifies it; once broken,
 * the next poll logs DEADLOCKRESOLVED and withdraws the notifications.
 */
public class DeadlockPluginTest {

    @Test
    public void pollLogsAndNotifiesADeadlockAndItsEnd() throws Exception {
        final List<INotification> registered = new ArrayList<INotification>();
        final List<INotification> withdrawn = new ArrayList<INotification>();
        IPluginPlatform platform = DeadLockSystemTest.platform(registered, withdrawn);
        RecordingFRAPI frapi = new RecordingFRAPI();
        Map<?, ?> sharedMap = FRAPI.getSharedMap();
        boolean monitoring = ManagementFactory.getThreadMXBean().isThreadContentionMonitoringEnabled();
        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        CountDownLatch bothHold = new CountDownLatch(2);
        Thread first = DeadLockSystemTest.locker(a, b, bothHold, "deadlock plugin 1");
        Thread second = DeadLockSystemTest.locker(b, a, bothHold, "deadlock plugin 2");
        try {
            FRAPI.setSharedMap(Collections.singletonMap("FRAPIImplFactory", frapi));
            ThreadMXBeanUtil.setThreadContentionMonitoringEnabled(true);
            DeadlockPlugin plugin = new DeadlockPlugin();
            plugin.init(platform);

            long deadline = System.currentTimeMillis() + 10000;
            while (registered.size() < 2 && System.currentTimeMillis() < deadline) {
                plugin.poll();
                Thread.sleep(20);
            }
            assertEquals(2, registered.size());
            assertEquals(2, frapi.lines.size());
            for (String line : frapi.lines) {
                assertTrue(line, line.startsWith("deadlock: "));
                assertTrue(line, line.contains(" 1 1000 DEADLOCK \"deadlock plugin "));
                assertTrue(line, line.contains(" WAITING "));
                assertTrue(line, line.contains("java.util.concurrent.locks.ReentrantLock$NonfairSync@"));
            }
            assertTrue(frapi.lines.get(0).contains("\"deadlock plugin 1\" " + first.getId() + " ")
                    || frapi.lines.get(0).contains("\"deadlock plugin 2\" " + second.getId() + " "));

            plugin.poll();
            assertEquals("a known deadlock is logged and notified once", 2, frapi.lines.size());
            assertEquals(2, registered.size());

            first.interrupt();
            first.join(10000);
            second.join(10000);
            plugin.poll();
            assertEquals(4, frapi.lines.size());
            assertTrue(frapi.lines.get(2), frapi.lines.get(2).contains(" 1 1000 DEADLOCKRESOLVED \"deadlock plugin "));
            assertTrue(frapi.lines.get(2), frapi.lines.get(2).contains("\" " + first.getId() + " \"\" ")
                    || frapi.lines.get(2).contains("\" " + second.getId() + " \"\" "));
            assertTrue(withdrawn.containsAll(registered));
        } finally {
            first.interrupt();
            second.interrupt();
            ThreadMXBeanUtil.setThreadContentionMonitoringEnabled(monitoring);
            FRAPI.setSharedMap(sharedMap);
        }
    }
}
