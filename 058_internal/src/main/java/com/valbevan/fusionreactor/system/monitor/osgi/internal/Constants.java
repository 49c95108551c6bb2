/*
 * Holds the shared string constants for the system monitor: table-of-contents ids for its
 * navigation pages, metric names for CPU, disk, memory and network, a user-facing message for
 * missing Sigar data, and unit labels. Most values are literals, but a few are built from other
 * constants, and one is chosen when the class initializes. Because that one depends on a method
 * call, it is read at runtime, while the literal constants are inlined into any class that uses
 * them.
 */
package com.valbevan.fusionreactor.system.monitor.osgi.internal;

import com.valbevan.fusionreactor.service.sigar.SigarServiceManager;

public class Constants {
    /**
     * Suffix without the seconds segment; the cumulative CPU names below use SECONDS_TOTAL_SUFFIX
     * instead.
     */
    public static final String TOTAL_SUFFIX = "/total";
    public static final String SECONDS_TOTAL_SUFFIX = "/seconds/total";
    public static final String SETTINGS_CHANGE_EVENT = "sysmon-settingschangeevent";

    /**
     * Used by SystemMonitorComponent both as the section id and as its icon key, and each page
     * link passes it as the section every TOC item belongs to.
     */
    public static final String TOC_SECTION_ID = "sysresource";
    public static final String CPU_TOC_ID = "syscpu";
    public static final String DISK_TOC_ID = "diskio";
    public static final String DISK_USAGE_TOC_ID = "diskUsage";
    public static final String CONSOLE_TOC_ID = "console";
    public static final String PROCESS_TOC_ID = "processes";
    public static final String CORE_TOC_ID = "corecpu";
    public static final String OVERVIEW_TOC_ID = "overview";
    public static final String NET_TOC_ID = "netPage";
    public static final String SETTINGS_TOC_ID = "pluginConfig";
    public static final String MEM_TOC_ID = "mempage";
    public static final String DEVICE_LOG_TOC_ID = "deviceLog";

    // cpu metric names
    public static final String CPU_IDLE = "/com/valbevan/fusionreactor/apm/cpu/idle";
    public static final String CPU_SYSTEM = "/com/valbevan/fusionreactor/apm/cpu/system";
    public static final String CPU_USER = "/com/valbevan/fusionreactor/apm/cpu/user";
    public static final String CPU_NICE = "/com/valbevan/fusionreactor/apm/cpu/nice";
    public static final String CPU_WAIT = "/com/valbevan/fusionreactor/apm/cpu/wait";
    public static final String CPU_IRQ = "/com/valbevan/fusionreactor/apm/cpu/irq";
    public static final String CPU_SOFTIRQ = "/com/valbevan/fusionreactor/apm/cpu/softirq";
    public static final String CPU_STEAL = "/com/valbevan/fusionreactor/apm/cpu/steal";
    /**
     * Ends with a slash, so this is a prefix that per-core names are built on rather than a
     * complete metric name.
     */
    public static final String CPU_CORE_PREFIX = "/com/valbevan/fusionreactor/apm/cpu/core/";

    /**
     * Each cumulative CPU metric name is its base name plus "/seconds/total", e.g. CPU_IDLE gives
     * "/com/valbevan/fusionreactor/apm/cpu/idle/seconds/total".
     */
    public static final String CPU_IDLE_SECONDS_TOTAL = CPU_IDLE + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_SYSTEM_SECONDS_TOTAL = CPU_SYSTEM + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_USER_SECONDS_TOTAL = CPU_USER + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_NICE_SECONDS_TOTAL = CPU_NICE + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_WAIT_SECONDS_TOTAL = CPU_WAIT + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_IRQ_SECONDS_TOTAL = CPU_IRQ + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_SOFTIRQ_SECONDS_TOTAL = CPU_SOFTIRQ + SECONDS_TOTAL_SUFFIX;
    public static final String CPU_STEAL_SECONDS_TOTAL = CPU_STEAL + SECONDS_TOTAL_SUFFIX;

    // processes toc
    public static final String PROCESS_DETAILS = "procDetails";
    public static final String KILL_PROC = "procKill";

    // disk toc
    public static final String DISK_READ = "/com/valbevan/fusionreactor/disk/io/read/";
    public static final String DISK_WRITE = "/com/valbevan/fusionreactor/disk/io/write/";
    public static final String DISK_AVAIL = "/com/valbevan/fusionreactor/disk/io/avail/";
    public static final String DISK_USED = "/com/valbevan/fusionreactor/disk/io/used/";
    public static final String DISK_SIZE = "/com/valbevan/fusionreactor/disk/io/size/";
    public static final String DISK_USAGE = "/com/valbevan/fusionreactor/disk/io/usage/";

    public static final String DEVICE_LOG = "device-log";

    /**
     * These memory names are complete paths with no trailing slash, so they are used as they
     * stand.
     */
    public static final String MEM_USED = "/com/valbevan/fusionreactor/apm/memory/system/used";
    public static final String MEM_ACTUAL_USED = "/com/valbevan/fusionreactor/apm/memory/system/actual/used";
    public static final String MEM_CACHED_USED = "/com/valbevan/fusionreactor/apm/memory/system/cached";
    public static final String MEM_ACTUAL_USED_BYTES = "/com/valbevan/fusionreactor/apm/memory/system/actual/usedbytes";
    public static final String MEM_CACHED_USED_BYTES = "/com/valbevan/fusionreactor/apm/memory/system/cachedbytes";

    /**
     * Network names are slash-terminated prefixes, like the disk names.
     */
    public static final String NET_TRANS = "/com/valbevan/fusionreactor/network/trans/";
    public static final String NET_RECEIVED = "/com/valbevan/fusionreactor/network/received/";
    public static final String NET_SPEED = "/com/valbevan/fusionreactor/network/speed/";

    public static final String SIGAR_DISABLED = "Some data may be missing due to Sigar being disabled.";
    public static final String SIGAR_UNAVAILABLE_PERMISSIONS = "Some data may be missing because some system metrics are inaccessible. This is typically caused by missing user permissions in secured environments.";
    /**
     * Evaluated once, when this class initializes, so a later change to whether Sigar is manually
     * disabled does not change this message. With Sigar manually disabled it equals
     * SIGAR_DISABLED; otherwise it equals the permissions message. Since the initializer calls a
     * method, this field is not a compile-time constant.
     */
    public static final String SIGAR_UNAVAILABLE = SigarServiceManager.sigarManuallyDisabled() ? SIGAR_DISABLED : SIGAR_UNAVAILABLE_PERMISSIONS;

    /**
     * Unit labels; the percentage unit is the symbol itself, not a word.
     */
    public static final String UNIT_SECONDS = "seconds";
    public static final String UNIT_BYTES = "bytes";
    public static final String UNIT_PERCENTAGE = "%";


}
