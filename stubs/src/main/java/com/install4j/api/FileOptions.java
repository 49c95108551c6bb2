/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.FileOptions), which no registry serves. How a
 * file is installed; the stand-in's installFile always replaces an existing file and only keeps the mode.
 */
package com.install4j.api;

public class FileOptions {

    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String toString() {
        return "file options [mode=" + mode + "]";
    }
}
