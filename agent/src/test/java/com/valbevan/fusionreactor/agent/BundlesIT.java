package com.valbevan.fusionreactor.agent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Begins behind the licence check: the unlicensed program drops the plugin bundles, so here a child JVM under the
 * packaged agent (framework start left to {@link BundlesProbe}) starts every bundle of the agent jar as a licence
 * that allowed them all would, and reads the probe's report of bundles not ACTIVE and components that failed.
 */
public class BundlesIT {

    @Test
    public void everyBundleOfTheAgentJarStartsAndNoComponentFailsToActivate() throws Exception {
        File instance = Files.createTempDirectory("fr-bundles").toFile();
        File jar = new File(instance, "fusionreactor.jar");
        Files.copy(new File(System.getProperty("agent.jar")).toPath(), jar.toPath());
        File output = new File(instance, "probe.out");
        // The Deep agent stand-in, where a user puts it: in the instance folder, where the deep plugin loads it from,
        // and in osgi/env/bundle, where the framework installs it as the bundle that exports the API the plugin imports.
        File deepJar = new File(instance, "agent-1.2.8.jar");
        File deepBundle = new File(instance, "osgi/env/bundle/agent-1.2.8.jar");
        deepBundle.getParentFile().mkdirs();
        Files.copy(new File(System.getProperty("deep.agent.jar")).toPath(), deepJar.toPath());
        Files.copy(deepJar.toPath(), deepBundle.toPath());

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + jar.getPath() + "=name=bundlestest,address=0");
        cmd.add("-Dfr.no.framework.start=true");
        cmd.add("-Dfr.std.redirect=false");
        cmd.add("-Dfrstartupdelay=0");
        cmd.add("-Dfr.deep.endpoint=https://127.0.0.1:8443");
        cmd.add("-cp");
        cmd.add(new File(BundlesProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add(BundlesProbe.class.getName());
        cmd.add(System.getProperty("odl.jar"));
        cmd.add(deepBundle.getPath());
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }

        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("PROBE DONE"));
        String report = printed.substring(printed.indexOf("PROBE REPORT"));
        assertFalse(report, report.contains("\nBUNDLE "));
        assertFalse(report, report.contains(" FAILED_ACTIVATION "));
        // The deep component started the Deep agent with the settings file it wrote, the endpoint and its plugin; the
        // refusing licence left the agent disabled, and stopping the plugin disabled it.
        String started = "args {deep.path=" + deepJar + ", deep.settings=" + new File(instance, "deep_settings.properties")
                + ", deep.start_method=fr, enabled=false, service.auth.provider=com.valbevan.fusionreactor.deep.FRDeepPlugin,"
                + " service.url=127.0.0.1:8443}, plugins [com.valbevan.fusionreactor.deep.FRDeepPlugin],"
                + " resource {service.name=bundlestest}, setEnabled ";
        assertTrue(printed, printed.contains("DEEP ACTIVE " + started + "null\n"));
        assertTrue(printed, printed.contains("DEEP STOPPED " + started + "false\n"));
    }
}
