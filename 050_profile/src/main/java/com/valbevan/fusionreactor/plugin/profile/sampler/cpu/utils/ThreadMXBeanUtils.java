package com.valbevan.fusionreactor.plugin.profile.sampler.cpu.utils;

import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.toolkit.JavaUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Date;

/**
 * Holds the platform thread and runtime MXBeans, fetched once when the class loads.
 */
public class ThreadMXBeanUtils {

    // the jvm thread object
    private static final ThreadMXBean TMX;
    private static final RuntimeMXBean RMX;
    // start of the JVM
    private static final Date JVM_START;

    static {
        TMX = ManagementFactory.getThreadMXBean();
        RMX = ManagementFactory.getRuntimeMXBean();
        // The JVM start is read once, so every report shows the same value.
        JVM_START = new Date(RMX.getStartTime());
    }

    private ThreadMXBeanUtils() {
    }

    /**
     * Checks the runtime is supported
     */
    public static int isSupported() {
        // Check the extension class of java.lang.management supports thread cpu time
        if (!TMX.isCurrentThreadCpuTimeSupported()) {
            // Codes match ErrorFlags. The checks run in order: no CPU-time support, then CPU time
            // disabled, then Java version. Only the first failure is reported.
            return 2;
        } else if (!TMX.isThreadCpuTimeEnabled()) {
            // Check to make sure CPU Time is enabled
            return 3;
        } else if (!JavaUtils.isAtLeastJava6()) {
            // check the version of java
            return 1;
        }
        // everything is ok
        return 0;
    }

    /**
     * Checks the runtime environment for support
     *
     * @return The URL to redirect to or null if checks pass
     */
    public static String errorCheckAndRedirect() {
        int error = isSupported();
        // Any non-zero code sends the user to the jmxError page with that code.
        if (error > 0) {
            // if the check failed, return the URL to redirect to
            return Link.redirectCommand(Link.reactorCommand("jmxError", "&error=" + error));
        }
        // if the checks pass
        return null;
    }

    public static ThreadMXBean get() {
        return TMX;
    }

    public static Date getJvmStart() {
        return JVM_START;
    }

    // a set of error codes
    public interface ErrorFlags {
        int UNSUPPORTED_JAVA_VERSION = 1;
        int UNSUPPORTED_MANAGEMENT_EXTENSION = 2;
        int DISABLED_THREAD_CPU_TIME = 3;
    }
}
