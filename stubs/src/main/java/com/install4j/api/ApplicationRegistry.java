/*
 * Stand-in for the install4j runtime (com.install4j.api.ApplicationRegistry), which no registry serves. The real
 * one reads the machine's record of install4j installations; this stand-in reads it from the system property
 * "install4j.applications": entries "APPLICATION_ID=INSTALLATION_DIRECTORY" separated by the path separator
 * (':' on Unix, ';' on Windows). With the property unset no application is installed.
 */
package com.install4j.api;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ApplicationRegistry {

    private ApplicationRegistry() {
    }

    /**
     * @return the application installed in the directory, or null
     */
    public static ApplicationInfo getApplicationInfoByDir(File dir) {
        for (ApplicationInfo info : installed()) {
            if (sameFile(info.getInstallationDirectory(), dir)) {
                return info;
            }
        }
        return null;
    }

    /**
     * @return every installation of the application, possibly none
     */
    public static ApplicationInfo[] getApplicationInfoById(String id) {
        List<ApplicationInfo> found = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo info : installed()) {
            if (info.getId().equals(id)) {
                found.add(info);
            }
        }
        return found.toArray(new ApplicationInfo[found.size()]);
    }

    private static List<ApplicationInfo> installed() {
        List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
        String value = System.getProperty("install4j.applications", "");
        for (String entry : value.split(File.pathSeparator)) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                result.add(new ApplicationInfo(entry.substring(0, eq).trim(), new File(entry.substring(eq + 1).trim())));
            }
        }
        return result;
    }

    private static boolean sameFile(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /**
     * One installation of an application.
     */
    public static class ApplicationInfo {

        private final String id;

        private final File installationDirectory;

        ApplicationInfo(String id, File installationDirectory) {
            this.id = id;
            this.installationDirectory = installationDirectory;
        }

        public String getId() {
            return id;
        }

        public File getInstallationDirectory() {
            return installationDirectory;
        }
    }
}
