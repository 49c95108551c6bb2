/*
 * Stand-in for the install4j runtime (com.install4j.api.context.InstallerContext), which no registry serves. The
 * installer's context (see Context): the installation directory may be changed, and the installation components
 * are held by id, created selected on first use.
 */
package com.install4j.api.context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class InstallerContext extends Context {

    private final Map<String, InstallationComponentSetup> components = new HashMap<String, InstallationComponentSetup>();

    public void setInstallationDirectory(File dir) {
        setInstallationDirectoryInternal(dir);
    }

    public synchronized InstallationComponentSetup getInstallationComponentById(String id) {
        InstallationComponentSetup component = components.get(id);
        if (component == null) {
            component = new InstallationComponentSetup(id);
            components.put(id, component);
        }
        return component;
    }
}
