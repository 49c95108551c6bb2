/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.CustomScreen), which no registry serves. A
 * screen of the installer wizard written by the application: a panel with a title and subtitle, told when it is
 * shown (activated) and asked whether the wizard may move on (next) or back (previous).
 */
package com.install4j.api;

import javax.swing.JPanel;

public abstract class CustomScreen extends JPanel {

    private static final long serialVersionUID = 1L;

    private transient InstallerWizardContext installerContext;

    public InstallerWizardContext getInstallerContext() {
        return installerContext;
    }

    void setInstallerContext(InstallerWizardContext installerContext) {
        this.installerContext = installerContext;
    }

    public abstract String getTitle();

    public abstract String getSubTitle();

    /**
     * Called each time the screen is shown.
     */
    public void activated() {
    }

    public boolean isFillHorizontal() {
        return false;
    }

    public boolean isFillVertical() {
        return false;
    }

    /**
     * @return whether the wizard may leave the screen forwards
     */
    public boolean next() {
        return true;
    }

    /**
     * @return whether the wizard may leave the screen backwards
     */
    public boolean previous() {
        return true;
    }
}
