package com.valbevan.fusionreactor.plugin.jvmti.pages.errors;

/**
 * Checks that the native library the debugger pages need is present and current.
 */
public interface IInstallationChecker {

    /**
     * Returns the JSON of a page explaining what is wrong with the installation, or null when the
     * debugger pages can be shown.
     */
    String getErrorContent();
}
