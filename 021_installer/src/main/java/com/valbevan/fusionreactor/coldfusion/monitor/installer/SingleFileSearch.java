/*
 * Base for searches that stop at one matching file. A subclass's matchedFile stores the match with
 * setFile, and searchAndReturn starts the search only when no file is set yet.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;

abstract class SingleFileSearch extends AbstractSearch {

    private File   file;


    protected SingleFileSearch(String root, String pattern, int depth, int duration, boolean
            onlyFolders) {

        super(root, pattern, depth, duration, onlyFolders);
    }

    public File searchAndReturn() {

        if (file == null) {
            search.startSearch();
        }

        return file;
    }

    public void setFile(File file) {

        this.file = file;
    }

    public File getFile() {

        return file;
    }

    @Override
    public abstract void matchedFile(File file);
}
