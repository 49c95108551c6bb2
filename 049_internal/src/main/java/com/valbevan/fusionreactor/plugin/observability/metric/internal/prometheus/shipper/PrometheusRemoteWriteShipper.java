/*
 * Periodically gathers every sample from two Prometheus collector registries and turns each
 * gathering into one snappy-compressed protobuf remote-write request. The request is placed on a
 * bounded queue that drops its oldest entry when full. A second scheduled task sends queued
 * requests over HTTP, oldest first. It stops at the first retryable failure and waits out any
 * Retry-After embargo the server asks for. The closed flag gates both tasks: activate and
 * licenseChanged call start only under an active cloud license, and close runs otherwise. The
 * status getters let callers read the queue, retry, embargo and result state.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.shipper;

import com.valbevan.fusionreactor.capi.http.HttpException;
import com.valbevan.fusionreactor.capi.http.IHttpFetcherService;
import com.valbevan.fusionreactor.capi.http.IHttpRequest;
import com.valbevan.fusionreactor.capi.http.IHttpRequestBuilder;
import com.valbevan.fusionreactor.capi.http.IHttpResponse;
import com.valbevan.fusionreactor.capi.license.ILicense;
import com.valbevan.fusionreactor.capi.license.ISessionListener;
import com.valbevan.fusionreactor.capi.license.ISessionProvider;
import com.valbevan.fusionreactor.capi.license.LicenseState;
import com.valbevan.fusionreactor.docker.IMachineInfo;
import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.osgi.fwh.IFrameworkLicenseCallback;
import com.valbevan.fusionreactor.osgi.fwh.License;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.ITelemetryShipper;
import com.valbevan.fusionreactor.plugin.observability.api.common.shipper.RequestResultHolder;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduledTask;
import com.valbevan.fusionreactor.plugin.toolkit.thread.IScheduler;
import com.valbevan.fusionreactor.toolkit.Base64Coder;

import io.prometheus.client.Collector;
import io.prometheus.client.CollectorRegistry;
import io.prometheus.proto.Prometheus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;
import org.xerial.snappy.Snappy;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ITelemetryShipper.class)
public class PrometheusRemoteWriteShipper implements ITelemetryShipper, IFrameworkLicenseCallback, ISessionListener {

    /**
     * Boolean.parseBoolean treats any value other than "true", ignoring case, as false, so any
     * other setting of this property disables the whole shipper.
     */
    private static final boolean REMOTE_WRITE_ENABLED = Boolean
            .parseBoolean(System.getProperty("fr.observability.metric.prometheus.remotewrite.enabled", "true"));
    /**
     * Long.getLong reads the system property as a long, defaulting to 60000 ms. It is both the
     * first delay and the period of the collect task.
     */
    public static final long REMOTE_WRITE_COLLECT_RATE = Long
            .getLong("fr.observability.metric.prometheus.remotewrite.collect.rate", TimeUnit.MINUTES.toMillis(1));
    /**
     * Derived from the resolved collect rate: the default 60000 / 6 gives 10000 ms, and a collect
     * rate of 120000 gives 20000 ms.
     */
    private static final long REMOTE_WRITE_SHIP_RATE = Long
            .getLong("fr.observability.metric.prometheus.remotewrite.ship.rate", REMOTE_WRITE_COLLECT_RATE / 6);

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile IHttpFetcherService httpService;
    protected LogService logService;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile IScheduler scheduler;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ILicense license;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected volatile ISessionProvider sessionProvider;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IMachineInfo machineInfo;

    ServiceRegistration<IFrameworkLicenseCallback> licenseCallbackRegistration;
    ServiceRegistration<ISessionListener> sessionCallbackRegistration;

    private IScheduledTask collectTask;
    private IScheduledTask shipTask;

    /**
     * Starts true so the first start() can run. Both scheduled tasks check it on every run and
     * return at once while it is set.
     */
    private boolean closed = true;

    /**
     * The explicit endpoint property wins; otherwise the fixed remote-write path is appended to
     * the cloud endpoint property, or to its default.
     */
    private static final String REMOTE_WRITE_ENDPOINT = System.getProperty("fr.observability.metric.prometheus.remotewrite.endpoint",
            System.getProperty("fr.cloud.endpoint", "https://api.telemetry.example") + "/fragentremotewrite/v1/remote_write");

    /**
     * Start of the current collection window. Each collect run stamps its samples with this value
     * and then moves it to the current time.
     */
    private long timestamp;
    private boolean isInRetryMode = false;
    /**
     * -1 means no embargo. Any other value is an epoch-millisecond time before which
     * processRequestQueue returns without sending.
     */
    private long embargo = -1;

    private final RequestResultHolder requestResultHolder = RequestResultHolder.init();

    /**
     * Math.max keeps the capacity at least 1 even if the property is set to zero or less. At the
     * default 60 and one collection a minute, the queue holds about an hour of requests before the
     * oldest are evicted.
     */
    private final Queue<IHttpRequest> requestQueue = new CircularFifoQueue<>(Math.max(1,
            Integer.getInteger("fr.observability.metric.prometheus.remotewrite.request.queue.size", 60)));

    /**
     * Sets up logging, then registers the callbacks and initialises the labels. It starts shipping
     * only when the license is already an active cloud license.
     */
    protected void activate(ComponentContext context) {
        logService = LogTools.getLog(context.getBundleContext(), "Prometheus");
        if (!REMOTE_WRITE_ENABLED) {
            logService.log(LogService.LOG_DEBUG, "Prometheus Remote Write is disabled.");
            // Clearing the log here makes the later null-checked log calls silent, because the
            // shipper stays inert when disabled.
            logService = null;
            return;
        }

        // Registering itself as these services is what gets licenseChanged and newSessionReceived
        // called. The registrations are kept so deactivate can withdraw them.
        licenseCallbackRegistration = context.getBundleContext().registerService(IFrameworkLicenseCallback.class, this, null);
        sessionCallbackRegistration = context.getBundleContext().registerService(ISessionListener.class, this, null);

        if (logService != null) {
            logService.log(LogService.LOG_INFO, "Starting Prometheus Remote Write.");
        }

        // Required labels are set before any task can collect, because createRemoteWriteRequest
        // builds every series' labels through CollectorUtils.
        CollectorUtils.initRequiredLabels(configuration, license, machineInfo, sessionProvider);

        if(license.isCloud() && license.getState() == LicenseState.ACTIVE) {
            start();
        } else {
            if(logService != null) {
                logService.log(LogService.LOG_INFO, String.format("unable to find active license - not starting PrometheusRemoteWriteShipper - licensing=%b, state=%s", license != null, license != null ? license.getState() : "null"));
            }
        }
    }

    /**
     * Callbacks are unregistered before close so that a license change arriving during shutdown
     * cannot restart the tasks.
     */
    protected void deactivate(ComponentContext context) {
        if (logService != null) {
            logService.log(LogService.LOG_INFO, "Deactivating Prometheus Remote Write");
        }

        if (licenseCallbackRegistration != null) {
            licenseCallbackRegistration.unregister();
        }
        if (sessionCallbackRegistration != null) {
            sessionCallbackRegistration.unregister();
        }

        close();
    }

    /**
     * Guarded by closed, so a repeated license notification does not schedule a second pair of
     * tasks. A task is created only when its field is null, and close nulls them so a later start
     * reschedules.
     */
    private void start() {
        if (!closed) {
            logService.log(LogService.LOG_DEBUG, "PrometheusRemoteWriteShipper already started");
            return;
        }

        logService.log(LogService.LOG_INFO, "starting PrometheusRemoteWriteShipper");

        closed = false;
        // Seeds the window, so the first collection's samples carry the start time.
        timestamp = System.currentTimeMillis();
        if (this.collectTask == null) {
            this.collectTask = this.scheduler.scheduleAtFixedPeriod(new Runnable() {

                @Override
                public void run() {
                    // ignore task run if fragent is shutdown
                    // this happens when fragent is stopped
                    if (closed) {
                        return;
                    }

                    // Swaps the window: if start ran at T, the first run at T+60000 stamps samples
                    // with T and stores T+60000 for the next run.
                    long requestTimestamp = timestamp;
                    timestamp = System.currentTimeMillis();
                    try {
                        // Samples from both registries go into a single request, so one collect
                        // run queues at most one request.
                        Prometheus.WriteRequest writeRequest = createRemoteWriteRequest(requestTimestamp,
                                CollectorRegistry.defaultRegistry, PrometheusCollectorComponent.singleCollectorRegistry);
                        createRequest(writeRequest);
                    } catch (Throwable t) {
                        LogService logService = PrometheusRemoteWriteShipper.this.logService;
                        if (logService != null) {
                            logService.log(LogService.LOG_ERROR, "error creating metrics remote-write request", t);
                        }
                    }
                }
            }, REMOTE_WRITE_COLLECT_RATE, REMOTE_WRITE_COLLECT_RATE);
        }

        if (this.shipTask == null) {
            // Fixed delay means a slow send pushes the next ship run back instead of overlapping
            // it. The first run comes at collect plus ship rate, 70000 ms by default, just after
            // the first request has been queued.
            this.shipTask = this.scheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    // ignore task run if fragent is shutdown
                    // this happens when fragent is stopped
                    if (closed) {
                        return;
                    }

                    try {
                        processRequestQueue();
                    } catch (Throwable t) {
                        LogService logService = PrometheusRemoteWriteShipper.this.logService;
                        if (logService != null) {
                            logService.log(LogService.LOG_ERROR, "error pushing metrics remote-write request queue", t);
                        }
                    }
                }
            }, REMOTE_WRITE_COLLECT_RATE + REMOTE_WRITE_SHIP_RATE, REMOTE_WRITE_SHIP_RATE);
        }
    }

    /**
     * Only cancels and forgets the tasks. The request queue is left intact, so anything still
     * queued is sent after a later start.
     */
    private void close() {
        if (closed) {
            if (logService != null) {
                logService.log(LogService.LOG_DEBUG, "PrometheusRemoteWriteShipper already closed");
            }
            return;
        }

        logService.log(LogService.LOG_INFO, "closing PrometheusRemoteWriteShipper");

        closed = true;
        if (collectTask != null) {
            collectTask.cancel();
            collectTask = null;
        }
        if (shipTask != null) {
            shipTask.cancel();
            shipTask = null;
        }

    }

    /**
     * Serialises and compresses the write request, then builds a POST carrying Basic credentials
     * of session id and license key. Those credentials are read at build time, and the finished
     * request is queued for the ship task.
     */
    private void createRequest(Prometheus.WriteRequest writeRequest) {
        // A local copy of the volatile field, so an unbind between the null check and its use
        // cannot turn it null.
        IHttpFetcherService httpService = this.httpService;
        if (httpService == null) {
            logError("HTTP Fetcher service unavailable for remote write", null);
            return;
        }
        try {
            byte[] compressed = Snappy.compress(writeRequest.toByteArray());
            IHttpRequestBuilder requestBuilder = httpService.builder(REMOTE_WRITE_ENDPOINT)
                    .withMethod(IHttpRequestBuilder.Method.POST).withHeader("Authorization",
                            "Basic " + Base64Coder.encodeString(sessionProvider.getSessionId() + ":" + license.getLicenseKey()))
                    .withCompression().withEncoding("snappy").withEntity(compressed).withContentType("application/x-protobuf");
            if (configuration.getBooleanValueOrDefault("fr.http.proxy.enabled", false)) {
                requestBuilder.enableProxy();
            }

            IHttpRequest request = requestBuilder.build();
            // The ship task peeks and polls this queue from another thread. CircularFifoQueue is
            // not synchronised by itself, so every structural access shares this lock.
            synchronized (requestQueue) {
                requestQueue.offer(request);
            }
        } catch (IOException e) {
            // A malformed endpoint would fail for every later request too, so the shipper is
            // closed. Other IOExceptions lose only this window's data.
            if (e instanceof MalformedURLException) {
                close();
                logService.log(LogService.LOG_WARNING, "Remote-write shipper disabled.");
            }
            logError("unable to generate remote write request", e);
        }
    }

    /**
     * Sends queued requests head first until the queue is empty, a retryable failure occurs, or
     * the connection fails. A request leaves the queue only after success or a non-retryable 4xx.
     */
    private void processRequestQueue() {
        // Skips the whole run while the embargo is in the future. Once it has passed, the embargo
        // is logged as lifted and cleared below.
        if (this.embargo != -1) {
            if (System.currentTimeMillis() < this.embargo) {
                return;
            }

            logService.log(LogService.LOG_INFO, "Remote write embargo lifted.");
        }

        this.embargo = -1;

        // Stays -1 if the failure happens before any request is peeked; the result holder then
        // receives -1 as the size.
        int lastRequestEntitySize = -1;

        try {
            LogService logService = this.logService;
            IHttpFetcherService httpService = this.httpService;

            if (requestQueue.isEmpty()) {
                return;
            }

            logService.log(LogService.LOG_DEBUG,
                    String.format("Remote write request queue has %d elements", requestQueue.size()));

            while (!requestQueue.isEmpty()) {
                IHttpRequest earliestRequest;
                synchronized (requestQueue) {
                    earliestRequest = requestQueue.peek();
                }
                // The cast holds because createRequest always sets the compressed byte array as
                // the entity.
                lastRequestEntitySize = ((byte[]) earliestRequest.entity()).length;

                IHttpResponse response = httpService.execute(earliestRequest);

                // Every response overwrites the embargo, and a success without the header clears
                // it. The embargo is only checked at the start of the next run, so this loop may
                // keep sending.
                this.embargo = getRetryAfterTime(response);

                if (this.embargo != -1) {
                    logService.log(LogService.LOG_WARNING, "Remote write request embargoed until " + new Date(this.embargo));
                }

                int status = response.statusCode();
                response.close();

                if (isResponseStatusInErrorState(status)) {
                    requestResultHolder.update(false, status, lastRequestEntitySize);

                    // Retryable failures are 5xx, 404, 429 and any other status outside 200-299
                    // that is not a 4xx. For these the head stays queued, retry mode is set, and
                    // the loop stops so later requests wait their turn. For example, a 503 leaves
                    // all queued requests for the next run, while a 400 drops just the head and
                    // continues.
                    if (!isResponseBadUserRequest(status)) {
                        logError("Remote write request failed - will retry", null, "Response code: " + status);
                        isInRetryMode = true;
                        break;
                    }

                    logService.log(LogService.LOG_ERROR,
                            "Remote write request failed - bad request received. Response code: "
                                    + status + ". Will not retry.");

                    // bad request; remove request from queue - no point trying again
                    removeHead(earliestRequest);
                } else {
                    requestResultHolder.update(true, status, lastRequestEntitySize);

                    // request was successful - remove from queue
                    removeHead(earliestRequest);
                }

                // Retry mode is cleared only once the queue is fully drained, not by a single
                // success.
                if (requestQueue.isEmpty()) {
                    logService.log(LogService.LOG_DEBUG, "Remote write request queue has been emptied.");
                    isInRetryMode = false;
                }
            }
        } catch (HttpException e) {
            requestResultHolder.update(false, e, lastRequestEntitySize);
            isInRetryMode = true;
            logError("Could not connect to remote write host - will retry", e, "Host:",
                    requestQueue.peek().url().toString());
        } catch (Exception e) {
            logError("Remote write batch shipping resulted in an unexpected error", e);
        }
    }

    /**
     * Polls only when the head is still the same object that was sent. If the collect task filled
     * the queue mid-send and evicted that request, the new head has not been sent and must not be
     * dropped.
     */
    private void removeHead(IHttpRequest request) {
        synchronized (requestQueue) {
            if (requestQueue.peek() == request) {
                requestQueue.poll();
            }
        }
    }

    /**
     * Each sample becomes its own TimeSeries with one sample, stamped with requestTimestamp. An
     * empty name set selects every metric family of each registry. Registries are read in argument
     * order.
     */
    public static Prometheus.WriteRequest createRemoteWriteRequest(long requestTimestamp,
                                                                   CollectorRegistry... registries) {
        Prometheus.WriteRequest.Builder requestBuilder = Prometheus.WriteRequest.newBuilder();
        for (CollectorRegistry registry : registries) {
            Enumeration<Collector.MetricFamilySamples> mfs = registry
                    .filteredMetricFamilySamples(Collections.<String>emptySet());

            while (mfs.hasMoreElements()) {
                Collector.MetricFamilySamples metricFamilySamples = mfs.nextElement();
                for (Collector.MetricFamilySamples.Sample sample : metricFamilySamples.samples) {
                    Prometheus.TimeSeries.Builder tsBuilder = Prometheus.TimeSeries.newBuilder();
                    tsBuilder.addAllLabels(
                            CollectorUtils.createMetricLabels(sample.name, sample.labelNames, sample.labelValues));

                    Prometheus.Sample.Builder samplesBuilder = tsBuilder.addSamplesBuilder();
                    samplesBuilder.setValue(sample.value);
                    samplesBuilder.setTimestamp(requestTimestamp);

                    // Exemplar labels with empty values are omitted, and the exemplar gets the
                    // request timestamp rather than one of its own.
                    if (sample.exemplar != null) {
                        Prometheus.Exemplar.Builder exemplarBuilder = tsBuilder.addExemplarsBuilder();
                        for (int i = 0; i < sample.exemplar.getNumberOfLabels(); i++) {
                            if (!sample.exemplar.getLabelValue(i).isEmpty()) {
                                exemplarBuilder.addLabels(CollectorUtils.newLabel(sample.exemplar.getLabelName(i),
                                        sample.exemplar.getLabelValue(i)));
                            }
                        }
                        exemplarBuilder.setValue(sample.exemplar.getValue());
                        exemplarBuilder.setTimestamp(requestTimestamp);
                    }

                    requestBuilder.addTimeseries(tsBuilder.build());
                }
            }
        }
        return requestBuilder.build();
    }

    /**
     * Builds a single log line such as: error="cannot remote write metrics" msg="unable to
     * generate remote write request". Each extra string is appended after a space, as with the
     * Host: and URL pair from processRequestQueue.
     */
    private void logError(String message, Throwable t, String... extra) {
        LogService logService = this.logService;
        if (logService != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("error=\"cannot remote write metrics\" msg=\"" + message + "\"");
            for (String s : extra) {
                sb.append(" ").append(s);
            }
            logService.log(LogService.LOG_ERROR, sb.toString(), t);
        }
    }

    /**
     * Anything outside 2xx, including 1xx and 3xx, counts as a failure.
     */
    private boolean isResponseStatusInErrorState(int status) {
        return status < 200 || status > 299;
    }

    /**
     * Example: 400, 401 and 413 return true and are dropped; 404, 429, 500 and 302 return false
     * and are retried.
     */
    private boolean isResponseBadUserRequest(int status) {
        // status is in the range of 400 - 499, excluding 404 and 429 which are retried
        return status > 399 && status < 500 && status != 404 && status != 429;
    }

    /**
     * Reads Retry-After as a number of seconds: "30" gives now + 30000 ms. An unparsable value,
     * such as an HTTP date, gives now + 60000. A missing or empty header gives -1, meaning no
     * embargo.
     */
    public long getRetryAfterTime(IHttpResponse response) {
        String retryAfter = response.getFirstHeader("Retry-After");
        if (retryAfter != null && !retryAfter.isEmpty()) {
            try {
                long retryAfterTime = Long.parseLong(retryAfter);
                return System.currentTimeMillis() + retryAfterTime * 1000;
            } catch (NumberFormatException nfe) {
                // can't parse Retry-After
                logService.log(LogService.LOG_ERROR,
                        "error parsing Retry-After header; shipper embargoed for 60 seconds.", nfe);

                return System.currentTimeMillis() + 60000;
            }
        } else {
            return -1;
        }
    }

    @Override
    public boolean isEnabled() {
        // True only while remote write is enabled by configuration and the tasks are started.
        return PrometheusRemoteWriteShipper.REMOTE_WRITE_ENABLED && !closed;
    }

    @Override
    public String getEndpoint() {
        return REMOTE_WRITE_ENDPOINT;
    }

    @Override
    public int getRequestQueueSize() {
        return requestQueue.size();
    }

    @Override
    public boolean isInRetryMode() {
        return isInRetryMode;
    }

    @Override
    public long getCollectRate() {
        return PrometheusRemoteWriteShipper.REMOTE_WRITE_COLLECT_RATE;
    }

    @Override
    public long getShipRate() {
        return PrometheusRemoteWriteShipper.REMOTE_WRITE_SHIP_RATE;
    }

    @Override
    public String getCompression() {
        return "snappy";
    }

    @Override
    public int getStatusPagePriority() {
        return 0;
    }

    @Override
    public RequestResultHolder getRequestResultHolder() {
        return requestResultHolder;
    }

    @Override
    public long getEmbargo() {
        return embargo;
    }

    @Override
    public EnabledState getEnabledState() {
        if (!REMOTE_WRITE_ENABLED) {
            return EnabledState.DISABLED_CONFIG;
        }
        // closed until an active cloud license starts the shipper (or after a malformed endpoint)
        return closed ? EnabledState.DISABLED_LICENSE : EnabledState.ENABLED;
    }

    @Override
    public long getInitialBackoffMillis() {
        // a failed request is retried on the next ship run
        return REMOTE_WRITE_SHIP_RATE;
    }

    @Override
    public long getMaxBackoffMillis() {
        return REMOTE_WRITE_SHIP_RATE;
    }

    /**
     * With a multiplier of 1 and equal initial and maximum backoff, the reported retry interval is
     * a constant ship period, matching the fixed-delay ship task.
     */
    @Override
    public double getBackoffMultiplier() {
        return 1;
    }

    @Override
    public long getTimeoutMillis() {
        // no timeout of its own: the HTTP fetcher's applies
        return -1;
    }

    @Override
    public String getExporterProtocol() {
        return "http/protobuf";
    }

    @Override
    public ExporterFormat getExporterFormat() {
        return ExporterFormat.PROMETHEUS;
    }

    @Override
    public DataType getDataType() {
        return DataType.METRICS;
    }

    /**
     * Starts the shipper when the new license is an active cloud license, otherwise closes it.
     * start and close are each no-ops if already in that state.
     */
    @Override
    public void licenseChanged(License oldLicense, License newLicense) {
        if (newLicense.getState() == LicenseState.ACTIVE && newLicense.isCloud()) {
            if (newLicense.getState() == LicenseState.ACTIVE && newLicense.isCloud()) {
                try {
                    logService.log(LogService.LOG_DEBUG, "starting PrometheusRemoteWriteShipper due to license changes");
                    start();
                } catch (Exception e) {
                    logService.log(LogService.LOG_ERROR,
                            "error occurred whilst starting PrometheusRemoteWriteShipper.", e);
                }
            }
        } else {
            try {
                logService.log(LogService.LOG_DEBUG, "closing PrometheusRemoteWriteShipper due to license changes");
                close();
            } catch (Exception e) {
                logService.log(LogService.LOG_ERROR,
                        "error occurred whilst closing PrometheusRemoteWriteShipper.", e);
            }
        }

        // The license label is refreshed on every change, so series collected after it carry the
        // new key.
        CollectorUtils.updateLicenseLabel(newLicense.getLicenseKey());
    }

    @Override
    public void newSessionReceived(String newSessionId, String newClientId) {
        // Only the client label is updated here. The session id for request credentials is read
        // from sessionProvider whenever a request is built.
        CollectorUtils.updateClientLabel(newClientId);
    }

    /**
     * The bind and unbind pairs below all follow one rule: unbind clears a field only if it still
     * holds the instance being removed, so a replacement bound before the old one is unbound is
     * kept.
     */
    protected void bindHttpService(IHttpFetcherService httpService) {
        this.httpService = httpService;
    }

    protected void unbindHttpService(IHttpFetcherService service) {
        if (this.httpService == service) {
            this.httpService = null;
        }
    }

    protected void bindScheduler(IScheduler scheduler) {
        this.scheduler = scheduler;
    }

    protected void unbindScheduler(IScheduler scheduler) {
        if (this.scheduler == scheduler) {
            this.scheduler = null;
        }
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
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

    protected void bindSessionProvider(ISessionProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }

    protected void unbindSessionProvider(ISessionProvider provider) {
        if (this.sessionProvider == provider) {
            this.sessionProvider = null;
        }
    }

    protected void bindMachineInfo(IMachineInfo machineInfo) {
        this.machineInfo = machineInfo;
    }

    protected void unbindMachineInfo(IMachineInfo info) {
        if (this.machineInfo == info) {
            this.machineInfo = null;
        }
    }
}
