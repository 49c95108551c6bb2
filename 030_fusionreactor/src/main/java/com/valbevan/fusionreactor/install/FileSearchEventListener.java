package com.valbevan.fusionreactor.install;

import java.io.File;
import java.util.EventListener;

/**
 * Callbacks from FileSearch, made on its search thread for every file it visits.
 */
public interface FileSearchEventListener extends EventListener {

    /**
     * Called for a file whose name fully matches the search pattern.
     */
    public void matchedFile(File file);

    /**
     * Called for a visited file whose name does not match.
     */
    public void skippedFile(File file);
}
