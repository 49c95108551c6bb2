package com.valbevan.fusionreactor.fac.archiver.ret;

import com.valbevan.fusionreactor.fac.archiver.Archive;
import com.valbevan.fusionreactor.fac.archiver.ArchiveException;
import com.valbevan.fusionreactor.fac.archiver.Archiver;
import com.valbevan.fusionreactor.fac.archiver.IArchiveRetentionStrategy;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the archives of the last n days: purgable archives created earlier are deleted.
 */
public class AgeRetentionStrategy implements IArchiveRetentionStrategy {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private int days;

    public void configure(int totalArchives, File path) {
        this.days = totalArchives;
    }

    public void purge() throws ArchiveException {
        long cutoff = System.currentTimeMillis() - days * DAY;
        Archiver archiver = Archiver.instance();
        List purgable = archiver.getAllPurgable();
        for (Iterator i = purgable.iterator(); i.hasNext();) {
            Archive archive = (Archive) i.next();
            if (archive.getCreated() != null && archive.getCreated().getTime() < cutoff) {
                archiver.log("Purging archive " + archive.getArchive().getName() + " (older than " + days + " days).");
                archiver.delete(archive);
            }
        }
        archiver.pruneEmptyFolders();
    }

    public String getName() {
        return "Age Target";
    }

    public String getValue() {
        return days + (days == 1 ? " day" : " days");
    }
}
