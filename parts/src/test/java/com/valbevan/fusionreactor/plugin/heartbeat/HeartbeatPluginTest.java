package com.valbevan.fusionreactor.plugin.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.core.CoreTestSupport.RecordingFRAPI;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.toolkit.thread.SchedulerService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The heartbeat, activated as the component runtime activates it with the core's scheduler, writes a
 * beat line to the "heartbeat" log on its own schedule, and a last "down" line when destroyed.
 */
public class HeartbeatPluginTest {

    /** The core's scheduler, started and stopped as the component runtime does. */
    static class CoreScheduler extends SchedulerService {
        CoreScheduler() {
            activate(null);
        }

        void stop() {
            deactivate(null);
        }
    }

    @Test
    public void beatsOnItsScheduleAndMarksTheShutdown() throws Exception {
        RecordingFRAPI frapi = new RecordingFRAPI();
        Map<?, ?> sharedMap = FRAPI.getSharedMap();
        boolean initialized = FusionReactorCoreFilter.initialized;
        CoreScheduler scheduler = new CoreScheduler();
        HeartbeatPlugin plugin = new HeartbeatPlugin();
        try {
            FRAPI.setSharedMap(Collections.singletonMap("FRAPIImplFactory", frapi));
            FusionReactorCoreFilter.initialized = true;

            plugin.bindScheduler(scheduler);
            plugin.activate(null);
            long deadline = System.currentTimeMillis() + 3 * IDefaults.INTERVAL;
            while (frapi.lines.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals("one beat after one interval", 1, frapi.lines.size());
            String[] beat = frapi.lines.get(0).split(" ");
            assertEquals("heartbeat:", beat[0]);
            long at = Long.parseLong(beat[1]);
            assertTrue(Math.abs(System.currentTimeMillis() - at) < 2 * IDefaults.INTERVAL);
            // log version, started at, beat, up, down, unclean shutdown
            assertEquals("1 1000 1 1 0 0", String.join(" ", java.util.Arrays.copyOfRange(beat, 2, 8)));

            IPluginPlatform platform = (IPluginPlatform) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { IPluginPlatform.class }, (proxy, method, args) -> null);
            plugin.init(platform);
            plugin.deactivate(null);
            plugin.destroy();
            List<String> lines = new ArrayList<String>(frapi.lines);
            assertTrue(lines.get(lines.size() - 2), lines.get(lines.size() - 2).contains(" 1000 1 1 0 0 "));
            assertTrue(lines.get(lines.size() - 1), lines.get(lines.size() - 1).contains(" 1000 0 0 1 0 "));
        } finally {
            plugin.deactivate(null);
            scheduler.stop();
            FusionReactorCoreFilter.initialized = initialized;
            FRAPI.setSharedMap(sharedMap);
        }
    }
}
