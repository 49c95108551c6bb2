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

        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-javaagent:" + jar.getPath() + "=name=bundlestest,address=0");
        cmd.add("-Dfr.no.framework.start=true");
        cmd.add("-Dfr.std.redirect=false");
        cmd.add("-Dfrstartupdelay=0");
        cmd.add("-cp");
        cmd.add(new File(BundlesProbe.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        cmd.add(BundlesProbe.class.getName());
        cmd.add(System.getProperty("odl.jar"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(output).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }

        String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("PROBE DONE"));
        String report = printed.substring(printed.indexOf("PROBE REPORT"));
        assertFalse(report, report.contains("\nBUNDLE "));
        // The deep plugin starts the Deep agent it packs, an outside product that no registry serves and that the parts
        // do not hold (see the README): its component is the one expected to fail.
        assertFalse(report, report.replaceAll("COMPONENT [^\n]*DeepComponent[^\n]*", "").contains(" FAILED_ACTIVATION "));
    }
}
