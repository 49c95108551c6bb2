package com.valbevan.fusionreactor.core;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Checks once, at class load, whether java.lang.management exists, so that on a JVM without it the
 * setters do nothing instead of failing.
 */
public class ThreadMXBeanUtil {

    private static boolean managementAvailable;
    static {
        boolean available = true;
        try {
            Class.forName( "java.lang.management.ManagementFactory" );
        } catch(ClassNotFoundException cfne) {
            available = false;
        }
        setManagementAvailable( available );
    }

    /**
     * Set the thread cpu  timing to the specified state.
     *
     * @param enable flag, if false, timing will be disabled else it will be enabled.
     */
    public static void setThreadCpuTimeEnabled(boolean enable) {
        // Silently does nothing when the JVM does not support thread CPU timing.
        if( isManagementAvailable() == false) {
            return;
        }

        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        if (threadMXBean.isThreadCpuTimeSupported()) {
            threadMXBean.setThreadCpuTimeEnabled(enable);
        }
    }

    /**
     * Set the thread contention monitoring to the specified state.
     *
     * @param enable flag, if false, monitoring will be disabled else it will be enabled.
     */
    public static void setThreadContentionMonitoringEnabled(boolean enable) {
        if( isManagementAvailable() == false) {
            return;
        }

        final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        if (threadMXBean.isThreadContentionMonitoringSupported()) {
            threadMXBean.setThreadContentionMonitoringEnabled(enable);
        }
    }

    private static void setManagementAvailable(boolean managementAvailable) {
        ThreadMXBeanUtil.managementAvailable = managementAvailable;
    }

    public static boolean isManagementAvailable() {
        return managementAvailable;
    }
}
