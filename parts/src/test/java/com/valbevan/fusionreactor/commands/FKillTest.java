package com.valbevan.fusionreactor.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.core.CoreTestSupport;
import com.valbevan.fusionreactor.core.CoreTestSupport.RunningRequest;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.security.InsufficientPrivilegeException;
import com.valbevan.fusionreactor.core.security.User;
import com.valbevan.fusionreactor.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.logging.osgi.impl.FusionLoggerService;
import com.valbevan.fusionreactor.plugin.security.Role;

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
 * The kill commands of the web UI on a request the core tracks: FKill stops the request's thread
 * (hard, when it ignores interrupts) and drops the request; FSoftKill flags it so that its next
 * response write ends it, and its ping reports when it is gone.
 */
public class FKillTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Configuration savedConfiguration;
    private BundleContext savedContext;
    private RunningRequest app;

    private final User manager = new User("manager", FusionReactor.md5("pw"), Role.InstanceAdministrator, null);

    @Before
    public void startCore() throws Exception {
        Properties p = new Properties();
        p.setProperty("version", "4");
        p.setProperty("name", "test");
        p.setProperty("j2ee.path", "/fr/");
        p.setProperty("enterprise.monitor", "false");
        p.setProperty("logpath", tmp.newFolder("log").getPath());
        // set by FusionReactor.init on every start
        p.setProperty("server.start.time", String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()));
        savedConfiguration = FusionReactor.configuration;
        savedContext = FusionReactor.bundleContext;
        FusionReactor.configuration = new Configuration(p, new File(tmp.getRoot(), "reactor.conf"));
        FusionReactor.bundleContext = CoreTestSupport.bundleContext(new HashMap<String, Object>());
        CoreTestSupport.bindFilterLog(new FusionLoggerService());
    }

    @After
    public void stopCore() throws Exception {
        if (app != null) {
            app.stop();
        }
        CoreTestSupport.bindFilterLog(null);
        FusionReactor.configuration = savedConfiguration;
        FusionReactor.bundleContext = savedContext;
    }

    @Test
    public void killStopsARequestThatIgnoresInterrupts() throws Exception {
        app = CoreTestSupport.startRequest(false);
        FusionRequest fr = app.request;
        String id = fr.getRequestId();
        assertTrue(FusionReactor.requestMap.containsKey(id));

        assertEquals("ID Not Found", status(kill("frid", "999999", null)));
        assertEquals("Mode Not Found", status(kill("bogus", id, null)));
        assertTrue(page(kill(null, id, null)).contains("'mode' not specified"));
        assertTrue("nothing was stopped yet", app.thread.isAlive());

        FKill killer = kill("frid", id, "true");
        assertEquals("OK", status(killer));
        app.thread.join(10000);
        assertFalse("the request's thread is dead", app.thread.isAlive());
        assertTrue("stopped hard: " + app.ended.get(), app.ended.get() instanceof ThreadDeath);
        assertTrue(fr.isAborted());
        assertTrue(fr.hasFinished());
        assertEquals(7, fr.lcGetStatus());
        assertFalse(FusionReactor.requestMap.containsKey(id));
        assertFalse("exempted from tracking", fr.getCrashProtectionTrackingFlags().cpTrackRuntime);
        assertFalse(fr.getCrashProtectionTrackingFlags().cpIncludeInStats);

        FKill byObserver = new FKill();
        Properties params = new Properties();
        params.setProperty("mode", "all");
        byObserver.configure(FusionReactor.configuration, new Properties(), params,
                new User("viewer", FusionReactor.md5("pw"), Role.Observer, null));
        try {
            byObserver.doCommand(new Object[] { FusionReactor.requestMap });
            fail("an observer may not kill requests");
        } catch (InsufficientPrivilegeException expected) {
        }
    }

    @Test
    public void killByNameOfAnUntrackedThreadIsNotReportedAsDone() throws Exception {
        final Object gate = new Object();
        Thread idle = new Thread(new Runnable() {
            public void run() {
                synchronized (gate) {
                    try {
                        gate.wait(20000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, "fkill-test-idle");
        idle.start();
        try {
            assertEquals("ID Not Found", status(kill("name", "fkill-test-idle", null)));
            assertTrue("the thread was not touched", idle.isAlive());
        } finally {
            idle.interrupt();
            idle.join(10000);
        }
    }

    @Test
    public void softKillEndsTheRequestOnItsNextWrite() throws Exception {
        app = CoreTestSupport.startRequest(true);
        FusionRequest fr = app.request;
        String id = fr.getRequestId();
        assertEquals("finished=no&test=" + id, page(softKill("ping", id)));

        String page = page(softKill(null, id));
        assertTrue(page, page.contains("Attempting to contact process"));
        assertTrue(fr.getSoftKillActive());
        assertEquals(8, fr.lcGetStatus());

        long deadline = System.currentTimeMillis() + 20000;
        String ping;
        while (!(ping = page(softKill("ping", id))).startsWith("finished=yes") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("finished=yes&test=" + id, ping);
        assertNotNull("the application saw the soft kill", app.ended.get());
        assertTrue(String.valueOf(app.ended.get()), app.ended.get() instanceof FusionReactorSoftKillError);
        assertTrue(fr.hasFinished());
        assertTrue(page(softKill(null, id)).contains("Process has already completed"));
    }

    private FKill kill(String mode, String id, String exempt) throws Exception {
        Properties params = new Properties();
        if (mode != null) {
            params.setProperty("mode", mode);
        }
        params.setProperty("id", id);
        if (exempt != null) {
            params.setProperty("exempt", exempt);
        }
        FKill command = new FKill();
        command.configure(FusionReactor.configuration, new Properties(), params, manager);
        command.doCommand(new Object[] { FusionReactor.requestMap });
        return command;
    }

    private FSoftKill softKill(String mode, String id) throws Exception {
        Properties params = new Properties();
        if (mode != null) {
            params.setProperty("mode", mode);
        }
        params.setProperty("id", id);
        FSoftKill command = new FSoftKill();
        command.configure(FusionReactor.configuration, new Properties(), params, manager);
        command.doCommand(null);
        return command;
    }

    private static String page(AbstractCommand command) {
        return command.getReturnPage();
    }

    private static String status(FKill command) {
        String page = page(command);
        int at = page.indexOf("Kill Status: ");
        assertTrue(page, at >= 0);
        String rest = page.substring(at + "Kill Status: ".length());
        int end = rest.indexOf('<');
        return end < 0 ? rest : rest.substring(0, end);
    }
}
