/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.CustomTaskSetup), which no registry serves. A
 * task the installer offers (such as making a desktop icon) and whether the user picked it.
 */
package com.install4j.api;

public class CustomTaskSetup {

    private final String id;

    private final boolean selected;

    public CustomTaskSetup(String id, boolean selected) {
        this.id = id;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }
}
