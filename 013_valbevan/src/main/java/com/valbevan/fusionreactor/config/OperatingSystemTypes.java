package com.valbevan.fusionreactor.config;

/**
 * Tells the operating system family from the os.name system property, for the defaults that differ
 * between systems.
 */
public class OperatingSystemTypes {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * @return true on IBM AIX
     */
    public static boolean isAIX() {
        return OS_NAME.indexOf("aix") > -1;
    }

    /**
     * @return true on any version of Microsoft Windows
     */
    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }
}
