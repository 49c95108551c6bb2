/*
 * Converts a MetricsImpl snapshot to JSON text and rebuilds a Metrics object from that text. On
 * the write side, serializeToJson puts identity and timing values, mostly as strings, into a
 * top-level map. It nests a "metrics" node built by the generate helpers, and each helper fills
 * its own map and serializes it before it is nested. On the read side, deserialize parses the text
 * and walks the same keys with matching process helpers. Numeric strings are parsed with the boxed
 * valueOf methods and the results go into a fresh MetricsImpl through its setters. The two sides
 * share only the key names, so renaming a key on one side without the other breaks the round trip.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.BoxedInt;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

/**
 * Class used to create a JSON serialization of the metrics
 */
public class MetricsJsonSerializer {

    /**
     * Builds the whole document in one pass: the top-level fields are read from the metrics at
     * call time, and each nested node is produced by its generate helper, so the result is one
     * consistent walk over the object as it stood during this call.
     */
    public static Object serializeToJson(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        // "createdAt" and "generated" come from two separate clock reads, so they can differ by a
        // millisecond or more; deserialize reads only "generated".
        jsonMap.put("createdAt", String.valueOf(System.currentTimeMillis()));
        jsonMap.put("pid", String.valueOf(metrics.getPid()));
        jsonMap.put("createdByRevision", FusionReactor.getVersionString());
        // String.valueOf turns a null configuration value into the text "null"; deserialize never
        // reads "fruid".
        jsonMap.put("fruid", String.valueOf(FusionReactor.configuration.getStringValue("fruid")));

        String licenseData = metrics.getLicense();
        // License is stored as returned, without String.valueOf, so a null license stays null
        // here, unlike the other top-level values.
        jsonMap.put("license", licenseData);

        jsonMap.put("generated", String.valueOf(System.currentTimeMillis()));
        // The source system id written here becomes the display name of every notification that
        // deserialize rebuilds.
        jsonMap.put("name", String.valueOf(metrics.getSourceSystemId()));
        jsonMap.put("startTime", String.valueOf(metrics.getServerStartTimeMillis()));
        jsonMap.put("activated", Boolean.toString(metrics.isActivated()));
        jsonMap.put("activationExpiryTime", String.valueOf(metrics.getActivationExpiryTime()));

        // deserialize reads this node back as a Map and hands it to processMetrics, so it must
        // parse as a JSON object.
        jsonMap.put("metrics", generateMetricsNode(metrics));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Groups the per-area nodes under fixed keys that processMetrics looks up one by one; only
     * queueSize is a plain string at this level.
     */
    private static Object generateMetricsNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("notifications", generateNotifications(metrics));
        jsonMap.put("jdbc", generateJdbcNode(metrics));
        jsonMap.put("requests", generateRequestNode(metrics));
        jsonMap.put("slow", generateSlowNode(metrics));
        jsonMap.put("cpu", generateCpuNode(metrics));
        jsonMap.put("memory", generateMemoryNode(metrics));
        // processMetrics parses this with Long.valueOf, so it must stay a plain integer string.
        jsonMap.put("queueSize", String.valueOf(metrics.getQueueSize()));
        jsonMap.put("crashProtection", generateCrashProtectionNode(metrics));
        jsonMap.put("ResultCodeData", generateResultCodeDataNode(metrics));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Copies the result-code counts into a string-to-string map; keys are stringified as well, so
     * any key type becomes its text form.
     */
    private static Object generateResultCodeDataNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        // values are BoxedInt counts
        for (Object o : metrics.getResultCodeCounts().entrySet()) {
            // Raw entry cast; a value that is not a BoxedInt fails with a ClassCastException
            // below.
            Map.Entry currentEntry = (Map.Entry) o;

            jsonMap.put(String.valueOf(currentEntry.getKey()),
                String.valueOf(((BoxedInt) currentEntry.getValue()).theInt));
        }

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * The three crash-protection metrics are stored as objects, not strings, because
     * processCrashProtection casts each back to a Map and wraps it in a JsonCrashProtectionMetric.
     */
    private static Object generateCrashProtectionNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        // The "thresholds" string is taken from the request-quantity metric alone.
        jsonMap.put("thresholds", String.valueOf(metrics.getRequestQuantityCrashProtectionMetric().getThresholds()));
        jsonMap.put("RequestQuantity", metrics.getRequestQuantityCrashProtectionMetric());
        jsonMap.put("RuntimeTimeout", metrics.getRuntimeTimeoutCrashProtectionMetric());
        jsonMap.put("LowMemory", metrics.getLowMemoryCrashProtectionMetric());

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * The slow-page count is read back with Integer.valueOf, so it must fit an int.
     */
    private static Object generateSlowNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("status", String.valueOf(metrics.getRecentSlowPagesStatus()));
        jsonMap.put("thresholds", String.valueOf(metrics.getRecentSlowPagesThresholds()));
        jsonMap.put("count", String.valueOf(metrics.getRecentSlowPages()));

        return SerializeJson.serialize(jsonMap);
    }

