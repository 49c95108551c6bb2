/*
 * Stand-in for the install4j runtime, older API (com.install4j.api.InstallerWizardContext), which no registry
 * serves. The installer wizard's context: its custom screens (one of each class, made on first request with the
 * class's no-argument constructor), the custom tasks the user picked, the program group (system property
 * "install4j.programGroup", else the name of the installation directory) and file installation.
 */
package com.install4j.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class InstallerWizardContext extends Context {

    private final Map<Class, CustomScreen> screens = new HashMap<Class, CustomScreen>();

    private final Collection<CustomTaskSetup> customTasks = new ArrayList<CustomTaskSetup>();

    private volatile CustomScreen currentScreen;

    private volatile boolean nextButtonEnabled = true;

    /**
     * @return the wizard's screen of that class, made and bound to this context on first request
     */
    public synchronized CustomScreen getCustomScreenOfClass(Class screenClass) {
        CustomScreen screen = screens.get(screenClass);
        if (screen == null) {
            try {
                screen = (CustomScreen) screenClass.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot make screen " + screenClass.getName(), e);
            }
            screen.setInstallerContext(this);
            screens.put(screenClass, screen);
        }
        return screen;
    }

    /**
     * Shows the screen: it becomes the current one and is told so through activated().
     */
    public void gotoCustomScreen(CustomScreen screen) {
        if (screen.getInstallerContext() == null) {
            screen.setInstallerContext(this);
        }
        currentScreen = screen;
        screen.activated();
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextButtonEnabled = enabled;
    }

    /**
     * @return the custom tasks (CustomTaskSetup) of the installer
     */
    public Collection getCustomTasks() {
        return customTasks;
    }

    public String getProgramGroup() {
        return System.getProperty("install4j.programGroup", getInstallationDirectory().getName());
    }

    /**
     * Copies the file, making the destination's folders, and replaces a file already there.
     */
    public void installFile(File source, File destination, FileOptions options) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        destination.setLastModified(source.lastModified());
    }

    public String toString() {
        return "installer wizard [screen=" + (currentScreen == null ? "none" : currentScreen.getClass().getName())
                + ", next " + (nextButtonEnabled ? "enabled" : "disabled") + "]";
    }
}
