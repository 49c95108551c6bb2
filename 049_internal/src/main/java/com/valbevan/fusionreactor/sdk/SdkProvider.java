package com.valbevan.fusionreactor.sdk;

import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigChangeEvent;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkConfigResponse;
import com.valbevan.fusionreactor.plugin.observability.api.common.config.SdkRestartEvent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp.OtlpMetricComponent;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.sdk.metric.IMetricWithCleanUp;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporter;
import io.opentelemetry.exporter.otlp.http.metrics.OtlpHttpMetricExporterBuilder;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter;
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporterBuilder;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.MemoryMode;
import io.opentelemetry.sdk.metrics.Aggregation;
import io.opentelemetry.sdk.metrics.InstrumentType;
import io.opentelemetry.sdk.metrics.SdkMeterProvider;
import io.opentelemetry.sdk.metrics.data.AggregationTemporality;
import io.opentelemetry.sdk.metrics.data.MetricData;
import io.opentelemetry.sdk.metrics.export.MetricExporter;
import io.opentelemetry.sdk.metrics.export.PeriodicMetricReader;

import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.log.LogService;

/**
 * The OpenTelemetry SDK of the metrics: a meter provider whose periodic reader exports over OTLP to
 * the metrics endpoint of the SDK configuration (the {@link SdkConfigResponse} published on the
 * {@link SdkConfigChangeEvent} topic), every {@link OtlpMetricComponent#OTLP_EXPORT_INTERVAL_MS}.
 * <p>
 * It exports only under an active cloud licence. Until then, and while the configuration names no
 * metrics destination, the meter it gives out is a no-op one. Each time the export set-up changes it
 * posts the {@link SdkRestartEvent}, so the collectors register again with the new meter. After each
 * export the cleanup metrics drop the data they gathered for it.
 * </p>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISdkProvider.class)
public class SdkProvider implements ISdkProvider, EventHandler, IFrameworkLicenseCallback {

    private static final String INSTRUMENTATION_SCOPE = "com.valbevan.fusionreactor";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile ILicense license;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile EventAdmin eventAdmin;

    private LogService log;
    private ServiceRegistration<EventHandler> eventHandlerRegistration;
    private ServiceRegistration<IFrameworkLicenseCallback> licenseCallbackRegistration;

    private final List<IMetricWithCleanUp> cleanupMetrics = new CopyOnWriteArrayList<>();

    private boolean licensed;
    private SdkConfigResponse.Config metricsConfig;
    /**
     * The exporting meter provider, null while nothing is exported.
     */
    private SdkMeterProvider meterProvider;
    private volatile Meter meter = MeterProvider.noop().get(INSTRUMENTATION_SCOPE);

    protected void activate(ComponentContext context) {
        log = LogTools.getLog(context.getBundleContext(), "SDK");

        ILicense license = this.license;
        licensed = license != null && license.isCloud() && license.getState() == LicenseState.ACTIVE;
        if (!licensed) {
            log.log(LogService.LOG_INFO, "unable to find active license - metrics are not exported");
        }

        Dictionary<String, Object> props = new Hashtable<>(1);
        props.put(EventConstants.EVENT_TOPIC, new String[]{ SdkConfigChangeEvent.EVENT_TOPIC });
        eventHandlerRegistration = context.getBundleContext().registerService(EventHandler.class, this, props);
        licenseCallbackRegistration = context.getBundleContext().registerService(IFrameworkLicenseCallback.class, this,
                null);
    }

    protected void deactivate(ComponentContext context) {
        if (eventHandlerRegistration != null) {
            eventHandlerRegistration.unregister();
            eventHandlerRegistration = null;
        }
        if (licenseCallbackRegistration != null) {
            licenseCallbackRegistration.unregister();
            licenseCallbackRegistration = null;
        }
        synchronized (this) {
            if (meterProvider != null) {
                // the last export completes before the bundle stops
                meterProvider.shutdown().join(10, TimeUnit.SECONDS);
                meterProvider = null;
            }
            meter = MeterProvider.noop().get(INSTRUMENTATION_SCOPE);
        }
    }

    @Override
    public Meter getOtelMeter() {
        return meter;
    }

    @Override
    public void registerCleanupMetric(IMetricWithCleanUp metric) {
        cleanupMetrics.add(metric);
    }

    @Override
    public void clearCleanupMetrics() {
        cleanupMetrics.clear();
    }

    /**
     * Takes a new SDK configuration; the exporter is set up again only when its metrics part changed.
     */
    @Override
    public void handleEvent(Event event) {
        if (SdkConfigChangeEvent.EVENT_TOPIC.equals(event.getTopic())) {
            Object response = event.getProperty(SdkConfigChangeEvent.CONFIG_PROPERTY_KEY);
            if (response instanceof SdkConfigResponse) {
                synchronized (this) {
                    SdkConfigResponse.Config metrics = ((SdkConfigResponse) response).metrics;
                    if (!Objects.equals(metrics, metricsConfig)) {
                        metricsConfig = metrics;
                        restart();
                    }
                }
            }
        }
    }

    /**
     * An active cloud licence starts the export; any other licence stops it.
     */
    @Override
    public void licenseChanged(License oldLicense, License newLicense) {
        boolean active = newLicense != null && newLicense.getState() == LicenseState.ACTIVE && newLicense.isCloud();
        synchronized (this) {
            if (active != licensed) {
                licensed = active;
                restart();
            }
        }
    }

    /**
     * Replaces the meter provider by one built from the current licence and configuration, shuts the
     * old one down (it exports what it holds a last time) and tells the collectors to register again.
     */
    private synchronized void restart() {
        SdkMeterProvider old = meterProvider;
        meterProvider = licensed ? createMeterProvider(metricsConfig) : null;
        meter = meterProvider != null ? meterProvider.get(INSTRUMENTATION_SCOPE)
                : MeterProvider.noop().get(INSTRUMENTATION_SCOPE);
        if (old != null) {
            old.shutdown();
        }
        if (old == null && meterProvider == null) {
            return;
        }
        EventAdmin eventAdmin = this.eventAdmin;
        if (eventAdmin != null) {
            Dictionary<String, Object> props = new Hashtable<>();
            eventAdmin.postEvent(new Event(SdkRestartEvent.EVENT_TOPIC, props));
        }
    }

    /**
     * @return a meter provider exporting to the configured destination, or null when the configuration
     * names none
     */
    private SdkMeterProvider createMeterProvider(SdkConfigResponse.Config config) {
        if (config == null || config.destinationType == SdkConfigResponse.DestinationType.NONE
                || config.endpoint == null || config.endpoint.isEmpty()
                || (config.dataFormat != null && config.dataFormat != SdkConfigResponse.DataFormat.OTLP)) {
            log.log(LogService.LOG_INFO, "no OTLP metrics destination configured - metrics are not exported: " + config);
            return null;
        }
        String compression = config.compression == SdkConfigResponse.Compression.GZIP ? "gzip" : "none";
        MetricExporter exporter;
        try {
            if (config.dataProtocol == SdkConfigResponse.DataProtocol.GRPC) {
                OtlpGrpcMetricExporterBuilder builder = OtlpGrpcMetricExporter.builder()
                        .setEndpoint(config.endpoint)
                        .setCompression(compression);
                addHeaders(config.headers, builder::addHeader);
                exporter = builder.build();
            } else {
                OtlpHttpMetricExporterBuilder builder = OtlpHttpMetricExporter.builder()
                        .setEndpoint(config.endpoint)
                        .setCompression(compression);
                addHeaders(config.headers, builder::addHeader);
                exporter = builder.build();
            }
        } catch (RuntimeException e) {
            log.log(LogService.LOG_ERROR, "unable to set up the OTLP metrics exporter: " + config, e);
            return null;
        }
        log.log(LogService.LOG_INFO, "exporting metrics: " + config);
        PeriodicMetricReader reader = PeriodicMetricReader.builder(new CleanupExporter(exporter))
                .setInterval(OtlpMetricComponent.OTLP_EXPORT_INTERVAL_MS, TimeUnit.MILLISECONDS)
                .build();
        return SdkMeterProvider.builder().registerMetricReader(reader).build();
    }

    /**
     * @param headers the raw header string, {@code name=value} pairs separated by commas
     */
    private static void addHeaders(String headers, BiConsumer<String, String> add) {
        if (headers == null) {
            return;
        }
        for (String header : headers.split(",")) {
            int eq = header.indexOf('=');
            if (eq > 0) {
                add.accept(header.substring(0, eq).trim(), header.substring(eq + 1).trim());
            }
        }
    }

    /**
     * Exports through the OTLP exporter, then has the cleanup metrics drop what they gathered for the
     * export.
     */
    private final class CleanupExporter implements MetricExporter {
        private final MetricExporter exporter;

        CleanupExporter(MetricExporter exporter) {
            this.exporter = exporter;
        }

        @Override
        public AggregationTemporality getAggregationTemporality(InstrumentType instrumentType) {
            return exporter.getAggregationTemporality(instrumentType);
        }

        @Override
        public Aggregation getDefaultAggregation(InstrumentType instrumentType) {
            return exporter.getDefaultAggregation(instrumentType);
        }

        @Override
        public MemoryMode getMemoryMode() {
            return exporter.getMemoryMode();
        }

        @Override
        public CompletableResultCode export(Collection<MetricData> metrics) {
            try {
                return exporter.export(metrics);
            } finally {
                for (IMetricWithCleanUp metric : cleanupMetrics) {
                    metric.cleanup();
                }
            }
        }

        @Override
        public CompletableResultCode flush() {
            return exporter.flush();
        }

        @Override
        public CompletableResultCode shutdown() {
            return exporter.shutdown();
        }
    }

    protected void bindLicense(ILicense license) {
        this.license = license;
    }

    protected void unbindLicense(ILicense license) {
        if (this.license == license) {
            this.license = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
