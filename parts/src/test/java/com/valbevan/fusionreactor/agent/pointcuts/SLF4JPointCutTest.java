package com.valbevan.fusionreactor.agent.pointcuts;

import static org.junit.Assert.assertEquals;

import java.lang.instrument.ClassFileTransformer;
import java.management.fusionreactor.Management;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * An SLF4J logger (slf4j-simple) woven by the agent's pointcut transformer: an error logged by the application is
 * handed to the agent's log tracker as its formatted line and its exception; an info line is not.
 */
public class SLF4JPointCutTest {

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
            try {
                ClassLoader loader = new WovenLibrary.WeavingLoader(getClass().getClassLoader(), new ClassFileTransformer[] {
                    WovenLibrary.pointCutTransformer()}, "org.slf4j.", Log.class.getName());
                IllegalStateException failure = new IllegalStateException("stock gone");
                ((Runnable) loader.loadClass(Log.class.getName()).getConstructor(Throwable.class).newInstance(failure)).run();

                assertEquals(Arrays.asList("ERROR [order 7 failed, " + failure + "]"), tracked);
            } finally {
                Management.setLogTracker(null);
                WovenLibrary.uninstallAgent();
            }
        }
    }

    /**
     * The application's logging, loaded with the woven library.
     */
    public static class Log implements Runnable {
        private final Throwable failure;

        public Log(Throwable failure) {
            this.failure = failure;
        }

        @Override
        public void run() {
            LoggerFactory.getLogger("shop").info("order {} received", 7);
            LoggerFactory.getLogger("shop").error("order {} failed", 7, failure);
        }
    }
}
