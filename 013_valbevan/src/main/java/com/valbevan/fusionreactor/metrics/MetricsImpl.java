/*
 * Concrete metrics snapshot that holds every figure in a private field, filled through setters and
 * read back through the getters Metrics declares. JDBC figures are kept as parallel arrays, where
 * a period's position in the available-periods array selects its average and its status. The XML
 * and JSON forms are built on demand and cached per instance, while the XML factory and builder
 * are static and shared, and that shared builder also serves as the lock around both serializers.
 * Callers that change fields after a form is cached must re-run the matching cache method to see
 * the change.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.notifications.INotification;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class MetricsImpl extends Metrics {

    /**
     * Generation time is stamped from the clock at construction, and the type is fixed here for
     * the life of the object.
     */
    public MetricsImpl(int type) {
        metricType = type;
        setGenerationTimeMillis(System.currentTimeMillis());
    }

    /**
     * Renders the generation time with Date.toString in the default time zone; an unset source id
     * prints as null.
     */
    public String toString() {
        return "{Metrics: " + sourceSystemId + ", Generated: " + new Date(generationTimeMillis).toString() + "}";
    }

    public INotification[] getNotifications() {
        return notifications;
    }

    public int getJDBCStatusPeriod() {
        return jdbcStatusPeriod;
    }

    /**
     * Finds the index of the status period among the available periods and returns the status at
     * that same index. For periods {1, 5, 15}, status period 5 and statuses {OK, WARNING, OK}, the
     * result is WARNING. It returns null when the period is absent, the statuses are null or
     * empty, or the statuses array is too short for the index. The periods array must be set,
     * because its length is read first.
     */
    public String getJDBCStatusForStatusPeriod() {
        int statusPeriod = getJDBCStatusPeriod();
        for (int i = 0; i < getJDBCAveragingAvailablePeriods().length; i++) {
            if (getJDBCAveragingAvailablePeriods()[i] == statusPeriod && getJDBCStatuses() != null && getJDBCStatuses().length > 0) {
                try {
                    return getJDBCStatuses()[i];
                } catch (ArrayIndexOutOfBoundsException aioobe) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A missing period and unset averages both come out as 0, so 0 alone does not mean an average
     * of zero.
     */
    public int getJDBCAveragingValueForStatusPeriod() {
        try {
            return getJDBCAveragingValue(getJDBCStatusPeriod());
        } catch (MetricNotAvailableException mnae) {
            return 0;
        }
    }

    public String getServerStartTimeString() {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state. It
        // uses the default time zone and locale, so the month abbreviation follows the locale.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MMM-yyyy");
        return sdf.format(new Date(getServerStartTimeMillis()));
    }

    public float getAverageRequestTimeMillis() {
        return averageRequestTimeMillis;
    }

    public long getRecentRequestMeanRuntimeMillisSamples() {
        return recentRequestMeanRuntimeSamples;
    }

    public int getCurrentRequestCount() {
        return currentRequestCount;
    }

    public int getCurrentRequestCountScalingValue() {
        return currentRequestCountScalingValue;
    }

    public long getGenerationTimeMillis() {
        return generationTimeMillis;
    }

    public float getRecentRequestMeanRuntimeMillis() {
        return recentRequestMeanRuntimeMillis;
    }

    public int getRecentSlowPages() {
        return recentSlowPages;
    }

    public Map getResultCodeCounts() {
        return resultCodeCounts;
    }

    public long getServerStartTimeMillis() {
        return serverStartTimeMillis;
    }

    public String getSourceSystemId() {
        return sourceSystemId;
    }

    public long getTotalRequestCount() {
        return totalRequestCount;
    }

    public int getMetricType() {
        return metricType;
    }

    public String getLicense() {
        return license;
    }

    public CrashProtectionMetric getLowMemoryCrashProtectionMetric() {
        return lowMemoryCrashProtectionMetric;
    }

    public CrashProtectionMetric getRequestQuantityCrashProtectionMetric() {
        return requestQuantityCrashProtectionMetric;
    }

    public CrashProtectionMetric getRuntimeTimeoutCrashProtectionMetric() {
        return runtimeTimeoutCrashProtectionMetric;
    }

    public int[] getJDBCAveragingAvailablePeriods() {
        return jdbcAveragingAvailablePeriods;
    }

    /**
     * Linear search over the periods; the first matching position indexes into the averages. With
     * periods {1, 5, 15} and averages {20, 35, 40}, period 15 gives 40 and period 10 throws. The
     * periods must be set, and the averages array must reach the position found.
     */
    public int getJDBCAveragingValue(int period) throws MetricNotAvailableException {
        for (int i = 0; i < jdbcAveragingAvailablePeriods.length; i++) {
            if (jdbcAveragingAvailablePeriods[i] == period) {
                // Averages may not be set even when the periods are
                if (jdbcAverages == null) {
                    return 0;
                }
                return jdbcAverages[i];
            }
        }
        throw new MetricNotAvailableException("JDBC Performance Average not available for period " + period);
    }

    public float getRecentRequestMeanRuntimeMillisScalingValue() {
        return recentRequestMeanRuntimeScalingValue;
    }

    public String getRecentRequestMeanRuntimeMillisStatus() {
        return recentRequestMeanRuntimeStatus;
    }

    public String getRecentRequestMeanRuntimeMillisThresholds() {
        return recentRequestMeanRuntimeThresholds;
    }

    public String[] getJDBCStatuses() {
        return jdbcStatuses;
    }

    public String getJDBCThresholds() {
        return jdbcThresholds;
    }

    public float getJDBCScalingValue() {
        return jdbcScalingValue;
    }

    public String getRecentSlowPagesThresholds() {
        return recentSlowPagesThresholds;
    }

    public String getRecentSlowPagesStatus() {
        return recentSlowPagesStatus;
    }

    /**
     * Each call rebuilds and replaces the cached document, even when one exists. Holding the
     * shared builder's lock keeps this and the JSON path in this class from running at the same
     * time. A configuration failure is swallowed, which leaves the previous document, or null on a
     * first call.
     */
    public void cacheSerializedFormNow(boolean initialHistory) {
        try {
            if (dbf == null) {
                dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(false);
                db = dbf.newDocumentBuilder();
            }
            synchronized (db) {
                document = MetricsSerializer.serializeAsDocument(this, db, initialHistory);
            }
        } catch (ParserConfigurationException pce) {

        }
    }

    public void cacheSerializedJsonFormNow() {
        // Locks the shared static builder, creating it first if no serialization has run yet.
        try {
            initBuilder();
        } catch (ParserConfigurationException pce) {

        }
        synchronized (db) {
            jsonDocument = MetricsJsonSerializer.serializeToJson(this);
        }
    }

    /**
     * Returns the cached document if there is one. The first call builds it without initial
     * history, and later setter changes do not show until cacheSerializedFormNow runs again.
     */
    public Document toSerializedForm() {
        if (document != null) {
            return document;
        }
        cacheSerializedFormNow(false);
        return document;
    }

    /**
     * Same caching as toSerializedForm: the form is built on the first call and then returned as
     * is.
     */
    public Object toJsonObjectForm() {
        if (jsonDocument != null) {
            return jsonDocument;
        }
        cacheSerializedJsonFormNow();
        return jsonDocument;
    }

    public Document toCloneSerializedForm() {
        try {
            // A separate builder avoids holding the shared lock, and the result always includes
            // history and is not cached. It creates dbf first if it does not exist yet.
            // Returns null if configuration fails.
            initBuilder();
            DocumentBuilder db2 = dbf.newDocumentBuilder();
            return MetricsSerializer.serializeAsDocument(this, db2, true);
        } catch (ParserConfigurationException pce) {

        }
        return null;
    }

    /**
     * Creates the static factory and builder together, once, with namespace awareness off; every
     * instance reuses them afterwards. cacheSerializedFormNow repeats the same setup inline.
     */
    private static void initBuilder() throws ParserConfigurationException {
        if (dbf == null) {
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(false);
            db = dbf.newDocumentBuilder();
        }
    }

    public boolean hasHistorySerialized() {
        return historySerialized;
    }

    public long getPid() {
        return pid;
    }

    public long getActivationExpiryTime() {
        return activationExpiry;
    }

    public boolean isActivated() {
        return activated;
    }

    public int getJDBCLoad() {
        return jdbcLoad;
    }

    public int getRequestLoad() {
        return requestLoad;
    }

    public long getQueueSize() {
        return queuedRequests;
    }

    public long getFreeMemory() {
        return memFree;
    }

    public String getMemoryStatus() {
        return memStatus;
    }

    public String getMemoryThresholds() {
        return memThresholds;
    }

    /**
     * Max 1000, total 800 and free 200 give 600 used, which is 60 percent. The cast cuts the
     * fraction toward zero, so 59.9 becomes 59.
     */
    public short getUsedMemoryPercentage() {
        long maxMem = getMaxMemory();
        // used percentage = used (total - free) as a percentage of max
        double usedPer = ((double) getUsedMemory() / (double) maxMem) * 100;
        return (short) usedPer;
    }

    public long getMaxMemory() {
        return memMax;
    }

    public long getTotalMemory() {
        return memTotal;
    }

    public long getMemoryCaptureTime() {
        return memTime;
    }

    public long getCPUTime() {
        return cpuTime;
    }

    public long getCaptureTime() {
        return cpuCaptureTime;
    }

    public float getProcessCPUUsage() {
        return cpuUsage;
    }

    public float getSystemCPUUsage() {
        return cpuSysUsage;
    }

    protected void setNotifications(INotification[] notifications) {
        this.notifications = notifications;
    }

    protected void setLowMemoryCrashProtectionMetric(CrashProtectionMetric lowMemoryCrashProtectionMetric) {
        this.lowMemoryCrashProtectionMetric = lowMemoryCrashProtectionMetric;
    }

    protected void setRequestQuantityCrashProtectionMetric(CrashProtectionMetric requestQuantityCrashProtectionMetric) {
        this.requestQuantityCrashProtectionMetric = requestQuantityCrashProtectionMetric;
    }

    protected void setRuntimeTimeoutCrashProtectionMetric(CrashProtectionMetric runtimeTimeoutCrashProtectionMetric) {
        this.runtimeTimeoutCrashProtectionMetric = runtimeTimeoutCrashProtectionMetric;
    }

    protected void setAverageRequestTimeMillis(float averageRequestTimeMillis) {
        this.averageRequestTimeMillis = averageRequestTimeMillis;
    }

    protected void setCurrentRequestCount(int currentRequestCount) {
        this.currentRequestCount = currentRequestCount;
    }

    protected void setCurrentRequestCountScalingValue(int scalingValue) {
        this.currentRequestCountScalingValue = scalingValue;
    }

    protected void setGenerationTimeMillis(long generationTimeMillis) {
        this.generationTimeMillis = generationTimeMillis;
    }

    protected void setRecentRequestMeanRuntimeMillis(float meanRequestRuntime) {
        this.recentRequestMeanRuntimeMillis = meanRequestRuntime;
    }

    /**
     * Takes the same order as the MemoryProbe that getMemoryProbe builds, so the values pass
     * through in place.
     */
    protected void setMemory(long max, long free, long total, long time, String thresholds, String status) {
        memMax = max;
        memFree = free;
        memTotal = total;
        memTime = time;
        memThresholds = thresholds;
        memStatus = status;
    }

    protected void setRecentSlowPages(int recentSlowPages) {
        this.recentSlowPages = recentSlowPages;
    }

    protected void setResultCodeCounts(Map resultCodeCounts) {
        this.resultCodeCounts = resultCodeCounts;
    }

    protected void setServerStartTimeMillis(long serverStartTimeMillis) {
        this.serverStartTimeMillis = serverStartTimeMillis;
    }

    protected void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }

    protected void setTotalRequestCount(long totalRequestCount) {
        this.totalRequestCount = totalRequestCount;
    }

    protected void setLicense(String license) {
        this.license = license;
    }

    /**
     * Without a system figure, the system CPU usage is stored as -1, and getCPUProbe passes it on
     * as -1.
     */
    protected void setCPU(long cpuTime, long captureTime, float usage) {
        setCPU(cpuTime, captureTime, usage, -1f);
    }

    protected void setCPU(long cpuTime, long captureTime, float usage, float sysUsage) {
        // The first argument is stored as the CPU time and the second as the capture time, so
        // callers must pass them in that order.
        this.cpuTime = cpuTime;
        this.cpuCaptureTime = captureTime;
        this.cpuUsage = usage;
        this.cpuSysUsage = sysUsage;
    }

    /**
     * Periods, averages and statuses are parallel arrays matched by position, so they must be set
     * in the same order. A period missing here makes both JDBC lookups fail to find it.
     */
    protected void setJDBCAveragingAvailablePeriods(int[] JDBCAveragingAvailablePeriods) {
        this.jdbcAveragingAvailablePeriods = JDBCAveragingAvailablePeriods;
    }

    protected void setJDBCAveragingValues(int[] JDBCAveragingValues) {
        this.jdbcAverages = JDBCAveragingValues;
    }

    /**
     * Public, unlike most setters here, so any caller can replace the statuses after the snapshot
     * is built.
     */
    public void setJDBCStatuses(String[] jdbcStatuses) {
        this.jdbcStatuses = jdbcStatuses;
    }

    protected void setJDBCThresholds(String jdbcThresholds) {
        this.jdbcThresholds = jdbcThresholds;
    }

    protected void setJDBCScalingValue(float jdbcScalingValue) {
        this.jdbcScalingValue = jdbcScalingValue;
    }

    /**
     * Must name one of the available periods; otherwise the status lookup gives null and the
     * averaging lookup gives 0.
     */
    protected void setJDBCStatusPeriod(int jdbcStatusPeriod) {
        this.jdbcStatusPeriod = jdbcStatusPeriod;
    }

    protected void setRecentRequestMeanRuntimeMillisSamples(long recentRequestMeanRuntimeSamples) {
        this.recentRequestMeanRuntimeSamples = recentRequestMeanRuntimeSamples;
    }

    protected void setRecentRequestMeanRuntimeMillisScalingValue(float recentRequestMeanRuntimeScalingValue) {
        this.recentRequestMeanRuntimeScalingValue = recentRequestMeanRuntimeScalingValue;
    }

    public void setRecentRequestMeanRuntimeMillisStatus(String recentRequestMeanRuntimeStatus) {
        this.recentRequestMeanRuntimeStatus = recentRequestMeanRuntimeStatus;
    }

    protected void setRecentRequestMeanRuntimeMillisThresholds(String recentRequestMeanRuntimeThresholds) {
        this.recentRequestMeanRuntimeThresholds = recentRequestMeanRuntimeThresholds;
    }

    protected void setRecentSlowPagesStatus(String recentSlowPagesStatus) {
        this.recentSlowPagesStatus = recentSlowPagesStatus;
    }

    protected void setRecentSlowPagesThresholds(String recentSlowPagesThresholds) {
        this.recentSlowPagesThresholds = recentSlowPagesThresholds;
    }

    public void setHasHistorySerialized(boolean historySerialized) {
        this.historySerialized = historySerialized;
    }

    protected void setPid(long pid) {
        this.pid = pid;
    }

    protected void setActivation(boolean code) {
        activated = code;
    }

    protected void setActivationExpiryTime(long ms) {
        activationExpiry = ms;
    }

    protected void setJDBCLoad(int load) {
        jdbcLoad = load;
    }

    protected void setRequestLoad(int load) {
        requestLoad = load;
    }

    protected void setQueueSize(long size) {
        queuedRequests = size;
    }

    private float averageRequestTimeMillis;
    private long  recentRequestMeanRuntimeSamples;
    private String recentRequestMeanRuntimeStatus;
    private String recentRequestMeanRuntimeThresholds;
    private float recentRequestMeanRuntimeScalingValue;
    private CrashProtectionMetric lowMemoryCrashProtectionMetric;
    private CrashProtectionMetric requestQuantityCrashProtectionMetric;
    private CrashProtectionMetric runtimeTimeoutCrashProtectionMetric;
    private int currentRequestCount;
    private int currentRequestCountScalingValue;
    private long generationTimeMillis;
    private float recentRequestMeanRuntimeMillis;
    private int recentSlowPages;
    private String recentSlowPagesThresholds;
    private String recentSlowPagesStatus;
    private Map resultCodeCounts;
    private long serverStartTimeMillis;
    private String sourceSystemId;
    private long totalRequestCount;
    private String license;
    /**
     * Set once from the constructor argument.
     */
    private final int metricType;
    private int[] jdbcAveragingAvailablePeriods;
    private int[] jdbcAverages;
    private String jdbcThresholds;
    private String[] jdbcStatuses;
    private float jdbcScalingValue;
    private int jdbcStatusPeriod;
    /**
     * -1 until setJDBCLoad runs, as are the request load, queue size, pid and activation expiry
     * below, which separates an unset value from a real 0.
     */
    private int jdbcLoad = -1;

    /**
     * Shared by all instances and set up lazily on first serialization.
     */
    public static DocumentBuilderFactory dbf = null;
    /**
     * Also the monitor that both cache methods lock on, so XML and JSON serialization through them
     * never overlap across instances.
     */
    public static DocumentBuilder db = null;
    /**
     * Cached XML form; null until the first serialization succeeds.
     */
    private Document document = null;
    /**
     * Stays true unless setActivation changes it.
     */
    private boolean activated = true;
    private long activationExpiry = -1L;
    private boolean historySerialized = false;
    private long pid = -1;
    private int requestLoad = -1;
    private long queuedRequests = -1;

    private INotification[] notifications;

    /**
     * Cached JSON form; null until cacheSerializedJsonFormNow first fills it.
     */
    private Object jsonDocument;
    private long memMax;
    private long memFree;
    private long memTotal;
    private long memTime;
    private String memThresholds;
    private String memStatus;
    private float cpuUsage;
    /**
     * Stays 0 if setCPU never runs, and becomes -1 after the three-argument form.
     */
    private float cpuSysUsage;

    private long cpuTime;
    private long cpuCaptureTime;
}
