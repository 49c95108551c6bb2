/*
 * Converts a Metrics snapshot into a DOM XML document and back again. serializeAsDocument writes a
 * root element carrying creation attributes, license and activation data, then a SerializedMetrics
 * element that a fixed series of append helpers fill in turn: notifications, scalar values, slow
 * pages, request performance, memory, crash protection, result codes, CPU and JDBC. deserialize
 * parses XML text, checks the root name and reads the same element paths with findElement and
 * findElementText to fill a MetricsImpl, so any element name or nesting changed on the writing
 * side must change on the reading side too. Most readers take an element's first child as its
 * text, which the normalize calls on both sides support. A few groups of elements are optional on
 * read and are skipped when absent.
 */
package com.valbevan.fusionreactor.metrics;

import com.valbevan.fusionreactor.core.BoxedInt;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Holds only static methods and two constants; the only other shared state it touches is the
 * global configuration, read for status thresholds, packet size and fruid.
 */
public class MetricsSerializer
{
    /**
     * deserialize rejects any document whose root element has a different name.
     */
    public static final String DOCUMENT_ROOT = "FusionReactorFederatedDataTransfer";
    /**
     * Parent of every metric group; all paths given to findElement start with it, except License,
     * Activated and ActivationExpiryTime, which sit directly under the root.
     */
    public static final String METRIC_ROOT = "SerializedMetrics";

    /**
     * Builds a fresh document for one metric; a null builder is replaced by a new
     * non-namespace-aware one. limitNotifications is passed through to cap how many notifications
     * are written, and messages are never included from this path because withMessage is false.
     */
    public static Document serializeAsDocument (Metrics metric, DocumentBuilder builder, boolean limitNotifications) throws ParserConfigurationException
    {
        if ( builder == null )
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            builder = factory.newDocumentBuilder();
        }

        Document document = builder.newDocument();
        Element rootElement = document.createElement(MetricsSerializer.DOCUMENT_ROOT);
        // deserialize reads this attribute back and stores it with setVersion.
        rootElement.setAttribute("createdByRevision", FusionReactor.getVersionString());
        rootElement.setAttribute("createdAt", ""+System.currentTimeMillis());
        rootElement.setAttribute("pid", ""+metric.getPid());
        // fruid is read from the configuration at serialization time, not taken from the metric,
        // and deserialize does not read it back.
        rootElement.setAttribute("fruid", FusionReactor.configuration.getStringValue("fruid"));
        document.appendChild(rootElement);

        // This text is written as a fixed string and deserialize never reads it.
        rootElement.appendChild(createStringElement("Copyright", "FusionReactor, Copyright (c) 2005-2014 Example Software Ltd. All rights reserved.", document));

        String licenseData = metric.getLicense();
        // A null license leaves the License element empty, since createStringElement adds no text
        // node for null.
        rootElement.appendChild(createStringElement("License", licenseData, document));

        rootElement.appendChild(createStringElement("Activated", Boolean.toString(metric.isActivated()), document));
        // On read these two values sit inside an optional block, so a document without them still
        // deserializes.
        rootElement.appendChild(createStringElement("ActivationExpiryTime", Long.toString(metric.getActivationExpiryTime()), document));

        // Each helper below appends its own group to this element and reaches the document through
        // its getOwnerDocument.
        Element metricElement = document.createElement(MetricsSerializer.METRIC_ROOT);
        rootElement.appendChild(metricElement);

        // add Notifications to Metric
        Element notificationsElement = appendNotifications(metric.getNotifications(), document, false, limitNotifications);
        // Notifications is always the first child of SerializedMetrics, even when it is empty.
        metricElement.appendChild(notificationsElement);

        // add scalar metric values
        appendScalarValues(metric, metricElement);

        // recent Slow Pages from Metrics.
        appendRecentSlowPagesMetric(metric, metricElement);

        // add RequestPerformance data
        appendRequestPerformanceMetric(metric, metricElement);

        // add Memory from Metrics.
        appendMemoryProbeMetric(metric, metricElement);

        // Add Crash Protection data from Metrics.
        appendCrashProtMetric(metric, metricElement);

        // Add ResultCodes from Metrics.
        appendPageCounts(metric, metricElement);

        // CPU values from Metrics.
        appendCPUProbe(metric, metricElement);

        // Average / specific JDBC POVs from Metrics.
        appendJDBCPerformanceMetric(metric, metricElement);

        // Normalizing merges adjacent text nodes and drops empty ones across the whole tree, so
        // readers that take getFirstChild as an element's full text see a single node.
        document.getDocumentElement().normalize();
        