    private static Object generateMemoryNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("Free", String.valueOf(metrics.getFreeMemory()));
        jsonMap.put("thresholds", String.valueOf(metrics.getMemoryThresholds()));
        jsonMap.put("status", String.valueOf(metrics.getMemoryStatus()));
        jsonMap.put("Max", String.valueOf(metrics.getMaxMemory()));
        jsonMap.put("Total", String.valueOf(metrics.getTotalMemory()));
        // "Time" uses the same capture time as the CPU node's "CaptureTime".
        jsonMap.put("Time", String.valueOf(metrics.getCaptureTime()));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Both usage values are read back with Float.valueOf, so their String.valueOf forms must stay
     * parseable as floats.
     */
    private static Object generateCpuNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("CPUTime", String.valueOf(metrics.getCPUTime()));
        jsonMap.put("CaptureTime", String.valueOf(metrics.getCaptureTime()));
        jsonMap.put("SystemUsage", String.valueOf(metrics.getSystemCPUUsage()));
        jsonMap.put("Usage", String.valueOf(metrics.getProcessCPUUsage()));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Writes the JDBC summary plus one entry per averaging period; processJdbc rebuilds its
     * period, average and status arrays from that list in the same order.
     */
    private static Object generateJdbcNode(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("scaling", String.valueOf(metrics.getJDBCScalingValue()));
        jsonMap.put("statusPeriod", String.valueOf(metrics.getJDBCStatusPeriod()));
        jsonMap.put("thresholds", String.valueOf(metrics.getJDBCThresholds()));
        jsonMap.put("JDBCLoad", String.valueOf(metrics.getJDBCLoad()));

        List<Object> periods = new ArrayList<Object>();

        // statuses is indexed with the same i as the periods array, so it must be at least as long
        // as the periods array or the loop throws ArrayIndexOutOfBoundsException.
        String[] statuses = metrics.getJDBCStatuses();
        // Example: with available periods {1, 5}, the list gets two maps, each with "period" set
        // to "1" or "5", the matching status and, when available, its "count".
        for (int i = 0; i < metrics.getJDBCAveragingAvailablePeriods().length; i++) {
            Map<String, Object> periodMap = new HashMap<String, Object>();

            periodMap.put("period", String.valueOf(metrics.getJDBCAveragingAvailablePeriods()[i]));
            periodMap.put("status", String.valueOf(statuses[i]));

            // If the average for a period is not available, only the warning is logged and "count"
            // is left out of that period; processJdbc then leaves that average at 0.
            try {
                periodMap.put("count",
                    String.valueOf(metrics.getJDBCAveragingValue(metrics.getJDBCAveragingAvailablePeriods()[i])));
            } catch (MetricNotAvailableException mnae) {
                FusionReactorService.logService.log("reactor",
                    Level.WARNING, "MetricsSerializer: " + mnae);
                FusionReactorService.log(mnae);
            }

            // Each period map is serialized on its own and then the list is serialized as a whole,
            // so processJdbc receives a List of Maps.
            periods.add(SerializeJson.serialize(periodMap));
        }

        jsonMap.put("periods", SerializeJson.serialize(periods));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Request totals and load; processRequests parses "total" as a long and "current", "load" and
     * "scaling" as ints.
     */
    private static Object generateRequestNode(MetricsImpl metrics) {

        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("scaling", String.valueOf(metrics.getCurrentRequestCountScalingValue()));
        jsonMap.put("total", String.valueOf(metrics.getTotalRequestCount()));
        jsonMap.put("current", String.valueOf(metrics.getCurrentRequestCount()));
        jsonMap.put("requestPerformance", String.valueOf(metrics.getAverageRequestTimeMillis()));
        jsonMap.put("load", String.valueOf(metrics.getRequestLoad()));
        // The mean-runtime figures sit in their own sub-node, which processRequests passes to
        // processMeanRuntime.
        jsonMap.put("meanRuntime", generateMeanRuntimeNoide(metrics));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Every value is stringified; processMeanRuntime parses samples as a long and scaling and
     * value as floats.
     */
    private static Object generateMeanRuntimeNoide(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap.put("samples", String.valueOf(metrics.getRecentRequestMeanRuntimeMillisSamples()));
        jsonMap.put("scaling", String.valueOf(metrics.getRecentRequestMeanRuntimeMillisScalingValue()));
        jsonMap.put("status", String.valueOf(metrics.getRecentRequestMeanRuntimeMillisStatus()));
        jsonMap.put("thresholds", String.valueOf(metrics.getRecentRequestMeanRuntimeMillisThresholds()));
        jsonMap.put("value", String.valueOf(metrics.getRecentRequestMeanRuntimeMillis()));

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Emits only the notifications still unseen at the time of the call; seen ones are dropped
     * rather than written with a flag.
     */
    private static Object generateNotifications(MetricsImpl metrics) {
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        INotification[] notifications = metrics.getNotifications();
        // With null notifications the node is an empty object, and processNotifications then
        // leaves the notifications unset.
        if (notifications != null) {

            List<SerializedNotification> serializedNotifications = new ArrayList<SerializedNotification>();

            // A null element in the array would fail on isSeen with a NullPointerException.
            for (INotification notification : notifications) {

                if (!notification.isSeen()) {
                    serializedNotifications.add(new SerializedNotification(notification));
                }
            }

            jsonMap.put("notifications", SerializeJson.serialize(serializedNotifications));
        }

        return SerializeJson.serialize(jsonMap);
    }

    /**
     * Wraps a notification so the JSON serializer can call toJSONString on it; the wrapped
     * notification is read only when that call is made, not when the wrapper is built.
     */
    private static class SerializedNotification implements IJson {

        INotification notification;

        private SerializedNotification(INotification notification) {
            this.notification = notification;
        }

        /**
         * Severity, title and message are written; processNotifications also reads seen, which
         * comes back null from this form.
         */
        public String toJSONString() {
            Map noti = new HashMap();
            // Severity is written as text; processNotifications parses it back with Short.valueOf.
            noti.put("severity", String.valueOf(notification.getSeverity()));
            noti.put("title", notification.getTitle());
            noti.put("message", notification.getMessage());

            return SerializeJson.serialize(noti).toString();
        }
    }

    /**
     * Returns null when the body does not parse to anything. Otherwise most fields are required: a
     * missing numeric string makes valueOf throw, and a wrong JSON type causes a
     * ClassCastException.
     */
    public static Metrics deserialize(String body) {
        Object obj = SerializeJson.deSerialize(body);

        if (obj == null) {
            return null;
        }

        // The top-level value must be a JSON object, or this cast throws.
        Map jsonMap = (Map) obj;
        MetricsImpl metrics = new MetricsImpl(1);
        String pid = (String) jsonMap.get("pid");
        // pid is optional: when it is missing or empty, the pid stays at its default in the new
        // MetricsImpl.
        if (pid != null && !pid.equals("")) {
            metrics.setPid(Long.valueOf(pid));
        }
        // The writer's revision string becomes the version of the rebuilt metrics.
        metrics.setVersion((String) jsonMap.get("createdByRevision"));
        String license = (String) jsonMap.get("license");
        metrics.setLicense(license);
        // "generated" sets the generation time; "createdAt" is ignored.
        long generated = Long.valueOf((String) jsonMap.get("generated"));
        metrics.setGenerationTimeMillis(generated);
        String name = (String) jsonMap.get("name");
        metrics.setSourceSystemId(name);
        long startTime = Long.valueOf((String) jsonMap.get("startTime"));
        metrics.setServerStartTimeMillis(startTime);
        String activated = (String) jsonMap.get("activated");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing value or any
        // other text gives false.
        metrics.setActivation(Boolean.valueOf(activated));
        long activationExpiryTime = Long.valueOf((String) jsonMap.get("activationExpiryTime"));
        metrics.setActivationExpiryTime(activationExpiryTime);
        // The nested "metrics" node is required, because processMetrics dereferences it
        // immediately.
        Map metric = (Map) jsonMap.get("metrics");
        processMetrics(metric, metrics);

        return metrics;
    }

    /**
     * Reads every sub-node first and then applies them. Each process helper dereferences its node,
     * so a missing node fails with a NullPointerException inside that helper.
     */
    private static void processMetrics(Map metric, MetricsImpl metrics) {
        Map notifications = (Map) metric.get("notifications");
        Map jdbc = (Map) metric.get("jdbc");
        Map requests = (Map) metric.get("requests");
        Map slow = (Map) metric.get("slow");
        Map cpu = (Map) metric.get("cpu");
        Map memory = (Map) metric.get("memory");
        long queueSize = Long.valueOf((String) metric.get("queueSize"));
        Map crashProtection = (Map) metric.get("crashProtection");
        Map resultCodeData = (Map) metric.get("ResultCodeData");

        metrics.setQueueSize(queueSize);
        processNotifications(notifications, metrics);
        processJdbc(jdbc, metrics);
        processRequests(requests, metrics);
        processSlow(slow, metrics);
        processCpu(cpu, metrics);
        processMemory(memory, metrics);
        processCrashProtection(crashProtection, metrics);
        // The result-code map is handed over as parsed, with the keys and values exactly as they
        // appear in the JSON.
        metrics.setResultCodeCounts(resultCodeData);
    }

    /**
     * Each of the three sub-maps is wrapped in a JsonCrashProtectionMetric and set on the metrics.
     */
    private static void processCrashProtection(Map crashProtection, MetricsImpl metrics) {
        String thresholds = (String) crashProtection.get("thresholds");
        metrics.setRequestQuantityCrashProtectionMetric(
            new JsonCrashProtectionMetric((Map) crashProtection.get("RequestQuantity"))
        );
        metrics.setRuntimeTimeoutCrashProtectionMetric(
            new JsonCrashProtectionMetric((Map) crashProtection.get("RuntimeTimeout"))
        );
        metrics.setLowMemoryCrashProtectionMetric(
            new JsonCrashProtectionMetric((Map) crashProtection.get("LowMemory"))
        );
    }

    /**
     * setMemory takes max first, then free, total and time, which differs from the key order used
     * in the JSON.
     */
    private static void processMemory(Map memory, MetricsImpl metrics) {
        String thresholds = (String) memory.get("thresholds");
        String status = (String) memory.get("status");
        long free = Long.valueOf((String) memory.get("Free"));
        long max = Long.valueOf((String) memory.get("Max"));
        long total = Long.valueOf((String) memory.get("Total"));
        long time = Long.valueOf((String) memory.get("Time"));

        // The thresholds and status strings are passed through unparsed.
        metrics.setMemory(max, free, total, time, thresholds, status);
    }

    /**
     * All four values are required. Note that setCPU takes the process usage before the system
     * usage.
     */
    private static void processCpu(Map cpu, MetricsImpl metrics) {
        long cpuTime = Long.valueOf((String) cpu.get("CPUTime"));
        long captureTime = Long.valueOf((String) cpu.get("CaptureTime"));
        float systemUsage = Float.valueOf((String) cpu.get("SystemUsage"));
        float usage = Float.valueOf((String) cpu.get("Usage"));

        // Argument order matters here: usage is "Usage" and systemUsage is "SystemUsage", so
        // swapping them would silently exchange the two readings.
        metrics.setCPU(cpuTime, captureTime, usage, systemUsage);
    }

    private static void processSlow(Map slow, MetricsImpl metrics) {
        String status = (String) slow.get("status");
        String thresholds = (String) slow.get("thresholds");
        int count = Integer.valueOf((String) slow.get("count"));

        metrics.setRecentSlowPagesStatus(status);
        metrics.setRecentSlowPagesThresholds(thresholds);
        metrics.setRecentSlowPages(count);
    }

    /**
     * Each value is parsed and set immediately, so a failure part-way leaves the earlier request
     * fields already set on the metrics.
     */
    private static void processRequests(Map requests, MetricsImpl metrics) {
        int scaling = Integer.valueOf((String) requests.get("scaling"));
        metrics.setCurrentRequestCountScalingValue(scaling);

        long total = Long.valueOf((String) requests.get("total"));
        metrics.setTotalRequestCount(total);

        int current = Integer.valueOf((String) requests.get("current"));
        metrics.setCurrentRequestCount(current);

        float requestPerformance = Float.valueOf((String) requests.get("requestPerformance"));
        metrics.setAverageRequestTimeMillis(requestPerformance);

        int load = Integer.valueOf((String) requests.get("load"));
        metrics.setRequestLoad(load);

        Map meanRuntime = (Map) requests.get("meanRuntime");
        processMeanRuntime(meanRuntime, metrics);
    }

    /**
     * Example: {"samples":"10","scaling":"1.0","value":"12.5"} sets 10 samples, a scaling of 1.0
     * and a mean of 12.5 ms; status and thresholds are copied as text.
     */
    private static void processMeanRuntime(Map meanRuntime, MetricsImpl metrics) {
        long samples = Long.valueOf((String) meanRuntime.get("samples"));
        float scaling = Float.valueOf((String) meanRuntime.get("scaling"));
        String status = (String) meanRuntime.get("status");
        String thresholds = (String) meanRuntime.get("thresholds");
        float value = Float.valueOf((String) meanRuntime.get("value"));

        metrics.setRecentRequestMeanRuntimeMillisSamples(samples);
        metrics.setRecentRequestMeanRuntimeMillisScalingValue(scaling);
        metrics.setRecentRequestMeanRuntimeMillisStatus(status);
        metrics.setRecentRequestMeanRuntimeMillisThresholds(thresholds);
        metrics.setRecentRequestMeanRuntimeMillis(value);
    }

    /**
     * Rebuilds three parallel arrays of equal length from the period list, then sets them together
     * with the summary values.
     */
    private static void processJdbc(Map jdbc, MetricsImpl metrics) {
        float scaling = Float.valueOf((String) jdbc.get("scaling"));
        int statusPeriod = Integer.valueOf((String) jdbc.get("statusPeriod"));
        String thresholds = (String) jdbc.get("thresholds");
        int load = Integer.valueOf((String) jdbc.get("JDBCLoad"));
        // The periods list is required; a missing list fails at size().
        List<Object> periods = (List) jdbc.get("periods");

        String[] statuses = new String[periods.size()];
        int[] period = new int[periods.size()];
        int[] averages = new int[periods.size()];
        int periodsSize = periods.size();

        // Example: periods [{"period":"1","count":"3"},{"period":"5"}] give period {1, 5} and
        // averages {3, 0}.
        for (int i = 0; i < periodsSize; i++) {
            // Each period must be a map with a numeric "period" string; a missing "count" leaves
            // that average at 0.
            Map obj = (Map) periods.get(i);

            statuses[i] = (String) obj.get("status");
            period[i] = Integer.valueOf((String) obj.get("period"));
            String count = (String) obj.get("count");
            if (count != null) {
                // count must be an integer string; a decimal such as "2.5" makes Integer.valueOf
                // throw.
                averages[i] = Integer.valueOf(count);
            }
        }

        metrics.setJDBCScalingValue(scaling);
        metrics.setJDBCStatusPeriod(statusPeriod);
        metrics.setJDBCThresholds(thresholds);
        metrics.setJDBCLoad(load);
        metrics.setJDBCAveragingAvailablePeriods(period);
        metrics.setJDBCAveragingValues(averages);
        metrics.setJDBCStatuses(statuses);
    }

    /**
     * Rebuilds the unseen notifications written by generateNotifications and gives each one a
     * source that points back at these metrics.
     */
    private static void processNotifications(Map notifications, final MetricsImpl metrics) {
        List deSerialized = (List) notifications.get("notifications");
        if (deSerialized == null) {
            return;
        }
        // The list's order follows the JSON list, which matches the order of the unseen
        // notifications at write time.
        List<INotification> notificationsList = new ArrayList<INotification>();

        for (Object obj : deSerialized) {
            Map map = (Map) obj;

            // Notifications from serializeToJson carry no "seen" key, so Boolean.valueOf gives
            // false below and they read back as unseen.
            String seen = (String) map.get("seen");
            String title = (String) map.get("title");
            String message = (String) map.get("message");
            String severity = (String) map.get("severity");

            // Passed true after the severity; severity must parse as a short.
            INotification noti = new DefaultNotification(title,
                message,
                Short.valueOf(severity).shortValue(),
                true,
                new INotificationSource() {
                    @Override
                    public String getID() {
                        // Every rebuilt notification reports the same fixed source ID.
                        return "Remote Server";
                    }

                    @Override
                    public String getName() {
                        // The name is read from the metrics each time it is asked for, so it
                        // reflects the source system id set by deserialize, or any later change to
                        // it.
                        return metrics.getSourceSystemId();
                    }
                });
            noti.setSeen(Boolean.valueOf(seen));

            notificationsList.add(noti);
        }

        // Replaces the notifications on the metrics with the rebuilt array; an empty JSON list
        // gives an empty array, not null.
        metrics.setNotifications(notificationsList.toArray(new INotification[notificationsList.size()]));
    }

    /**
     * A DefaultNotification that turns off logging when it is built; its setters for id, source
     * and creation time each pass straight through to the superclass.
     */
    private static class DeserializedNotification extends DefaultNotification {

        public DeserializedNotification() {
            setSuppressLogging(true);
        }

        @Override
        public void setNotificationId(UUID id) {
            super.setNotificationId(id);
        }

        @Override
        public void setSource(INotificationSource source) {
            super.setSource(source);
        }

        @Override
        public void setCreated(long time) {
            super.setCreated(time);
        }
    }
}
