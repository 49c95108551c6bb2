/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.Context), which no registry serves. The context
 * handed to the older install and uninstall actions; the installation directory starts from the system property
 * "install4j.installationDir" (else the working directory).
 */
package com.install4j.api;

import java.io.File;

public class Context {

    private final File installationDirectory =
            new File(System.getProperty("install4j.installationDir", System.getProperty("user.dir")));

    public File getInstallationDirectory() {
        return installationDirectory;
    }
}
