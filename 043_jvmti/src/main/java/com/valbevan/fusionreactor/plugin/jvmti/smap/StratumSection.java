/*
 * Pairs a fixed stratum name with a file section and a line section. Both sections are set after
 * construction and stay null until their setters run. toString shows only the name.
 */
package com.valbevan.fusionreactor.plugin.jvmti.smap;

public class StratumSection {

    private final String name;

    private FileSection fileSection;

    private LineSection lineSection;

    public StratumSection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFileSection( FileSection fileSection ) {
        this.fileSection = fileSection;
    }

    public FileSection getFileSection() {
        return fileSection;
    }

    public void setLineSection( LineSection lineSection ) {
        this.lineSection = lineSection;
    }

    public LineSection getLineSection() {
        return lineSection;
    }

    @Override
    public String toString() {
        return "StratumSection:" + name;
    }
}
