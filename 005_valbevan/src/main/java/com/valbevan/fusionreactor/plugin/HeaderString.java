/*
 * Holds one string and returns it unchanged, possibly null, from toString.
 */
package com.valbevan.fusionreactor.plugin;

public class HeaderString {

    private final String string;

    public HeaderString(String string) {
        this.string = string;
    }

    public String toString() {
        return this.string;
    }
}
