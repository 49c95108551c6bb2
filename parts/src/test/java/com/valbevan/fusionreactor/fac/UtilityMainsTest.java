package com.valbevan.fusionreactor.fac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line utilities of the core, each run as its own java process with the arguments its
 * main reads: the persistent queue tool (fac.processor.pq.Util) and the digest header parser
 * (DigestAuthenticator.AuthPackage).
 */
public class UtilityMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void persistentQueueToolAddsDumpsStreamsAndClears() throws Exception {
        String queue = new File(tmp.getRoot(), "queue.pq").getPath();
        String util = "com.valbevan.fusionreactor.fac.processor.pq.Util";

        assertEquals("", run(util, queue, "-add", "first", "second"));
        assertEquals("kept on disk between runs", "0\tfirst\n1\tsecond\n", run(util, queue, "-dump"));
        assertEquals("0\tsecond\n1\tthird\n" + "ADD: third\nGOT: first\n\n\n", run(util, queue, "-stream", "third", "-get"));
        run(util, queue, "-clear");
        assertEquals("", run(util, queue, "-dump"));
        assertEquals("Syntax:  Util file [-dump] [-add] [-clear] [-stream]\n", run(util));
    }

    @Test
    public void digestHeaderParserPrintsTheFields() throws Exception {
        String out = run("com.valbevan.icc.digestauth.impl.DigestAuthenticator$AuthPackage",
                "Digest username=\"admin\", realm=\"FusionReactor\", nonce=\"n1, n2\", uri=\"/fr/api\", response=\"0af3\", opaque=\"OP\"");
        assertTrue(out, out.endsWith("AuthPackage [username=admin, realm=FusionReactor, nonce=n1, n2, uri=/fr/api, "
                + "response=0af3, opaque=OP]\n"));
    }

    /** Runs a main in a child JVM on this class path; returns what it printed (out, then err). */
    private String run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        File err = new File(tmp.getRoot(), "err.txt");
        Process process = new ProcessBuilder(command).redirectError(err).start();
        String out = read(process.getInputStream());
        assertTrue("finished", process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
        String errors = new String(java.nio.file.Files.readAllBytes(err.toPath()), "UTF-8");
        return (out + errors).replace("\r\n", "\n");
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
