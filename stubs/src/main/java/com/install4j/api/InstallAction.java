/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.InstallAction), which no registry serves. An
 * action the installer runs while installing, with its share of the whole installation's progress.
 */
package com.install4j.api;

public abstract class InstallAction {

    /**
     * @return whether the action succeeded
     */
    public abstract boolean performAction(InstallerWizardContext context, ProgressInterface progress)
            throws UserCanceledException;

    /**
     * @return the action's share, in percent, of the whole installation's progress
     */
    public int getPercentOfTotalInstallation() {
        return 0;
    }
}
