/*
 * Collects twelve short numeric histories (memory, CPU, and web and JDBC request counts and times)
 * as comma-separated strings and converts them between forms. The no-argument constructor reads
 * them live from the metro service, found through the OSGi bundle context, and pads shorter series
 * with zeros to sixty entries. The other constructor restores them from an XML or JSON document.
 * The same twelve buffers then feed getAsMap and toJsonObjectForm, serializeAsDocument for XML,
 * and getAsMapForED. getAsMapForED wraps them into dashboard graph series with axis scales and,
 * for pre-5 clients, memory values converted from bytes to megabytes.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.pages.enterprise.dashboard.helper.EDHelper;
import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.ServiceReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class MetricHistoricalValues {

    // Fields
    public static final String                         REQ_ACTIVITY                = "req_activity";
    public static final String                         AV_REQ_TIME                 = "av_req_time";
    public static final String                         REQ_COUNT                   = "req_count";
    public static final String                         JDBC_ACTIVITY               = "jdbc_activity";
    public static final String                         JDBC_TIME                   = "jdbc_time";
    public static final String                         MEMORY                      = "memory";
    public static final String                         CPU                         = "cpu";
    private long                                       nValues;

    /**
     * Keys under which getAsMap stores each list and under which buildFromJson looks each one up
     * inside the graphValues object.
     */
    public static final String                         INSTANCE_CPU_USAGE_LIST     = "instanceCpuUsageList";
    public static final String                         SYSTEM_CPU_USAGE_LIST       = "systemCpuUsageList";
    public static final String                         RUNNING_REQUEST_COUNT       = "runningRequestCount";
    public static final String                         JDBC_RUNNING_REQUEST_COUNT  = "jdbcRunningRequestCount";
    public static final String                         JDBC_RUNNING_REQUEST_MEAN   = "jdbcRunningRequestMean";
    public static final String                         MEMORY_FREE_LIST            = "memoryFreeList";
    public static final String                         MEMORY_TOTAL_LIST           = "memoryTotalList";
    public static final String                         RECENT_FINISHED_REQUEST_MEAN= "recentFinishedRequestMean";
    public static final String                         RECENT_FINISHED_REQUEST_COUNT= "recentFinishedRequestCount";
    public static final String                         JDBC_RECENT_FINISHED_REQUEST_MEAN = "jdbcRecentFinishedRequestMean";
    public static final String                         JDBC_RECENT_FINISHED_REQUEST_COUNT= "jdbcRecentFinishedRequestCount";
    public static final String                         RUNNING_REQUEST_MEAN        = "runningRequestMean";

    /**
     * Each buffer holds one series as comma-separated numbers in the order the source gave them.
     * The no-argument constructor leaves no trailing comma, and the restoring constructor keeps
     * the stored text as it was.
     */
    private StringBuffer                               memoryFreeList;
    private StringBuffer                               memoryTotalList;
    private StringBuffer                               systemCpuUsageList;
    private StringBuffer                               instanceCpuUsageList;
    private StringBuffer                               recentFinishedRequestMean;
    private StringBuffer                               jdbcRecentFinishedRequestMean;
    private StringBuffer                               runningRequestCount;
    private StringBuffer                               jdbcRecentFinishedRequestCount;
    private StringBuffer                               jdbcRunningRequestCount;
    private StringBuffer                               recentFinishedRequestCount;
    private StringBuffer                               jdbcRunningRequestMean;
    private StringBuffer                               runningRequestMean;

    /**
     * Name of the root element written by serializeAsDocument and the first step of every path
     * buildFromXML passes to MetricsSerializer.findElementText, so changing it stops documents
     * already written from being read.
     */
    private static final String                        DOCUMENT_ROOT               = "MetricHistoricalValues";
    private IMetro metro;

    /**
     * Builds the history lists from the current metro series, as comma separated values.
     */
    public MetricHistoricalValues() {
        createLists();


        // Each series is looked up by its metro path and cast to NumericSeries; where getSeries
        // returns null, serializeToCSV records a single 0 entry instead.
        NumericSeries one = (NumericSeries) getMetro().getSeries(
                "/com/valbevan/fusionreactor/apm/memory/heap/used");
        NumericSeries two = (NumericSeries) getMetro().getSeries(
                "/com/valbevan/fusionreactor/apm/memory/heap/allocated");

        // The heap/used series goes into memoryFreeList and heap/allocated into memoryTotalList;
        // these two fields are what the pre-5 conversion in getAsMapForED combines.
        memoryFreeList = serializeToCSV(one);
        memoryTotalList = serializeToCSV(two);

        one = (NumericSeries) getMetro().getSeries("/com/valbevan/fusionreactor/apm/cpu/all/instance");
        two = (NumericSeries) getMetro().getSeries( "/com/valbevan/fusionreactor/apm/cpu/all/total");
        instanceCpuUsageList = serializeToCSV(one);
        systemCpuUsageList = serializeToCSV(two);

        // Each web and JDBC pair fills a time list from the .../time path and a count list from
        // the .../activity path, once for the active variant and once for the history variant.
        one = (NumericSeries) getMetro().getSeries("/transit/txntracker/WebRequest/active/time");
        two = (NumericSeries) getMetro().getSeries("/transit/txntracker/WebRequest/active/activity");
        runningRequestMean = serializeToCSV(one);
        runningRequestCount = serializeToCSV(two);

        one = (NumericSeries) getMetro().getSeries("/transit/txntracker/WebRequest/history/time");
        two = (NumericSeries) getMetro().getSeries("/transit/txntracker/WebRequest/history/activity");
        recentFinishedRequestMean = serializeToCSV(one);
        recentFinishedRequestCount = serializeToCSV(two);

        one = (NumericSeries) getMetro().getSeries("/transit/txntracker/JDBCRequest/active/time");
        two = (NumericSeries) getMetro().getSeries("/transit/txntracker/JDBCRequest/active/activity");
        jdbcRunningRequestMean = serializeToCSV(one);
        jdbcRunningRequestCount = serializeToCSV(two);

        one = (NumericSeries) getMetro().getSeries("/transit/txntracker/JDBCRequest/history/time");
        two = (NumericSeries) getMetro().getSeries("/transit/txntracker/JDBCRequest/history/activity");
        jdbcRecentFinishedRequestMean = serializeToCSV(one);
        jdbcRecentFinishedRequestCount = serializeToCSV(two);

        // Removes the trailing comma serializeToCSV leaves on each of the twelve lists; this must
        // run exactly once, since a second pass would cut off the last digit instead.
        trimLists(memoryFreeList, memoryTotalList,
                  instanceCpuUsageList, systemCpuUsageList,
                  recentFinishedRequestMean, jdbcRecentFinishedRequestMean, jdbcRecentFinishedRequestCount,
                  jdbcRunningRequestCount, runningRequestCount, recentFinishedRequestCount, runningRequestMean,
                  jdbcRunningRequestMean);
    }

    /**
     * Looks up the metro service through the shared FusionReactor bundle context on first use and
     * caches it in the metro field. While no IMetroService is registered it returns null and
     * caches nothing, so the next call tries again.
     */
    private IMetro getMetro() {
        if (metro == null) {
            ServiceReference sRef = FusionReactor.bundleContext.getServiceReference(IMetroService.class.getName());
            if (sRef == null) {
                return null;
            }
            metro = ((IMetroService) FusionReactor.bundleContext.getService(sRef)).service();
        }
        return metro;
    }

    /**
     * Writes every value followed by a comma, preceded by enough 0 entries to make sixty in all.
     * For example, 57 values give three leading 0 entries and then the 57 values. With 65 values,
     * missing is negative, so no padding is added and all 65 are kept. A null series gives the one
     * entry 0, which trimLists later turns into the string 0.
     */
    private StringBuffer serializeToCSV(final NumericSeries series) {
        if (series == null){
            return new StringBuffer("0,");
        }
        final int missing = 60 - series.getDiscreteValues().size();
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < missing; i++) {
            buffer.append(0).append(',');
        }
        for (final Metric metric : series.getDiscreteValues()) {
            // The text is whatever the value's toString gives; the byte-to-MB conversions later
            // parse memory entries with Long, so those values must print as whole numbers.
            buffer.append(metric.getValue().toString()).append(',');
        }
        return buffer;
    }

    /**
     * Gives each of the twelve list fields an empty, non-null buffer; the no-argument constructor
     * then replaces every one with a serialized series.
     */
    private void createLists() {
        this.memoryFreeList = new StringBuffer();
        this.memoryTotalList = new StringBuffer();
        this.instanceCpuUsageList = new StringBuffer();
        this.systemCpuUsageList = new StringBuffer();
        this.recentFinishedRequestMean = new StringBuffer();
        this.jdbcRecentFinishedRequestMean = new StringBuffer();
        this.jdbcRecentFinishedRequestCount = new StringBuffer();
        this.jdbcRunningRequestCount = new StringBuffer();
        this.runningRequestCount = new StringBuffer();
        this.recentFinishedRequestCount = new StringBuffer();
        this.runningRequestMean = new StringBuffer();
        this.jdbcRunningRequestMean = new StringBuffer();


    }

    /**
     * Deletes the last character of each non-null, non-empty buffer, which after serializeToCSV is
     * always the trailing comma; null or empty buffers are skipped, so nothing throws.
     */
    private static void trimLists(final StringBuffer... sbs) {
        for (final StringBuffer sb : sbs) {
            if (sb != null && sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
    }

    /**
     * Builds the history from a serialized document.
     *
     * @param document the serialized values
     * @param type "xml" for an XML document, anything else for JSON
     * @throws Exception
     */
    public MetricHistoricalValues(final String document, final String type) throws NodeNotFoundException, Exception {
        // type is compared case-sensitively with equals, so only the exact string xml selects the
        // XML reader, and a null type throws NullPointerException before either reader runs.
        if (type.equals("xml")) {
            buildFromXML(document);
        } else {
            buildFromJson(document);

        }
    }

    /**
     * Expects a JSON object whose graphValues entry is itself an object holding each list under
     * the key constants above; a deserialized result of null is reported as NodeNotFoundException.
     */
    private void buildFromJson(final String doc) throws NodeNotFoundException {
        final Object obj = SerializeJson.deSerialize(doc);
        if (obj == null) {
            throw new NodeNotFoundException();
        }
        final Map jsonMap = (Map) obj;
        final Map historicValue = (Map) jsonMap.get("graphValues");
        // Each value must be a string: the cast fails for any other JSON type, and a missing key
        // gives null, which the StringBuffer constructor rejects with NullPointerException.
        this.instanceCpuUsageList = new StringBuffer((String) historicValue.get(INSTANCE_CPU_USAGE_LIST));
        this.systemCpuUsageList = new StringBuffer((String) historicValue.get(SYSTEM_CPU_USAGE_LIST));
        // Each JSON key is read into the same field that getAsMap writes it from.
        this.recentFinishedRequestCount = new StringBuffer((String) historicValue.get(RECENT_FINISHED_REQUEST_COUNT));
        this.jdbcRunningRequestCount = new StringBuffer((String) historicValue.get(JDBC_RUNNING_REQUEST_COUNT));
        this.jdbcRunningRequestMean = new StringBuffer((String) historicValue.get(JDBC_RUNNING_REQUEST_MEAN));
        this.memoryFreeList = new StringBuffer((String) historicValue.get(MEMORY_FREE_LIST));
        this.memoryTotalList = new StringBuffer((String) historicValue.get(MEMORY_TOTAL_LIST));
        this.recentFinishedRequestMean = new StringBuffer(
                (String) historicValue.get(RECENT_FINISHED_REQUEST_MEAN));
        this.runningRequestCount = new StringBuffer((String) historicValue.get(RUNNING_REQUEST_COUNT));
        this.jdbcRecentFinishedRequestMean = new StringBuffer(
                (String) historicValue.get(JDBC_RECENT_FINISHED_REQUEST_MEAN));
        this.jdbcRecentFinishedRequestCount = new StringBuffer(
                (String) historicValue.get(JDBC_RECENT_FINISHED_REQUEST_COUNT));
        this.runningRequestMean = new StringBuffer((String) historicValue.get(RUNNING_REQUEST_MEAN));
    }

    /**
     * Parses the text into a DOM and reads each list with MetricsSerializer.findElementText under
     * the root element, filling the fields in two groups with different rules for absent elements.
     */
    private void buildFromXML( final String doc) throws Exception {
        // make an DocBuilderFactory
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setValidating(false);
        // no DOCTYPE, so no external entities
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Entity references stay as nodes in the tree instead of being replaced by their text.
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder docBuilder = dbf.newDocumentBuilder();

        // The string is wrapped in a StringReader, so no file or URL is opened; a malformed
        // document throws SAXException out of the constructor.
        final Document inDoc = docBuilder.parse(new InputSource(new StringReader(doc)));
        // normalize text representation
        inDoc.getDocumentElement().normalize();

        // These six elements are read outside the try, so an exception from any of them ends the
        // constructor and a document lacking one cannot be loaded.
        this.memoryFreeList = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/MemoryFree", inDoc)
        );

        this.memoryTotalList = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/MemoryTotal", inDoc)
        );

        this.instanceCpuUsageList = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/CPUUsage", inDoc)
        );

        this.recentFinishedRequestMean = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/RecentRequestMeanRuntimeMillis", inDoc)
        );

        this.jdbcRecentFinishedRequestMean = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/JDBCPerformanceAverage", inDoc)
        );

        this.runningRequestCount = new StringBuffer(
                MetricsSerializer.findElementText(DOCUMENT_ROOT + "/CurrentRequestCount", inDoc)
        );

        // These start at -1 so that each keeps a value when its element is absent from an
        // older document.
        this.jdbcRecentFinishedRequestCount = new StringBuffer(
                "-1"
        );

        this.jdbcRunningRequestCount = new StringBuffer(
                "-1"
        );

        this.systemCpuUsageList = new StringBuffer(
                "-1"
        );

        this.recentFinishedRequestCount = new StringBuffer(
                "-1"
        );

        this.runningRequestMean = new StringBuffer(
                "-1"
        );

        this.jdbcRunningRequestMean = new StringBuffer(
                "-1"
        );
        // The remaining elements are read in order, and the first missing one stops the rest. The
        // fields not yet read keep -1.
        try {
            // For example, a document with JDBCLoad and JDBCCurrentRequestCount but no
            // SystemCPUUsage fills the first two fields. systemCpuUsageList,
            // recentFinishedRequestCount, runningRequestMean and jdbcRunningRequestMean then stay
            // -1, even where their own elements are present.
            this.jdbcRecentFinishedRequestCount = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/JDBCLoad", inDoc)
            );

            this.jdbcRunningRequestCount = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/JDBCCurrentRequestCount", inDoc)
            );

            this.systemCpuUsageList = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/SystemCPUUsage", inDoc)

            );

            this.recentFinishedRequestCount = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/RequestLoad", inDoc)

            );

            this.runningRequestMean = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/RequestRunningPerformanceAverage", inDoc)

            );

            this.jdbcRunningRequestMean = new StringBuffer(
                    MetricsSerializer.findElementText(DOCUMENT_ROOT + "/JDBCRunningPerformanceAverage", inDoc)
            );
        }catch (final NodeNotFoundException nnfe){
        }

    }

    /**
     * Returns whatever SerializeJson.serialize produces for the flat map built by getAsMap.
     */
    public Object toJsonObjectForm() {
        return SerializeJson.serialize(this.getAsMap());
    }

    /**
     * Builds a new HashMap on each call holding the current text of all twelve lists under the key
     * constants; toString copies the text, so later changes to the buffers do not alter a map
     * already returned.
     */
    public Map<String, String> getAsMap() {
        final Map<String, String> historicValue = new HashMap<String, String>();
        historicValue.put(INSTANCE_CPU_USAGE_LIST, this.instanceCpuUsageList.toString());
        historicValue.put(SYSTEM_CPU_USAGE_LIST, this.systemCpuUsageList.toString());
        historicValue.put(RUNNING_REQUEST_COUNT, this.runningRequestCount.toString());
        historicValue.put(JDBC_RUNNING_REQUEST_COUNT, this.jdbcRunningRequestCount.toString());
        historicValue.put(JDBC_RUNNING_REQUEST_MEAN, this.jdbcRunningRequestMean.toString());
        historicValue.put(MEMORY_FREE_LIST, this.memoryFreeList.toString());
        historicValue.put(MEMORY_TOTAL_LIST, this.memoryTotalList.toString());
        historicValue.put(RECENT_FINISHED_REQUEST_MEAN, this.recentFinishedRequestMean.toString());
        historicValue.put(RECENT_FINISHED_REQUEST_COUNT, this.recentFinishedRequestCount.toString());
        historicValue.put(JDBC_RECENT_FINISHED_REQUEST_MEAN, this.jdbcRecentFinishedRequestMean.toString());
        historicValue.put(JDBC_RECENT_FINISHED_REQUEST_COUNT, this.jdbcRecentFinishedRequestCount.toString());
        historicValue.put(RUNNING_REQUEST_MEAN, this.runningRequestMean.toString());
        return historicValue;
    }

    // ---------------------------------------------------------------------
    // XML Serialize
    // ---------------------------------------------------------------------
    public Document serializeAsDocument() {
        try {
            // Uses a default factory, since it only creates a new empty document and parses
            // nothing.
            final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            final Document document = builder.newDocument();
            final Element rootElement = document.createElement(DOCUMENT_ROOT);
            // The root records the FusionReactor version string and the creation time in epoch
            // milliseconds; buildFromXML reads neither attribute.
            rootElement.setAttribute("createdByRevision", FusionReactor.getVersionString());
            rootElement.setAttribute("createdAt", "" + System.currentTimeMillis());
            document.appendChild(rootElement);
            // Elements are written in the order buildFromXML reads them, each name matching one
            // path there. The first six are the ones it requires, and the last six are the ones it
            // reads in order and may stop at.
            rootElement.appendChild(MetricsSerializer.createStringElement("MemoryFree", this.memoryFreeList.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("MemoryTotal", this.memoryTotalList.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("CPUUsage", this.instanceCpuUsageList.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("RecentRequestMeanRuntimeMillis", this.recentFinishedRequestMean.toString(),
                                                        document));
            rootElement.appendChild(MetricsSerializer.createStringElement("JDBCPerformanceAverage", this.jdbcRecentFinishedRequestMean.toString(),
                                                        document));
            rootElement.appendChild(MetricsSerializer.createStringElement("CurrentRequestCount", this.runningRequestCount.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("JDBCLoad", this.jdbcRecentFinishedRequestCount.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("JDBCCurrentRequestCount", this.jdbcRunningRequestCount.toString(),
                                                        document));
            rootElement.appendChild(MetricsSerializer.createStringElement("SystemCPUUsage", this.systemCpuUsageList.toString(), document));
            rootElement.appendChild(MetricsSerializer.createStringElement("RequestLoad", this.recentFinishedRequestCount.toString(), document));
            rootElement.appendChild(
                    MetricsSerializer.createStringElement("RequestRunningPerformanceAverage", this.runningRequestMean.toString(), document));
            rootElement.appendChild(
                    MetricsSerializer.createStringElement("JDBCRunningPerformanceAverage", this.jdbcRunningRequestMean.toString(), document));

            return document;
        } catch (final ParserConfigurationException pce) {
            // A parser configuration failure is reported by returning null, so callers must check
            // the result.
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // ED
    // ---------------------------------------------------------------------
    public Map<String, Object> getAsMapForED(final Metrics metrics, final boolean pre5Version) {
        // Builds one graph entry per dashboard key by passing up to two series, an axis maximum
        // and a unit to EDHelper.wrapEDGraphSeries. A computed maximum is the larger of the
        // scaling value from metrics and the int-truncated result of EDHelper.getMaxValue on that
        // graph's lists. For example, a scaling value of 50 and a getMaxValue result of 73.9 give
        // 73, so the axis maximum is the string 73.
        final Map<String, Object> historicValue = new HashMap<String, Object>();
        historicValue.put(REQ_ACTIVITY,
                          EDHelper.wrapEDGraphSeries(null, this.recentFinishedRequestCount.toString(),
                                                     String.valueOf(Math.max(metrics.getCurrentRequestCountScalingValue(),
                                                                             (int) EDHelper.getMaxValue(
                                                                                     this.recentFinishedRequestCount.toString()))),
                                                     ""));
        historicValue.put(AV_REQ_TIME,
                          EDHelper.wrapEDGraphSeries(this.recentFinishedRequestMean.toString(), this.runningRequestMean.toString(),
                                                     String.valueOf(Math.max(metrics.getRecentRequestMeanRuntimeMillisScalingValue(),
                                                                             Math.max((int) EDHelper.getMaxValue(this.recentFinishedRequestMean
                                                                                                                         .toString()),
                                                                                      (int) EDHelper.getMaxValue(this.runningRequestMean
                                                                                                                         .toString())))),
                                                     "ms"));
        historicValue.put(REQ_COUNT,
                          EDHelper.wrapEDGraphSeries(this.runningRequestCount.toString(), null,
                                                     String.valueOf(Math.max(metrics.getCurrentRequestCountScalingValue(),
                                                                             (int) EDHelper.getMaxValue(this.runningRequestCount.toString()))),
                                                     ""));
        // This graph is built through the three-argument overload, so no scaling value is passed
        // for it.
        historicValue.put(JDBC_ACTIVITY,
                          EDHelper.wrapEDGraphSeries(this.jdbcRecentFinishedRequestCount.toString(), this.jdbcRunningRequestCount.toString(),
                                                      ""));
        historicValue.put(JDBC_TIME,
                          EDHelper.wrapEDGraphSeries(this.jdbcRecentFinishedRequestMean.toString(), this.jdbcRunningRequestMean.toString(),
                                                     String.valueOf(Math.max(metrics.getJDBCScalingValue(),
                                                                             Math.max((int) EDHelper.getMaxValue(this.jdbcRecentFinishedRequestMean
                                                                                                                         .toString()),
                                                                                      (int) EDHelper.getMaxValue(this.jdbcRunningRequestMean
                                                                                                                         .toString())))),
                                                     ""));
        // The memory lists are passed on as stored unless pre5Version is set, in which case the
        // stored byte values are converted to megabytes first.
        String freeMemList = this.memoryFreeList.toString();
        String totalMemList = this.memoryTotalList.toString();
        if (pre5Version){
            // For pre-5 clients the first list becomes the total minus memoryFreeList, entry by
            // entry, and the total list is converted on its own.
            freeMemList = convertFreeMemory(memoryFreeList,memoryTotalList,metrics.getTotalMemory());
            totalMemList = convertMemory(memoryTotalList).toString();
        }
        // The axis maximum is getMaxMemory in bytes divided by 1048576 with integer division, so
        // 2147483648 bytes gives 2048.
        historicValue.put(MEMORY,
                          EDHelper.wrapEDGraphSeries(totalMemList, freeMemList,
                                                     String.valueOf(metrics.getMaxMemory() / (1024 * 1024)),
                                                     "MB"));
        // CPU is always scaled to a fixed 100, with the system list as the first series and the
        // instance list as the second.
        historicValue.put(CPU,
                          EDHelper.wrapEDGraphSeries(this.systemCpuUsageList.toString(), this.instanceCpuUsageList.toString(),
                                                     "100", "%"));

        // For version 5 and later the two request graphs exchange roles. REQ_ACTIVITY's map moves
        // its series2 into series1, REQ_COUNT's map moves its series1 into series2, and then the
        // maps swap keys. REQ_COUNT ends up holding recentFinishedRequestCount as series1, and
        // REQ_ACTIVITY holds runningRequestCount as series2, each keeping the scale computed from
        // its own list. This requires wrapEDGraphSeries to return a mutable Map.
        if (pre5Version == false){// if version is 5 swap reqs values
            final Map reqActivity = (Map) historicValue.get(REQ_ACTIVITY);
            reqActivity.put("series1", reqActivity.get("series2"));
            reqActivity.put("series2", null);

            final Map reqCount = (Map) historicValue.get(REQ_COUNT);
            reqCount.put("series2", reqCount.get("series1"));
            reqCount.put("series1", null);

            // Both maps were taken out before these puts, so overwriting the keys cannot lose
            // either one.
            historicValue.put(REQ_COUNT, reqActivity);
            historicValue.put(REQ_ACTIVITY, reqCount);
        }
        return historicValue;
    }

    /**
     * Totals - free memory = used memory
     *
     * @param free free memory string
     * @param total total memory string
     * @param maxMem the total used where the total list has no value.
     * @return the used memory string
     */
    private String convertFreeMemory(final StringBuffer free, final StringBuffer total, final long maxMem) {
        // Only free is checked for null; total must be non-null. Each entry of free is paired with
        // the same index in total, falling back to maxMem where total is shorter, and (total -
        // free) / 1048576 is written truncated. For example, free 1048576,2097152 with total
        // 4194304 and maxMem 8388608 gives 3 and then 6, returned as 3,6.
        if (free == null){
            return "";
        }
        final StringBuilder buffer = new StringBuilder();
        final String[] freeSplit = free.toString().split(",");
        final String[] totalSplit = total.toString().split(",");

        for (int i = 0; i < freeSplit.length; i++) {
            // The default 0 for free is never used, since i stays within freeSplit; every entry
            // must be a whole number, or Long.parseLong throws NumberFormatException.
            final long freeByte = Long.parseLong(fromArray(freeSplit,i, 0L));
            final long totalByte = Long.parseLong(fromArray(totalSplit,i, maxMem));
            final long byt = totalByte - freeByte;
            buffer.append(byt / (1024 * 1024)).append(",");
        }
        // Drops the comma appended after the last entry.
        if (buffer.length() > 1 && buffer.toString().endsWith(",")) {
            return buffer.substring(0, buffer.length() -1);
        }
        return buffer.toString();
    }

    /**
     * Returns the entry at index, or def as text when index lies outside the array, so a shorter
     * list is padded with the default instead of throwing.
     */
    private String fromArray(final String[] array, final int index, final long def){
        try {
            return array[index];
        } catch (final ArrayIndexOutOfBoundsException aioob) {
            return String.valueOf(def);
        }
    }

    /**
     * Converts the bytes to MB
     * @param csv the string of bytes split on , values.
     * @return the converted to MB
     */
    private StringBuffer convertMemory(final StringBuffer csv){
        // Divides each comma-separated byte count by 1048576 with integer truncation and rejoins
        // them. For example, 3145728,1048576 becomes 3,1, and 1048575 alone becomes 0. Entries
        // must parse as long values, otherwise Long.valueOf throws NumberFormatException.
        if (csv == null){
            return new StringBuffer("");
        }
        final StringBuffer buffer = new StringBuffer();
        final String[] split = csv.toString().split(",");
        for (final String bytes : split) {
            long byt = Long.valueOf(bytes);
            byt = byt / (1024 * 1024);
            buffer.append(byt).append(",");
        }
        // Removes the comma appended after the last value.
        if (buffer.length() > 1 && buffer.toString().endsWith(",")){
            return new StringBuffer(buffer.substring(0, buffer.length()- 1));
        }
        return buffer;
    }
}
