package com.valbevan.fusionreactor.agent;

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
 * reads what the agent prints and writes.
 */
public class AgentStartIT {

    @Test
    public void premainLoadsManagementIntoBootstrapAndFrameworkHostStartsFelix() throws Exception {
        File instance = Files.createTempDirectory("fr-instance").toFile();
        File jar = new File(instance, "fusionreactor.jar");
        Files.copy(new File(System.getProperty("agent.jar")).toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + jar.getPath() + "=name=starttest,address=0");
        cmd.add("-Dfr.std.redirect=false");
        cmd.add("-Dfrstartupdelay=0");
        cmd.add("-cp");
        // Only the probe's own folder: the agent's classes must come from the agent jar.
        cmd.add(new File(StartProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add(StartProbe.class.getName());
        cmd.add("20000");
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
        // The framework host asks for the licence service once Felix has started its autostart bundles.
        long deadline = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < deadline && out.indexOf("license service") < 0 && p.isAlive()) {
            Thread.sleep(200);
        }
        // Agent.startup holds the instance lock while the JVM runs.
        boolean locked = new File(instance, "fusionreactor.lock").isFile();
        p.destroy();
        p.waitFor(10, TimeUnit.SECONDS);
        String printed = out.toString();

        assertTrue(printed, printed.contains("PROBE management loader: bootstrap"));
        assertTrue(printed, new File(instance, "fr-management.jar").isFile());
        assertTrue(printed, locked);
        assertTrue(printed, printed.contains("INFO Fusionreactor: Revision:"));
        assertTrue(printed, printed.contains("license service"));
        assertTrue("Felix keeps its bundle cache in the instance folder",
                new File(instance, "osgi/env/runtimefw").isDirectory());
    }
}
