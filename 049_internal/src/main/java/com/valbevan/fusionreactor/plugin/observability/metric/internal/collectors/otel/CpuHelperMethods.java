package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * Suppliers of the CPU figures that the platform's operating system bean offers beyond the standard
 * interface (the {@code com.sun.management} bean of HotSpot and OpenJ9, or the {@code com.ibm.lang}
 * bean of older IBM JVMs). Each supplier is null when the JVM does not have the figure; a supplier
 * gives null when reading the figure fails.
 */
final class CpuHelperMethods {

    private static final OperatingSystemMXBean OS_BEAN = ManagementFactory.getOperatingSystemMXBean();

    private static final Supplier<Long> PROCESS_CPU_TIME;
    private static final Supplier<Double> PROCESS_CPU_UTILIZATION;
    private static final Supplier<Double> SYSTEM_CPU_UTILIZATION;

    static {
        Class<?> beanClass = firstLoadable("com.sun.management.OperatingSystemMXBean",
                "com.ibm.lang.management.OperatingSystemMXBean");
        Method cpuTime = null;
        Method processLoad = null;
        Method systemLoad = null;
        if (beanClass != null && beanClass.isInstance(OS_BEAN)) {
            cpuTime = method(beanClass, "getProcessCpuTime");
            processLoad = method(beanClass, "getProcessCpuLoad");
            systemLoad = method(beanClass, "getSystemCpuLoad");
        }
        final Method cpuTimeMethod = cpuTime;
        final Method processLoadMethod = processLoad;
        final Method systemLoadMethod = systemLoad;
        PROCESS_CPU_TIME = cpuTimeMethod == null ? null : () -> (Long) invoke(cpuTimeMethod);
        PROCESS_CPU_UTILIZATION = processLoadMethod == null ? null : () -> (Double) invoke(processLoadMethod);
        SYSTEM_CPU_UTILIZATION = systemLoadMethod == null ? null : () -> (Double) invoke(systemLoadMethod);
    }

    private CpuHelperMethods() {
    }

    /**
     * @return the CPU time used by the process in nanoseconds (negative when the platform does not
     * report it), or null when the JVM has no such figure
     */
    static Supplier<Long> processCpuTime() {
        return PROCESS_CPU_TIME;
    }

    /**
     * @return the recent CPU load of the process, 0 to 1 (negative when not available), or null when
     * the JVM has no such figure
     */
    static Supplier<Double> processCpuUtilization() {
        return PROCESS_CPU_UTILIZATION;
    }

    /**
     * @return the recent CPU load of the whole system, 0 to 1 (negative when not available), or null
     * when the JVM has no such figure
     */
    static Supplier<Double> systemCpuUtilization() {
        return SYSTEM_CPU_UTILIZATION;
    }

    private static Class<?> firstLoadable(String... classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className, false, CpuHelperMethods.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next
            }
        }
        return null;
    }

    private static Method method(Class<?> beanClass, String name) {
        try {
            Method method = beanClass.getMethod(name);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    private static Object invoke(Method method) {
        try {
            return method.invoke(OS_BEAN);
        } catch (Exception e) {
            return null;
        }
    }
}
