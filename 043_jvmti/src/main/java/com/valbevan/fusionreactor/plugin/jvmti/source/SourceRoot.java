/*
 * Represents one directory searched for source files, plus an enabled flag that switches it off
 * without removing it. A name is resolved either as a relative path directly under the directory
 * or by a recursive depth-first scan for a bare file name; both return null when the directory is
 * missing or the root is disabled. predict does a time-bounded breadth-first walk collecting names
 * of .java, .jsp, .cfm, .cfc and .groovy files that start with a prefix. Flag changes go to
 * registered listeners, which is how the owning inventory learns to persist them.
 */
package com.valbevan.fusionreactor.plugin.jvmti.source;

import com.google.gson.annotations.Expose;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class SourceRoot {

    private static final DirectoryOnlyFilter DIRS_ONLY = new DirectoryOnlyFilter();
    private static final FileOnlyFilter FILES_ONLY = new FileOnlyFilter();

    @Expose
    private final File root;
    @Expose
    private boolean enabled = true;

    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<PropertyChangeListener>();

    /**
     * Extensions are stored without the dot and compared case-sensitively, so "Foo.JAVA" does not
     * match.
     */
    private static final Set<String> fileSuffix = Collections.unmodifiableSet(getFileSuffixSet());

    @SuppressWarnings("unused")
    private SourceRoot() {
        root = null;
    }

    public SourceRoot(final File file) {
        if (file == null) {
            throw new IllegalArgumentException("file is null");
        }
        root = file;
    }

    public static Set<String> getFileSuffixSet(){
        Set<String> set = new HashSet<String>();
        set.add("java");
        set.add("jsp");
        set.add("cfm");
        set.add("cfc");
        set.add("groovy");

        return set;
    }

    public void setEnabled(final boolean enabled) {
        // Fires only on a real change, so listeners never get an event whose old and new values
        // are equal.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            fireEnabledPropertyChangedEvent(this.enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return root.getAbsolutePath();
    }

    /**
     * False when the directory was deleted or is a plain file; lookups then return null instead of
     * failing.
     */
    public boolean isValid() {
        return root.exists() && root.isDirectory();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash use the File path alone, so two roots on the same directory are
        // duplicates whatever their enabled flags.
        if (obj instanceof SourceRoot) {
            return ((SourceRoot) obj).root.equals(root);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    final public File findByRelativePath(final String aRelative) {
        if (isValid() && isEnabled()) {
            // aRelative is resolved against the root, e.g. "com/acme/Foo.java" under /src gives
            // /src/com/acme/Foo.java; a directory with that name does not count.
            final File rootSpecific = new File(root, aRelative);
            if (rootSpecific.exists() && rootSpecific.isFile()) {
                return rootSpecific;
            }
        }
        return null;
    }

    final public File findByFilename(final String aFilename) {
        if (isValid() && isEnabled()) {
            return find(root, aFilename);
        }
        return null;
    }

    final protected static File find(final File dir, final String aFilename) {
        // Files in dir are checked before recursing, and each subdirectory is searched completely
        // before the next; listFiles order is unspecified, so which of two same-named files is
        // found depends on the file system. A null listing is treated as empty.
        final File[] files = dir.listFiles(FILES_ONLY);
        if (files != null) {
            for (final File file : files) {
                if (file.getName().equals(aFilename)) {
                    return file;
                }
            }
        }
        final File[] subDirs = dir.listFiles(DIRS_ONLY);
        if (subDirs != null) {
            for (final File subDir : subDirs) {
                final File found = find(subDir, aFilename);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    final public String getAbsolutePath() {
        return root.getAbsolutePath();
    }

    public void addPropertyChangeListener(final PropertyChangeListener l) {
        listeners.add(l);
    }

    public void removePropertyChangeListener(final PropertyChangeListener l) {
        listeners.remove(l);
    }

    private void fireEnabledPropertyChangedEvent(boolean newValue) {
        // The old value is the negation of the new one, which holds because the event is sent only
        // on a real change.
        PropertyChangeEvent evt = new PropertyChangeEvent(this, "enabled", !newValue, newValue);
        for (final PropertyChangeListener l : listeners) {
            l.propertyChange(evt);
        }
    }

    public static final class DirectoryOnlyFilter implements FileFilter {

        @Override
        public boolean accept(final File f) {
            return f.isDirectory();
        }

    }


    public static final class FileOnlyFilter implements FileFilter {

        @Override
        public boolean accept(final File f) {
            return f.isFile();
        }

    }

    public void predict(final List<String> results, final String prefix, final long giveUpAt) {

        //If the request was cancelled, stop
        if (System.currentTimeMillis() > giveUpAt) {
            return;
        }
        final LinkedList<File> files = new LinkedList<File>();
        files.add(root);

        //breadth-first search for supported source files starting with our prefix
        while (!files.isEmpty() && System.currentTimeMillis() < giveUpAt) {
            File current = files.remove();
            File[] listing = current.listFiles();

            if (listing != null) {
                for (File file : listing) {
                    if (file.isFile()) {
                        final String name = file.getName();
                        if (name.startsWith(prefix) && fileSuffix.contains(getSuffix(name))) {
                            results.add(name);
                        }
                    } else if (file.isDirectory()) {
                        files.add(file);
                    }
                    // Checked after every entry, so one large directory cannot run far past the
                    // deadline.
                    if (System.currentTimeMillis() > giveUpAt) {
                        return;
                    }
                }
            }
        }
    }

    public static final String getSuffix(String filename){
        // "Foo.java" gives "java"; ".project" (dot at index 0) and "Foo." (dot last) give null,
        // and null never matches the suffix set.
        int idx = filename.lastIndexOf('.');
        if (idx > 0 && idx < filename.length()-1){
            return filename.substring(idx + 1);
        }
        return null;
    }

    public static boolean isSupportedFileOrDir(File f){
        // Every directory counts as supported; files need a listed extension.
        if(f.isDirectory()){
            return true;
        }
        if (f.isFile() && fileSuffix.contains(getSuffix(f.getName()))){
            return true;
        }
        return false;
    }

}
