package com.valbevan.apm.transit.txn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * ThreadMemorySnapshot's main, run as a user runs it: it prints the bytes the main thread has allocated before and
 * after allocating a 1 GiB array, and after one more small array.
 */
public class ThreadMemorySnapshotTest {

    @Test
    public void mainPrintsTheThreadsAllocationGrowingByTheGibibyteItAllocates() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process child = new ProcessBuilder(java, "-Xmx1536m", "-cp", System.getProperty("java.class.path"),
            ThreadMemorySnapshot.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream in = child.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            printed.write(buffer, 0, n);
        }
        assertTrue("main ends", child.waitFor(60, TimeUnit.SECONDS));
        String output = printed.toString("UTF-8");
        assertEquals(output, 0, child.exitValue());

        String[] lines = output.trim().split("\\R");
        assertEquals(output, 3, lines.length);
        long before = Long.parseLong(lines[0]);
        long after = Long.parseLong(lines[1]);
        long last = Long.parseLong(lines[2]);
        assertTrue(output, before > 0);
        assertTrue(output, after - before >= 1024L * 1024 * 1024);
        assertTrue(output, last > after);
    }
}
