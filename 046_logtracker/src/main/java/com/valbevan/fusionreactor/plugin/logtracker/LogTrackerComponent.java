/*
 * Receives log calls forwarded by a LogTrackerImpl that it creates and installs on activation, and
 * attaches them to the calling thread's active master transaction. Each accepted call passes a
 * level filter from ILogTrackerConfig, is stored in a per-transaction LogContext ring buffer, is
 * sent as an event to the optional trace API, and may trigger one thread snapshot per transaction
 * when both optional snapshot services are bound and their own level allows it. The capture level
 * is exposed as a plugin configuration select field. Deactivation uninstalls the tracker and
 * strips LogContexts from transactions.
 */
package com.valbevan.fusionreactor.plugin.logtracker;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.IVisitorCustomizer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.UxIFieldElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;
import com.valbevan.fusionreactor.plugin.logtracker.config.ILogTrackerConfig;
import com.valbevan.fusionreactor.plugin.observability.api.trace.ITraceAPI;
import com.valbevan.fusionreactor.plugin.template.sections.form.fields.SelectField;
import com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot.IJvmtiThreadSnapshot;
import com.valbevan.fusionreactor.plugins.jvmti.api.threadsnapshot.IJvmtiThreadSnapshotConfig;

import java.management.fusionreactor.Management;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * The {@link IPlugin} that will pick up and store information about log calls.
 *
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = { IPlugin.class, IPluginService.class })
public class LogTrackerComponent implements ILogTrackerListener, IPlugin, IPluginService {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected LogService logService;

    // The optional DYNAMIC references are volatile because binding can change while log runs on
    // other threads; log copies them into locals before use.
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile IJvmtiThreadSnapshotConfig snapshotConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ILogTrackerConfig loggingConfig;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile IJvmtiThreadSnapshot tsHandler;

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    protected volatile ITraceAPI tracesAPI;

    private ComponentContext context;

    // Key of the select field, used both when building the configuration UI and when reading the
    // submitted value in configure.
    private static final String LT_LOGGING_LEVEL = "l.t.logging.level";

    /**
     * System property holding the number of log entries a single transaction will store.
     */
    private static final String RING_BUFFER_SIZE_PROP = "fr.jvmti.log.context.ring.buffer.size";

    @Activate
    protected void activate(ComponentContext context) {

        this.context = context;
        // Create and register the log tracker
        LogTrackerImpl logger = new LogTrackerImpl();
        // Once the tracker is installed with Management.setLogTracker, its error, warn and fatal
        // calls reach this component's log method.
        logger.addListener(this);
        Management.setLogTracker(logger);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        this.context = null;
        // Clears the installed tracker, then removes LogContext from the transactions the query
        // reaches.
        Management.setLogTracker(null);

        removeLoggingContextFromTransactions();
    }

    /**
     * Iterate over all active transactions and remove any {@link LogContext} attached
     */
    protected void removeLoggingContextFromTransactions()
    {
        // The visitor is used only for its side effect: allow removes the log context from each
        // transaction it is given and returns false for every one. The flags combine active,
        // historical and master transactions.
        transit.query(null, (short) (ITransit.QUERY_ACTIVE | ITransit.QUERY_HISTORICAL | ITransit.QUERY_MASTER), null, new IVisitorCustomizer() {

            @Override
            public boolean allow(BaseTransaction txn) {
                txn.removeContext(LogContext.LOG_CONTEXT);
                return false;
            }
        });

    }

