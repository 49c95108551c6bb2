package com.valbevan.fusionreactor.plugin.jvmti.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.jvmti.JvmtiChildJvm;
import com.valbevan.fusionreactor.plugin.jvmti.heap.config.IHeapConfig;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Heap histograms: two snapshots taken through the JVMTI stand-in in a child JVM, with objects of
 * this test made between them, show those objects as the growth; then the rules of the diff, its
 * sorting and the snapshot file format.
 */
public class HeapHistogramDiffTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Made between the two snapshots in the child JVM. */
    static final class Grown {
        final long[] payload = new long[4];
    }

    static final List<Grown> KEPT = new ArrayList<Grown>();

    @Test
    public void twoSnapshotsDiffShowTheObjectsMadeBetweenThem() throws Exception {
        JvmtiChildJvm child = JvmtiChildJvm.run(HeapHistogramDiffTest.class, 120);
        String out = child.output();
        assertEquals(out, "2", child.get("snapshots"));
        assertEquals(out, Grown.class.getName() + " 0 1000 true", child.get("grown"));
        assertEquals(out, "true", child.get("sortedByGrowth"));
    }

    public static void main(String[] args) throws Exception {
        final File dir = new File(args[0], "heap");
        HeapHistogramDir snapshots = new HeapHistogramDir();
        snapshots.bindHeapConfig(PageHarness.proxy(IHeapConfig.class, new PageHarness.Handler() {
            @Override
            protected Object call(String name, Object[] args) {
                return "getDirectory".equals(name) ? dir : "getMaxEntries".equals(name) ? (Object) (-1) : null;
            }
        }));
        HeapHistogramFile before = snapshots.generate(60000);
        for (int i = 0; i < 1000; i++) {
            KEPT.add(new Grown());
        }
        HeapHistogramFile after = snapshots.generate(60000);
        JvmtiChildJvm.report("snapshots", snapshots.list().size());
        List<HeapHistogramDiffEntry> diff = HeapHistogramDiff.diff(before.readAll(), after.readAll());
        Collections.sort(diff, new HeapHistogramDiffEntryCountComparator(false));
        boolean sorted = true;
        for (int i = 0; i < diff.size(); i++) {
            HeapHistogramDiffEntry entry = diff.get(i);
            sorted &= i == 0 || diff.get(i - 1).getCountDelta() >= entry.getCountDelta();
            if (entry.getRight().getClassname().equals(Grown.class.getName())) {
                JvmtiChildJvm.report("grown", entry.getLeft().getClassname() + " " + entry.getLeft().getCount() + " "
                        + entry.getRight().getCount() + " " + (entry.getSizeDelta() >= 1000 * 16));
            }
        }
        JvmtiChildJvm.report("sortedByGrowth", sorted);
        System.exit(0);
    }

    @Test
    public void diffPairsClassesByNameAndFillsTheMissingSide() {
        List<HeapHistogramEntry> left = Arrays.asList(entry("Lapp/Kept;", 5, 50), entry("Lapp/Gone;", 2, 20),
                entry("Lapp/Empty;", 0, 0), entry("[B", 1, 100));
        List<HeapHistogramEntry> right = Arrays.asList(entry("app.Kept", 8, 80), entry("Lapp/New;", 4, 40),
                entry("Lapp/Empty;", 0, 0), entry("[B", 1, 100));

        List<HeapHistogramDiffEntry> diff = HeapHistogramDiff.diff(left, right);
        Collections.sort(diff, new HeapHistogramDiffEntryComparator(false, new ClassnameComparator(true)));
        assertEquals("[app.Gone 2->0, app.Kept 5->8, app.New 0->4, byte[] 1->1]", describe(diff));
        HeapHistogramDiffEntry kept = diff.get(1);
        assertEquals(3, kept.getCountDelta());
        assertEquals(30, kept.getSizeDelta());
        assertEquals(-20, diff.get(0).getSizeDelta());

        Collections.sort(diff, new HeapHistogramDiffEntryCountComparator(false));
        assertEquals("[app.New 0->4, app.Kept 5->8, byte[] 1->1, app.Gone 2->0]", describe(diff));
        Collections.sort(diff, new HeapHistogramDiffEntrySizeComparator(true));
        assertEquals("[app.Gone 2->0, byte[] 1->1, app.Kept 5->8, app.New 0->4]", describe(diff));
        Collections.sort(diff, new HeapHistogramDiffEntryComparator(true, new InstanceCountComparator(false)));
        assertEquals("app.Kept 5->8", describe(diff.subList(0, 1)).replaceAll("[\\[\\]]", ""));
    }

    @Test
    public void snapshotFileIsReadWithItsTimeoutMarkAndRejectedWithoutItsHeader() throws Exception {
        File file = folder.newFile("snapshot.csv");
        Files.write(file.toPath(), "CLASS_NAME,COUNT,SIZE\nLapp/A;,3,48\n# a comment\n[I,0,0\n#TIMEOUT\n"
                .getBytes(StandardCharsets.UTF_8));
        HeapHistogramResult result = new HeapHistogramResult();
        new HeapHistogramFile(file).read(result);
        assertEquals("[Lapp/A;:3:48]", result.getEntries().toString());
        assertTrue(result.getTimedOut());
        assertEquals(48, result.getTotalSize());

        Files.write(file.toPath(), "NAME,COUNT\nLapp/A;,3,48\n".getBytes(StandardCharsets.UTF_8));
        try {
            new HeapHistogramFile(file).readAll();
            throw new AssertionError("a file without the header was read");
        } catch (IllegalStateException expected) {
            assertEquals("Incorrect header", expected.getMessage());
        }
    }

    private static HeapHistogramEntry entry(String name, long count, long size) {
        return new HeapHistogramEntry(name, count, size);
    }

    private static String describe(List<HeapHistogramDiffEntry> diff) {
        List<String> rows = new ArrayList<String>();
        for (HeapHistogramDiffEntry entry : diff) {
            rows.add(entry.getLeft().getClassname() + " " + entry.getLeft().getCount() + "->" + entry.getRight().getCount());
        }
        return rows.toString();
    }
}
