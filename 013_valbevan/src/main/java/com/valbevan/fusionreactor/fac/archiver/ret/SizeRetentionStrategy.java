package com.valbevan.fusionreactor.fac.archiver.ret;

import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.IArchiveRetentionStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the archives within n MB: while all archives together are larger, the oldest purgable
 * archive is deleted.
 */
public class SizeRetentionStrategy implements IArchiveRetentionStrategy {

    private static final long MB = 1024L * 1024;

    private int megabytes;

    public void configure(int totalArchives, File path) {
        this.megabytes = totalArchives;
    }

    public void purge() throws ArchiveException {
        Archiver archiver = Archiver.instance();
        long limit = megabytes * MB;
        long total = 0;
        for (Iterator i = archiver.getAll().iterator(); i.hasNext();) {
            Archive archive = (Archive) i.next();
            if (archive.archiveExists()) {
                total += archive.getArchiveLength();
            }
        }
        if (total <= limit) {
            return;
        }
        List purgable = new ArrayList(archiver.getAllPurgable());
        Collections.sort(purgable, new Comparator() {
            public int compare(Object o1, Object o2) {
                long c1 = created((Archive) o1);
                long c2 = created((Archive) o2);
                return c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
            }
        });
        for (Iterator i = purgable.iterator(); i.hasNext() && total > limit;) {
            Archive archive = (Archive) i.next();
            long length = archive.archiveExists() ? archive.getArchiveLength() : 0;
            archiver.log("Purging archive " + archive.getArchive().getName() + " (archives exceed " + megabytes + " MB).");
            if (archiver.delete(archive)) {
                total -= length;
            }
        }
        archiver.pruneEmptyFolders();
    }

    private static long created(Archive archive) {
        return archive.getCreated() == null ? 0 : archive.getCreated().getTime();
    }

    public String getName() {
        return "Size Target";
    }

    public String getValue() {
        return megabytes + " MB";
    }
}
