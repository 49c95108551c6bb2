package com.valbevan.fusionreactor.agent.utils;

/**
 * Utility class for class conversion.
 *
 */
public class ClassUtil {

    /**
     * Returns the internal name of a class on the format used by the jvm.
     *
     * @return the internal name of a class on the format used by jvm.
     */
    public static String getInternalName(String className) {
        if (className == null) {
            return null;
        }
        // For example "java.lang.String" becomes "java/lang/String"; a name that already uses
        // slashes is returned as given.
        return className.replace('.', '/');
    }

    /**
     * Returns the external name of a class on the user format.
     *
     * @return the external name of a class on the user format.
     */
    public static String getExternalName(String className) {
        if (className == null) {
            return null;
        }
        // Reverse of getInternalName, e.g. "java/lang/String" becomes "java.lang.String".
        return className.replace('/', '.');
    }

    /**
     * Returns the class name of the FusionReactor agent bean class
     *
     * @return the class name of the FusionReactor agent bean class
     */
    public static String getFusionReactorAgentBeanClass() {
        // Falls back to the platform ManagementFactory when the system property is unset.
        return System.getProperty("fragentbeanclass", "java.lang.management.ManagementFactory");
    }

    /**
     * Set the class name of the FusionReactor agent bean class
     *
     * @param fusionreactorAgentBeanClass The class name of the FusionReactor agent bean class
     */
    public static void setFusionReactorAgentBeanClass(String fusionreactorAgentBeanClass) {
        // Stored as a JVM-wide system property, so it affects every later caller of
        // getFusionReactorAgentBeanClass.
        System.setProperty("fragentbeanclass", fusionreactorAgentBeanClass);
    }

    /**
     * Returns true if the current Java version is lower than Java 6.
     *
     * @return true if the current Java version is lower than Java 6.
     */
    public static boolean isPreJava6() {
        try {
            // Parsed as a float, so "1.5" gives 1.5 and "11" gives 11.0; any parse failure,
            // including a missing property, counts as pre-Java 6.
            return Float.parseFloat(System.getProperty("java.specification.version")) < 1.6;
        } catch (Throwable ex) {
            return true;
        }
    }

}
