/*
 * Builds one snapshot of this server's health as a MetricsImpl: process id, version, web request
 * counts and runtimes, heap use, slow pages, license and activation, crash-protection counters,
 * CPU, JDBC load, queue size and notifications. Most values come from series in the metro service
 * and from live transactions in the transit service, both looked up through OsgiServiceFinder.
 * Metrics with a pair of configured thresholds also get an OK, WARNING or CRITICAL status from
 * generateStatus. When metro is absent, the request, CPU and JDBC values fall back to zeros. A
 * lazily created single factory holds the Sigar handle, which getPid uses to fill
 * FusionReactor.PID.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.TransactionAggregate;
import com.valbevan.apm.metro.api.TransactionSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.metrics.NumericMetric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.guard.api_extra.IFRRequestQueue;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.helpers.OsgiServiceFinder;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.toolkit.memory.HeapCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.hyperic.sigar.Sigar;

public class LocalMetricsFactory extends MetricsFactory {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static private MetricsFactory singleton = null;
    /**
     * Typed as Object and cast to Sigar only inside getPid; it stays null when construction threw.
     */
    private Object sigar = null;

    private LocalMetricsFactory() {
        // Throwable is caught so that a Sigar failure, such as an unavailable native library,
        // leaves sigar null instead of stopping the factory from being created.
        try {
            sigar = new Sigar();
        } catch (Throwable t) {
            sigar = null;
        }
    }

    static public MetricsFactory getInstance() {
        return (singleton == null) ? (singleton = new LocalMetricsFactory()) : singleton;
    }

    /**
     * Delegates with a history value of 1 and no history attached.
     */
    public Metrics generate(boolean cacheSerializedForm) {
        return generateInternal(cacheSerializedForm, 1);
    }

    public MetricPackage generateWithHistory(boolean cacheSerializedForm) {
        // Pairs a fresh snapshot with a newly constructed MetricHistoricalValues.
        return new MetricPackage(generateInternal(cacheSerializedForm, 1), new MetricHistoricalValues());
    }

    public synchronized Metrics generate(boolean preCacheSerializedForm, int immediateHistoryValue) throws NoSuchMethodException, MetricsGenerationException {
        return generateInternal(preCacheSerializedForm, immediateHistoryValue);
    }

    /**
     * Synchronized on the factory, so snapshots are built one at a time even though the public
     * generate overloads lock differently.
     */
    private synchronized Metrics generateInternal(boolean cacheSerializedForm, int historyValueSeconds) {
        MetricsImpl metrics = new MetricsImpl(0);

        metrics.setPid(getPid());
        metrics.setVersion(FusionReactor.getVersionString());

        ITransit transit = OsgiServiceFinder.find(ITransit.class);
        IMetroService metroService = OsgiServiceFinder.find(IMetroService.class);
        IMetro metro = null;

        if (metroService != null) {
            metro = metroService.service();
        }

        metrics.setServerStartTimeMillis(FusionReactor.getStartedAt());

        metrics.setCurrentRequestCountScalingValue(FusionReactor.configuration.getIntValue("metric.running_requests.scaling"));
        if (metro != null) {
            Series series = metro.getSeries("/transit/txntracker/WebRequest/history");
            TransactionAggregate metricSeries = null;

            // The total request count stays 0 when the history series is missing or is not a
            // TransactionSeries.
            if (series != null) {
                if (series instanceof TransactionSeries) {
                    metricSeries = ((TransactionSeries) series).getMetrics();
                }
            }

            metrics.setTotalRequestCount((metricSeries == null) ? 0 : metricSeries.getCountInhibitMetrics());

            series = metro.getSeries("/transit/txntracker/WebRequest/active/activity");

            float avgRuntime;

            if (series == null) {
                avgRuntime = 0;
                metrics.setRecentRequestMeanRuntimeMillisSamples(0L);
            } else {
                // The sample count set here is overwritten further down by the truncated
                // one-minute average.
                AggregatePackage currentAggregate = series.getCurrentAggregate();
                metrics.setRecentRequestMeanRuntimeMillisSamples(currentAggregate.getCount());
                // Averages the activity samples from the last 60000 ms, one minute.
                avgRuntime = getCurrentAverage((NumericSeries) series, 60000);
            }

            // An empty list makes the loop below add nothing when transit is unavailable.
            List<BaseTransaction> query = new ArrayList();

            if (transit != null) {
                query = transit.query("WebRequest", (short) 5);
            }

            long count = 0L;
            double sum = 0;

            // The average request time merges historical totals with the running requests. For
            // example, history count 10 and sum 1000 ms plus two running requests of 200 and 400
            // ms gives 1600 / 12 = 133.3 ms.
            if (metricSeries != null) {
                count = metricSeries.getCount();
                sum = metricSeries.getSum();
            }

            int notQueuedRunnignCount = 0;
            for (BaseTransaction rt : query) {
                // Only transactions that neither inhibit extended metrics nor are still NASCENT
                // are counted, both in the average and in the current request count.
                if (!rt._getInhibitExtendedMetrics()) {
                    if (!rt.getStatus().equals(ETransactionStatus.NASCENT)) {
                        sum += rt.getDuration();
                        ++count;
                        notQueuedRunnignCount++;
                    }
                }
            }

            metrics.setCurrentRequestCount(notQueuedRunnignCount);
            metrics.setAverageRequestTimeMillis((count == 0L) ? 0 : (float) (sum / count));
            metrics.setRecentRequestMeanRuntimeMillisSamples((long) avgRuntime);
            metrics.setRecentRequestMeanRuntimeMillis(avgRuntime);
        } else {
            metrics.setCurrentRequestCount(0);
            metrics.setTotalRequestCount(0L);
            metrics.setAverageRequestTimeMillis(0);
        }

        // Float.parseFloat throws on a value that is not numeric, which would abort the whole
        // snapshot.
        metrics.setRecentRequestMeanRuntimeMillisScalingValue(Float.parseFloat(FusionReactor.configuration.getStringValue("metric.recent_request_mean_runtime_millis.scaling")));

        final int mrtm_ok2w = FusionReactor.configuration.getIntValue("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", 4000);
        final int mrtm_w2c = FusionReactor.configuration.getIntValue("metric.recent_request_mean_runtime_millis.statusthreshold.w2c", 8000);

        // The thresholds are stored as "ok2w,w2c" and split again by generateStatus. With the
        // defaults "4000,8000", a mean of 5000 ms becomes WARNING.
        metrics.setRecentRequestMeanRuntimeMillisThresholds(mrtm_ok2w + "," + mrtm_w2c);
        metrics.setRecentRequestMeanRuntimeMillisStatus( generateStatus(metrics.getRecentRequestMeanRuntimeMillis(), metrics.getRecentRequestMeanRuntimeMillisThresholds()));

        HeapCollector hc = new HeapCollector();

        String status = "OK";
        int mem_ok2w = FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.ok2w", 70);
        int mem_w2c = FusionReactor.configuration.getIntValue("metric.memoryprobe.freemem.statusthreshold.w2c", 90);

        // The second check can override the first. With the defaults 70 and 90, 85% used gives
        // WARNING and 92% gives CRITICAL. Equality counts as crossing a threshold.
        if (hc.getUsedPercentageDisplay() >= mem_ok2w) {
            status = "WARNING";
        }

        if (hc.getUsedPercentageDisplay() >= mem_w2c) {
            status = "CRITICAL";
        }

        // MemoryProbe's free memory is the free part of the allocated heap (used = allocated - free);
        // HeapCollector.getFreeBytes is max - used.
        metrics.setMemory(hc.getMaxBytes(), hc.getAllocatedBytes() - hc.getUsedBytes(), hc.getAllocatedBytes(), System.currentTimeMillis(),mem_ok2w +"," + mem_w2c, status);

        // The configured slow threshold is in seconds and is converted to milliseconds here.
        metrics.setRecentSlowPages(FusionReactor.getNumberOfLongRunningRequests(FusionReactor.configuration.getIntValue("metrics.slow_threshold") * 1000));

        int rsp_ok2w = FusionReactor.configuration.getIntValue("metric.recent_slow_pages.statusthreshold.ok2w");
        int rsp_w2c = FusionReactor.configuration.getIntValue("metric.recent_slow_pages.statusthreshold.w2c");

        metrics.setRecentSlowPagesThresholds(rsp_ok2w + "," + rsp_w2c);
        metrics.setRecentSlowPagesStatus(generateStatus(metrics.getRecentSlowPages(), metrics.getRecentSlowPagesThresholds()));

        // Result codes are not collected here, so an empty map is sent.
        metrics.setResultCodeCounts(new HashMap());


        IODLicenseService odlService = OsgiServiceFinder.find(IODLicenseService.class);
        Properties lp = odlService.getProperties();

        long activationExpiryTime = 0;

        // A missing or non-numeric expiry property throws NumberFormatException, which is
        // swallowed and leaves the expiry time at 0.
        try {
            activationExpiryTime = Long.parseLong(lp.getProperty("lease.expiry.date"));
        } catch (Exception e) {
            // Ignore this...
        }

        // Falls back to "unknown" when the license properties have no name.
        metrics.setLicense(lp.getProperty("license.name", "unknown"));

        metrics.setActivation(odlService.isActivated());
        metrics.setActivationExpiryTime(activationExpiryTime);


        // The crash-protection thresholds come from the IConfiguration service rather than from
        // FusionReactor.configuration.
        IConfiguration config = OsgiServiceFinder.find(IConfiguration.class);
        int cpok2w = config.getIntValue("metric.crashprotection.statusthreshold.ok2w");
        int cpw2c = config.getIntValue("metric.crashprotection.statusthreshold.w2c");

        if (metro == null) {
            // A single zeroed metric object is shared by all three crash-protection slots.
            CrashProtectionMetric metric = new JsonCrashProtectionMetric(0, 0L);
            metrics.setRequestQuantityCrashProtectionMetric(metric);
            metrics.setRuntimeTimeoutCrashProtectionMetric(metric);
            metrics.setLowMemoryCrashProtectionMetric(metric);
        } else {
            // Each protection counter series is handed to JsonCrashProtectionMetric together with
            // the same pair of thresholds.
            Series series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestQuantityProtection/Rejection");
            CrashProtectionMetric metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setRequestQuantityCrashProtectionMetric(metric);

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/RequestTimeoutProtection");
            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setRuntimeTimeoutCrashProtectionMetric(metric);

            series = metro.getSeries("/com/valbevan/fusionreactor/apm/Guard/Counter/MemoryProtection/Rejection");
            metric = new JsonCrashProtectionMetric(series, cpok2w, cpw2c);
            metrics.setLowMemoryCrashProtectionMetric(metric);
        }

        metrics.setSourceSystemId(FusionReactor.configuration.getStringValue("name"));

        if (metro != null) {
            Series cpuInstance = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");

            if (cpuInstance != null) {
                // Only the latest sample is requested, and the CPU values stay zero when there is
                // none.
                List cpuMetrics = cpuInstance.getDiscreteValues(1);

                if (cpuMetrics.size() != 0) {
                    Metric instanceMetric = (Metric) cpuMetrics.get(0);
                    cpuInstance = metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");

                    cpuMetrics = cpuInstance.getDiscreteValues(1);

                    // System CPU is the latest total minus the latest instance value. For example,
                    // total 60 and instance 25 give a system value of 35.
                    float system = (((NumericMetric) metro.getSeries("/com/valbevan/fusionreactor/apm/cpu/all/total").getDiscreteValues(1).get(0)).getValue()).floatValue() - (((NumericMetric) cpuMetrics.get(0)).getValue()).floatValue();

                    // The instance value is parsed from its string form, and its timestamp becomes
                    // the CPU sample time.
                    metrics.setCPU(instanceMetric.getTimestamp(), 0, Float.valueOf(instanceMetric.getValue().toString()), system);
                } else {
                    metrics.setCPU(0, 0, 0, 0);
                }
            } else {
                metrics.setCPU(0, 0, 0, 0);
            }
        } else {
            metrics.setCPU(0, 0, 0, 0);
        }

        int jdbc_ok2w = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.ok2w");
        int jdbc_w2c = FusionReactor.configuration.getIntValue("metric.jdbc.statusthreshold.w2c");

        metrics.setJDBCThresholds(jdbc_ok2w + "," + jdbc_w2c);
        // The JDBC status period is fixed at 0, and the status is "OK" whenever metro exists or
        // "Error" when it does not, whatever the thresholds.
        metrics.setJDBCStatusPeriod(0);
        metrics.setJDBCScalingValue(FusionReactor.configuration.getLongValue("metric.jdbc.scaling"));

        if (metro != null) {
            Series series = metro.getSeries("/transit/txntracker/JDBCRequest/active/activity");

            metrics.setJDBCAveragingAvailablePeriods(new int[]{0});
            metrics.setJDBCStatuses(new String[]{"OK"});
            if (series == null) {
                metrics.setJDBCLoad(0);
                metrics.setJDBCAveragingValues(new int[]{0});
            } else {
                AggregatePackage currentAggregate = series.getCurrentAggregate();
                // The JDBC load is the current aggregate's count, and the single averaging value
                // is its mean truncated to int.
                metrics.setJDBCLoad((int) currentAggregate.getCount());
                metrics.setJDBCAveragingValues(new int[]{(int) currentAggregate.getMean()});
            }
        } else {
            metrics.setJDBCAveragingAvailablePeriods(new int[]{0});
            metrics.setJDBCLoad(0);
            metrics.setJDBCAveragingValues(new int[]{0});
            metrics.setJDBCStatuses(new String[]{"Error"});
        }

        // Defaults to 0 and is replaced by the latest web activity sample when one exists.
        metrics.setRequestLoad(0);

        if (metro != null) {
            Series history = metro.getSeries("/transit/txntracker/WebRequest/active/activity");

            if (history != null) {
                List metricsList = history.getDiscreteValues(1);


                if (metricsList != null && metricsList.size() != 0) {
                    // The sample's value must print as a whole number for Integer.valueOf to parse
                    // it.
                    metrics.setRequestLoad(Integer.valueOf(((Metric)metricsList.get(0)).getValue().toString()));
                }
            }
        }

        IFRRequestQueue queue = OsgiServiceFinder.find(IFRRequestQueue.class);

        // Reports 0 when no request queue service is registered.
        metrics.setQueueSize((queue == null) ? 0 : queue.getSize());

        metrics.setNotifications(NotificationHelper.getNotificationManager().getNotifications());

        // When requested, the serialized form is cached before the snapshot is returned.
        if (cacheSerializedForm) {
            metrics.cacheSerializedFormNow(false);
        }

        return metrics;
    }

    /**
     * Reads the pid once and caches it process-wide in FusionReactor.PID, where -1 means not yet
     * known. If sigar is null or the call fails, -1 is returned and a later call tries again.
     */
    private long getPid() {
        if ((sigar != null) && (FusionReactor.PID == -1L)) {
            try {
                FusionReactor.PID = ((Sigar) sigar).getPid();
            } catch (Throwable failed) {
                // UnsatisfiedLinkError when Sigar has no native library for this platform
                // Ignore this..
            }
        }

        return FusionReactor.PID;
    }

    /**
     * Returns the mean of the values sampled since now minus forLast, truncated to a long. For
     * example, samples 3, 4 and 6 give 13 / 3 = 4.33, returned as 4. With no samples it returns 0
     * rather than dividing by zero.
     */
    private long getCurrentAverage(NumericSeries series, long forLast) {
        List<Metric<? extends Number>> metrics = series.getDiscreteValues(System.currentTimeMillis() - forLast);
        float sum = 0;
        long count = 0l;

        for (Metric<? extends Number> metric : metrics) {
            sum += metric.getValue().floatValue();
            count++;
        }

        if (count == 0) {
            return 0;
        }
        return (long) (sum / count);
    }

    /**
     * Expects thresholds as at least two comma-separated numbers, "ok2w,w2c". A value below the
     * first is OK, below the second is WARNING, and anything else is CRITICAL. For example, 8000
     * against "4000,8000" gives CRITICAL.
     */
    private String generateStatus(float artm, String thresholds) {
        String[] values = thresholds.split(",");

        float normalToWarning = Float.parseFloat(values[0]);
        float warningToCritical = Float.parseFloat(values[1]);

        String returnStatus;
        if (artm < normalToWarning) {
            returnStatus = "OK";
        } else {
            if (artm < warningToCritical) {
                returnStatus = "WARNING";
            } else {
                returnStatus = "CRITICAL";
            }
        }
        return returnStatus;
    }
}
