/*
 * Stand-in for the install4j runtime (com.install4j.api.actions.InstallAction), which no registry serves. Only the
 * type is used: the installer scripts receive the action they run for.
 */
package com.install4j.api.actions;

public interface InstallAction {
}
