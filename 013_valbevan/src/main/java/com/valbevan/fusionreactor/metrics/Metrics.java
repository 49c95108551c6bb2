/*
 * Defines the read side of a metrics snapshot as abstract getters for request, JDBC, memory, CPU,
 * crash-protection and notification figures, plus the two serialization forms, and builds a few
 * derived views from those getters alone. Uptime text compares the server start time against the
 * current clock, used memory is total minus free, and the memory and CPU probes repackage the
 * snapshot's own values into probe objects. A static helper ranks status strings so callers can
 * tell whether a status got worse. The version string is the only state held here; every other
 * value comes from the subclass.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.probe.CPUProbe;
import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.notifications.INotification;

import java.util.Map;

import org.w3c.dom.Document;

public abstract class Metrics extends FederatedDataTransferMessage {

    /**
     * Integer type codes, kept apart from the string statuses below.
     */
    public static final int METRICS_LOCAL = 0;
    public static final int METRICS_REMOTE = 1;

    // Metric statuses
    public static final String METRIC_STATUS_OK = "OK";
    public static final String METRIC_STATUS_WARNING = "WARNING";
    public static final String METRIC_STATUS_CRITICAL = "CRITICAL";
    public static final String METRIC_STATUS_OFFLINE = "OFFLINE";

    public abstract INotification[] getNotifications();

    public abstract String getSourceSystemId();

    public abstract boolean hasHistorySerialized();

    public abstract Map getResultCodeCounts();

    public abstract CrashProtectionMetric getRequestQuantityCrashProtectionMetric();

    public abstract CrashProtectionMetric getRuntimeTimeoutCrashProtectionMetric();

    public abstract CrashProtectionMetric getLowMemoryCrashProtectionMetric();

    public abstract long getServerStartTimeMillis();

    public abstract int getCurrentRequestCount();

    public abstract int getCurrentRequestCountScalingValue();

    public abstract long getTotalRequestCount();

    public abstract float getAverageRequestTimeMillis();

    public abstract int getRecentSlowPages();

    public abstract float getRecentRequestMeanRuntimeMillis();

    public abstract long getGenerationTimeMillis();

    public abstract String getServerStartTimeString();

    public abstract int[] getJDBCAveragingAvailablePeriods();

    public abstract String getJDBCThresholds();

    public abstract String[] getJDBCStatuses();

    public abstract float getJDBCScalingValue();

    public abstract String getJDBCStatusForStatusPeriod();

    public abstract int getJDBCAveragingValueForStatusPeriod();

    public abstract int getJDBCAveragingValue(int period) throws MetricNotAvailableException;

    public abstract int getJDBCStatusPeriod();

    /**
     * Get the database load.
     *
     * @return the current JDBC performance load index
     */
    public abstract int getJDBCLoad();

    /**
     * Get the uptime string for the monitored resource
     *
     * @return String representation of the system uptime
     */
    public String getServerUptimeText() {
        // Elapsed time since start. If the start time lies ahead of the clock, this is negative,
        // every unit below comes out zero or negative, and the result is an empty string.
        long t = System.currentTimeMillis() - getServerStartTimeMillis(); // delta in ms

        long day = 86400000L; // 60*60*24*1000
        long hr = 3600000L; // 60*60*1000
        long min = 60000L; // 60*1000
        long sec = 1000L; // 1000

        // Each unit takes the whole count at its size and passes the remainder on: 90061000 ms
        // gives 1 day, then 3661000 gives 1 hour, 61000 gives 1 minute and 1000 gives 1 second.
        // Leftover milliseconds are dropped.
        long d = t / day; // days
        long r = t % day;
        long h = r / hr; // hours
        r = r % hr;
        long m = r / min;
        r = r % min;
        long s = r / sec;
        r = r % (sec * 10L);

        StringBuffer answer = new StringBuffer();

        // A unit that comes out zero is left out entirely, and a unit reads singular only at
        // exactly 1, so 7260000 ms prints as "2 hours, 1 minute".
        if (d > 0) {
            answer.append(d);
            if (d > 1) {
                answer.append(" days");
            } else {
                answer.append(" day");
            }
        }

        if (h > 0) {
            // A separator is written only when a larger unit was already printed, so the text
            // never starts with a comma.
            if (d > 0) {
                answer.append(", ");
            }
            answer.append(h);
            if (h > 1) {
                answer.append(" hours");
            } else {
                answer.append(" hour");
            }
        }

        if (m > 0) {
            if (d > 0 || h > 0) {
                answer.append(", ");
            }
            answer.append(m);
            if (m > 1) {
                answer.append(" minutes");
            } else {
                answer.append(" minute");
            }
        }

        if (s > 0) {
            if (d > 0 || h > 0 || m > 0) {
                answer.append(", ");
            }
            answer.append(s);
            if (s > 1) {
                answer.append(" seconds");
            } else {
                answer.append(" second");
            }
        }

        // With under one second of uptime nothing is appended, and the result is an empty string.
        return answer.toString();
    }

    public abstract long getRecentRequestMeanRuntimeMillisSamples();

    public abstract String getRecentRequestMeanRuntimeMillisStatus();

    public abstract String getRecentRequestMeanRuntimeMillisThresholds();

    public abstract float getRecentRequestMeanRuntimeMillisScalingValue();

    public abstract int getRequestLoad();

    /**
     * Ranks OK below WARNING below CRITICAL and returns true only for a step up that order. Equal
     * statuses, any improvement and anything involving OFFLINE or another string give false. The
     * original must not be null, while current is read only when the original is OK or WARNING.
     */
    public static boolean isWorse(String original, String current) {
        if (original.equals(METRIC_STATUS_OK) && (current.equals(METRIC_STATUS_WARNING) || current.equals(METRIC_STATUS_CRITICAL))) {
            return true;
        } else if (original.equals(METRIC_STATUS_WARNING) && current.equals(METRIC_STATUS_CRITICAL)) {
            return true;
        } else {
            return false;
        }
    }

    public abstract long getPid();

    public abstract String getRecentSlowPagesThresholds();

    public abstract String getRecentSlowPagesStatus();

    public abstract void cacheSerializedFormNow(boolean initialHistory);

    public abstract void cacheSerializedJsonFormNow();

    public abstract Document toSerializedForm();

    public abstract Object toJsonObjectForm();

    public abstract long getQueueSize();

    public abstract long getFreeMemory();

    public abstract String getMemoryStatus();

    public abstract String getMemoryThresholds();

    public long getUsedMemory() {
        // Measured against the total rather than the maximum memory, so it excludes memory the
        // heap has not yet claimed.
        return getTotalMemory() - getFreeMemory();
    }

    public abstract short getUsedMemoryPercentage();

    public abstract long getMaxMemory();

    public abstract long getTotalMemory();

    public abstract long getMemoryCaptureTime();

    public abstract long getCPUTime();

    public abstract long getCaptureTime();

    public abstract float getProcessCPUUsage();

    public abstract float getSystemCPUUsage();

    /**
     * @return the memory figures of this snapshot as a probe
     */
    public MemoryProbe getMemoryProbe() {
        // Arguments follow the order max, free, total, capture time, thresholds and status, the
        // same order in which setMemory in MetricsImpl takes them.
        return new MemoryProbe(getMaxMemory(), getFreeMemory(), getTotalMemory(), getMemoryCaptureTime(), getMemoryThresholds(),
                getMemoryStatus());
    }

    /**
     * @return the CPU figures of this snapshot as a probe; the system CPU time is not kept, so it
     *         reads 0
     */
    public CPUProbe getCPUProbe() {
        // The float usages are narrowed to short by truncation, so 37.9 becomes 37, and a system
        // usage stored as -1 stays -1.
        return new CPUProbe(getCaptureTime(), getCPUTime(), 0L, (short) getProcessCPUUsage(), (short) getSystemCPUUsage()) {
        };
    }

    /**
     * The version is null until set.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    private String version;
}
