package com.valbevan.fusionreactor.plugin.jvmti.smap;

/**
 * One file of an SMAP file section: its id, the source name and, when the entry was given with a
 * "+", the source path (otherwise null).
 */
public class FileSectionEntry {

    private final int id;
    private final String sourceName;
    private final String sourcePath;

    public FileSectionEntry(int id, String sourceName, String sourcePath) {
        this.id = id;
        this.sourceName = sourceName;
        this.sourcePath = sourcePath;
    }

    public int getId() {
        return id;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * True when the name given is this entry's source name or source path.
     */
    public boolean matches(String filename) {
        return sourceName.equals(filename) || (sourcePath != null && sourcePath.equals(filename));
    }

    @Override
    public String toString() {
        return "FileSectionEntry:" + id + " " + sourceName + (sourcePath != null ? " " + sourcePath : "");
    }
}
