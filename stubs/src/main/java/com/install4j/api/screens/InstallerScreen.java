/*
 * Stand-in for the install4j runtime (com.install4j.api.screens.InstallerScreen), which no registry serves. Only the
 * type is used: the installer scripts receive the screen they run for.
 */
package com.install4j.api.screens;

public interface InstallerScreen {
}
