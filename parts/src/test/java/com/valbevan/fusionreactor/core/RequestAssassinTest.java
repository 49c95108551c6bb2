package com.valbevan.fusionreactor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.CoreTestSupport.RunningRequest;
import com.valbevan.fusionreactor.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The request timeout protection: a tracked request gets a time of death when it starts, and the
 * request monitor stops it once that has passed (strategy ABORT: a soft kill) and records it among
 * the timeout crashes.
 */
public class RequestAssassinTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration savedConfiguration;
    private BundleContext savedContext;
    private int savedTimeout;
    private int savedStrategy;
    private boolean savedHonour;
    private RequestAssassin assassin;
    private RunningRequest app;

    @Before
    public void startCore() throws Exception {
        Properties p = new Properties();
        p.setProperty("version", "4");
        p.setProperty("name", "test");
        p.setProperty("enterprise.monitor", "false");
        p.setProperty("logpath", tmp.newFolder("log").getPath());
        p.setProperty("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
        savedConfiguration = FusionReactor.configuration;
        savedContext = FusionReactor.bundleContext;
        savedTimeout = FusionReactor.cpRequestTimeout;
        savedStrategy = FusionReactor.cpRequestTimeout_SurvivalStrategy;
        savedHonour = FusionReactor.cpHonourTimeout;
        FusionReactor.configuration = new Configuration(p, new File(tmp.getRoot(), "reactor.conf"));
        FusionReactor.bundleContext = CoreTestSupport.bundleContext(new HashMap<String, Object>());
        CoreTestSupport.bindFilterLog(new FusionLoggerService());
        // crashprotection.request_timeout=1 (second), survival strategy ABORT, request timeouts not honoured
        FusionReactor.cpRequestTimeout = 1;
        FusionReactor.cpRequestTimeout_SurvivalStrategy = 0;
        FusionReactor.cpHonourTimeout = false;
    }

    @After
    public void stopCore() throws Exception {
        if (assassin != null) {
            assassin.halt();
            assassin.join(10000);
        }
        if (app != null) {
            app.stop();
        }
        // the stopped request stays in the history and the timeout crashes: leave them empty again
        CoreTestSupport.clearRequestTracking();
        CoreTestSupport.bindFilterLog(null);
        FusionReactor.cpRequestTimeout = savedTimeout;
        FusionReactor.cpRequestTimeout_SurvivalStrategy = savedStrategy;
        FusionReactor.cpHonourTimeout = savedHonour;
        FusionReactor.configuration = savedConfiguration;
        FusionReactor.bundleContext = savedContext;
    }

    @Test
    public void requestPastItsTimeOfDeathIsStoppedAndRecorded() throws Exception {
        long before = System.currentTimeMillis();
        app = CoreTestSupport.startRequest(true);
        FusionRequest fr = app.request;
        assertFalse(fr.isImmortal());
        assertTrue("dies one second after it starts", fr.getTimeOfDeath() >= before + 1000
                && fr.getTimeOfDeath() <= System.currentTimeMillis() + 1000);

        assassin = new RequestAssassin(50);
        assassin.setDaemon(true);
        assassin.start();

        long deadline = System.currentTimeMillis() + 30000;
        while (!recordedAsTimeoutCrash(fr) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue("recorded among the timeout crashes", recordedAsTimeoutCrash(fr));
        assertTrue(fr.hasBeenNotified());
        assertTrue(fr.isAborted());
        assertEquals(4, fr.lcGetStatus());
        assertTrue("soft killed: " + app.ended.get(), app.ended.get() instanceof FusionReactorSoftKillError);
        assertTrue(fr.hasFinished());
        assertFalse(FusionReactor.requestMap.containsKey(fr.getRequestId()));
    }

    private static boolean recordedAsTimeoutCrash(FusionRequest fr) {
        synchronized (FusionReactor.timeoutCrashes) {
            for (int i = 0; i < FusionReactor.timeoutCrashes.size(); i++) {
                if (FusionReactor.timeoutCrashes.get(i) == fr) {
                    return true;
                }
            }
        }
        return false;
    }
}
