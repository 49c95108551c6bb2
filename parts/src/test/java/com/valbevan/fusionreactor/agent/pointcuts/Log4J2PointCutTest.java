package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.ClassFileTransformer;
import java.management.fusionreactor.Management;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Test;

/**
 * A Log4j 2 logger (log4j-core) woven by the agent's pointcut transformer: an error logged by the application is
 * handed to the agent's log tracker as its formatted line and its exception; an info line is not.
 */
public class Log4J2PointCutTest {

    @Test
    public void errorLineIsTrackedInTheAgentJvm() throws Exception {
        WovenLibrary.runWithAgentApi(Hooks.class);
    }

    /**
     * Runs in the child JVM only.
     */
    public static class Hooks {

        @Test
        public void loggedErrorReachesTheLogTrackerFormatted() throws Exception {
            WovenLibrary.installAgent();
            List<String> tracked = WovenLibrary.installLogTracker();
            Thread thread = Thread.currentThread();
            ClassLoader context = thread.getContextClassLoader();
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "org.apache.logging.", Log.class.getName());
                // Log4j finds its provider and plugins through the context loader: let it find the woven ones
                thread.setContextClassLoader(loader);
                IllegalStateException failure = new IllegalStateException("stock gone");
                Runnable log = (Runnable) loader.loadClass(Log.class.getName()).getConstructor(Throwable.class).newInstance(failure);
                // Log4j's own status logger is woven too: with no configuration file it warns as it starts
                tracked.clear();
                log.run();

                assertEquals(Arrays.asList("ERROR [order 7 failed, " + failure + "]"), tracked);
            } finally {
                thread.setContextClassLoader(context);
                Management.setLogTracker(null);
                WovenLibrary.uninstallAgent();
            }
        }

        @Test
        public void errorWithANullParameterIsTracked() throws Exception {
            WovenLibrary.installAgent();
            List<String> tracked = WovenLibrary.installLogTracker();
            Thread thread = Thread.currentThread();
            ClassLoader context = thread.getContextClassLoader();
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "org.apache.logging.", LogNull.class.getName());
                thread.setContextClassLoader(loader);
                Runnable log = (Runnable) loader.loadClass(LogNull.class.getName()).getConstructor().newInstance();
                tracked.clear();
                log.run();

                assertEquals(Arrays.asList("ERROR [order 7 for null]"), tracked);
            } finally {
                thread.setContextClassLoader(context);
                Management.setLogTracker(null);
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * An error logged with a null parameter, loaded with the woven library.
     */
    public static class LogNull implements Runnable {
        private final Logger logger = LogManager.getLogger("shop");

        @Override
        public void run() {
            logger.error("order {} for {}", 7, null);
        }
    }

    /**
     * The application's logging, loaded with the woven library.
     */
    public static class Log implements Runnable {
        private final Logger logger = LogManager.getLogger("shop");
        private final Throwable failure;

        public Log(Throwable failure) {
            this.failure = failure;
        }

        @Override
        public void run() {
            logger.info("order {} received", 7);
            logger.error("order {} failed", 7, failure);
        }
    }
}
