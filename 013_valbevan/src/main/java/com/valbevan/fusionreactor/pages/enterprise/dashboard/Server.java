package com.valbevan.fusionreactor.pages.enterprise.dashboard;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedData;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.federated.FederatedDataWorker;
import com.valbevan.fusionreactor.federated.IServer;
import com.valbevan.fusionreactor.metrics.MetricHistoricalValues;
import com.valbevan.fusionreactor.metrics.Metrics;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDConstants;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDHelper;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A server monitored by the Enterprise Dashboard, as stored in the configuration entry "remoting.server.N"
 * ("id,name,url,online,password", with the optional ".fruid" and ".script" entries), together with, when built with
 * init, the latest heartbeat (metrics and their history) the federated data manager fetched from it and the state
 * derived from that: the status ("OK", "WARNING", "CRITICAL" or "OFFLINE"), the metric that caused it and the
 * alerting metrics (see {@link EDHelper#calculateAlerts(Server)}).
 */
public class Server implements IServer {

    private final int count;
    private final int id;
    private final String fruid;
    private final String name;
    private final String url;
    private boolean online;
    private final String password;
    private final String script;
    private final List<Integer> groups;

    private Metrics metrics;
    private MetricHistoricalValues history;
    private long createdAt;
    private int pollStatus = FederatedDataManager.STATUS_NOT_POLLED;

    private String status = Metrics.METRIC_STATUS_CRITICAL;
    private String statusSourceMetric = EDConstants.STATUS_SOURCE_DEFAULT;
    private Map<String, String> alertingMetrics = new HashMap<String, String>();

    /**
     * @param count    the position N of the server's configuration entry
     * @param id       the server's id
     * @param fruid    the unique id of the instance, or ""
     * @param name     the server's name
     * @param url      the base URL of the instance's web interface
     * @param online   whether the server is monitored
     * @param password the password as stored
     * @param script   the script run on state changes, or ""
     * @param groups   the ids of the groups the server is in
     * @param init     whether to take the latest heartbeat and poll status from the federated data manager
     */
    public Server(int count, int id, String fruid, String name, String url, boolean online, String password, String script,
                  List<Integer> groups, boolean init) {
        this.count = count;
        this.id = id;
        this.fruid = fruid == null ? "" : fruid;
        this.name = name;
        this.url = url;
        this.online = online;
        this.password = password;
        this.script = script == null ? "" : script;
        this.groups = groups == null ? new ArrayList<Integer>() : groups;
        if (!online) {
            status = Metrics.METRIC_STATUS_OFFLINE;
        }
        if (init) {
            loadLatestData();
        }
    }

    /**
     * A server that is not in any group, without heartbeat.
     */
    public Server(int count, int id, String name, String url, String password, String script, boolean online) {
        this(count, id, "", name, url, online, password, script, null, false);
    }

    private void loadLatestData() {
        FederatedDataManager manager = FusionReactor.federatedDataManager;
        if (manager == null) {
            return;
        }
        FederatedDataWorker worker = manager.getWorker(id);
        pollStatus = EDHelper.getStatus(worker, id);
        FederatedData data = manager.getLatestFederatedData(id);
        if (data != null) {
            metrics = data.getMetrics();
            history = data.getMetricHistoricalValues();
            createdAt = data.getTime();
        }
    }

    public int getCount() {
        return count;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPassword() {
        return password;
    }

    public String getScript() {
        return script;
    }

    public String getFruid() {
        return fruid;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnlineStatus(boolean online) {
        this.online = online;
        if (!online) {
            status = Metrics.METRIC_STATUS_OFFLINE;
        }
    }

    public String saveString() {
        return id + "," + name + "," + url + "," + online + "," + password;
    }

    /**
     * @return the ids of the groups the server is in
     */
    public List<Integer> getGroups() {
        return groups;
    }

    /**
     * @return the latest metrics of the server, or null when none were fetched
     */
    public Metrics getMetrics() {
        return metrics;
    }

    /**
     * @return the history of the latest metrics, or null when none were fetched
     */
    public MetricHistoricalValues getMetricHistoricalValues() {
        return history;
    }

    /**
     * @return whether the server runs a version before 5
     */
    public boolean isPre5Version() {
        String version = metrics == null ? null : metrics.getVersion();
        if (version == null || version.length() == 0) {
            return false;
        }
        int end = 0;
        while (end < version.length() && Character.isDigit(version.charAt(end))) {
            end++;
        }
        return end > 0 && Integer.parseInt(version.substring(0, end)) < 5;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the metric the status comes from
     */
    public String getStatusSourceMetric() {
        return statusSourceMetric;
    }

    /**
     * Forgets the alerting metrics and the source of the status.
     */
    public void clearAlerting() {
        alertingMetrics = new HashMap<String, String>();
        statusSourceMetric = EDConstants.STATUS_SOURCE_DEFAULT;
    }

    /**
     * Makes the given metric status the server's status if it is worse.
     */
    public void checkServerStatus(String metricName, String metricStatus) {
        if (Metrics.isWorse(status, metricStatus)) {
            status = metricStatus;
            statusSourceMetric = metricName;
        }
    }

    /**
     * Weighs the latest poll status: a fetch that succeeded or waits for its next turn makes the server OK, being
     * connected leaves the status to the metrics, anything else makes it CRITICAL.
     */
    public void checkLastPollStatus() {
        if (pollStatus == FederatedDataManager.STATUS_OK || pollStatus == FederatedDataManager.STATUS_WAITING) {
            status = Metrics.METRIC_STATUS_OK;
        } else if (pollStatus != FederatedDataManager.STATUS_CONNECTED) {
            status = Metrics.METRIC_STATUS_CRITICAL;
            statusSourceMetric = EDConstants.STATUS_SOURCE_DEFAULT;
        }
    }

    public void setAlertingMetrics(Map<String, String> alertingMetrics) {
        this.alertingMetrics = alertingMetrics;
    }

    /**
     * @return the metrics whose status is not OK, by name, with their status
     */
    public Map<String, String> getAlerts() {
        return alertingMetrics;
    }

    /**
     * @return the notifications of the server's latest metrics
     */
    public List<INotification> getNotifications() {
        if (metrics == null || metrics.getNotifications() == null) {
            return new ArrayList<INotification>();
        }
        return new ArrayList<INotification>(Arrays.asList(metrics.getNotifications()));
    }

    public int getNotificationCount() {
        return getNotifications().size();
    }

    public int getUnreadNotifications() {
        int unread = 0;
        for (INotification notification : getNotifications()) {
            if (!notification.isSeen()) {
                unread++;
            }
        }
        return unread;
    }

    public long getSlowPages() {
        return metrics == null ? 0 : metrics.getRecentSlowPages();
    }

    /**
     * @return the number of requests running
     */
    public long getReqCount() {
        return metrics == null ? 0 : metrics.getCurrentRequestCount();
    }

    /**
     * @return the mean run time of the recent requests, in milliseconds
     */
    public float getReqTime() {
        return metrics == null ? 0 : metrics.getRecentRequestMeanRuntimeMillis();
    }

    /**
     * @return the mean run time of all requests, in milliseconds
     */
    public float getTotalRequestTime() {
        return metrics == null ? 0 : metrics.getAverageRequestTimeMillis();
    }

    /**
     * @return the mean JDBC time over the status period, in milliseconds
     */
    public float getDBTime() {
        return metrics == null ? 0 : metrics.getJDBCAveragingValueForStatusPeriod();
    }

    /**
     * @return the used memory, in bytes
     */
    public long getUsedMemory() {
        return metrics == null ? 0 : metrics.getUsedMemory();
    }

    /**
     * @return the maximum memory, in bytes
     */
    public long getMaxMemory() {
        return metrics == null ? 0 : metrics.getMaxMemory();
    }

    /**
     * @return the server as the dashboard shows it: its settings, state, alerts, graphs, gauges and metrics
     */
    public Object getSerializedObject() {
        EDHelper.calculateAlerts(this);

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(EDConstants.ID_KEY, id);
        map.put(EDConstants.NAME_KEY, name);
        map.put(EDConstants.URL_KEY, url);
        map.put(EDConstants.ONLINE_KEY, online);
        map.put(EDConstants.SCRIPT_KEY, script);
        map.put(EDConstants.FRUID_KEY, fruid);
        map.put(EDConstants.MEMBERS_KEY, SerializeJson.serialize(groups));
        map.put(EDConstants.POLL_STATUS_STRING_KEY, FederatedDataManager.decodeWorkerStatus(pollStatus));
        map.put(EDConstants.STATUS_KEY, status);
        map.put(EDConstants.STATUS_SOURCE_METRIC_KEY, statusSourceMetric);
        map.put(EDConstants.ALERTING_STATUS_KEY, SerializeJson.serialize(alertingMetrics));
        map.put(EDConstants.NOTIFICATIONS_KEY, String.valueOf(getNotificationCount()));
        map.put(EDConstants.UNREAD_KEY, String.valueOf(getUnreadNotifications()));

        if (metrics != null) {
            map.put(EDConstants.PID_KEY, metrics.getPid());
            map.put(EDConstants.ACTIVATED_KEY, metrics.isActivated());
            map.put(EDConstants.LICENCE_KEY, metrics.getLicense());
            map.put(EDConstants.CREATED_AT_KEY, createdAt);
            map.put(EDConstants.SERVER_UP_TIME, metrics.getServerUptimeText());

            Map<String, String> crashProtection = new HashMap<String, String>();
            crashProtection.put(EDConstants.REQUEST_QUALITY_KEY, metrics.getRequestQuantityCrashProtectionMetric().getStatusForStatusPeriod());
            crashProtection.put(EDConstants.RUNTIME_TIMEOUT_KEY, metrics.getRuntimeTimeoutCrashProtectionMetric().getStatusForStatusPeriod());
            crashProtection.put(EDConstants.LOW_MEMORY_KEY, metrics.getLowMemoryCrashProtectionMetric().getStatusForStatusPeriod());
            map.put(EDConstants.CRASH_PROTECTION_KEY, SerializeJson.serialize(crashProtection));

            long maxMemory = getMaxMemory() / (EDConstants.MEMORY_DENOMINATOR * EDConstants.MEMORY_DENOMINATOR);
            long usedMemory = getUsedMemory() / (EDConstants.MEMORY_DENOMINATOR * EDConstants.MEMORY_DENOMINATOR);

            Map<String, String> serializedMetrics = new HashMap<String, String>();
            serializedMetrics.put(EDConstants.RECENT_SLOW_PAGES, String.valueOf(getSlowPages()));
            serializedMetrics.put(EDConstants.REQ_COUNT, String.valueOf(getReqCount()));
            serializedMetrics.put(EDConstants.AVG_REQ_TIME, String.valueOf((long) getReqTime()));
            serializedMetrics.put(EDConstants.AVG_TOTAL_REQ_TIME, String.valueOf((long) getTotalRequestTime()));
            serializedMetrics.put(EDConstants.AVG_DB_TIME, String.valueOf((long) getDBTime()));
            serializedMetrics.put(EDConstants.AVG_MAX_MEMORY, String.valueOf(maxMemory));
            serializedMetrics.put(EDConstants.AVG_USED_MEMORY, String.valueOf(usedMemory));
            map.put(EDConstants.SERIALIZED_METRICS_KEY, SerializeJson.serialize(serializedMetrics));

            Map<String, String> gaugeValues = new HashMap<String, String>();
            gaugeValues.put(EDConstants.MEMORY_KEY, String.valueOf(gauge(usedMemory, maxMemory)));
            if (history != null) {
                Map<String, Object> graphs = history.getAsMapForED(metrics, isPre5Version());
                Map requestGraph = (Map) graphs.get(MetricHistoricalValues.REQ_COUNT);
                double requestMax = requestGraph == null ? 0 : EDHelper.getMaxValue((String) requestGraph.get(EDConstants.SERIES_ONE));
                gaugeValues.put(EDConstants.REQUEST_KEY, String.valueOf(gauge(getReqCount(), requestMax)));
                Map<String, Object> graphValues = new HashMap<String, Object>();
                for (Map.Entry<String, Object> graph : graphs.entrySet()) {
                    graphValues.put(graph.getKey(), SerializeJson.serialize(graph.getValue()));
                }
                map.put(EDConstants.GRAPH_VALUES_KEY, SerializeJson.serialize(graphValues));
            }
            map.put(EDConstants.GAUGE_VALUES_KEY, SerializeJson.serialize(gaugeValues));
        }

        return SerializeJson.serialize(map);
    }

    /**
     * @return the share of value in max as an angle of the dashboard's gauges, 0 to {@link EDConstants#ANGLE_MAX}
     */
    private static int gauge(double value, double max) {
        if (max <= 0) {
            return 0;
        }
        return (int) Math.min(EDConstants.ANGLE_MAX, (value / max) * EDConstants.ANGLE_MAX);
    }
}
