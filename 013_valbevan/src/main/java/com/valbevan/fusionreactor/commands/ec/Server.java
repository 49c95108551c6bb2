/*
 * Holds one monitored server's identity, latest Metrics, history and online flag, and derives a
 * single status string from them. computeStatus passes each metric's status through testMetric,
 * which records the non-OK ones by name and raises the server status via Metrics.isWorse, noting
 * which metric set it. The poll status and activation state then adjust that result. Construction
 * with metrics and setOnlineStatus trigger the computation. setMetrics and setCurrentPollStatus do
 * not, so their values affect status only after computeStatus runs again.
 */
package com.valbevan.fusionreactor.commands.ec;

import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;

import java.util.HashMap;

public class Server {

    final int                id;
    final String             name;
    final String             url;
    private Metrics            metrics;

    private MetricHistoricalValues history;

    boolean          online;
    String           script                   = null;

    /**
     * Starts at CRITICAL, so a server built online without metrics reports CRITICAL until
     * computeStatus runs with a poll status of 0 or 4.
     */
    String           status                   = "CRITICAL";

    /**
     * Name of the metric, or pollStatus, that last raised status; empty while none has.
     */
    String           statusSourceMetric       = "";

    /**
     * Metric name mapped to a MetricStatusHolder for this server's non-OK metrics. It is cleared
     * on each computeStatus run that has metrics.
     */
    HashMap          allWarningOrCriticalMetrics = new HashMap();

    /**
     * Poll status code. checkLastPollStatus leaves status alone for the default 1, treats 0 and 4
     * as OK and treats every other value as CRITICAL.
     */
    private int      lastPollStatus              = 1;

    Server(int id, String name, Metrics metrics, String serverUrl, MetricHistoricalValues mhv,
            boolean online, String script) {
        this.id = id;
        this.name = name;
        this.metrics = metrics;
        this.url = serverUrl;
        this.history = mhv;
        this.online = online;
        this.script = script;
        // An offline server gets OFFLINE and poll status 6 at once; computeStatus keeps OFFLINE
        // because it checks online first.
        if(this.online == false) {
            status = "OFFLINE";
            lastPollStatus = 6;
        }
        if(metrics != null) {
            computeStatus();
        }
        
    }

    /**
     * No metrics or history, so status stays CRITICAL when online and OFFLINE otherwise until
     * computeStatus runs.
     */
    Server(int id, String name, String serverUrl, boolean online, String script) {
        this(id, name, null, serverUrl, null, online, script);
    }

    public boolean isOnline() {
        return this.online;
    }

    public String getUrl() {
        return this.url;
    }

    public String getStatusSourceMetric() {
        return this.statusSourceMetric;
    }

    public String getScript() {
        return this.script;
    }

    /**
     * @return the allWarningOrCriticalMetrics
     */
    public HashMap getAllWarningOrCriticalMetrics() {
        return allWarningOrCriticalMetrics;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    public Metrics getMetrics() {
        return this.metrics;
    }

    public String getStatus() {
        return this.status;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }
    
    public void setMetricHistoricalValues(MetricHistoricalValues mhv)
    {
        this.history = mhv;
    }
    
    public MetricHistoricalValues getMetricHistoricalValues()
    {
        return history;
    }

    void computeStatus() {
        if(online) {
            // Online without metrics: only the poll status can change status, and the warning map
            // keeps its previous entries.
            if(metrics == null) {
                checkLastPollStatus();
                return;
            }

            // Reset before the tests so each run starts from OK and only worse levels raise it.
            status = "OK";

            //Maybe pass this as a parameter as well and then in the ECJSP create one adhoc and reuse it for both
            //the group page and the server page
            allWarningOrCriticalMetrics.clear();
            
            testMetric("RecentRequestMeanRuntimeMillis", metrics.getRecentRequestMeanRuntimeMillisStatus());
            testMetric("MemoryProbe/Free", metrics.getMemoryProbe().getStatus());
            testMetric("CrashProtectionData/RequestQuantity/CrashProtectionCounts", metrics.getRequestQuantityCrashProtectionMetric().getStatusForStatusPeriod());
            testMetric("CrashProtectionData/RuntimeTimeout/CrashProtectionCounts", metrics.getRuntimeTimeoutCrashProtectionMetric().getStatusForStatusPeriod());
            testMetric("CrashProtectionData/LowMemory/CrashProtectionCounts", metrics.getLowMemoryCrashProtectionMetric().getStatusForStatusPeriod());

            testMetric("JDBC/JDBCDriver/JDBCPerformanceAverages", metrics.getJDBCStatusForStatusPeriod());
            testMetric("RecentSlowPages", metrics.getRecentSlowPagesStatus());
            // Runs after the metric tests. So a poll status of 0 or 4 ends with status OK, and any
            // value other than 0, 1 or 4 ends with CRITICAL, whatever the metrics gave; 1 keeps
            // the metric result.
            checkLastPollStatus();
            // Activation counts only for a server whose license does not end in TST and is not
            // activated. Even then it adds a WARNING only once its expiry time is zero or less.
            if(!getMetrics().getLicense().endsWith("TST") && !getMetrics().isActivated()) 
            {
                if(getMetrics().getActivationExpiryTime() <= 0 )
                {
                    allWarningOrCriticalMetrics.put("Activation", new MetricStatusHolder("Activation", "WARNING"));
                    checkServerStatus("Activation", "WARNING");
                }
                
            }
        }
        else {
            // Status becomes OFFLINE while allWarningOrCriticalMetrics and statusSourceMetric keep
            // their last values.
            status = "OFFLINE";
        }
    }

    private void checkLastPollStatus() {
        
        if (this.lastPollStatus == 0 || this.lastPollStatus == 4) {
            status = "OK";
        }
        if (this.lastPollStatus != 1 && this.lastPollStatus != 0 && this.lastPollStatus != 4)
        {
            status = "CRITICAL";
            statusSourceMetric = "pollStatus";
        }
    }

    /**
     * Every call, OK included, goes on to checkServerStatus, so status follows the worst metric
     * seen in the run.
     */
    private void testMetric(String metricName, String metricStatus) {
        if (metricStatus.equals("OK") == false)
        {
            if (allWarningOrCriticalMetrics.containsKey(metricName) == false)
            {
                allWarningOrCriticalMetrics.put(metricName, new MetricStatusHolder(metricName,metricStatus));
            }
            else
            {
                // an earlier server has a warning status and so we have to
                // determine whether we should replace it with
                // a crititcal
                MetricStatusHolder msh = (MetricStatusHolder) allWarningOrCriticalMetrics.get(metricName);
                if(Metrics.isWorse(metricStatus, msh.status))
                    msh.status = metricStatus;
            }
        }
        
        checkServerStatus(metricName, metricStatus);
    }

    private void checkServerStatus(String metricName, String metricStatus) {
        // When Metrics.isWorse reports for this pair, status takes the metric's level and
        // statusSourceMetric records which metric caused it.
        if(Metrics.isWorse(this.status, metricStatus)) {
            this.status = metricStatus;
            this.statusSourceMetric = metricName;
        }
    }

    public int getCurrentPollStatus() {
        return this.lastPollStatus;
    }

    public void setCurrentPollStatus(int status) {
        // Only stores the code; status reflects it after the next computeStatus.
        this.lastPollStatus = status;
    }
    
    public void setOnlineStatus(boolean newstatus)
    {
        // Recomputes at once. Going offline sets OFFLINE, and coming back online re-runs the
        // metric and poll checks on the stored metrics.
        this.online = newstatus;
        this.computeStatus();
    }
}
