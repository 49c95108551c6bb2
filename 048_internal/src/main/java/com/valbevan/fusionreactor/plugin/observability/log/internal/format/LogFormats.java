/*
 * Predefined log formats, each pairing a pattern string with a parser that turns one log line into
 * space-separated key=value text. Most are FRAPI delimited formats: the line is split on spaces
 * with double-quoted runs kept whole, values are matched to field names by position, and a line
 * with too few values comes back as a single message field. HTTP instead searches the line with
 * one regular expression per key, and RAW returns the line unchanged. Interface constants are
 * static and final, so each format object is built once and shared.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.format;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface LogFormats {

    /**
     * With the three FRAPI prefix slots a line needs at least 10 values; values beyond the listed
     * fields are ignored because the loop runs over the field count.
     */
    ILogFormat CLOUD_STATE = new FrapiLogFormat("cloud-state", new String[]{
            "channel", "changeType", "old", "new", "licenseKey", "msg", "exceptionChain"}, " ");
    /**
     * Plain delimited format with no FRAPI prefix, so the first token maps straight to startTs,
     * and a line with fewer than 9 tokens comes back as one message field.
     */
    ILogFormat DATAPACK_TRANSPORT = new DelimitedLogFormat("datapack-transport", new String[]{
            "startTs", "logVersion", "type", "irmID", "datapackTime", "datapackDate", "transportName",
            "transportPriority", "comment"}, " ");
    ILogFormat DBPOOLSTATS = new FrapiLogFormat("dbpoolstats", new String[]{
            "avg_open_connection_count", "avg_total_connection_count", "dsn", "max_connection_count", "open_connection_count", "total_connection_count"}, " ");
    ILogFormat HITCOUNTSTATS = new FrapiLogFormat("hitcountstats", new String[]{
            "templateHitCount", "gatewayHitCount", "flashHitCount", "rcfcHitCount", "wsHitCount", "totalHitCount",
            "deltaTotalHitCount", "deltaCaptureTime"}, " ");
    ILogFormat REALTIMESTATS = new FrapiLogFormat("realtimestats", new String[]{
            "activeSessionCount", "applicationScopeSize", "avgResponseTime", "cachedQueryCount", "cfcReqQueued",
            "cfcReqRunning", "cfcReqTimedOut", "cfThreadQueued", "cfThreadRunning", "concurrentUserCount",
            "flashRemotingReqQueued", "flashRemotingReqRunning", "flashRemotingReqTimedOut", "jvmFreeMemory",
            "jvmUsedMemory", "queryCacheHitRatio", "queryCacheSize", "reqQueued", "reqRunning", "reqTimedOut",
            "requestLoad", "serverScopeSize", "sessionScopeSize", "templateCacheCount", "templateCacheHitRatio",
            "templateCacheSize", "templateReqQueued", "templateReqRunning", "templateReqTimedOut", "throttleQueueSize",
            "totalThrottleMemoryUsed", "webServiceReqQueued", "webServiceReqRunning", "webServiceReqTimedOut",
            "memoryMonitorEnabled", "profilingEnabled"}, " ");
    ILogFormat CLASSES = new FrapiLogFormat("classes", new String[]{
            "total", "loaded", "unloaded"}, " ");
    ILogFormat CRASH_PROTECTION = new FrapiLogFormat("crashprotection", new String[]{
            "protection", "actionType", "memCurrent", "memThreshold", "reqCurrent", "reqThreshold", "timeoutCurrent",
            "timeoutThreshold", "serverId", "script", "requestDetails"}, " ");
    ILogFormat HEARTBEAT = new FrapiLogFormat("heartbeat", new String[]{
            "beat", "up", "down", "frapiCleanShutdown", "date"}, " ");
    /**
     * Each key is found by searching anywhere in the line, so token order does not matter and a
     * key whose pattern finds nothing is left out.
     */
    ILogFormat HTTP = new ALogFormat("HTTP") {
        // Keys are iterated in HashMap order, not the order they are put below, so the order of
        // pairs in the output can differ from it.
        private final Map<String, Pattern> patterns = new HashMap<>();

        {
            Pattern id = Pattern.compile("\\[([0-9]*)]");
            Pattern statusCode = Pattern.compile(" ([1-5][0-9][0-9]?) ");
            Pattern contentLength = Pattern.compile("content-length '([0-9]*)?'");
            Pattern url = Pattern.compile("(https?[^ ]*)");
            Pattern method = Pattern.compile("(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS)");
            // The greedy .* runs to the last single quote on the line, so later quoted text is
            // captured into the duration as well.
            Pattern duration = Pattern.compile("duration '(.*)'");
            patterns.put("id", id);
            patterns.put("status", statusCode);
            patterns.put("contentLength", contentLength);
            patterns.put("url", url);
            patterns.put("method", method);
            patterns.put("duration", duration);
        }

        @Override
        public String process(String text) {
            StringBuilder message = new StringBuilder();
            for (String key : patterns.keySet()) {
                Pattern pattern = patterns.get(key);
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    if (message.length() > 0) {
                        message.append(" ");
                    }

                    message.append(key);
                    message.append("=");
                    // Values are appended as captured, without the processValue step the delimited
                    // formats apply.
                    message.append(matcher.group(1));
                }
            }
            return message.toString();
        }

        @Override
        public boolean includeLevel() {
            return true;
        }
    };
    ILogFormat JDBC = new FrapiLogFormat("jdbc", new String[]{
            "id", "threadName", "address", "method", "description", "type", "startTime", "endTime",
            "resultSetCloseTime", "executionElapsedTime", "totalResultSetElapsedTime", "rowHighWatermark",
            "isPreparedStatement", "rowLimiterActivated", "metricName", "statement", "stackTrace", "query", "eventText"}, " ");
    ILogFormat NOTIFICATION = new FrapiLogFormat("notification", new String[]{
            "action", "severity", "source", "title", "message", "id"}, " ");
    ILogFormat REQUEST = new FrapiLogFormat("request", new String[]{
            "requestID", "txnStatus", "crashProtection", "threadName", "clientAddress", "method", "url",
            "executionTime", "usedMemoryPercent", "maxMemory", "usedMemory", "totalMemory", "freeMemory",
            "queryString", "statusCode", "cpuTime", "amfMethods", "jSessionID", "cfID", "cfToken", "jdbcQueriesRun",
            "jdbcTotalTime", "jdbcTotalExecutionTime", "jdbcTotalRowCount", "bytes", "timeToFirstByte",
            "timeToLastByte", "timeToStreamOpen", "timeToStreamClose", "userAgent", "traceID", "databaseTime",
            "apiTime"}, " ");
    /**
     * A null name keeps its slot in the value list but drops that value from the output; 33
     * entries plus 3 prefix slots mean a line needs 36 values.
     */
    ILogFormat RESOURCE = new FrapiLogFormat("resource", new String[]{
            null, "memUsedPercent", "memMax", "memUsed", "memAlloc", "memFree", null, "cpuProcess", "cpuSystem", null,
            "requestTotalRequestCount", "requestLastHistoryCount", "requestCount", "requestRequestQueueSize",
            "historyCountDelta", "requestPerSecond", "historyRuntimeDelta", null, "jdbcTotalRequestCount",
            "jdbcLastHistoryCount", "jdbcCount", "jdbcRequestQueueSize", "jdbcHistoryCountDelta", "jdbcRequestPerSecond",
            "jdbcHistoryRuntimeDelta", null, "avgReqRuntime", "avgJDBCRuntime", null, "lastErrCount",
            "errCountDelta", "errDurationDelta", "errPerSecond"}, " ");
    ILogFormat THREAD_STATE = new FrapiLogFormat("thread-state", new String[]{
            "new", "blocked", "runnable", "waiting", "timedWaiting", "terminated", "total"}, " ");
    /**
     * The pattern ends in .*, written as a regular expression for names starting memory-; GC below
     * does the same for gc-.
     */
    ILogFormat POOL = new FrapiLogFormat("memory-.*", new String[]{
            "name", "type", "collectionUsedPercent", "collectionUsed", "collectionCommitted", "collectionInit",
            "collectionMax", "collectionThresholdCount", "collectionThreshold", "isCollectionThresholdExceeded",
            "usageUsedPercent", "usageUsed", "usageCommitted", "usageInit", "usageMax", "usageThresholdCount",
            "usageThreshold", "isUsageThresholdExceeded", "peakUsedPercent", "peakUsed", "peakCommitted", "peakInit",
            "peakMax"}, " ");
    ILogFormat GC = new FrapiLogFormat("gc-.*", new String[]{
            "name", "countDelta", "collectionTimeDelta"}, " ");
    ILogFormat MEMORYSUMMARY = new FrapiLogFormat("memorysummary", new String[]{
            "heapUsedPercent", "heapUsed", "heapCommitted", "heapInit", "heapMax", "nonHeapUsedPercent",
            "nonHeapUsed", "nonHeapCommitted", "nonHeapInit", "nonHeapMax", "objectPendingFinalizationCount"},
            " ");

    /**
     * Returns each line untouched and, unlike every other format here, reports false from
     * includeLevel.
     */
    ILogFormat RAW = new ALogFormat("fr-probi|odl|plugin-*|osgi|std[out|err]|fr-coldfusion-log|juli-.*") {
        @Override
        public String process(String text) {
            return text;
        }

        @Override
        public boolean includeLevel() {
            return false;
        }
    };
}
