/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.UninstallAction), which no registry serves. An
 * action the uninstaller runs, with its share of the whole uninstallation's progress.
 */
package com.install4j.api;

public abstract class UninstallAction {

    /**
     * @return whether the action succeeded
     */
    public abstract boolean performAction(Context context, ProgressInterface progress);

    /**
     * @return the action's share, in percent, of the whole uninstallation's progress
     */
    public int getPercentOfTotalInstallation() {
        return 0;
    }
}
