package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import java.util.List;

/**
 * Interface implemented by each snapshot store to give access to the stored snapshot files.
 *
 */
interface IThreadSnapshotHistory {

    /**
     * List all snapshot files that are in the history.
     *
     * @return List of snapshot files.
     *
     */
    List<ThreadSnapshotFile> list();

    /**
     * Get the {@link ThreadSnapshotFile} from the history with the given filename.
     *
     * @param name The filename to read.
     *
     * @return {@link ThreadSnapshotFile} containing the metadata for the given file.
     */
    ThreadSnapshotFile getByName( String name );

}
