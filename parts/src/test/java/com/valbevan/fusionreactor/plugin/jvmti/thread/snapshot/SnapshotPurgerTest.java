package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.service.log.LogService;

/**
 * The thread snapshot folder purged through the toolkit's FilePurgeEngine: the oldest snapshots beyond the
 * quantity limit go first, then the oldest until the folder is under the size limit; other files stay.
 */
public class SnapshotPurgerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<String> logged = new ArrayList<String>();

    @Test
    public void purgesTheOldestSnapshotsBeyondTheQuantityThenTheSizeLimit() throws IOException {
        File folder = temp.newFolder("snapshots");
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 5; i++) {
            write(new File(folder, "snapshot-" + i + ".json"), 1000, now - (10 - i) * 60000L); // 1 is the oldest
        }
        write(new File(folder, "notes.txt"), 500, now - 3600000L);

        new SnapshotPurger(folder, log(), config(3, -1)).purge();
        assertEquals(Arrays.asList("notes.txt", "snapshot-3.json", "snapshot-4.json", "snapshot-5.json"), names(folder));

        // 3,500 bytes against a limit of 2 KB: the oldest two snapshots go, then the folder is small enough
        new SnapshotPurger(folder, log(), config(3, 2)).purge();
        assertEquals(Arrays.asList("notes.txt", "snapshot-5.json"), names(folder));

        new SnapshotPurger(new File(folder, "missing"), log(), config(3, 2)).purge();
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith(LogService.LOG_ERROR + " Error: Couldn't assert existence"));
    }

    private static void write(File file, int bytes, long lastModified) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[bytes]);
        } finally {
            out.close();
        }
        assertTrue(file.setLastModified(lastModified));
    }

    private static List<String> names(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static IThreadSnapshotConfig config(final int quantity, final int sizeKb) {
        return PageHarness.proxy(IThreadSnapshotConfig.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                return "getSnapshotLimitQuantity".equals(name) ? quantity : "getSnapshotLimitSize".equals(name) ? sizeKb : null;
            }
        });
    }

    private LogService log() {
        return PageHarness.proxy(LogService.class, new PageHarness.Handler() {
            protected Object call(String name, Object[] args) {
                logged.add(args[0] + " " + args[1]);
                return null;
            }
        });
    }
}
