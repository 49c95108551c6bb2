/*
 * Holds outgoing datapack messages in a time-limited queue and delivers them through every
 * registered IDatapackTransport service, lowest priority number first. It also builds debug page
 * sections that show the queue, the transports and the last good and failed packs. transport()
 * only enqueues. A DTMQueueRunner started in activate calls runQueue on its own thread, and
 * runQueue removes entries that a transport reports as handled. Each outcome is recorded in the
 * log manager, the cloud state logger and an OSGi event. Asynchronous transports report later
 * through reportAsyncState, which re-enqueues failed entries. activate must run before any other
 * call, because it creates the queue, the logger and the tracker.
 */
package com.valbevan.fusionreactor.gcs.client.impl.transport.manager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.gcs.client.api.Datapack;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport.IHandlingResult;
import com.valbevan.fusionreactor.gcs.client.api.IDatapackTransport.IHandlingResult.EState;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.DTMQueueEntry;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportLogManager;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportLogManager.ELogEntryType;
import com.valbevan.fusionreactor.gcs.client.api.transport.manager.IDatapackTransportManager;
import com.valbevan.fusionreactor.gcs.client.impl.push.datapack.DatapackApp;
import com.valbevan.fusionreactor.gcs.signal.api.ICloudStateLogger;
import com.valbevan.fusionreactor.gcs.signal.api.messages.DatapackMessage;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableCell;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableNode;
import com.valbevan.fusionreactor.plugin.template.sections.tree.TreeTableSection;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Declarative Services component that is created at once, ignores configuration and is registered
 * under the interface it implements. The mandatory references are injected through the bind and
 * unbind methods at the end of the class.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class DatapackTransportManager implements IDatapackTransportManager {

    //10s scheduling
    private static final long QUEUE_SLEEP_INTERVAL = 1000L * 10L;

    //2s lockout time
    private static final long DEFAULT_QUEUE_EMBARGO_TIME = 1000L * 2L;

    /**
     * Obtained in activate with LOG_PREFIX, so it is null until the component is activated.
     */
    private LogService log;

    /**
     * Receives one entry before each transport attempt and one for each outcome from
     * processTransportReturn.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IDatapackTransportLogManager lm;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    /**
     * runQueue does nothing at all while this service reports the client as unlicensed.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService license;

    /**
     * Told about success-state transitions, one call per handling result, by
     * setLastPackSuccessfulStatus.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ICloudStateLogger cloudStateLogger;

    private static final String LOG_PREFIX = "GCS-SASA/TransportManager";

    /**
     * Tracks every IDatapackTransport service; getDatapackTransports reads its references on each
     * queue pass and on each debug render.
     */
    protected ServiceTracker<IDatapackTransport, IDatapackTransport> stDatapacks;

    private ComponentContext context;
    /**
     * System property holding the queue retention in milliseconds, read by createQueue through
     * Long.getLong.
     */
    private static final String KEY_QUEUE_RETENTION = "fr.gcs.queue.retention";

    private static final long DEFAULT_QUEUE_RETENTION = 1000L * 60L * 60L * 1L; //How long to keep packs (1 hour default)

    private Long queueRetentionPeriod;
    /**
     * Drops entries whose datapack timestamp is older than the retention period, but only when
     * trim() is called from enqueue. runQueue takes its snapshot while holding this object's
     * monitor.
     */
    private TimeLimitedQueue<DTMQueueEntry> queue;
    private DTMQueueRunner runner;
    /**
     * Set only in setLastPackSuccessfulStatus; it starts false, before any pack has been tried.
     */
    private boolean lastPackSuccessful = false;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IFusionLoggerService fls;

    /**
     * Order matters: the log must exist before createQueue logs, and the queue must exist before
     * the runner can call runQueue. The tracker is opened last; until then getServiceReferences
     * yields null, so a pass sees no transports.
     */
    protected void activate(ComponentContext context) {
        this.context = context;
        this.log = LogTools.getLog(context.getBundleContext(), LOG_PREFIX);
        this.stDatapacks = new ServiceTracker<IDatapackTransport, IDatapackTransport>(context.getBundleContext(), IDatapackTransport.class, null);
        this.log.log(LogService.LOG_DEBUG, "Starting service tracker for IDatapackTransport.");
        createQueue();
        this.runner = new DTMQueueRunner(log, QUEUE_SLEEP_INTERVAL, this);
        this.runner.start();
        // Passing true tracks all IDatapackTransport services, not only those compatible with this
        // bundle's class space.
        stDatapacks.open(true);
    }

    /**
     * Closes the tracker first, so a pass still running finds no further transports, then stops
     * the runner thread.
     */
    protected void deactivate(ComponentContext context) {
        this.log.log(LogService.LOG_DEBUG, "Closing service tracker for IDatapackTransport.");
        stDatapacks.close();
        this.runner.halt();
    }

    @Override
    public synchronized void transport(final DatapackMessage dpm, final Datapack dp) {
        DTMQueueEntry entry = new DTMQueueEntry(dpm, dp);
        enqueue(entry);
    }

    @Override
    public boolean lastPackSuccessful() {
        return this.lastPackSuccessful;
    }

    /**
     * Any forFile that starts with "good" selects the last good result, and every other value
     * selects the last failed one. The two download links built in generatePackDump use
     * "good.json" and "bad.json". Returns "{}" when no result is stored. Otherwise it returns the
     * entry's DatapackMessage as Jackson JSON, or an error text that is not JSON when
     * serialization fails.
     */
    @Override
    public String getLastPack(final String forFile) {
        IHandlingResult res;
        if(forFile.startsWith("good")) {
            res = lastGoodPack;
        } else {
            res = lastFailedPack;
        }
        if(res == null) {
            return "{}";
        }

        // now, we need to convert this res to writeable json (if we can), or a message trying that if we cannot. use jackson here.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(res.getEntry().getDatapackMessage());
        } catch (JsonProcessingException e) {
            e.printStackTrace();

            return "An error occurred serializing this datapack (" + e.getMessage() + ")";
        }
    }

    /**
     * True until the first status is set, so that the first result is reported as a state change
     * even though lastPackSuccessful already starts out false.
     */
    private boolean nascent = true;
    /**
     * Reports to the cloud state logger only when the status flips or on the very first call. Each
     * result gets one stateChange, the first marked FIRST and the rest CONTINUATION. Example: the
     * previous status was true and two results arrive with status false, so two calls go out, both
     * true to false. With an empty result list nothing is logged, but the event below is always
     * posted.
     */
    private void setLastPackSuccessfulStatus(final boolean status, final List<IHandlingResult> results) {
        if (this.lastPackSuccessful != status || nascent) {
            boolean initial = true;
            for (IHandlingResult result : results) {
                cloudStateLogger.stateChange(
                        ICloudStateLogger.Channel.METRIC_CHANNEL,
                        initial ? ICloudStateLogger.ChangeType.FIRST : ICloudStateLogger.ChangeType.CONTINUATION,
                        nascent ? ICloudStateLogger.State.NASCENT : ICloudStateLogger.State.fromBoolean(this.lastPackSuccessful),
                        ICloudStateLogger.State.fromBoolean(status),
                        result != null ? result.getReceipt() : "",
                        result.getException());
                initial = false;
            }
        }
        // Cleared only after the loop, so every result in the first batch is reported with NASCENT
        // as its previous state.
        nascent = false;
        this.lastPackSuccessful = status;
        log.log(LogService.LOG_DEBUG, "Posting event:  last pack success:  " + status);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("success", status);
        // EventAdmin.postEvent delivers asynchronously, so listeners do not run on the runner
        // thread.
        this.eventAdmin.postEvent(new Event("fusionreactor/gcs/lastpack", props));
    }

    /**
     * A value of Long.MAX_VALUE is shown as a permanent blacklist on the debug status page.
     */
    private long embargoTime = -1L; //-1 means queue not embargoed, otherwise embargoed until this time.
    private IHandlingResult lastGoodPack;
    private IHandlingResult lastFailedPack;
    /**
     * Once set, every later runQueue call returns at once; nothing in this class sets it back to
     * false.
     */
    private boolean blacklisted = false;

    //Called on the DTMQueueRunner thread
    synchronized void runQueue() {
        //Always try to empty the queue if not embargoed
        if (!license.isLicensed() || blacklisted) {
            return;
        }

        // Example: with embargoTime at 1000 and the clock at 900 the pass is skipped; at 1500 the
        // embargo is cleared and the pass goes ahead.
        if (embargoTime != -1L) {
            if (System.currentTimeMillis() < embargoTime) {
                return;
            }

            embargoTime = -1L;
        }

        List<DTMQueueEntry> entries;
        // Works on a copy, so queue.remove during the loop below does not disturb this iteration.
        synchronized (this.queue) {
            entries = this.queue.asListOldestFirst();
        }

        // Counts only the entries sent so far in this pass. handle receives entries.size() -
        // entryNumber, so with 5 entries and 2 already sent, the third entry is handed 3.
        int entryNumber = 0;
        for (final DTMQueueEntry entry : entries) {
            log.log(LogService.LOG_DEBUG, "  Trying: " + entry.toString());

            boolean sent = false;
            // Collects every transport's result for this entry; setLastPackSuccessfulStatus
            // reports them together.
            List<IHandlingResult> results = new ArrayList<IHandlingResult>();
            // The entry is offered to each transport in turn, even after an earlier one handled
            // it, and sent is overwritten by each transport's result.
            for (final IDatapackTransport transport : getDatapackTransports()) {
                log.log(LogService.LOG_DEBUG, "    Trying transport: " + transport);

                entry.addAuditEntry("DatapackTransportManager#runQueue", "Sending to transport: " + transport.getName());
                lm.log(ELogEntryType.DATAPACK_TO_TRANSPORT, entry.getDatapackMessage().getIrmid(),
                        entry.getDatapack().getTimestamp(), transport.getName(), transport.getPriority(), null);
                IHandlingResult result;
                try {
                    // Passing this manager lets a transport that finishes later call back through
                    // reportAsyncState.
                    result = transport.handle(entry, this, entries.size() - entryNumber);
                    results.add(result);
                } catch (final Exception e) {
                    log.log(LogService.LOG_WARNING, "While calling transport.", e);
                    lm.log(ELogEntryType.DATAPACK_REJECTED_BY_TRANSPORT, entry.getDatapackMessage().getIrmid(),
                            entry.getDatapack().getTimestamp(), transport.getName(), transport.getPriority(),
                            "Transport exception: " + e.getClass().getName() + ", " + e.getMessage());
                    return;
                }

                // processTransportReturn derives the log type from the result state itself; this
                // local is only passed in.
                ELogEntryType logEntryType = null;

                entry.addAuditEntry("DatapackTransportManager#runQueue", "Response: " + result.getState());
                // Failures that continue are logged at warning level; every other state is logged
                // at debug level.
                log.log((result.getState() == EState.TRANSPORT_FAILED_CONTINUE) ? LogService.LOG_WARNING : LogService.LOG_DEBUG, "Response: " + result.getState() + " -- " + logableId(entry.getDatapackMessage(), entry.getDatapack()));

                // requeueOnFail is false here because a failed entry never left the queue.
                sent = processTransportReturn(transport, result, logEntryType, false);
                if (sent) {
                    // These two fields feed the debug page, getLastPack and the result getters.
                    lastGoodPack = result;
                    entry.addAuditEntry("DatapackTransportManager#runQueue", "Dequeued");
                    // Removal affects only the live queue; the snapshot loop carries on with the
                    // next transport and the next entry.
                    queue.remove(entry);
                } else {
                    lastFailedPack = result;
                }

                // A blacklist reports failure and stops this pass and, through the blacklisted
                // flag, every later one.
                if (result.getState() == EState.TRANSPORT_BLACKLISTED) {
                    blacklisted = true;
                    log.log(LogService.LOG_WARNING, "Client has been blacklisted by FusionReactor Cloud (Handling receipt: " + result.getReceipt() + ")");
                    setLastPackSuccessfulStatus(false, results);
                    return;
                } else {
                    // A failed attempt reports failure and stops the pass, leaving this entry and
                    // all later ones queued.
                    if (result.getState() == EState.TRANSPORT_FAILED_CONTINUE) {
                        setLastPackSuccessfulStatus(false, results);
                        return;
                    }
                }

                //Wait the default time or the transport's embargo time before the next attempt.
                long queueAttemptDelay = (result.getEmbargoTime() == -1L) ? DEFAULT_QUEUE_EMBARGO_TIME : result.getEmbargoTime() * 1000L;
                try {
                    log.log(LogService.LOG_DEBUG, "Embargoed for " + result.getEmbargoTime() + "s");
                    // This sleep also runs after the last transport, and it holds this object's
                    // monitor, so transport() callers wait with it.
                    Thread.sleep(queueAttemptDelay);
                } catch (InterruptedException e) {
                }
            }

            // Called once per entry, after all transports have been tried, with the outcome of the
            // last transport.
            setLastPackSuccessfulStatus(sent, results);
            if (sent) {
                entryNumber++;
            }
        }
    }

    /**
     * Skips entries the queue already contains, which depends on DTMQueueEntry equality. It then
     * trims expired entries on every call, even when nothing was added, and warns with the count
     * removed.
     */
    private void enqueue(final DTMQueueEntry entry) {
        if (!this.queue.contains(entry)) {
            entry.addAuditEntry("DatapackTransportManager#enqueue", "Enqueued for transport.");
            queue.add(entry);
        }
        int expired = queue.trim();
        if (expired > 0) {
            log.log(LogService.LOG_WARNING, "Caution: " + expired + " datapack(s) have expired prior to transport.");
        }
    }

    //Returns true if the datapack should be considered dispatched and thus removed from the queue.
    private boolean processTransportReturn(final IDatapackTransport transport, IHandlingResult result, ELogEntryType logEntryType, boolean requeueOnFail) {
        boolean sent = false;
        switch (result.getState()) {
            case TRANSPORT_HANDLED_PURGE:
                logEntryType = ELogEntryType.DATAPACK_OK;
                sent = true;
                break;
            // INDETERMINATE counts as dispatched, so runQueue removes the entry from the queue.
            case INDETERMINATE:
                /**
                 * Don't embargo, continue sending & remove from queue.
                 */
                logEntryType = ELogEntryType.INDETERMINATE;
                sent = true;
                break;
            case TRANSPORT_FAILED_CONTINUE:
                //Do nothing special.
                logEntryType = ELogEntryType.DATAPACK_REJECTED_BY_TRANSPORT;
                sent = false;
                if (requeueOnFail) {
                    enqueue(result.getEntry());
                }
                break;
            case TRANSPORT_BLACKLISTED:
                logEntryType = ELogEntryType.BLACKLISTED;
                sent = false;
                if (requeueOnFail) {
                    enqueue(result.getEntry());
                }
                break;
        }

        lm.log(logEntryType, result.getEntry().getDatapackMessage().getIrmid(),
                result.getEntry().getDatapack().getTimestamp(), transport.getName(), transport.getPriority(), result.getReceipt());
        return sent;
    }

    /**
     * Resolves each tracked reference through the bundle context and skips references whose
     * service is no longer available. The result is sorted ascending, so priorities 10 and 1 come
     * out as 1 then 10. With no tracked services it returns an empty list.
     */
    private List<IDatapackTransport> getDatapackTransports() {
        ServiceReference<IDatapackTransport>[] serviceReferences = this.stDatapacks.getServiceReferences();
        if (serviceReferences == null) {
            return new ArrayList<IDatapackTransport>();
        } else {
            List<IDatapackTransport> datapackTransports = new ArrayList<IDatapackTransport>(serviceReferences.length);
            for (final ServiceReference<IDatapackTransport> reference : serviceReferences) {
                IDatapackTransport transport = context.getBundleContext().getService(reference);
                if (transport != null) {
                    datapackTransports.add(transport);
                }
            }

            Collections.sort(datapackTransports, new Comparator<IDatapackTransport>() {
                @Override
                public int compare(IDatapackTransport o1, IDatapackTransport o2) {
                    // Integer comparison avoids the overflow that subtracting two priorities could
                    // cause.
                    return Integer.valueOf(o1.getPriority()).compareTo(o2.getPriority());
                }
            });

            return datapackTransports;
        }
    }

    @Override
    public void reportAsyncState(final IDatapackTransport transport, final IHandlingResult result,
                                 final ELogEntryType logEntryType)
    {
        this.processTransportReturn(transport, result, logEntryType, true);
    }

    /**
     * Builds a log label that sets the transaction count recorded in the storage policy against
     * the sum of transactions actually stored across all apps. For example, a policy count of 10
     * with two apps storing 4 and 3 shows ittCount=10, actualCount=7.
     */
    private static final String logableId(final DatapackMessage dpm, final Datapack dp) {
        long ittCnt = dp.getTransactionStoragePolicy().getCount();
        long actualCnt = 0L;
        for (final DatapackApp dpa : dp.getAppMap().values()) {
            actualCnt = actualCnt + (long) dpa.getAppTxnStore().countStoredTransactions();
        }
        return "Datapack{irmid=" + dpm.getIrmid() + ", timestamp=" + dp.getTimestamp() + ", ms=" + dp.getTimestamp().getTime() + ", ittCount=" + ittCnt + ", actualCount=" + actualCnt + "}";
    }

    /**
     * Retention defaults to 3,600,000 ms. Age is measured from the datapack's own timestamp, not
     * from when it was enqueued, so an old datapack can expire on its first trim.
     */
    private final void createQueue() {
        queueRetentionPeriod = Long.getLong(KEY_QUEUE_RETENTION, DEFAULT_QUEUE_RETENTION);
        queue = new TimeLimitedQueue<DTMQueueEntry>(queueRetentionPeriod, new TimeLimitedQueue.IFieldAccessor() {
            @Override
            public long getTimestmp(Object type) {
                return ((DTMQueueEntry) type).getDatapack().getTimestamp().getTime();
            }
        });
        log.log(LogService.LOG_DEBUG, "Created datapack queue with retention size: " + queueRetentionPeriod);
    }

    @Override
    public List<Section> debugSections(final PageBuilder pageBuilder, final PageContributorImpl pci) {
        List<Section> returnList = new ArrayList<Section>();
        // No time zone is set, so times are shown in the JVM default zone without an offset.
        SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        debugSection_RegisteredTransports(returnList);
        debugSection_Status(returnList, ISO8601DATEFORMAT);
        debugSection_DTMQueue(returnList, ISO8601DATEFORMAT);
        debugSection_LastPacks(returnList, ISO8601DATEFORMAT, pageBuilder, pci);

        return returnList;
    }

    /**
     * Lists entries newest first and adds a single "None" row when the queue is empty.
     */
    private void debugSection_DTMQueue(List<Section> returnList, SimpleDateFormat ISO8601DATEFORMAT) {
        final List<DTMQueueEntry> snapshot = this.queue.asListNewestFirst();
        TableSection queueSection = new TableSection("DTM_Section2", "DTM - Transfer Queue (" + snapshot.size() + ")");
        queueSection.setColumnProperties(new String[]{"IRMID", "Datapack Time", "Audits"}, new double[]{16, 17, 67});
        if (snapshot.size() == 0) {
            final Row row = new Row(new String[]{"", "", "None"});
            queueSection.addRowToTable(row);
        } else {
            for (final DTMQueueEntry dtmQueueEntry : snapshot) {
                final Row row = new Row(dtmQueueEntry.toStringArray(ISO8601DATEFORMAT));
                queueSection.addRowToTable(row);
            }
        }
        returnList.add(queueSection);
    }

    /**
     * The embargo text covers three cases: -1 gives "Not embargoed.", Long.MAX_VALUE gives the
     * blacklist text, and any other value is shown as a formatted date.
     */
    private void debugSection_Status(List<Section> returnList, SimpleDateFormat ISO8601DATEFORMAT) {
        TableSection dtsStatusSection = new TableSection("DTM_Section_Status", "DTM - Status");
        dtsStatusSection.setColumnProperties(new String[]{"Key", "Value", ""}, new double[]{30, 70, 0});

        final String embargoText = (embargoTime == -1L) ? "Not embargoed." : (embargoTime == Long.MAX_VALUE) ? "Permanently - Blacklisted" : ISO8601DATEFORMAT.format(new Date(embargoTime));
        dtsStatusSection.addRowToTable(new Row(new String[]{"Embargoed Until", embargoText}));
        dtsStatusSection.addRowToTable(new Row(new String[]{"Queue Depth", String.valueOf(queue.size())}));

        returnList.add(dtsStatusSection);
    }

    /**
     * Rows follow getDatapackTransports, so they appear in ascending priority order.
     */
    private void debugSection_RegisteredTransports(List<Section> returnList) {
        TableSection section = new TableSection("DTM_Section1", "DTM - Registered Transports");
        section.setColumnProperties(new String[]{"Transport", "Priority", "Class", "Endpoint"}, new double[]{20, 10, 40,
                30});
        List<IDatapackTransport> transports = getDatapackTransports();
        for (IDatapackTransport transport : transports) {
            section.addRowToTable(new Row(new String[]{transport.getName(), String.valueOf(transport.getPriority()),
                    transport.getClass().getName(), transport.getEndpoint()}));
        }
        returnList.add(section);
    }

    /**
     * Puts the good pack on the left and the failed pack on the right, each as a tree, a download
     * link and a receipt table.
     */
    private void debugSection_LastPacks(List<Section> returnList, SimpleDateFormat iso8601DATEFORMAT, PageBuilder builder, PageContributorImpl pci) {
        ColumnSection columnSection = new ColumnSection("DTM_Packs", "DTM - Last Packs");
        for (Section s : generatePackDump(lastGoodPack, "Last Good Datapack", "good", builder, pci)) {
            columnSection.addLeftSection(s);
        }
        columnSection.addLeftSection(generateReceiptSection(lastGoodPack, "", iso8601DATEFORMAT));

        for (Section s : generatePackDump(lastFailedPack, "Last Failed Datapack", "bad", builder, pci)) {
            columnSection.addRightSection(s);
        }
        columnSection.addRightSection(generateReceiptSection(lastFailedPack, "", iso8601DATEFORMAT));
        returnList.add(columnSection);
    }

    /**
     * The title becomes part of the section id. A null result yields a single "None" row.
     */
    private Section generateReceiptSection(IHandlingResult res, String title, SimpleDateFormat df) {
        TableSection section = new TableSection("QAH_Receipt_" + title, title);
        section.setColumnProperties(new String[]{"Key", "Value", ""}, new double[]{30, 70, 0});
        if (res == null) {
            section.addRowToTable(new Row(new String[]{"", "None"}));
        } else {
            section.addRowToTable(genRow("Transport Name", res.getTransport().getName()));
            section.addRowToTable(genRow("Transport Endpoint", res.getTransport().getEndpoint()));
            section.addRowToTable(genRow("Transport Embargo Time", String.valueOf(res.getEmbargoTime())));
            section.addRowToTable(genRow("Receipt", res.getReceipt()));
            section.addRowToTable(genRow("State", res.getState().toString()));
            section.addRowToTable(genRow("Transport Audits", toMultilineString(res.getEntry().toStringArray(df))));
        }
        return section;
    }

    /**
     * Appends <br/> after every element, including the last, so {"a","b"} becomes "a<br/>b<br/>".
     */
    private static String toMultilineString(final String[] strings) {
        StringBuffer buffer = new StringBuffer();
        for (String string : strings) {
            buffer.append(string).append("<br/>");
        }
        return buffer.toString();
    }

    /**
     * Builds a collapsible tree from the "source" field of the result's serialized
     * DatapackMessage, followed by a download link for packType.json. The packType values "good"
     * and "bad" match the prefix test in getLastPack. With a null result the tree has no root, but
     * the section and link are still added.
     */
    private ArrayList<Section> generatePackDump(final IHandlingResult res, final String title, final String packType, PageBuilder pageBuilder, PageContributorImpl pci) {
        pageBuilder.addJsSource(pci.buildBundleResourceLink("/js/packdb.js"));
        final String treeid = "QAH_Tree__" + packType;

        ArrayList<Section> sections = new ArrayList<Section>();

        final List<TreeTableCell> cols = new ArrayList<TreeTableCell>();
        final TreeTableCell valueCell = new TreeTableCell("Value");
        cols.add(valueCell);
        valueCell.setWidth(80);
        final TreeTableCell typeCell = new TreeTableCell("Type");
        cols.add(typeCell);
        typeCell.setWidth(20);

        // the tree
        final TreeTableSection packTreeSection = new TreeTableSection(treeid, "&nbsp;" + title, cols);
        packTreeSection.setExpandable(true);
        packTreeSection.setShowHeader(true);
        packTreeSection.setInitialStateExpanded(false);
        packTreeSection.setClass("profile-table");
        packTreeSection.setHeight(600);

        if(res != null) {
            ObjectMapper om = new ObjectMapper();

            Map base;
            try {
                String message = om.writeValueAsString(res.getEntry().getDatapackMessage());
                // Converting to a string and reading it back as a Map gives plain Maps, Lists and
                // scalars that ttProcessNode can walk.
                base = (Map) om.readValue(message, Map.class).get("source");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            TreeTableNode root = new TreeTableNode(Arrays.asList(new TreeTableCell("Root")));
            ttProcessNode(root, base);

            packTreeSection.addRoot(root);
        }

        // and now page controls to expand and hide the tree
        final ButtonControl expandBtn = new ButtonControl("QAH_expand_btn" + treeid, "Show All", "");
        expandBtn.setEventFunction("treeCommand", new String[]{treeid, "expandAll"});
        final ButtonControl hideBtn = new ButtonControl("QAH_hide_btn" + treeid, "Hide All", "");
        hideBtn.setEventFunction("treeCommand", new String[]{treeid, "collapseAll"});

        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        if (Boolean.getBoolean("fr.debug.dtm.enablebuttons")) {
            packTreeSection.addTopControl(expandBtn);
            packTreeSection.addTopControl(hideBtn);
        }

        sections.add(packTreeSection);

        String fileUrl = null;
        try {
            // URLEncoder turns "application/json" into "application%2Fjson" so that the slash
            // survives inside the query string.
            fileUrl = Link.reactorCommand("cloudstatus",
                    "&cmd=serve&ext=json" +
                            "&mime=" + URLEncoder.encode("application/json", "UTF-8") +
                            "&file=" + packType + ".json");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TextSection download = new TextSection("QAH_download_" + treeid, "<a href='reactor.html" + fileUrl + "'>Download</a>", "");
        sections.add(download);

        return sections;
    }

    /**
     * Recursively turns Jackson's generic structure into tree nodes. For a List, the parent label
     * gets a " [size]" suffix and each element becomes a child labelled "[i] ". A Map adds one
     * child per key, with the value's class name in the type column, scalar entries first. The
     * first id, name or txn_name key is also copied into the parent label. Any other node becomes
     * " = value" on the parent label. Example: {"id":7,"tags":["a"]} under Root gives "Root (id =
     * 7)" with children "id = 7" and "tags [1]", and the latter holds "[0]  = a".
     */
    private void ttProcessNode(TreeTableNode parentNode, Object node) {
        if (node instanceof List || node instanceof Object[]) {
            List<Object> list = node instanceof List ? (List) node : Arrays.asList(node);
            int i = 0;
            TreeTableCell name = parentNode.getValues().get(0);
            name.setValue(name.getValue() + " [" + list.size() + "]");
            for (Object object : list) {
                String key = "[" + i++ + "] ";
                final TreeTableNode listNode = new TreeTableNode(Arrays.asList(new TreeTableCell(key)));
                parentNode.addChild(listNode);

                ttProcessNode(listNode, object);
            }
        } else if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            map = sortPlainValuesFirst(map);
            boolean idTransferred = false;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                // Only the first of id, name or txn_name met after sorting is copied into the
                // label.
                if (idTransferred == false) {
                    if (key.equalsIgnoreCase("id")) {
                        final TreeTableCell name = parentNode.getValues().get(0);
                        name.setValue(name.getValue() + " (id = " + entry.getValue() + ")");
                        idTransferred = true;
                    } else if (key.equalsIgnoreCase("name")) {
                        final TreeTableCell name = parentNode.getValues().get(0);
                        name.setValue(name.getValue() + " (name = " + entry.getValue() + ")");
                        idTransferred = true;
                    } else if (key.equalsIgnoreCase("txn_name")) {
                        final TreeTableCell name = parentNode.getValues().get(0);
                        name.setValue(name.getValue() + " (txn_name = " + entry.getValue() + ")");
                        idTransferred = true;
                    }
                }
                Object value = entry.getValue();
                // The "[Null]" substitute only sets the type column to String; the recursion below
                // still receives the original null and prints " = [Null]".
                if (value == null) {
                    value = "[Null]";
                }

                TreeTableNode newNode = new TreeTableNode(Arrays.asList(new TreeTableCell(key), new TreeTableCell(value.getClass().getName())));
                parentNode.addChild(newNode);
                ttProcessNode(newNode, entry.getValue());
            }
        } else {
            List<TreeTableCell> values = parentNode.getValues();
            // Jackson-serializable leaves are rendered as JSON, and every other leaf through
            // toString.
            if (node instanceof JsonSerializable) {
                String message = null;
                try {
                    message = new ObjectMapper().writeValueAsString(node);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                    message = "Not Serializable";
                }
                values.get(0).setValue(values.get(0).getValue() + " = " + message);
            } else {
                final String nodeString = node == null ? "[Null]" : node.toString();
                values.get(0).setValue(values.get(0).getValue() + " = " + nodeString);
            }
        }
    }

    /**
     * Collections.sort is stable, so scalar entries keep their original relative order ahead of
     * lists, maps and arrays. The LinkedHashMap preserves that order for iteration.
     */
    private Map<String, Object> sortPlainValuesFirst(final Map<String, Object> map) {
        final Set<Map.Entry<String, Object>> entries = map.entrySet();
        final LinkedList<Map.Entry<String, Object>> list = new LinkedList<Map.Entry<String, Object>>(entries);
        Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> o1, Map.Entry<String, Object> o2) {
                if (isPlainValue(o1.getValue()) && isPlainValue(o2.getValue())) {
                    return 0;
                } else if (isPlainValue(o1.getValue()) && !isPlainValue(o2.getValue())) {
                    return -1;
                } else {
                    return 1;
                }
            }

            private boolean isPlainValue(Object o) {
                return !(o instanceof List) && !(o instanceof Map) && !(o instanceof Object[]);
            }
        });

        Map<String, Object> outputMap = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : list) {
            outputMap.put(entry.getKey(), entry.getValue());
        }
        return outputMap;
    }

    private static final Row genRow(final String key, final String value) {
        return new Row(new String[]{key, value});
    }

    /**
     * Entries count here until the next enqueue trims them, so expired entries can still be
     * included.
     */
    @Override
    public long getQueueDepth() {
        return queue.size();
    }

    /**
     * Returns -1 when the queue is not embargoed.
     */
    @Override
    public long embargoedUntil() {
        return this.embargoTime;
    }

    @Override
    public IHandlingResult getLastGoodPackResult() {
        return lastGoodPack;
    }

    @Override
    public IHandlingResult getLastFailedPackResult() {
        return lastFailedPack;
    }

    /**
     * Endpoints come in transport priority order. Null endpoints are skipped, and duplicates are
     * kept.
     */
    @Override
    public List<String> getAllEndpoints() {
        List<String> endpoints = new ArrayList<String>();

        List<IDatapackTransport> datapackTransports = getDatapackTransports();
        for (IDatapackTransport datapackTransport : datapackTransports) {
            if (datapackTransport.getEndpoint() != null) {
                endpoints.add(datapackTransport.getEndpoint());
            }
        }

        return endpoints;
    }

    protected void bindLm(IDatapackTransportLogManager lm) {
        this.lm = lm;
    }

    /**
     * Clears the field only when the service being unbound is the one held, so a replacement bound
     * first is not lost.
     */
    protected void unbindLm(IDatapackTransportLogManager manager) {
        if (lm == manager) {
            lm = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin admin) {
        if (this.eventAdmin == admin) {
            this.eventAdmin = null;
        }
    }

    protected void bindLicense(final IODLicenseService license) {
        this.license = license;
    }

    protected void unbindLicense(final IODLicenseService service) {
        if (this.license == service) {
            this.license = null;
        }
    }

    protected void bindCloudStateLogger(ICloudStateLogger cloudStateLogger) {
        this.cloudStateLogger = cloudStateLogger;
    }

    protected void unbindCloudStateLogger(ICloudStateLogger logger) {
        if (this.cloudStateLogger == logger) {
            this.cloudStateLogger = null;
        }
    }

    protected void bindFls(final IFusionLoggerService fls) {
        this.fls = fls;
    }

    protected void unbindFls(final IFusionLoggerService service) {
        if (this.fls == service) {
            this.fls = null;
        }
    }
}
