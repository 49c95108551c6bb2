package com.valbevan.fusionreactor.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts a child JVM with the packaged agent jar as its -javaagent, as a user starts a monitored JVM, and
 * reads what the agent prints and writes in its instance folder.
 */
public class AgentStartIT {

    @Test
    public void premainLoadsManagementIntoBootstrapAndFrameworkHostStartsFelix() throws Exception {
        File instance = newInstance();
        String printed = start(instance, "license service");

        assertTrue(printed, printed.contains("PROBE management loader: bootstrap"));
        assertTrue(printed, new File(instance, "fr-management.jar").isFile());
        // MixinTransformer2 wove the HttpClient mixin into the library class, which loads and runs.
        assertTrue(printed, printed.contains("PROBE woven: true"));
        assertTrue(printed, printed.contains("PROBE woven runs: 42 done"));
        assertTrue(printed, printed.contains("LOCKED true"));
        assertTrue(printed, printed.contains("INFO Fusionreactor: Revision:"));
        assertTrue(printed, printed.contains("The system cannot start because the license service"));
        assertTrue("Felix keeps its bundle cache in the instance folder",
                new File(instance, "osgi/env/runtimefw").isDirectory());
    }

    @Test
    public void withTheRefusingLicenceBundleTheFrameworkClimbsToLevelTenUnlicensed() throws Exception {
        File instance = newInstance();
        File bundles = new File(instance, "osgi/env/bundle");
        assertTrue(bundles.mkdirs());
        Files.copy(new File(System.getProperty("odl.jar")).toPath(), new File(bundles, "fusionreactor-odl-bundle.jar").toPath());

        String printed = start(instance, "Runlevel 10 achieved");

        assertTrue(printed, printed.contains("platform type is: -1"));
        assertTrue(printed, printed.contains("Runlevel 10 achieved"));
        assertFalse(printed, printed.contains("license service (fusionreactor-odl-bundle) is not available"));
    }

    private static File newInstance() throws Exception {
        File instance = Files.createTempDirectory("fr-instance").toFile();
        Files.copy(new File(System.getProperty("agent.jar")).toPath(), new File(instance, "fusionreactor.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return instance;
    }

    /** Runs the probe application under the agent until it prints {@code until}, then stops it. */
    private static String start(File instance, String until) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + new File(instance, "fusionreactor.jar").getPath() + "=name=starttest,address=0");
        cmd.add("-Dfr.std.redirect=false");
        cmd.add("-Dfrstartupdelay=0");
        cmd.add("-D_FR_DEBUG=true");
        cmd.add("-cp");
        // Only the probe's own folder: the agent's classes must come from the agent jar.
        cmd.add(new File(StartProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
                + File.pathSeparator + System.getProperty("httpcore.jar"));
        cmd.add(StartProbe.class.getName());
        cmd.add("180000");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();

        final StringBuffer out = new StringBuffer();
        final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (String line; (line = r.readLine()) != null; ) {
                        out.append(line).append('\n');
                    }
                } catch (Exception e) {
                    // the child was stopped
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        long deadline = System.currentTimeMillis() + 150000;
        while (System.currentTimeMillis() < deadline && out.indexOf(until) < 0 && p.isAlive()) {
            Thread.sleep(200);
        }
        // Agent.startup holds the instance lock while the JVM runs.
        out.append("LOCKED ").append(new File(instance, "fusionreactor.lock").isFile()).append('\n');
        p.destroy();
        p.waitFor(10, TimeUnit.SECONDS);
        reader.join(5000);
        return out.toString();
    }
}
