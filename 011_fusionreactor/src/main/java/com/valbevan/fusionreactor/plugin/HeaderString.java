/*
 * Immutable wrapper whose toString returns the held string unchanged, including null.
 */
package com.valbevan.fusionreactor.plugin;

public class HeaderString {

    private final String string;

    public HeaderString(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
