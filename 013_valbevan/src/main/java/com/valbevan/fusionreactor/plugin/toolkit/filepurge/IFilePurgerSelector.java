package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;
import java.util.List;

/**
 * Chooses the files of a directory that a {@link FilePurgeEngine} offers for purging.
 */
public interface IFilePurgerSelector {

    /**
     * @param rootDirectory the directory being purged
     * @return the candidate files, in the order they are to be offered; never null
     */
    public List<File> select(File rootDirectory);
}
