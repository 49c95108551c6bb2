/*
 * Stand-in for the install4j runtime (com.install4j.api.actions.UninstallAction), which no registry serves. Only the
 * type is used: the uninstaller scripts receive the action they run for.
 */
package com.install4j.api.actions;

public interface UninstallAction {
}
