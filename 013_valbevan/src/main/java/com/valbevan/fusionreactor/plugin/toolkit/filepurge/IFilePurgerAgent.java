package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;

/**
 * Purges (usually deletes) one file chosen by an {@link IFilePurgerSelector}, and tells the
 * {@link FilePurgeEngine} whether to go on with the next candidate.
 */
public interface IFilePurgerAgent {

    /**
     * Whether the engine goes on with the next candidate.
     */
    public enum EFilePurgeResult {
        CONTINUE, STOP
    }

    /**
     * @param candidate the file to purge
     * @return {@link EFilePurgeResult#CONTINUE} to go on, {@link EFilePurgeResult#STOP} to end the
     * purge
     */
    public EFilePurgeResult purge(File candidate);
}
