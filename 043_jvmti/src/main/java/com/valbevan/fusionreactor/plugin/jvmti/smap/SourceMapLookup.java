package com.valbevan.fusionreactor.plugin.jvmti.smap;

/**
 * The source file and line that one generated (output) line comes from.
 */
public class SourceMapLookup {

    private final String filename;
    private final String path;
    private final int lineNumber;

    public SourceMapLookup(String filename, String path, int lineNumber) {
        this.filename = filename;
        this.path = path;
        this.lineNumber = lineNumber;
    }

    /**
     * The source name from the file section, e.g. "index.jsp".
     */
    public String getFilename() {
        return filename;
    }

    /**
     * The source path from the file section, or null when the SMAP gave none.
     */
    public String getPath() {
        return path;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String toString() {
        return filename + ":" + lineNumber;
    }
}
