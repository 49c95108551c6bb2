/*
 * Describes a watch point on a numbered line within a file. The public constructor rejects a null
 * file name and any line number below 1. The private constructor used by GSON fills in an empty
 * name and -1 before the exposed fields are populated. Name, path, equality and hash all derive
 * from the same two fields, so two triggers for the same file and line are interchangeable as map
 * keys.
 */
package com.valbevan.fusionreactor.plugin.jvmti.trigger;

import com.google.gson.annotations.Expose;
import com.valbevan.fusionreactor.plugin.jvmti.ITrigger;

public class LineTrigger implements ITrigger {

    @Expose private final String filename;
    @Expose private final int lineNumber;

    /**
     * Constructor for GSON, Never use this.
     */
    private LineTrigger() {
        filename = "";
        lineNumber = -1;
    }

    /**
     * Both checks run before any field is set, so an invalid call leaves no object behind. For
     * example, lineno 0 throws IllegalArgumentException.
     */
    public LineTrigger(String filename, final int lineno) {
        if (filename == null) {
            throw new IllegalArgumentException("filename is null");
        }
        if (lineno <= 0) {
            throw new IllegalArgumentException("lineno must be > = 1");
        }
        this.filename = filename;
        this.lineNumber = lineno;
    }

    @Override
    public String toString() {
        return "Line " + filename + ":" + lineNumber;
    }

    public String getFilename() {
        return filename;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getName() {
        return filename + ":" + lineNumber;
    }

    @Override
    public String getPath() {
        return filename.replace(".", "_") + "/" + lineNumber;
    }

    @Override
    public boolean equals(Object right) {
        if (right instanceof LineTrigger) {
            final LineTrigger rl = (LineTrigger) right;
            // Two triggers match only when both the file name and the line number are equal. This
            // mirrors the fields mixed into hashCode.
            return rl.filename.equals(this.filename) && rl.lineNumber == this.lineNumber;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 83 * hash + this.filename.hashCode();
        hash = 83 * hash + this.lineNumber;
        return hash;
    }
}