        return document;
    }
    /**
     * Returns a detached Notifications element that the caller must append. The array is sorted in
     * place newest first, so the caller's array order changes. total is the array length, pending
     * counts unseen notifications over the whole array and included is how many Notification
     * children follow; for example 10 notifications with 3 unseen, packet size 4 and limiting on
     * give total 10, pending 3, included 4, holding the four newest.
     */
    public static Element appendNotifications(INotification[] notifications, Document doc, boolean withMessage, boolean limitNotifications)
    {
        Element notificationsElement = doc.createElement("Notifications");

        // With the default of 0, limiting with no configured packet size yields included 0 and no
        // Notification children.
        int packetSize = FusionReactor.configuration.getIntValue("enterprise.notification.packet.size",0);

        // Sorting must come before the limit is applied so that the entries kept are the newest
        // ones.
        sortByGenerationTime(notifications);
        
        int unseen = countUnseen(notifications); 

        if ( notifications != null && notifications.length > 0 ) {
        	
        	// Without limiting every notification is written, whatever the packet size.
        	int limit = limitNotifications ? Math.min(notifications.length, packetSize) : notifications.length;
        	
            notificationsElement.setAttribute("total", String.valueOf(notifications.length));
            notificationsElement.setAttribute("pending", String.valueOf(unseen));
            notificationsElement.setAttribute("included", String.valueOf(limit));

            for ( int i=0; i < limit; i++ ) {
                INotification nw = notifications[i];
                
                Element notification = doc.createElement("Notification");

                // getNotificationId must not be null because toString is called on it; the text is
                // parsed back with UUID.fromString.
                notification.appendChild(createStringElement("ID", nw.getNotificationId().toString(), doc));
                notification.appendChild(createStringElement("SourceID", nw.getSource().getID(), doc));
                notification.appendChild(createStringElement("SourceName", nw.getSource().getName(), doc));
                notification.appendChild(createStringElement("GenerationTime", String.valueOf(nw.getCreated()), doc));
                // deserializeNotifications reads this as true when the text equals "true" ignoring
                // case.
                notification.appendChild(createStringElement("Seen", String.valueOf(nw.getSeen()), doc));
                notification.appendChild(createStringElement("SeenTime", String.valueOf(nw.getSeen()), doc));
                notification.appendChild(createStringElement("Dismissable", String.valueOf(nw.isDismissable()), doc));

                // The element text is the decoded severity name, while the numeric value goes in
                // the value attribute; only the attribute is read back.
                Element severityElement = createStringElement("Severity", DefaultNotification.decodeSeverity(nw.getSeverity()), doc);
                severityElement.setAttribute("value", String.valueOf(nw.getSeverity()));
                notification.appendChild(severityElement);

                notification.appendChild(createStringElement("Title", nw.getTitle(), doc));
                // The message body is written only on request, so documents from
                // serializeAsDocument never carry it.
                if (withMessage) {
                    notification.appendChild(createStringElement("Message", nw.getMessage(), doc));
                }

                notificationsElement.appendChild(notification);
            }
        } else {
            // A null or empty array still produces an element, with all three counts set to zero
            // and no children.
            notificationsElement.setAttribute("total", String.valueOf(0));
            notificationsElement.setAttribute("pending", String.valueOf(0));
            notificationsElement.setAttribute("included", String.valueOf(0));
        }

        return notificationsElement;
    }
    /**
     * Counts entries whose isSeen is false across the whole array; a null array counts as 0.
     */
    private static int countUnseen (INotification[] notifications)
    {
        int rt = 0;
        if (notifications != null)
        {        
            for (int i=0; i<notifications.length; i++)
            {
                if (!notifications[i].isSeen()) rt++;        
            }
        }        
        return rt;    
    }
    
    /**
     * Orders by getCreated descending, so times 100, 300, 200 become 300, 200, 100; a null array
     * is left alone.
     */
    private final static void sortByGenerationTime(INotification[] notifications) {
        if(notifications!=null) {
            Arrays.sort(notifications, new Comparator()
            {
                @Override
                public int compare (Object o1, Object o2)
                {
                    INotification n1 = (INotification)o1;
                    INotification n2 = (INotification)o2;
                    // Returning -1 when n1 is newer places it first; equal times return 0, and
                    // Arrays.sort on objects is stable, so such ties keep their existing order.
                    if(n1.getCreated()>n2.getCreated()) { return -1; }
                    else if(n1.getCreated()==n2.getCreated()) { return 0; }
                    else { return 1; }
                }
            });
        }
    }

    /**
     * Writes the slow page count as text with status and thresholds as attributes; deserialize
     * reads all three back.
     */
    private static void appendRecentSlowPagesMetric (Metrics metric, Element metricElement)
    {
        Document doc = metricElement.getOwnerDocument();
        Element rsp = doc.createElement("RecentSlowPages");
        rsp.appendChild(doc.createTextNode(""+metric.getRecentSlowPages()));
        metricElement.appendChild(rsp);
        rsp.setAttribute("status", metric.getRecentSlowPagesStatus());
        rsp.setAttribute("thresholds", metric.getRecentSlowPagesThresholds());
    }
    /**
     * Writes single-valued metrics directly under SerializedMetrics; the status of
     * RecentRequestMeanRuntimeMillis is computed here rather than copied from the metric.
     */
    private static void appendScalarValues(final Metrics metric, final Element metricElement)
    {
        final Document document = metricElement.getOwnerDocument();

        // deserialize parses this scaling attribute with Integer.parseInt, so its text must be a
        // whole number.
        Element crc = createStringElement("CurrentRequestCount", "" + metric.getCurrentRequestCount(), document);
        crc.setAttribute("scaling", String.valueOf(metric.getCurrentRequestCountScalingValue()));
        metricElement.appendChild(crc);

        metricElement.appendChild(createStringElement("GenerationTimeMillis", "" + metric.getGenerationTimeMillis(), document));

        Element qs = createStringElement("QueueSize", "" + metric.getQueueSize(), document);
        metricElement.appendChild(qs);

        // samples, scaling, status and thresholds attributes on this element are all read back by
        // deserialize.
        Element rrmrm = createStringElement("RecentRequestMeanRuntimeMillis", "" + metric.getRecentRequestMeanRuntimeMillis(), document);
        metricElement.appendChild(rrmrm);
        rrmrm.setAttribute("samples",String.valueOf(metric.getRecentRequestMeanRuntimeMillisSamples()));
        // Calculate the status here.
        int rrmrm_ok2w = FusionReactor.configuration.getIntValue ("metric.recent_request_mean_runtime_millis.statusthreshold.ok2w", 4000);
        // With the defaults of 4000 and 8000, a mean of 3000 is OK, 5000 is WARNING and 9000 is
        // CRITICAL.
        int rrmrm_w2c  = FusionReactor.configuration.getIntValue ("metric.recent_request_mean_runtime_millis.statusthreshold.w2c",  8000);
        float ok2w = (float)rrmrm_ok2w;
        float w2c  = (float)rrmrm_w2c;
        float ave  = metric.getRecentRequestMeanRuntimeMillis();

        // The comparisons are strict, so a mean of exactly 4000 is WARNING and exactly 8000 is
        // CRITICAL.
        if (ave<ok2w)
            rrmrm.setAttribute("status", "OK");
        else if (ave<w2c)
            rrmrm.setAttribute("status", "WARNING");
        else
            rrmrm.setAttribute("status", "CRITICAL");

        // The thresholds attribute comes from the metric itself, not from the configured values
        // used for the status above.
        rrmrm.setAttribute("thresholds", metric.getRecentRequestMeanRuntimeMillisThresholds());

        rrmrm.setAttribute("scaling", String.valueOf(metric.getRecentRequestMeanRuntimeMillisScalingValue()));
        metricElement.appendChild(rrmrm);

        // ServerStartTimeMillis and TotalRequestCount are required on read.
        metricElement.appendChild(createStringElement("ServerStartTimeMillis", "" + metric.getServerStartTimeMillis(), document));

        // Read back only when deserialize is given a null ssid.
        metricElement.appendChild(createStringElement("SourceSystemId", "" + metric.getSourceSystemId(), document));

        metricElement.appendChild(createStringElement("TotalRequestCount", "" + metric.getTotalRequestCount(), document));

        // RequestLoad is read back in an optional block together with JDBCLoad.
        metricElement.appendChild(createStringElement("RequestLoad", "" + metric.getRequestLoad(), document));
    }
    private static void appendCPUProbe (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();
        Element cpuProbeElement = document.createElement("CPUProbe");
        metricElement.appendChild(cpuProbeElement);

        cpuProbeElement.appendChild(createStringElement("CPUTime", String.valueOf(metric.getCPUTime()), document));
        cpuProbeElement.appendChild(createStringElement("CaptureTime", String.valueOf(metric.getCaptureTime()), document));
        // Both usage values are narrowed to short to match Short.parseShort on read.
        cpuProbeElement.appendChild(createStringElement("Usage", String.valueOf((short)metric.getProcessCPUUsage()), document));
        cpuProbeElement.appendChild(createStringElement("SystemUsage", String.valueOf((short)metric.getSystemCPUUsage()), document));
    }
    /**
     * Writes one ResultCode element per map entry, with the key as the code attribute and the
     * count as text; an empty map gives an empty ResultCodeData.
     */
    private static void appendPageCounts (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();

        Element resultCodeCountsElement = document.createElement("ResultCodeData");
        metricElement.appendChild(resultCodeCountsElement);
        // Keys must be Integer and values BoxedInt, or the casts below throw ClassCastException;
        // element order follows the map's iteration order.
        Iterator j = metric.getResultCodeCounts().entrySet().iterator();
        while (j.hasNext()) {
            Map.Entry currentEntry = (Map.Entry)j.next();
            Element resultCode = document.createElement("ResultCode");
            resultCode.setAttribute("code", ""+((Integer)currentEntry.getKey()));
            resultCode.appendChild(document.createTextNode(""+((BoxedInt)currentEntry.getValue()).theInt));
            resultCodeCountsElement.appendChild(resultCode);
        }
    }
    /**
     * Nests JDBCPerformanceAverages and JDBCLoad under JDBC/JDBCDriver, the path deserialize walks
     * to read them back.
     */
    private static void appendJDBCPerformanceMetric (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();
        
        Element jdbcRoot = document.createElement("JDBC");
        metricElement.appendChild(jdbcRoot);

        Element jdbcDriverRoot = document.createElement("JDBCDriver");
        jdbcRoot.appendChild(jdbcDriverRoot);

        Element jdbcAveragesRoot = document.createElement("JDBCPerformanceAverages");
        jdbcDriverRoot.appendChild(jdbcAveragesRoot);
        jdbcAveragesRoot.setAttribute("statusPeriod", String.valueOf(metric.getJDBCStatusPeriod()));
        jdbcAveragesRoot.setAttribute("thresholds", metric.getJDBCThresholds());
        jdbcAveragesRoot.setAttribute("scaling", String.valueOf(metric.getJDBCScalingValue()));
        // statuses is indexed like the available periods array, so statuses[i] belongs to the i-th
        // period.
        String[] statuses = metric.getJDBCStatuses();
        for (int i = 0; i < metric.getJDBCAveragingAvailablePeriods().length; i++)
        {
            Element perfCounter = document.createElement("JDBCPerformanceAverage");
            perfCounter.setAttribute("period", String.valueOf(metric.getJDBCAveragingAvailablePeriods()[i]));
            try
            {
                perfCounter.appendChild(document.createTextNode(String.valueOf(metric.getJDBCAveragingValue(metric.getJDBCAveragingAvailablePeriods()[i]))));
            }
            catch( MetricNotAvailableException mnae )
            {
                // When a period's value is unavailable the warning is logged and that period is
                // left out entirely, status included; the index still advances, so later statuses
                // stay paired with their own periods.
                FusionReactorService.logService.log("reactor", Level.WARNING, "MetricsSerializer: " + mnae);
                FusionReactorService.log(mnae);
                continue;
            }
            // The status attribute is set only on periods that produced a value, then the element
            // is attached.
            perfCounter.setAttribute("status", statuses[i]);
            jdbcAveragesRoot.appendChild(perfCounter);
        }

        // JDBCLoad comes after the averages and is optional on read.
        Element jdbcLoad = document.createElement("JDBCLoad");
        jdbcLoad.appendChild(document.createTextNode(String.valueOf(metric.getJDBCLoad())));
        jdbcDriverRoot.appendChild(jdbcLoad);
    }
    private static void appendRequestPerformanceMetric (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();
        
        Element requestPerformanceElement = document.createElement("RequestPerformance");
        metricElement.appendChild(requestPerformanceElement);

        // The only child of RequestPerformance; deserialize requires it and parses its first child
        // as a float.
        Element artm = createStringElement("AverageRequestTimeMillis", "" + metric.getAverageRequestTimeMillis(), document);
        requestPerformanceElement.appendChild(artm);
    }
    /**
     * Writes free, max and total memory and the capture time; status, thresholds and percentage
     * ride as attributes on Free.
     */
    private static void appendMemoryProbeMetric (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();
        
        Element memoryProbeElement = document.createElement("MemoryProbe");
        metricElement.appendChild(memoryProbeElement);

        Element freememElement = createStringElement("Free", ""+metric.getFreeMemory(), document);
        memoryProbeElement.appendChild(freememElement);
        freememElement.setAttribute("status", metric.getMemoryStatus());
        freememElement.setAttribute("thresholds", metric.getMemoryThresholds());
        // deserialize does not read percentage, only status and thresholds.
        freememElement.setAttribute("percentage", String.valueOf(metric.getUsedMemoryPercentage()));

        memoryProbeElement.appendChild(createStringElement("Max", ""+metric.getMaxMemory(), document));
        memoryProbeElement.appendChild(createStringElement("Total", ""+metric.getTotalMemory(), document));

        memoryProbeElement.appendChild(createStringElement("Time", ""+metric.getMemoryCaptureTime(), document));
    }
    private static void appendCrashProtMetric (Metrics metric, Element metricElement)
    {
        Document document = metricElement.getOwnerDocument();

        Element crashProtElement = document.createElement("CrashProtectionData");
        // The group-level attributes all come from the request quantity metric; on read the same
        // three values are handed to all three crash protection metrics.
        crashProtElement.setAttribute("availablePeriods",metric.getRequestQuantityCrashProtectionMetric().getAvailablePeriodsAsStringList());
        crashProtElement.setAttribute("thresholds",      metric.getRequestQuantityCrashProtectionMetric().getThresholds());
        crashProtElement.setAttribute("statusPeriod",    metric.getRequestQuantityCrashProtectionMetric().getStatusPeriod());
        metricElement.appendChild(crashProtElement);

        appendSingleCrashProtection ("RequestQuantity", crashProtElement,   metric.getRequestQuantityCrashProtectionMetric());
        appendSingleCrashProtection ("RuntimeTimeout",  crashProtElement,   metric.getRuntimeTimeoutCrashProtectionMetric());
        appendSingleCrashProtection ("LowMemory",       crashProtElement,   metric.getLowMemoryCrashProtectionMetric());
    }
    
    /**
     * Appends an element named cpName under the given parent, holding a Total child with the
     * firing count and a CrashProtectionCounts child with one count per period, and returns that
     * new element already attached.
     */
    public static Element appendSingleCrashProtection (String cpName, Element metricElement, CrashProtectionMetric cpMetric)
    {
        Document document = metricElement.getOwnerDocument();
        
        Element cpNameBaseNode  = document.createElement(cpName);
        metricElement.appendChild(cpNameBaseNode);

        cpNameBaseNode.appendChild(createStringElement("Total", String.valueOf(cpMetric.getFiringCount()), document));
        // dateLastFired becomes a number string that extractCrashProtMetric parses with
        // Long.parseLong.
        cpNameBaseNode.setAttribute("dateLastFired", String.valueOf(cpMetric.getDateLastFired()));

        Element countBaseNode = document.createElement("CrashProtectionCounts");
        cpNameBaseNode.appendChild(countBaseNode);
        // These periods come from each metric itself, while the reader looks counts up using the
        // period list stored on the group element.
        int[] periods = cpMetric.getAvailablePeriods();
        for (int i = 0; i < periods.length; i++)
        {
            Element count = document.createElement("CrashProtectionCount");
            count.setAttribute("period", String.valueOf(periods[i]));
            // Each count carries its period and status as attributes and the firing count for that
            // period as text.
            count.setAttribute("status", cpMetric.getStatus(periods[i]));
            count.appendChild(document.createTextNode(String.valueOf(cpMetric.getFiringCounts(periods[i]))));
            countBaseNode.appendChild(count);
        }

        return cpNameBaseNode;
    }

    /**
     * Parses XML text into a MetricsImpl. A wrong root name throws a plain Exception, a missing
     * required element throws NodeNotFoundException and bad numeric text throws
     * NumberFormatException. A non-null ssid replaces the document's SourceSystemId, which is then
     * never read.
     */
    public static Metrics deserialize(String document, String ssid) throws Exception {
        
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsing is non-validating, so element content is checked only by the reads below.
        factory.setValidating(false);
        // Reject DOCTYPE declarations so no external entities are resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        // A new factory and parser are made on every call.
        DocumentBuilder parser = factory.newDocumentBuilder();
        // The text is read as characters, so no byte encoding is involved.
        Document doc = parser.parse ( new InputSource(new StringReader(document)) );
       
        // Normalization lets the getFirstChild reads below treat one text node as an element's
        // whole text.
        doc.getDocumentElement().normalize();

        // Only the root name is checked; the rest of the structure is tested as each path is
        // looked up.
        String rootElementName = doc.getDocumentElement().getNodeName();
        if (!rootElementName.equals(MetricsSerializer.DOCUMENT_ROOT))
        {
            throw new Exception("MetricsSerializer::deserialize - expected document root " + MetricsSerializer.DOCUMENT_ROOT + " but found " + rootElementName);
        }

        MetricsImpl metrics = new MetricsImpl(1);
        // pid may be absent.
        String pidString = doc.getDocumentElement().getAttribute("pid");
        // DOM getAttribute yields an empty string for a missing attribute, which this check treats
        // as absent, leaving pid unset.
        if ( pidString != null && !pidString.equals("") )
        {
            metrics.setPid(Long.valueOf(pidString).longValue());
        }

        metrics.setVersion(doc.getDocumentElement().getAttribute("createdByRevision"));
        
        // The average request time millis.
        Element artm =  findElement("SerializedMetrics/RequestPerformance/AverageRequestTimeMillis", doc);
        // The first child of the element is taken as its text, so the element must not be empty.
        String output = artm.getFirstChild().getNodeValue();
        metrics.setAverageRequestTimeMillis(Float.parseFloat(output));        
        
        // the Recent Request Runtime Millis.
        Element rrmrm =  findElement("SerializedMetrics/RecentRequestMeanRuntimeMillis", doc);
        output = findElementText("SerializedMetrics/RecentRequestMeanRuntimeMillis", doc);
        metrics.setRecentRequestMeanRuntimeMillis(Float.parseFloat(output));        
        // A missing samples or scaling attribute gives an empty string, which these parse calls
        // reject with NumberFormatException.
        metrics.setRecentRequestMeanRuntimeMillisSamples(Long.parseLong(rrmrm.getAttribute("samples")));
        metrics.setRecentRequestMeanRuntimeMillisScalingValue(Float.parseFloat(rrmrm.getAttribute("scaling"))); // RecentRequestMeanRuntimeMillisScalingValue
        // The status is stored as written and is not recomputed from the thresholds on this side.
        metrics.setRecentRequestMeanRuntimeMillisStatus(rrmrm.getAttribute("status"));
        metrics.setRecentRequestMeanRuntimeMillisThresholds(rrmrm.getAttribute("thresholds"));        
        
//      The current Concurrent Request Count.
        output = findElementText ("SerializedMetrics/CurrentRequestCount", doc);
        Element crc =  findElement("SerializedMetrics/CurrentRequestCount", doc);
        metrics.setCurrentRequestCount(Integer.parseInt(output));        
        // Scaling is parsed as an int here, unlike the float scaling of the mean runtime.
        metrics.setCurrentRequestCountScalingValue(Integer.parseInt(crc.getAttribute("scaling")));
      
//      The generation time in millis.
        output = findElementText("SerializedMetrics/GenerationTimeMillis", doc);
        metrics.setGenerationTimeMillis(Long.parseLong(output));        
                
//      Recent Slow Pages
        Element rsp =  findElement("SerializedMetrics/RecentSlowPages", doc);
        // The slow page count is the first child's text; status and thresholds are plain attribute
        // strings.
        metrics.setRecentSlowPages(Integer.parseInt(rsp.getFirstChild().getNodeValue()));        
        metrics.setRecentSlowPagesStatus(rsp.getAttribute("status"));
        metrics.setRecentSlowPagesThresholds(rsp.getAttribute("thresholds"));        

//     The startup time of the server
        output = findElementText("SerializedMetrics/ServerStartTimeMillis", doc);
        metrics.setServerStartTimeMillis(Long.parseLong(output));
        
//      set the license data in the metric.
        output = findElementText ("License", doc);
        // License is found directly under the root, not under SerializedMetrics.
        metrics.setLicense (output);

        // The first missing element ends this block, so without Activated both the expiry time and
        // the queue size are also left unset.
        try {
            // The activated status and expiry time.
            output = findElementText("Activated", doc);
            metrics.setActivation(Boolean.valueOf(output));
            output = findElementText("ActivationExpiryTime", doc);
            metrics.setActivationExpiryTime(Long.valueOf(output));
    
            // The queue size of the server hosting the FusionReactor instance.
            Element qs =  findElement("SerializedMetrics/QueueSize", doc);
            output = qs.getFirstChild().getNodeValue();
            // QueueSize is parsed as a long.
            metrics.setQueueSize(Long.parseLong(output));
        } catch (NodeNotFoundException nnfe) {
            // missing elements are skipped.
        }
        
//      set the notifications.
        metrics.setNotifications (deserializeNotifications(doc));

//      Use the given source system id, or the one in the document if none was given.
        if (ssid==null)
        {
            // Notifications were set just above and are null when none were present. Only in this
            // branch is SourceSystemId required.
            output = findElementText("SerializedMetrics/SourceSystemId", doc);
            metrics.setSourceSystemId(output);
        }
        else
        {
            // The caller's id wins even when the document carries its own SourceSystemId.
            metrics.setSourceSystemId(ssid);
        }
        
        // total request count.
        output = findElementText("SerializedMetrics/TotalRequestCount", doc);
        // TotalRequestCount is required; a missing element throws NodeNotFoundException.
        metrics.setTotalRequestCount(Long.parseLong(output));
        
        //  The server memory.
        long free = Long.parseLong(findElementText("SerializedMetrics/MemoryProbe/Free", doc));
        // Free, Max, Total and Time are each required and parsed as long.
        long max  = Long.parseLong(findElementText("SerializedMetrics/MemoryProbe/Max",  doc));
        long total= Long.parseLong(findElementText("SerializedMetrics/MemoryProbe/Total",doc));
        long time = Long.parseLong(findElementText("SerializedMetrics/MemoryProbe/Time", doc));
        Element freeElement =  findElement("SerializedMetrics/MemoryProbe/Free",   doc);

        // setMemory takes max before free; the status and thresholds written by the serializer are
        // passed through unchanged.
        metrics.setMemory(max,free,total,time, freeElement.getAttribute("thresholds"), freeElement.getAttribute("status"));

        //  The Crash Protection Metrics.

//      Pull out the gross numbers to pass to CrashProtectionMetric below.
        Element cpRoot = findElement("SerializedMetrics/CrashProtectionData", doc);
        // These three group attributes are shared by all three crash protection metrics built
        // next.
        String cpThresholds      = cpRoot.getAttribute("thresholds");
        String statusPeriod      = cpRoot.getAttribute("statusPeriod");
        String availablePeriods  = cpRoot.getAttribute("availablePeriods");

//      Request quantity.
        metrics.setRequestQuantityCrashProtectionMetric(extractCrashProtMetric (doc, "RequestQuantity", availablePeriods, statusPeriod, cpThresholds) );

//      Runtime timeout.
        metrics.setRuntimeTimeoutCrashProtectionMetric (extractCrashProtMetric (doc, "RuntimeTimeout", availablePeriods, statusPeriod, cpThresholds) );

//      Low memory
        metrics.setLowMemoryCrashProtectionMetric      (extractCrashProtMetric (doc, "LowMemory", availablePeriods, statusPeriod, cpThresholds) );

        
        // Result Code Counts.
        Element resultMapRoot = findElement ("SerializedMetrics/ResultCodeData", doc);
        // Each child of ResultCodeData is cast to Element, which holds for documents the
        // serializer writes since it adds no text between elements.
        NodeList resultItemList = resultMapRoot.getChildNodes();
        HashMap resultMap = new HashMap();
        // A repeated code attribute overwrites the earlier entry, since HashMap.put keeps the last
        // value.
        for (int i=0;i< resultItemList.getLength();i++)
            resultMap.put(new Integer(((Element)resultItemList.item(i)).getAttribute("code")), new BoxedInt (Integer.parseInt(((Element)resultItemList.item(i)).getFirstChild().getNodeValue())));
        metrics.setResultCodeCounts(resultMap);

        //  Getting certain CPU numbers
        Element cpuProbeQuanta = findElement("SerializedMetrics/CPUProbe/CPUTime", doc);
        // CPUTime, CaptureTime and Usage are required; only SystemUsage may be absent.
        long cputime = Long.parseLong(cpuProbeQuanta.getFirstChild().getNodeValue());
        Element cpuProbeCaptureTime = findElement("SerializedMetrics/CPUProbe/CaptureTime", doc);
        long cpucapturetime = Long.parseLong(cpuProbeCaptureTime.getFirstChild().getNodeValue());
        Element cpuProbeDelta = findElement("SerializedMetrics/CPUProbe/Usage", doc);
        short usage = Short.parseShort(cpuProbeDelta.getFirstChild().getNodeValue());
        // Without SystemUsage the three-argument setCPU is used, so only the process usage is set.
        try {
            // without a SystemUsage element, only the process usage is set.
            Element cpuProbeSystemUsage = findElement("SerializedMetrics/CPUProbe/SystemUsage", doc);
            short sysusage = Short.parseShort(cpuProbeSystemUsage.getFirstChild().getNodeValue());
            metrics.setCPU(cpucapturetime, cputime, usage, sysusage);
        } catch (NodeNotFoundException nnfe) {
            metrics.setCPU(cpucapturetime, cputime, usage);
        }
        
        //  The JDBC performance averages.
        Element averagesRoot = findElement("SerializedMetrics/JDBC/JDBCDriver/JDBCPerformanceAverages", doc);
        // The arrays are sized by the number of child elements, which equals the periods the
        // serializer actually wrote, since it omits unavailable ones.
        NodeList averageList = averagesRoot.getChildNodes();
        int nAverages = averageList.getLength();
        int[] periods = new int[nAverages];
        int averages[] = new int[nAverages];
        String[] jdbcStatuses = new String[nAverages];
        for (int i=0;i<nAverages;i++)
        {
            // Period, average and status are read from each child in document order, so the three
            // arrays stay parallel.
            periods[i] = Integer.parseInt(((Element) averageList.item(i)).getAttribute("period"));
            averages[i] = Integer.parseInt(((Element) averageList.item(i)).getFirstChild().getNodeValue());
            jdbcStatuses[i] = ((Element) averageList.item(i)).getAttribute("status");
        }
        // These setters receive parallel arrays: periods[i] pairs with averages[i] and
        // jdbcStatuses[i].
        metrics.setJDBCAveragingAvailablePeriods(periods);
        metrics.setJDBCAveragingValues(averages);
        metrics.setJDBCScalingValue(Float.parseFloat(averagesRoot.getAttribute("scaling")));
        metrics.setJDBCThresholds(averagesRoot.getAttribute("thresholds"));
        metrics.setJDBCStatusPeriod(Integer.parseInt(averagesRoot.getAttribute("statusPeriod")));
        metrics.setJDBCStatuses(jdbcStatuses);
        
        // As in the earlier optional block, a missing JDBCLoad also skips RequestLoad.
        try {
            // JDBC load and request load; missing elements are skipped.
            Element load = findElement("SerializedMetrics/JDBC/JDBCDriver/JDBCLoad", doc);
            metrics.setJDBCLoad(Integer.parseInt(load.getFirstChild().getNodeValue()));
           
            Element rload = findElement("SerializedMetrics/RequestLoad", doc);
            metrics.setRequestLoad(Integer.parseInt(rload.getFirstChild().getNodeValue()));
        } catch (NodeNotFoundException nnfe) {
            // do nothing
        }
        // Fields whose elements were optional and missing keep the values MetricsImpl gives them
        // at construction.
        return metrics;
    }
    
    
    /**
     * Rebuilds notifications from SerializedMetrics/Notifications; a missing Notifications element
     * throws NodeNotFoundException, and null is returned when there are no Notification children.
     */
    private static INotification[] deserializeNotifications(Document doc)
            throws NodeNotFoundException {
        Vector returnNotifications = new Vector();
        Element notificationsRoot = findElement("SerializedMetrics/Notifications", doc);

        if ( notificationsRoot != null ) {
            // getElementsByTagName searches all descendants, so Notification elements are found at
            // any depth below Notifications.
            NodeList notifications = notificationsRoot.getElementsByTagName("Notification");

            for ( int i = 0; i < notifications.getLength(); i++ ) {
                Element notificationElement = (Element) notifications.item(i);

                NodeList children = notificationElement.getChildNodes();

                // Every notification gets its own source object, filled from the SourceID and
                // SourceName children.
                DeserializedNotification not = new DeserializedNotification();
                DeserializedNotificationSource src = new DeserializedNotificationSource();
                not.setSource(src);

                for ( int j = 0; j < children.getLength(); j++ ) {
                    // Each child is cast to Element, matching the layout appendNotifications
                    // writes; names not listed below are ignored.
                    Element nElement = (Element) children.item(j);
                    String nn = nElement.getNodeName();

                    if ( nn.equals("SourceID") ) {
                        src.setID(txt(nElement));
                    } else if ( nn.equals("SourceName") ) {
                        src.setName(txt(nElement));
                    } else if ( nn.equals("GenerationTime") ) {
                        not.setCreated(Long.parseLong(txt(nElement)));
                    } else if ( nn.equals("Seen") ) {
                        // The seen state is applied through the notification manager rather than
                        // by a setter on the object.
                        NotificationHelper.getNotificationManager().setSeen(not, txt(nElement).equalsIgnoreCase("true"));
                    } else if ( nn.equals("SeenTime") ) {
                        NotificationHelper.getNotificationManager().setSeen(not, Long.parseLong(txt(nElement)));
                    } else if ( nn.equals("Dismissable") ) {
                        not.setDismissable(txt(nElement).equalsIgnoreCase("true"));
                    } else if ( nn.equals("Severity") ) {
                        // Severity comes from the numeric value attribute, not from the decoded
                        // text in the element.
                        not.setSeverity(Short.parseShort(nElement.getAttribute("value")));
                    } else if ( nn.equals("Title") ) {
                        not.setTitle(txt(nElement));
                    } else if ( nn.equals("Message") ) {
                        not.setMessage(txt(nElement));
                    } else if ( nn.equals("ID") ) {
                        // UUID.fromString throws IllegalArgumentException on malformed text, which
                        // ends the whole deserialize call.
                        not.setNotificationId(UUID.fromString(txt(nElement)));
                    }
                }
                returnNotifications.add(not);
            }
        }
        // The Vector holds only DeserializedNotification objects, so the typed toArray succeeds.
        if (returnNotifications.size()>0) {
            return (INotification[]) returnNotifications.toArray(new INotification[returnNotifications.size()]);
        }
        // Callers get null rather than an empty array; countUnseen and appendNotifications both
        // handle null.
        return null; // no notifications found.
    }
    
    /**
     * Plain holder for the source id and name read from a serialized notification.
     */
    private static class DeserializedNotificationSource implements INotificationSource {
        private String id;
        private String name;

        public void setID (String id) {
            this.id = id;
        }

        public void setName (String name) {
            this.name = name;
        }

        public String getID () {
            return id;
        }

        public String getName () {
            return name;
        }
    }

    /**
     * Notification rebuilt from serialized data; each override only delegates to
     * DefaultNotification.
     */
    private static class DeserializedNotification extends DefaultNotification {
        private String title;
        private String message;
        private INotificationSource source;

        public DeserializedNotification () {
            // Logging is suppressed for every instance built during deserialization.
            setSuppressLogging(true);
        }

        @Override
        public void setNotificationId (UUID id) {
            super.setNotificationId(id);
        }

        @Override
        public void setSource (INotificationSource source) {
            super.setSource(source);
        }

        @Override
        public void setCreated (long time) {
            super.setCreated(time);
        }
    }
    
    // Utility methods for returning the value of the first child text node of elements.
    public static final String txt(Element element) {
        // Uses the first Text child, which need not be the first child; returns null when the
        // element has no text child.
        Text node = txtNode(element);
        if (node != null) {
            return node.getNodeValue();
        }
        return null;
    }
    /**
     * Scans children in order and returns the first that is a Text node; CDATA sections also match
     * since they extend Text.
     */
    public static final Text txtNode(Element element) {
        NodeList nl = element.getChildNodes();
        Node    n;
        for(int i=0;i<nl.getLength();i++) {
            n = nl.item(i);
            if(n instanceof Text) {
                return (Text) n;
            }
        }
        return null;
    }
    
    /**
     * Rebuilds one crash protection metric from the element named metricTag, using the period
     * list, status period and thresholds taken from the group element.
     */
    private static CrashProtectionMetric extractCrashProtMetric (Document doc, String metricTag, String availablePeriods, String statusPeriod, String thresholds) throws NodeNotFoundException
    {
        Element rqRoot = findElement("SerializedMetrics/CrashProtectionData/" + metricTag, doc);
        // A list such as "1,5,15" gives periods 1, 5 and 15, each of which must have a matching
        // count element.
        String[] periodsArray = availablePeriods.split(",");
        int[] periods = new int[periodsArray.length];
        long[] counts = new long[periodsArray.length];
        String[] statuses = new String[periodsArray.length];
        for (int i = 0; i < periods.length; i++)
        {
            periods[i] = Integer.parseInt(periodsArray[i]);
            // Looks up the count whose period attribute text equals the split string exactly, so
            // "5" matches period="5"; the CrashProtectionCounts path is walked again for each
            // period.
            Element cpCountElement = findSubElementWithAttributeValue("period", periodsArray[i], findElement("SerializedMetrics/CrashProtectionData/" + metricTag + "/CrashProtectionCounts", doc));
            counts[i] = Long.parseLong(cpCountElement.getFirstChild().getNodeValue());
            statuses[i] = cpCountElement.getAttribute("status");
        }

        String lfd = rqRoot.getAttribute("dateLastFired");
        // getElementsByTagName returns descendants in document order, so item 0 is the Total
        // written first by appendSingleCrashProtection.
        String firingCount = rqRoot.getElementsByTagName("Total").item(0).getFirstChild().getNodeValue();
        lfd = lfd == null ? "0" : lfd;
        // The last fired time and the total count come first, followed by the parallel periods,
        // counts and statuses arrays.
        return new CrashProtectionMetric(
                Long.parseLong(lfd),
                Long.parseLong(firingCount),
                periods,
                counts,
                statusPeriod,
                statuses,
                thresholds);
    }

    /**
     * Returns the first direct child whose attribute equals the given value, or null when none
     * does.
     */
    private static Element findSubElementWithAttributeValue(String attributeName, String attributeValue, Element startingElement)
    {
        NodeList nl = startingElement.getChildNodes();
        Element e;
        String attr;
        for (int i = 0; i < nl.getLength(); i++)
        {
            e = (Element) nl.item(i);
            // DOM returns an empty string for an absent attribute, so a child without the
            // attribute never matches a non-empty value.
            if ((attr = e.getAttribute(attributeName)) != null && attr.equals(attributeValue))
            {
                return e;
            }
        }
        return null;
    }



    /**
     * Creates an element that is not yet attached; a null value leaves it with no child at all.
     */
    public static Element createStringElement (String name, String value, Document document)
    {
        Element newElement = document.createElement(name);
        if ( value != null )
        {
            newElement.appendChild(document.createTextNode(value));
        }
        return newElement;
    }

    /**
     * Returns the first child's node value; if that child is an element rather than text, DOM
     * gives null.
     */
    public static String findElementText (String path, Document document) throws NodeNotFoundException
    {
        return findElement(path, document).getFirstChild().getNodeValue();
    }


    /**
     * Walks path components from the root element, so paths must omit the root's own name.
     */
    public static Element findElement (String path, Document document) throws NodeNotFoundException
    {
        // The pattern matches a single slash, so "SerializedMetrics/MemoryProbe/Free" gives three
        // components.
        String[] parts = path.split("\\/");
        Node currentNode = document.getDocumentElement();
        for ( int i = 0; i < parts.length; i++ )
        {
            String currentPart = parts[i];
            NodeList children = currentNode.getChildNodes();
            boolean found = false;
            // At each level the first child with a matching name wins; later siblings with the
            // same name are never reached.
            for ( int j = 0; j < children.getLength(); j++ )
            {
                String nodeName = children.item(j).getNodeName();
                if ( nodeName.equals(currentPart) )
                {
                    currentNode = children.item(j);
                    found = true;
                    break;
                }
            }
            // The exception carries the full path, not just the component that was missing.
            if ( !found )
            {
                throw new NodeNotFoundException(path);
            }
        }
        // The final node is cast to Element; with element names as path components that is the
        // node type found.
        return (Element)currentNode;        
    }
}
