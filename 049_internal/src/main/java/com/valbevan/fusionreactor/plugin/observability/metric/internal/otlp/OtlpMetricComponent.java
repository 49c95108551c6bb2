/*
 * Sets up an OSGi component that builds OpenTelemetry metric collectors on the meter from the SDK
 * provider and tears them down again. On activation it subscribes to the SDK restart event topic
 * and to session changes, computes the shared attribute keys and calls configureMetrics.
 * configureMetrics registers each collector group behind its own static flag or platform check,
 * and keeps what it must undo in three places: closeable metrics in metrics, listener services in
 * datapackAppReg and webRequestReg, and trace listeners in serviceRegistrations. A restart event
 * runs shutdownMetrics then configureMetrics, and deactivate unregisters the listeners and shuts
 * the metrics down.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp;

import com.valbevan.apm.transit.api.ITransactionClosedListener;
import com.valbevan.apm.transit.api.ITransactionLifecycleListener;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionListener;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.DatabaseClientRequestsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.HttpClientRequestsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.HttpServerRequestsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.LicenseInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.LinuxMemInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.MessagingMetricsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.BuildInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.ColdFusionDatabasePoolStatsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.ColdFusionHitCountCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.DatapackAppCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.HitCountCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.ServerInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.UpCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.WebRequestStatusCodeCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelBufferPoolCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelClassLoadingCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelCpuCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelFileDescriptorCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelGarbageCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelMemoryPoolsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.otel.OtelSystemCpuCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmBufferPoolCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmClassLoadingCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmCompilationMetrics;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmGarbageCollectorMetrics;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmMemoryCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmMemoryPoolAllocationCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmMemoryPoolCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmRuntimeInfoCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.JvmThreadsCollector;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus.ProcessCollector;
import com.valbevan.fusionreactor.plugin.probi.IGarbageCollectionMemory;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugins.metrics.api.IHitCountService;
import com.valbevan.fusionreactor.sdk.ISdkProvider;
import com.valbevan.fusionreactor.sdk.trace.ITraceListener;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.toolkit.OSUtils;
import com.valbevan.fusionreactor.toolkit.thread.ThreadMXBeanUtil;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.metrics.Meter;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * The OTLP metric component.
 * <p>
 * Handles setting up the OTLP metric system, and registering the collectors.
 * </p>
 * <p>
 * This will register a listener for the sdk restart event so can configure and shutdown the metric collection.
 * </p>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class OtlpMetricComponent implements ISessionListener, EventHandler {
    /**
     * Static-reference field; the matching bind and unbind methods further down set and clear it.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISdkProvider sdkProvider;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ILicense licensing;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration config;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IVersion version;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IServerLookup serverLookup;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IHitCountService hitCountService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IColdFusionServerStats cfStats;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMachineInfo machineInfo;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ISessionProvider sessionProvider;

    /**
     * Optional and dynamic, so it may be null at any time and can change while the component is
     * active; volatile makes a rebind visible to the supplier passed to the GC collector.
     */
    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC, bind = "bindGc", unbind = "unbindGc")
    protected volatile IGarbageCollectionMemory gcMemory;

    /**
     * Static and public, assigned in activate; methods that log without a null check, such as
     * newSessionReceived, rely on activate having run first.
     */
    public static LogService logger;
    /**
     * Master switch for the four request-metric collectors, read once at class load;
     * Boolean.parseBoolean gives false for any value other than "true" in any letter case, so a
     * misspelt value turns the metrics off rather than on.
     */
    private static final boolean USE_OTEL_REQUEST_METRICS = Boolean.parseBoolean(System.getProperty("fr.observability.metric.otel.requests.enabled",
            Boolean.TRUE.toString()));
    /**
     * Takes effect only when the master request flag is also true; the client, database and
     * messaging flags below work the same way.
     */
    private static final boolean USE_OTEL_SERVER_REQUEST_METRICS = Boolean.parseBoolean(System.getProperty(
            "fr.observability.metric.otel.requests.server.enabled",
            Boolean.TRUE.toString()));
    private static final boolean USE_OTEL_CLIENT_REQUEST_METRICS = Boolean.parseBoolean(System.getProperty(
            "fr.observability.metric.otel.requests.client.enabled",
            Boolean.TRUE.toString()));

    private static final boolean USE_OTEL_DB_REQUEST_METRICS = Boolean.parseBoolean(System.getProperty(
            "fr.observability.metric.otel.requests.database.enabled",
            Boolean.TRUE.toString()));
    private static final boolean USE_OTEL_MESSAGING_REQUEST_METRICS = Boolean.parseBoolean(System.getProperty(
            "fr.observability.metric.otel.requests.messaging.enabled",
            Boolean.TRUE.toString()));
    /**
     * Also needs a Linux host at runtime; see configureMetrics.
     */
    private static final boolean LINUX_MEM_INFO_ENABLED = Boolean.parseBoolean(System.getProperty(
            "fr.observability.metric.linux.system.memory.enabled",
            Boolean.TRUE.toString()));


    /**
     * Kept so configureMetrics can use the bundle context again when a restart event arrives.
     */
    private ComponentContext context;
    private ServiceRegistration eventHandlerServiceRegistration;
    /**
     * Closeables from the collector registerOtlp calls; rebuilt as a new list on each
     * configureMetrics and closed by shutdownMetrics, but never reset to null.
     */
    private List<AutoCloseable> metrics;
    public static int OTLP_EXPORT_INTERVAL_MS = 60000;
    private ServiceRegistration datapackAppReg;
    private ServiceRegistration webRequestReg;
    private ServiceRegistration<ISessionListener> sessionCallbackRegistration;
    /**
     * Trace listener registrations for the request collectors; cleared after each unregister pass
     * so a second pass over it does nothing.
     */
    private List<ServiceRegistration<?>> serviceRegistrations = new ArrayList<>();
    /**
     * Computed once in activate and handed to every request collector on each configureMetrics
     * run, including runs after a restart event.
     */
    private List<AttributeKey<?>> requiredKeys;


    @Activate
    protected void activate(ComponentContext context) {
        this.context = context;
        logger = LogTools.getLog(context.getBundleContext(), "OTel");
        // When the configured name is FRAM the method returns before anything is registered, so
        // the fields stay null or empty and deactivate and shutdownMetrics find nothing to undo.
        if("FRAM".equals(config.getStringValueOrDefault("name", null))) {
            logger.log(LogService.LOG_DEBUG, "FRAM not supported - disabling");
            return;
        }
        logger.log(LogService.LOG_DEBUG, "Starting OTLP");

        // One entry: the event topic filter that limits this handler to the SDK restart event also
        // checked in handleEvent.
        Dictionary<String, Object> props = new Hashtable<>(1);
        props.put(EventConstants.EVENT_TOPIC,
                new String[]{ "com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent" });
        eventHandlerServiceRegistration = context.getBundleContext().registerService(
                EventHandler.class,
                this,
                props);


        // Must be set before configureMetrics, because every request collector built there takes
        // these keys.
        requiredKeys = CollectorUtils.createRequiredAttributes(config, machineInfo, sessionProvider);

        // register callback to update the client ID
        sessionCallbackRegistration = context.getBundleContext().registerService(ISessionListener.class, this, null);

        // Runs last, after the event and session registrations, with config, machineInfo and
        // sessionProvider already used.
        configureMetrics();
    }


    private void configureMetrics() {
        // Fetched on every call, so after a restart event the collectors attach to the meter the
        // provider returns at that moment.
        Meter meter = sdkProvider.getOtelMeter();


        // One collector serves three roles: transaction closed listener, cleanup metric on the SDK
        // provider, and closeable OTLP metric; shutdownMetrics undoes each of them separately.
        DatapackAppCollector datapackAppCollector = new DatapackAppCollector();
        datapackAppReg = context.getBundleContext().registerService(ITransactionClosedListener.class.getName(),
                datapackAppCollector,
                null);
        sdkProvider.registerCleanupMetric(datapackAppCollector);

        metrics = new ArrayList<>();
        // These four registrations add nothing to metrics, so shutdownMetrics has nothing of
        // theirs to close.
        UpCollector.registerOtlp(logger, config, meter);
        BuildInfoCollector.registerOtlp(logger, version, meter);
        ServerInfoCollector.registerOtlp(logger, serverLookup, meter);
        LicenseInfoCollector.registerOtlp(logger, licensing, meter);
        metrics.add(HitCountCollector.registerOtlp(logger, hitCountService, meter));
        metrics.add(datapackAppCollector.registerOtlp(logger, meter));

        // The listener registration is kept in webRequestReg only on this path; otherwise it stays
        // null and shutdownMetrics skips it.
        if(WebRequestStatusCodeCollector.ACTIVE){
            WebRequestStatusCodeCollector webRequestStatusCodeCollector = new WebRequestStatusCodeCollector();
            webRequestReg = context.getBundleContext().registerService(ITransactionLifecycleListener.class,
                    webRequestStatusCodeCollector, new Hashtable());
            sdkProvider.registerCleanupMetric(webRequestStatusCodeCollector);
            metrics.add(webRequestStatusCodeCollector.registerOtlp(logger, meter));
        }

        // Compares the server type name with COLDFUSION; only there are the hit count and, when
        // its ENABLED flag is set, database pool collectors registered against cfStats.
        if(serverLookup.getServer().getServer().name().equals("COLDFUSION")){
            metrics.add(ColdFusionHitCountCollector.registerOtlp(logger, cfStats, meter));
            // Note the different argument order here: cfStats comes before logger.
            if(ColdFusionDatabasePoolStatsCollector.ENABLED) metrics.add(ColdFusionDatabasePoolStatsCollector.registerOtlp(cfStats, logger, meter));
        }

        // Compilation metrics go out when either the OTel naming or the Prometheus JVM flag is
        // set, but only if management beans are available.
        if((MetricPlugin.USE_OTEL_NAMES || MetricPlugin.PROMETHEUS_JVM_METRICS_ENABLED)
                && ThreadMXBeanUtil.isManagementAvailable()){
            // Catching Throwable keeps a failure in this group from stopping the later groups and
            // the request collectors.
            try {
                metrics.add(JvmCompilationMetrics.registerOtlp(ManagementFactory.getCompilationMXBean(),
                        logger, meter));
            } catch (Throwable t) {
                if(logger != null){
                    logger.log(LogService.LOG_ERROR, "error registering OTel/Prometheus JVM metrics", t);
                }
            }
        }

        // Both the system property and a Linux host are needed.
        if(LINUX_MEM_INFO_ENABLED && OSUtils.isLinux()){
            metrics.add(LinuxMemInfoCollector.registerOtlp(logger, meter));
        }

        if(MetricPlugin.PROMETHEUS_JVM_METRICS_ENABLED
                && ThreadMXBeanUtil.isManagementAvailable()){
            // One catch covers the whole group, so a throw skips the remaining collectors here,
            // while those already added stay in metrics and are still closed on shutdown.
            try {
                // Fetched once and shared by the GC and memory pool allocation collectors.
                List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
                metrics.add(JvmThreadsCollector.registerOtlp(ManagementFactory.getThreadMXBean(),
                        logger, meter));

                // The lambda reads the volatile field each time it is called rather than capturing
                // the current value, so it yields null while no GC memory service is bound and
                // picks up a later bind.
                metrics.add(JvmGarbageCollectorMetrics.registerOtlp(gcBeans, () -> gcMemory,
                        logger, meter));


                // Like ProcessCollector below, its result is not added to metrics.
                JvmRuntimeInfoCollector.registerOtlp(logger, meter);


                // addAll because this registration returns several closeables at once.
                metrics.addAll(JvmMemoryPoolAllocationCollector.registerOtlp(gcBeans,
                        logger, meter));

                metrics.add(JvmMemoryCollector.registerOtlp(ManagementFactory.getMemoryMXBean(),
                        logger, meter));

                metrics.add(JvmMemoryPoolCollector.registerOtlp(ManagementFactory.getMemoryPoolMXBeans(),
                        logger, meter));

                metrics.add(JvmBufferPoolCollector.registerOtlp(ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class),
                        logger, meter));

                metrics.add(JvmClassLoadingCollector.registerOtlp(ManagementFactory.getClassLoadingMXBean(),
                        logger, meter));

                ProcessCollector.registerOtlp(ManagementFactory.getRuntimeMXBean(),
                        logger, meter);
            } catch (Throwable t) {
                if(logger != null){
                    logger.log(LogService.LOG_ERROR, "error registering Prometheus JVM metrics", t);
                }
            }
        }

        // Independent of the Prometheus block; with both flags set, both naming schemes are
        // registered side by side.
        if(MetricPlugin.OTEL_JVM_METRICS_ENABLED
                && ThreadMXBeanUtil.isManagementAvailable()){
            // As in the blocks above, one failure skips the rest of this group only.
            try{
                metrics.add(OtelCpuCollector.registerOtlp(logger, meter));
                metrics.add(OtelFileDescriptorCollector.registerOtlp(ManagementFactory.getOperatingSystemMXBean(),
                        logger, meter));
                metrics.addAll(OtelGarbageCollector.registerOtlp(ManagementFactory.getGarbageCollectorMXBeans(),
                        logger, meter));
                metrics.add(OtelMemoryPoolsCollector.registerOtlp(ManagementFactory.getMemoryPoolMXBeans(),
                        logger, meter));
                metrics.add(OtelSystemCpuCollector.registerOtlp(ManagementFactory.getOperatingSystemMXBean(),
                        logger, meter));
                metrics.add(OtelBufferPoolCollector.registerOtlp(ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class),
                        logger, meter));
                metrics.add(OtelClassLoadingCollector.registerOtlp(ManagementFactory.getClassLoadingMXBean(),
                        logger, meter));
            } catch (Throwable t) {
                if(logger != null){
                    logger.log(LogService.LOG_ERROR, "error registering OTel JVM metrics", t);
                }
            }
        }

        //////
        // register with the tracer service so we get trace events
        //////
        if (USE_OTEL_REQUEST_METRICS) {
            // Each request collector is published as an ITraceListener service rather than kept in
            // metrics; undoing it is only by unregistering the stored registration.
            if (USE_OTEL_SERVER_REQUEST_METRICS) {
                final HttpServerRequestsCollector httpServerRequestsCollector = new HttpServerRequestsCollector(meter,
                        requiredKeys);
                serviceRegistrations.add(context.getBundleContext()
                        .registerService(ITraceListener.class, httpServerRequestsCollector, null));
            }

            if (USE_OTEL_CLIENT_REQUEST_METRICS) {
                final HttpClientRequestsCollector httpClientRequestsCollector = new HttpClientRequestsCollector(meter,
                        requiredKeys);
                serviceRegistrations.add(context.getBundleContext()
                        .registerService(ITraceListener.class, httpClientRequestsCollector, null));
            }

            if (USE_OTEL_DB_REQUEST_METRICS) {
                final DatabaseClientRequestsCollector databaseClientRequestsCollector = new DatabaseClientRequestsCollector(
                        meter,
                        requiredKeys);
                serviceRegistrations.add(context.getBundleContext()
                        .registerService(ITraceListener.class, databaseClientRequestsCollector, null));
            }

            if (USE_OTEL_MESSAGING_REQUEST_METRICS) {
                final MessagingMetricsCollector messagingMetricsCollector = new MessagingMetricsCollector(meter,
                        requiredKeys);
                serviceRegistrations.add(context.getBundleContext()
                        .registerService(ITraceListener.class, messagingMetricsCollector, null));
            }
        }
    }

    /**
     * Order here is close metrics, unregister the two listener services, clear the provider's
     * cleanup metrics, then unregister trace listeners; it copes with a run where configureMetrics
     * never ran, since every step checks for null or walks a possibly empty list.
     */
    private void shutdownMetrics() {
        // Null only if configureMetrics has never run, for example after the FRAM early return.
        if(metrics != null){
            for (AutoCloseable metric : metrics) {
                // Each close is wrapped alone and errors are dropped, so one failing collector
                // cannot keep the rest from closing.
                try{
                    metric.close();
                } catch (Throwable ignored){
                }
            }
        }

        if(datapackAppReg != null){
            datapackAppReg.unregister();
            // Nulled so a repeated shutdown does not unregister the same registration twice.
            datapackAppReg = null;
        }

        if(webRequestReg != null){
            webRequestReg.unregister();
            webRequestReg = null;
        }

        // Undoes the registerCleanupMetric calls made in configureMetrics; skipped if the provider
        // was already unbound.
        if(sdkProvider != null){
            sdkProvider.clearCleanupMetrics();
        }

        // Emptied afterwards so the next configureMetrics starts from an empty list.
        for (ServiceRegistration<?> reg : serviceRegistrations) {
            reg.unregister();
        }
        serviceRegistrations.clear();
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        // Session callback first, so no client ID updates arrive while the rest is torn down.
        if(sessionCallbackRegistration != null){
            sessionCallbackRegistration.unregister();
            sessionCallbackRegistration = null;
        }
        // Unregistered before the metrics are shut down, so no restart event can set them up again
        // during deactivation.
        if(eventHandlerServiceRegistration != null) eventHandlerServiceRegistration.unregister();
        // The list is cleared here, so the loop inside shutdownMetrics then finds it empty.
        for (ServiceRegistration<?> reg : serviceRegistrations) {
            reg.unregister();
        }
        serviceRegistrations.clear();
        shutdownMetrics();
    }

    @Override
    public void newSessionReceived(String newSessionId, String newClientId) {
        logger.log(LogService.LOG_DEBUG, "updating client ID");
        CollectorUtils.updateClientAttribute(newClientId);
    }

    @Override
    public void handleEvent(Event event) {
        // The topic is checked again even though the registration filter already limits it, so
        // other topics are ignored.
        if("com/valbevan/fusionreactor/plugin/observability/api/common/config/SdkRestartEvent".equals(event.getTopic())) {
            logger.log(LogService.LOG_DEBUG, "re-registering metrics");
            // Shutdown must come first: without it the old collectors and listeners would stay
            // registered next to the new ones and be counted twice.
            shutdownMetrics();
            configureMetrics();
        }
    }

    protected void bindGc(IGarbageCollectionMemory gcMem) {
        this.gcMemory = gcMem;
    }

    protected void unbindGc(IGarbageCollectionMemory gcMem) {
        // Cleared whatever instance is passed in, unlike the other unbind methods, which compare
        // first.
        this.gcMemory = null;
    }

    protected void bindSdkProvider(ISdkProvider sdkProvider) {
        this.sdkProvider = sdkProvider;
    }

    protected void unbindSdkProvider(ISdkProvider provider) {
        // Only the currently held instance is cleared, so if a replacement was bound before the
        // old one is unbound, the replacement is kept; the unbind methods below follow the same
        // rule.
        if (sdkProvider == provider) {
            sdkProvider = null;
        }
    }

    protected void bindLicensing(ILicense licensing) {
        this.licensing = licensing;
    }

    protected void unbindLicensing(ILicense license) {
        if (licensing == license) {
            licensing = null;
        }
    }

    protected void bindConfig(IConfiguration config) {
        this.config = config;
    }

    protected void unbindConfig(IConfiguration configuration) {
        if (config == configuration) {
            config = null;
        }
    }

    protected void bindVersion(IVersion version) {
        this.version = version;
    }

    protected void unbindVersion(IVersion version) {
        if (this.version == version) {
            this.version = null;
        }
    }

    protected void bindServerLookup(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    protected void unbindServerLookup(IServerLookup lookup) {
        if (serverLookup == lookup) {
            serverLookup = null;
        }
    }


    protected void bindHitCountService(IHitCountService hitCountService) {
        this.hitCountService = hitCountService;
    }

    protected void unbindHitCountService(IHitCountService service) {
        if (hitCountService == service) {
            hitCountService = null;
        }
    }

    protected void bindCfStats(IColdFusionServerStats cfStats) {
        this.cfStats = cfStats;
    }

    protected void unbindCfStats(IColdFusionServerStats stats) {
        if (cfStats == stats) {
            cfStats = null;
        }
    }

    protected void bindMachineInfo(IMachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    protected void unbindMachineInfo(IMachineInfo info) {
        if (machineInfo == info) {
            machineInfo = null;
        }
    }

    protected void bindSessionProvider(ISessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    protected void unbindSessionProvider(ISessionProvider provider) {
        if (sessionProvider == provider) {
            sessionProvider = null;
        }
    }
}
