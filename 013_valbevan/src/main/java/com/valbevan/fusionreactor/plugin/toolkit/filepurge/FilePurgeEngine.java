package com.valbevan.fusionreactor.plugin.toolkit.filepurge;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Purges a directory: the selector chooses the candidate files, and the agent purges them one at a
 * time, in the selector's order, until the candidates run out or the agent asks to stop.
 */
public class FilePurgeEngine {

    private final IFilePurgerSelector selector;
    private final IFilePurgerAgent agent;
    private final File directory;

    /**
     * @throws FileNotFoundException if the directory does not exist or is not a directory
     */
    public FilePurgeEngine(IFilePurgerSelector selector, IFilePurgerAgent agent, File directory)
            throws FileNotFoundException {
        if (!directory.isDirectory()) {
            throw new FileNotFoundException(directory.getPath() + " is not a directory");
        }
        this.selector = selector;
        this.agent = agent;
        this.directory = directory;
    }

    /**
     * Runs the purge once.
     */
    public void purge() {
        // copied, as the selection may be a view of a list the selector keeps
        List<File> candidates = new ArrayList<File>(selector.select(directory));
        for (File candidate : candidates) {
            if (agent.purge(candidate) == IFilePurgerAgent.EFilePurgeResult.STOP) {
                return;
            }
        }
    }
}
