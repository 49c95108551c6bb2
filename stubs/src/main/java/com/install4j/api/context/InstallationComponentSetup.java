/*
 * Stand-in for the install4j runtime (com.install4j.api.context.InstallationComponentSetup), which no registry
 * serves. One installation component (a set of files the user may leave out); selected unless deselected.
 */
package com.install4j.api.context;

public class InstallationComponentSetup {

    private final String id;

    private volatile boolean selected = true;

    InstallationComponentSetup(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String toString() {
        return "component " + id + (selected ? " (selected)" : " (not selected)");
    }
}
