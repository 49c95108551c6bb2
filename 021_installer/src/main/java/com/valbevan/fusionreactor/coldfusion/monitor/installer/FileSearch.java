/*
 * Walks a directory tree on a background thread and reports each visited entry to the listeners,
 * on that thread, as matched or skipped. An entry matches when its whole name fits a regular
 * expression. startSearch blocks the caller until the walk finishes or the time limit passes. A
 * listener can end the walk early by calling stopSearch, which clears the active flag so each
 * later recursive call returns at once. Root, pattern, depth and listeners must be set before
 * startSearch.
 */
package com.valbevan.fusionreactor.coldfusion.monitor.installer;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

public class FileSearch {

    private boolean active = true;

    private Set listeners;

    /**
     * Current nesting level of the walk, raised on entry to search and lowered on exit; the root
     * sits at 0.
     */
    private int recursion = 0;

    private File root;

    private int searchDepth = 0;

    private long searchDuration = 0;

    private Pattern searchPattern;

    private Thread searchThread;
    
    private boolean onlyFolders;
    
    public FileSearch() {
        listeners = new HashSet();
    }

    public void addFileSearchEventListener(FileSearchEventListener listener) {
        listeners.add(listener);
    }

    public File getRoot() {
        return root;
    }

    public int getSearchDepth() {
        return searchDepth;
    }

    public long getSearchDuration() {
        return searchDuration;
    }

    public String getSearchPattern() {
        return searchPattern.pattern();
    }

    public void removeFileSearchEventListener(FileSearchEventListener listener) {
        listeners.remove(listener);
    }

    public void setMatchPattern(String pattern) {
        searchPattern = Pattern.compile(pattern);
    }

    public void setRoot(File root) {
        this.root = root;
    }

    public void setSearchDepth(int depth) {
        // Zero or a negative value means no limit. With depth 2, the root, its children and its
        // grandchildren are visited, but great-grandchildren are not.
        if (depth < 1)
            depth = Integer.MAX_VALUE;
        searchDepth = depth;
    }

    /**
     * Milliseconds passed to Thread.join; 0 waits for the walk to finish.
     */
    public void setSearchDuration(long searchDuration) {
        this.searchDuration = searchDuration;
    }

    public void setSearchPattern(String searchPattern) {
        this.searchPattern = Pattern.compile(searchPattern);
    }
    
    public boolean isOnlyFolders() {
        return onlyFolders;
    }

    public void setOnlyFolders(boolean onlyFolders) {
        this.onlyFolders = onlyFolders;
    }

    public void startSearch() {
        active = true;
        // A missing or unreadable root returns at once, with no events and no thread started.
        if (!root.exists() || !root.canRead())
            return;
        searchThread = new Thread() {
            public void run() {
                search(root);
            }
        };
        searchThread.start();
        try {
            searchThread.join(searchDuration);
        }
        catch (InterruptedException e) {
        }
    }

    public void stopSearch() {
        active = false;
        searchThread.interrupt();
    }

    private void fireEvent(File file, boolean matched) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            FileSearchEventListener listener = (FileSearchEventListener) it
                    .next();
            if (matched)
                listener.matchedFile(file);
            else
                listener.skippedFile(file);
        }
    }

    private void search(File file) {
        if (!active)
            return;
        if (recursion++ <= searchDepth) {
            // With onlyFolders set, plain files are not reported.
            if (onlyFolders && file.isDirectory() || !onlyFolders) {
                fireEvent(file, searchPattern.matcher(file.getName()).matches());
            }
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++)
                        search(files[i]);
                }
            }
        }
        recursion--;
    }

}
