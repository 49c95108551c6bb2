package com.valbevan.fusionreactor.toolkit.thread;

/**
 * Utility class reporting whether the java.lang.management API is available.
 */
public final class ThreadMXBeanUtil {

    /**
     * Bean available flag.
     */
    private static boolean managementAvailable;

    static {
        boolean available = true;
        try {
            // Loading the class is enough to show the API is present; this check runs once when
            // the class loads.
            Class.forName("java.lang.management.ManagementFactory");
        }
        catch (ClassNotFoundException cfne) {
            available = false;
        }
        setManagementAvailable(available);
    }

    /**
     * Not instantiable.
     */
    private ThreadMXBeanUtil() {
        super();
    }

    private static void setManagementAvailable(boolean value) {
        managementAvailable = value;
    }

    /**
     * Static method for the availability of the thread MXBean.
     *
     * @return boolean is available.
     */
    public static boolean isManagementAvailable() {
        return managementAvailable;
    }
}
