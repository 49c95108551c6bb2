package com.valbevan.fusionreactor.plugin.logtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.impl.Transit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.plugin.logtracker.config.LogTrackerConfig;
import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.io.File;
import java.lang.reflect.Proxy;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.log.LogUtils;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Log calls tracked against the request they were made in: the woven logging code hands them to the log tracker
 * through the mixin API (LogUtils), the component keeps them on the running master transaction and the transaction's
 * "Logging" tab lists them. The mixin and management API only load from the boot class path, so the checks run in a
 * child JVM that has them there, as the agent arranges.
 */
public class LogTrackerComponentTest {

    @Test
    public void logLinesShowUnderTheirRequest() throws Exception {
        Path classes = Paths.get(ClassLoader.getSystemResource("java/management/fusionreactor/Management.class").toURI())
                .getParent().getParent().getParent().getParent();
        Path work = Files.createTempDirectory("fr-logtracker");
        try {
            for (String tree : new String[] {"java/mixins", "java/management"}) {
                try (Stream<Path> files = Files.walk(classes.resolve(tree))) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Path target = work.resolve("boot").resolve(classes.relativize(file).toString());
                        if (Files.isDirectory(file)) {
                            Files.createDirectories(target);
                        } else {
                            Files.copy(file, target);
                        }
                    }
                }
            }
            File log = work.resolve("child.log").toFile();
            Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                    "-Xbootclasspath/a:" + work.resolve("boot"), "-cp", System.getProperty("java.class.path"),
                    "org.junit.runner.JUnitCore", InAgentJvm.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
            if (!child.waitFor(90, TimeUnit.SECONDS)) {
                child.destroyForcibly().waitFor();
                fail("the child JVM did not end");
            }
            assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), 0, child.exitValue());
        } finally {
            try (Stream<Path> files = Files.walk(work)) {
                for (Path file : (Iterable<Path>) files.sorted(Collections.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Runs in the child JVM only.
     */
    public static class InAgentJvm {

        private final Map<String, Object> stored = new HashMap<String, Object>();

        @Test
        public void trackedLinesShowOnTheTransactionsLoggingTab() throws Exception {
            final Transit transactions = new Transit();
            AgentImplementationHook.setTransit(transactions);
            final Configuration configuration = (Configuration) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {Configuration.class}, (proxy, method, args) -> {
                        if ("getProperties".equals(method.getName())) {
                            return stored.isEmpty() ? null : new java.util.Hashtable<String, Object>(stored);
                        }
                        if ("update".equals(method.getName()) && args != null) {
                            Dictionary<?, ?> props = (Dictionary<?, ?>) args[0];
                            for (Object key : Collections.list(props.keys())) {
                                stored.put((String) key, props.get(key));
                            }
                        }
                        return null;
                    });
            final ConfigurationAdmin admin = (ConfigurationAdmin) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {ConfigurationAdmin.class}, (proxy, method, args) -> configuration);
            final LogTrackerConfig config = new LogTrackerConfig() { {
                bindConfigurationAdmin(admin);
                activate(null);
            } };
            LogTrackerComponent tracker = new LogTrackerComponent() { {
                bindTransit(transactions);
                bindLoggingConfig(config);
                activate(null);
            } };
            try {
                assertEquals("ERROR", stored.get(LogTrackerConfig.LOG_TRACKER_LEVEL));
                LogUtils.trackLogError(new Object[] {"before any request"});

                BaseTransaction request = new TrackedTransaction("WebRequest", true, true);
                BaseTransaction jdbc = new BaseTransaction("JDBCRequest", true, true);
                IllegalStateException failure = new IllegalStateException("stock <gone>", new RuntimeException("disk full"));
                LogUtils.trackLogError(new Object[] {"order 7 failed", failure});
                jdbc.close();
                LogUtils.trackLogWarn(new Object[] {"slow order"});
                LogUtils.trackLogFatal(new Object[] {"shutting down"});
                request.close();

                LogContext context = (LogContext) request.getContext(LogContext.LOG_CONTEXT);
                assertNotNull("the lines are kept on the master transaction", context);
                assertNull(jdbc.getContext(LogContext.LOG_CONTEXT));
                // warnings are below the default capture level (ERROR)
                assertEquals(2, context.list().size());

                String table = ((IJson) new LogContextRenderer().getTabPage(context, null).getPage()).toJSONString()
                        .replace("\\/", "/");
                // the message cell holds each argument on a line of its own, HTML-escaped
                assertTrue(table, table.contains("{\"value\":\"ERROR\"},{\"value\":\"order 7 failed&lt;/br&gt;java.lang.IllegalStateException: stock &lt;gone&gt;\"}"));
                assertTrue(table, table.contains("java.lang.IllegalStateException: stock &lt;gone&gt;</br>"));
                assertTrue(table, table.contains("Caused by : java.lang.RuntimeException: disk full"));
                assertTrue(table, table.contains("{\"value\":\"FATAL\"},{\"value\":\"shutting down\"},{\"value\":\"\"}"));

                // the capture level is the plugin's setting: WARN takes warnings too, OFF takes nothing
                tracker.configure(Collections.singletonMap("l.t.logging.level", "WARN"));
                assertEquals("WARN", stored.get(LogTrackerConfig.LOG_TRACKER_LEVEL));
                BaseTransaction next = new TrackedTransaction("WebRequest", true, true);
                LogUtils.trackLogWarn(new Object[] {"retrying", 2});
                tracker.configure(Collections.singletonMap("l.t.logging.level", "OFF"));
                LogUtils.trackLogFatal(new Object[] {"not kept"});
                List<?> lines = new java.util.ArrayList<Object>(((LogContext) next.getContext(LogContext.LOG_CONTEXT)).list());
                assertEquals(1, lines.size());
                assertEquals("retrying\n2", ((LogContext.LogEntry) lines.get(0)).getArgsAsString());

                // stopping the plugin drops the lines of running requests and the tracker
                tracker.deactivate(null);
                assertNull(next.getContext(LogContext.LOG_CONTEXT));
                assertNull(Management.getLogTracker());
                next.close();
            } finally {
                Management.setLogTracker(null);
                AgentImplementationHook.setTransit(null);
            }
        }
    }
}
