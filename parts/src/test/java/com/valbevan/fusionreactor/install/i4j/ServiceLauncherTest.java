package com.valbevan.fusionreactor.install.i4j;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Unix service launcher of the administration manager (part 060: the class under "install4j/" that stands
 * for the launcher executable).
 */
public class ServiceLauncherTest {

    private static final String MANAGER_MAIN = "com.valbevan.fusionreactor.agent.service.Service";

    @After
    public void tearDown() {
        System.clearProperty("install4j.launcherId");
        System.clearProperty("install4j.swt");
        System.clearProperty("install4j.exeDir");
    }

    /**
     * Job: the launcher starts the administration manager's main class (which then keeps the JVM alive until
     * interrupted), as launcher 63 with its executable in instance/FRAM.
     */
    @Test(timeout = 30000)
    public void launcherStartsAdministrationManager() throws Exception {
        final Method main = launcherClass().getMethod("main", String[].class);
        Thread launcher = new Thread("launcher") {
            public void run() {
                try {
                    main.invoke(null, (Object) new String[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        long deadline = System.currentTimeMillis() + 20000;
        while (!runs(launcher, MANAGER_MAIN) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("administration manager's main is running", runs(launcher, MANAGER_MAIN));
        assertEquals("63", System.getProperty("install4j.launcherId"));
        assertEquals(new File("instance/FRAM").getAbsolutePath(), System.getProperty("install4j.exeDir"));
        launcher.interrupt();
        launcher.join(10000);
        assertFalse(launcher.isAlive());
    }

    private static boolean runs(Thread t, String className) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getClassName().equals(className) && e.getMethodName().equals("main")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The launcher class compiled from part 060: the Service class under the "install4j" package tree.
     */
    private static Class<?> launcherClass() throws Exception {
        for (URL url : Collections.list(ServiceLauncherTest.class.getClassLoader().getResources("install4j/com"))) {
            File[] vendors = new File(url.toURI()).listFiles();
            for (File vendor : vendors == null ? new File[0] : vendors) {
                String name = "install4j.com." + vendor.getName() + ".fusionreactor.agent.service.Service";
                if (new File(vendor, "fusionreactor/agent/service/Service.class").isFile()) {
                    return Class.forName(name);
                }
            }
        }
        throw new AssertionError("launcher class not found");
    }
}
