/*
 * Stand-in for the install4j runtime (com.install4j.api.windows.SpecialFolder), which no registry serves. The
 * Windows shell folders that WinFileSystem resolves. The older int form of the API numbers them from 1 in this
 * order (1 desktop, 2 start menu).
 */
package com.install4j.api.windows;

public enum SpecialFolder {
    DESKTOP,
    STARTMENU;

    /**
     * The folder of the older int form of the API, numbered from 1.
     */
    static SpecialFolder fromCode(int code) {
        return values()[code - 1];
    }
}
