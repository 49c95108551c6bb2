/*
 * Stand-in for the install4j runtime (com.install4j.runtime.launcher.UnixLauncher), which no registry serves. The
 * real launcher is the native service launcher's Java side; this stand-in only starts the application: it sets
 * "install4j.exeDir" to the folder of the launcher's executable (setting "executablePath", relative to the working
 * directory) and calls the main class's main method with the arguments. The numeric launcher settings are not
 * read.
 */
package com.install4j.runtime.launcher;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public final class UnixLauncher {

    private UnixLauncher() {
    }

    /**
     * @param mainClassName the application's main class
     * @param classPath     extra class path entries to load it from; null for the launcher's own class path
     * @param launcherId    the launcher's id
     * @param settings      the launcher's settings
     * @param args          the arguments for main
     */
    public static void start(String mainClassName, String[] classPath, String launcherId, Properties settings,
            String[] args) {
        String executablePath = settings == null ? null : settings.getProperty("executablePath");
        if (executablePath != null) {
            File exeDir = new File(executablePath).getAbsoluteFile().getParentFile();
            if (exeDir != null) {
                System.setProperty("install4j.exeDir", exeDir.getPath());
            }
        }
        if (launcherId != null && System.getProperty("install4j.launcherId") == null) {
            System.setProperty("install4j.launcherId", launcherId);
        }
        try {
            ClassLoader loader = UnixLauncher.class.getClassLoader();
            if (classPath != null && classPath.length > 0) {
                URL[] urls = new URL[classPath.length];
                for (int i = 0; i < classPath.length; i++) {
                    urls[i] = new File(classPath[i]).toURI().toURL();
                }
                loader = new URLClassLoader(urls, loader);
                Thread.currentThread().setContextClassLoader(loader);
            }
            Method main = Class.forName(mainClassName, true, loader).getMethod("main", String[].class);
            main.invoke(null, (Object) (args == null ? new String[0] : args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("main of " + mainClassName + " failed", cause);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + mainClassName, e);
        }
    }
}
