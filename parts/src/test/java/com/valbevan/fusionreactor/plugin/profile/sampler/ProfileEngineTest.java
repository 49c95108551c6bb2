package com.valbevan.fusionreactor.plugin.profile.sampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valbevan.apm.metro.impl.MetroService;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.profile.sampler.config.IProfileSamplerConfig;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The profile engine, wired and activated as the framework does, samples a busy thread on its own
 * sampler thread; stopped, the profile goes to the history, where the busy method is the one with
 * the most self time.
 */
public class ProfileEngineTest {

    private static volatile boolean stop;
    private static volatile long sink;

    private static void hotLoop() {
        long value = 1;
        while (!stop) {
            value = value * 31 + 7;
            sink = value;
        }
    }

    @Test
    public void profilerShowsTheHotMethodOfABusyThread() throws Exception {
        final Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("getProfileSampleRate", 5L);
        settings.put("getProfileMinTxnDuration", 3000L);
        settings.put("getProfileMaxDurationForThread", -1L);
        settings.put("getProfileMaxDurationForTxn", -1L);
        settings.put("getProfileMinSamples", -1L);
        settings.put("getFilters", "");
        ProfileSamplerHistory history = new ProfileSamplerHistory();
        history.bindMetroService(new MetroService());
        history.bindConfiguration(PageHarness.proxy(IConfiguration.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                return "getIntValue".equals(name) && args.length == 2 ? args[1] : null;
            }
        }));
        ProfileEngine engine = new ProfileEngine();
        engine.bindTransactionHistory(history);
        engine.bindTransit(PageHarness.proxy(ITransit.class, new PageHarness.Handler()));
        engine.bindConfigFile(PageHarness.proxy(IProfileSamplerConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                return settings.get(name);
            }
        }));
        stop = false;
        Thread busy = new Thread(new Runnable() {
            @Override
            public void run() {
                hotLoop();
            }
        }, "profile-engine-busy");
        busy.setDaemon(true);
        busy.start();
        engine.activate(null);
        try {
            engine.startProfileThread(busy);
            assertTrue(engine.isProfilingThread(busy.getId()));
            long deadline = System.currentTimeMillis() + 20000;
            while (Long.parseLong(engine.getProfileDetails(busy.getId()).get("samples")) < 20
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            long profileId = engine.getProfileIdForThread(busy.getId());
            engine.stopProfileThread(busy);

            ProfileSamplerContext profile = history.getById(profileId);
            assertNotNull("the finished profile is in the history", profile);
            assertTrue(profile.getSamples() >= 20);
            assertEquals(busy.getId(), profile.getThreadId());
            ProfileSampleNode hottest = hottest(profile.getRoot(), null);
            MethodCall call = (MethodCall) hottest.getSource();
            assertEquals(ProfileEngineTest.class.getName() + ".hotLoop", call.getClassname() + "." + call.getMethodName());
            assertTrue(hottest.get(ProfileSamplerContext.SELF_TIME).getDuration() * 2 > profile.getRoot().getDuration());
        } finally {
            stop = true;
            engine.deactivate(null);
            history.destroy();
            busy.join(10000);
        }
    }

    /** The method node below node with the most self time. */
    private static ProfileSampleNode hottest(ProfileSampleNode node, ProfileSampleNode best) {
        ProfileSampleNode self = node.get(ProfileSamplerContext.SELF_TIME);
        if (node.getSource() instanceof MethodCall && self != null
                && (best == null || self.getDuration() > best.get(ProfileSamplerContext.SELF_TIME).getDuration())) {
            best = node;
        }
        if (node.getChildren() != null) {
            for (ProfileSampleNode child : node.getChildren()) {
                best = hottest(child, best);
            }
        }
        return best;
    }
}