    @Override
    public void log(LEVEL level, Object... args) {

        // Log calls made outside a master transaction are dropped entirely, before any level
        // check, context, trace event or snapshot.
        BaseTransaction txn = transit.getActiveMasterTransaction();


        if(txn == null)
        {
            return;
        }

        int loggingLevelInt = level.getLoggingLevelInt();
        // A lower number means more severe, so an entry passes when its number is at or below the
        // configured one; e.g. with ERROR (2) configured, FATAL (1) and ERROR pass and WARN (3) is
        // dropped, while OFF (0) drops everything. valueOf throws IllegalArgumentException if the
        // configured string is not a LEVEL name.
        if (loggingLevelInt > ILogTrackerListener.LEVEL.valueOf(loggingConfig.getLogTrackerLevel()).getLoggingLevelInt())
        {
            return;
        }

        LogContext lc = ((LogContext)txn.getContext(LogContext.LOG_CONTEXT));

        if(lc == null){

            // The size is read from the system property each time a transaction gets its first
            // entry, defaulting to 25; a non-numeric value makes parseInt throw
            // NumberFormatException.
            int ringBufferSize = Integer.parseInt(System.getProperty(RING_BUFFER_SIZE_PROP, "25"));
            // A size of zero or less creates no context, so lc stays null; the entry is then not
            // stored but still goes to the trace API and snapshot checks.
            if(ringBufferSize > 0) {
                lc = new LogContext(ringBufferSize);
                txn.addContext(lc);
            }
        }

        final long timestamp = System.currentTimeMillis();
        // One timestamp is shared by the stored entry and the trace event, so both record the same
        // time.
        final LogContext.LogEntry logEntry = new LogContext.LogEntry(String.valueOf(level), timestamp, args);
        if (lc != null) {
        	lc.log(logEntry);
        }
        
        // Reading the volatile field once means the null check and the call use the same reference
        // even if the service is unbound meanwhile.
        final ITraceAPI tracesAPI = this.tracesAPI;
		if (tracesAPI != null) {
			final Map<String, Object> logAttributes = new HashMap<String, Object>();
			logAttributes.put("level", String.valueOf(level));
			tracesAPI.trackEvent(txn, logEntry.getArgsAsString(), logAttributes, timestamp);
        }

        final IJvmtiThreadSnapshotConfig snapshotConfig = this.snapshotConfig;
        final IJvmtiThreadSnapshot tsHandler = this.tsHandler;
        // Snapshots need both optional services; if either is unbound, the log call ends here.
        if (snapshotConfig == null || tsHandler == null) {
            return;
        }
        
        // This is the same comparison as the capture check but against the snapshot config's
        // per-transaction level, so an entry must pass both thresholds to cause a snapshot.
        if (loggingLevelInt > ILogTrackerListener.LEVEL.valueOf(snapshotConfig.getLoggingLevelPerTxn()).getLoggingLevelInt()) {
            return;
        }

        // The snapshot context is looked up by name; its presence stops a second snapshot, so at
        // most one is taken per transaction here.
        Context context = txn.getContext("com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.ThreadSnapshotContext");

        if(context != null)
        {
            // do not add another snapshot to a transaction that already has one.
            return;
        }

        // The stack is taken on the logging thread inside this call, so it includes the frames of
        // this method and the tracker above the caller's frames.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("level",String.valueOf(level));
        // The raw argument array is passed as-is, not the joined string used for the trace event.
        map.put("args",args);

        tsHandler.createThreadSnapshot(IJvmtiThreadSnapshot.ThreadSnapshotSource.LOG,map, stack, txn,null,null);
    }

    public static String getRingBufferSizeProp() {
    	return RING_BUFFER_SIZE_PROP;
    }

    @Override
    public IPlugin getPlugin() {
        return this;
    }

    @Override
    public void init(IPluginPlatform platform) {
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public List getUxPluginConfigurationElements() {
        List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();
        // The currently stored level is preselected in the field.
        String currentLevel = String.valueOf(loggingConfig.getLogTrackerLevel());

        String loggingLevelInfo = "This setting controls the minimum log level for which logging will be captured. Logs at this level or more severe will be captured.";

        Map<String, String> values = new HashMap<String, String>();
        // Each option uses the LEVEL constant name as both key and label, matching the names that
        // log passes to LEVEL.valueOf.
        values.put("OFF", "OFF");
        values.put("WARN", "WARN");
        values.put("ERROR", "ERROR");
        values.put("FATAL", "FATAL");

        SelectField loggingLevelSelector = new SelectField(LT_LOGGING_LEVEL,
                "Log statement capture level", values, currentLevel, loggingLevelInfo);
        elements.add(new UxIFieldElement(loggingLevelSelector));

        return elements;
    }

    @Override
    public List configure(Map configuredElements) {

        List<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();
        // configure always returns an empty response list, whether or not anything was submitted.
        if(configuredElements.isEmpty())
        {
            // Nothing configured.
            return responses;
        }

        // The submitted value is stored as given; log parses it later with LEVEL.valueOf on each
        // call.
        String loggingCaptureLevel = (String)configuredElements.get(LT_LOGGING_LEVEL);
        loggingConfig.setLogTrackerLevel(loggingCaptureLevel);
        return responses;
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    protected void unbindTransit(ITransit transit) {
        // Each unbind method clears its field only when the departing service is the one bound, so
        // a late unbind cannot wipe a newer binding.
        if (this.transit == transit) {
            this.transit = null;
        }

    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    protected void unbindLogService(LogService service) {
        if (this.logService == service) {
            this.logService = null;
        }
    }

    protected void bindSnapshotConfig(IJvmtiThreadSnapshotConfig snapshotConfig) {
        this.snapshotConfig = snapshotConfig;
    }

    protected void unbindSnapshotConfig(IJvmtiThreadSnapshotConfig config) {
        if (this.snapshotConfig == config) {
            this.snapshotConfig = null;
        }

    }

    protected void bindLoggingConfig(ILogTrackerConfig loggingConfig) {
        this.loggingConfig = loggingConfig;
    }

    protected void unbindLoggingConfig(ILogTrackerConfig config) {
        if (this.loggingConfig == config) {
            this.loggingConfig = null;
        }

    }

    protected void bindTsHandler(IJvmtiThreadSnapshot tsHandler) {
        this.tsHandler = tsHandler;
    }

    protected void unbindTsHandler(IJvmtiThreadSnapshot snapshot) {
        if (this.tsHandler == snapshot) {
            this.tsHandler = null;
        }

    }
    
    protected void bindTracesAPI(ITraceAPI tracesAPI) {
        this.tracesAPI = tracesAPI;
    }

    protected void unbindTracesAPI(ITraceAPI api) {
        if (this.tracesAPI == api) {
            this.tracesAPI = null;
        }

    }
}
