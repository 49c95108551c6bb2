/*
 * Stand-in for the install4j runtime (com.install4j.api.windows.RegistryRoot), which no registry serves. The roots
 * of the Windows registry. The older int form of the API numbers them from 1 in this order (3 is
 * HKEY_LOCAL_MACHINE).
 */
package com.install4j.api.windows;

public enum RegistryRoot {
    HKEY_CLASSES_ROOT("HKCR"),
    HKEY_CURRENT_USER("HKCU"),
    HKEY_LOCAL_MACHINE("HKLM"),
    HKEY_USERS("HKU"),
    HKEY_CURRENT_CONFIG("HKCC");

    private final String shortName;

    RegistryRoot(String shortName) {
        this.shortName = shortName;
    }

    /**
     * The root's name in reg.exe paths, e.g. HKLM.
     */
    String getShortName() {
        return shortName;
    }

    /**
     * The root of the older int form of the API, numbered from 1.
     */
    static RegistryRoot fromCode(int code) {
        return values()[code - 1];
    }
}
