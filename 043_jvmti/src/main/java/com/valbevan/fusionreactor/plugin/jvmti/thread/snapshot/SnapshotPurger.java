/*
 * Trims a snapshot directory in two passes through FilePurgeEngine, each pairing a selector that
 * lists .json files oldest first by modification time with an agent that deletes them. The first
 * pass keeps only the newest configured number of files. The second pass runs only when a size
 * limit is set and deletes the oldest files until the directory total drops to the limit. The
 * passes run in that order, so the size pass measures the directory as the count pass left it.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config.IThreadSnapshotConfig;
import com.valbevan.fusionreactor.plugin.toolkit.filepurge.FilePurgeEngine;
import com.valbevan.fusionreactor.plugin.toolkit.filepurge.IFilePurgerAgent;
import com.valbevan.fusionreactor.plugin.toolkit.filepurge.IFilePurgerSelector;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osgi.service.log.LogService;

public class SnapshotPurger {

    public static final long UNBOUNDED = -1L;

    private final File directory;

    private final int numberRemaining;

    private long maximumBytes = UNBOUNDED;

    private final LogService logger;

    public static final String CONSOLE_PREFIX = "FusionReactor - Event Snapshot Purge - ";

    SnapshotPurger(File directory, LogService logger, IThreadSnapshotConfig config) {
        this.directory = directory;
        this.numberRemaining = config.getSnapshotLimitQuantity();
        // A configured limit of 500 becomes 500000 bytes, while -1 stays -1 and turns off the size
        // pass.
        this.maximumBytes = config.getSnapshotLimitSize() == UNBOUNDED ? UNBOUNDED : config.getSnapshotLimitSize() * 1000; // Convert to bytes
        this.logger = logger;
    }

    void purge() {
        // Logs and gives up without touching any file when the directory is missing or lacks read
        // or write access.
        if ( ! directory.exists() || ! directory.canRead() || ! directory.canWrite() ) {
            logger.log( LogService.LOG_ERROR, "Error: Couldn't assert existence of, or read or write access to " + directory.getName() );
            return;
        }
        try {
            FilePurgeEngine fpe =
                new FilePurgeEngine( new BoundedOldestFirstSelector( numberRemaining ), new SimplePurgeAgent(),
                    directory );
            fpe.purge();
        } catch ( FileNotFoundException e ) {
            // directory vanished, nothing to purge
        }
        // The size agent is built only here, after the count pass, so its starting total leaves
        // out the files that pass removed.
        if ( maximumBytes != UNBOUNDED ) {
            try {
                FilePurgeEngine fpe =
                    new FilePurgeEngine( new UnboundedOldestFirstSelector(), new SizeTargetPurgeAgent( maximumBytes,
                        directory ), directory );
                fpe.purge();
            } catch ( FileNotFoundException e ) {
                // directory vanished, nothing to purge
            }
        }
    }

    /**
     * Holds no state, so one instance serves both selectors.
     */
    private static FileLastModifiedComparator fmc = new FileLastModifiedComparator();

    private static class BoundedOldestFirstSelector implements IFilePurgerSelector {

        private final int numberToRemain;

        BoundedOldestFirstSelector(int numberToRemain) {
            this.numberToRemain = numberToRemain;
        }

        /**
         * Names not ending in .json are ignored, and a null listing yields an empty list. For
         * example, 12 snapshots with numberToRemain 10 returns the 2 oldest.
         */
        public List<File> select( File rootDirectory ) {
            File[] fileArray = rootDirectory.listFiles();
            List<File> files = new ArrayList<File>();
            if ( fileArray == null ) {
                return files;
            }
            for ( File file : fileArray ) {
                if ( !file.getName().endsWith( ".json" ) ) {
                    continue;
                }
                files.add( file );
            }
            Collections.sort( files, fmc );
            if ( files.size() <= numberToRemain ) {
                return new ArrayList<File>();
            }
            int toPurge = files.size() - numberToRemain;
            return files.subList( 0, toPurge );
        }

    }

    /**
     * Orders by lastModified ascending so the oldest file comes first. Collections.sort is stable,
     * so files with equal times keep their listing order.
     */
    private static class FileLastModifiedComparator implements Comparator<File> {

        public int compare( File o1, File o2 ) {
            if ( o1.lastModified() < o2.lastModified() ) {
                return -1;
            } else if ( o1.lastModified() > o2.lastModified() ) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    private static boolean ERROR_OUTPUT = false;

    private static class SimplePurgeAgent implements IFilePurgerAgent {
        private static final int MAX_ATTEMPTS = 5;
        private static final long WAIT_TIME_MS = 250l;

        /**
         * Tries the delete up to five times and sleeps 250 ms after each failure, the last one
         * included, so a stuck file costs about 1.25 s. It returns CONTINUE whether or not the
         * file went, so one undeletable file does not stop the engine.
         */
        public EFilePurgeResult purge( File candidate ) {
            int attempts = 0;
            while ( attempts < MAX_ATTEMPTS ) {
                attempts++;
                boolean hasDeleted = candidate.delete();
                if ( hasDeleted ) {
                    return EFilePurgeResult.CONTINUE;
                }
                try {
                    Thread.sleep( WAIT_TIME_MS );
                } catch ( InterruptedException e ) {
                    // ignored, the delete is retried
                }
            }
            return EFilePurgeResult.CONTINUE;
        }
    }

    /**
     * Returns every .json file oldest first and leaves stopping to the agent it is paired with.
     */
    private static class UnboundedOldestFirstSelector implements IFilePurgerSelector {
        public List<File> select( File rootDirectory ) {
            File[] fileArray = rootDirectory.listFiles();
            List<File> files = new ArrayList<File>();
            if ( fileArray == null ) {
                return files;
            }
            for ( File file : fileArray ) {
                if ( !file.getName().endsWith( ".json" ) ) {
                    continue;
                }
                files.add( file );
            }
            Collections.sort( files, fmc );
            return files;
        }
    }

    /**
     * Deletes candidates until the bytes still to remove, computed once at construction, are used
     * up.
     */
    private static class SizeTargetPurgeAgent extends SimplePurgeAgent {
        final long sizeTarget;

        long purgeVolume;

        private final File directory;

        public SizeTargetPurgeAgent(long sizeTarget, File directory) {
            super();
            this.sizeTarget = sizeTarget;
            this.directory = directory;
            long totalSize = getTotalSize( "*.json", directory );
            // A result of zero or less means the directory already fits the target, so the first
            // call returns STOP without deleting.
            this.purgeVolume = totalSize - sizeTarget;
        }

        /**
         * With purgeVolume 200000, a 150000-byte file leaves 50000 and returns CONTINUE; an
         * 80000-byte file next leaves -30000 and returns STOP. The length is read before deleting
         * and is subtracted even if every delete attempt failed.
         */
        public EFilePurgeResult purge( File candidate ) {
            if ( purgeVolume > 0 ) {
                long sizeOfCandidate = candidate.length();
                super.purge( candidate );
                purgeVolume -= sizeOfCandidate;
            }
            return ( purgeVolume <= 0 ) ? EFilePurgeResult.STOP : EFilePurgeResult.CONTINUE;
        }

        public static long getTotalSize( String pattern, File directory ) {
            File[] fileArray = directory.listFiles();
            if ( fileArray == null )
                return 0;
            long total = 0;
            // Adds the length of each entry listFiles returns; a null listing gives 0.
            for ( File file : fileArray ) {
                total += file.length();
            }
            return total;
        }
    }
}
