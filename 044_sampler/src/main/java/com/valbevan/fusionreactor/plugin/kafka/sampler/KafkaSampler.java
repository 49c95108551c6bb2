/*
 * Polls Kafka consumer metrics over JMX and posts them to the metric store on each sample. The
 * first successful sample finds Kafka through the JMX service, builds the series definitions and
 * starts a KafkaMetrics instance. Later samples skip that setup and go straight to four queries:
 * consumer group, fetch, connection and request metrics. Each query matches every consumer
 * client-id, and each attribute is averaged across the matching MBeans before it is posted. The
 * context stored at activation is passed on to KafkaMetrics, so activate must run before the first
 * sample and before deactivate.
 */
package com.valbevan.fusionreactor.plugin.kafka.sampler;

import com.valbevan.apm.metro.api.NumericSeries;
import com.valbevan.apm.metro.api.osgi.IMetroService;
import com.valbevan.fusionreactor.plugin.probi.ISampler;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;
import com.valbevan.fusionreactor.plugin.toolkit.utils.GeneralUtils;

import java.util.Collection;

import javax.management.MalformedObjectNameException;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Declarative Services component that needs no configuration and is published as an ISampler
 * service. The three mandatory references must all be bound before it activates.
 */
@Component(policy = ConfigurationPolicy.IGNORE)
@Service
public class KafkaSampler implements ISampler {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IJMXService ijmxService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IMetroService iMetroService;

    /**
     * Result of the Kafka lookup. Null means Kafka has not been found yet. Nothing here clears it
     * once set, so the one-time setup in sample runs at most once per instance.
     */
    private String name;

    /**
     * Kept from activate so that startPages and stopPages can hand it to KafkaMetrics. It is null
     * again after deactivate.
     */
    private ComponentContext context;

    /**
     * Stays null until Kafka is found. stopPages relies on that null to tell whether pages were
     * ever started.
     */
    private KafkaMetrics kafkaMetrics;

    @Activate
    protected void activate(final ComponentContext context) {
        this.context = context;
    }

    @Deactivate
    protected void deactivate(final ComponentContext context) {
        // Pages are stopped while context is still set, because the next step nulls the context
        // that stopPages passes on.
        stopPages();
        // Clear the context
        this.context = null;
    }

    /**
     * Each call either retries discovery and returns early, or posts every group, fetch,
     * connection and request key. Missing data is posted as 0.0.
     */
    @Override
    public void sample(final ISampler.IMetricStore store, final ISampler.ILogger logger) throws Throwable {
        // Here we gather up our data to fill the Metro data stores
        if (name == null) {
            // The lookup runs again on every sample until it returns a non-null name. A JVM where
            // Kafka appears later is therefore still picked up.
            name = GeneralUtils.findKafka(ijmxService);
            if (name == null) {
                logService.log(LogService.LOG_DEBUG, "Cannot find kafka.");
                // Returns before setup, so no series are built, no pages start and nothing is
                // posted for this sample.
                return;
            }

            // Series are built before pages start, and both run only on the sample that first
            // finds Kafka.
            createSeriesForKafkaRates();
            startPages();
            logService.log(LogService.LOG_INFO, "Found Kafka.");
        }

        // Every call below queries JMX afresh. A MalformedObjectNameException from any of them
        // propagates out of sample and skips the remaining groups.
        sampleConsumerGroupMetrics(store);
        sampleConsumerFetchMetrics(store);
        sampleConsumerGlobalConnectionMetrics(store);
        sampleConsumerGlobalRequestMetrics(store);
    }

    /**
     * Builds one series for each metric path that the sample methods post to. Each id is the base
     * prefix of its sampling method plus the attribute key.
     */
    private void createSeriesForKafkaRates() {
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/response-rate",
                "Kafka Consumer Request response-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/request-size-avg",
                "Kafka Consumer Request  request-size-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/request-rate",
                "Kafka Consumer Request  request-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/request-latency-avg",
                "Kafka Consumer Request  request-latency-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/incoming-byte-rate",
                "Kafka Consumer Request  incoming-byte-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/request/outgoing-byte-rate",
                "Kafka Consumer Request  outgoing-byte-rate");

        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/connection-count",
                "Kafka Consumer Connection connection-count");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/io-ratio",
                "Kafka Consumer Connection io-ratio");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/io-time-ns-avg",
                "Kafka Consumer Connection io-time-ns-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/io-wait-ratio",
                "Kafka Consumer Connection io-wait-ratio");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/io-wait-time-ns-avg",
                "Kafka Consumer Connection io-wait-time-ns-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/connection/select-rate",
                "Kafka Consumer Connection select-rate");

        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/bytes-consumed-rate",
                "Kafka Consumer Fetch bytes-consumed-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-latency-avg",
                "Kafka Consumer Fetch fetch-latency-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-size-avg",
                "Kafka Consumer Fetch fetch-size-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-rate",
                "Kafka Consumer Fetch fetch-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-throttle-time-avg",
                "Kafka Consumer Fetch fetch-throttle-time-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/records-consumed-rate",
                "Kafka Consumer Fetch records-consumed-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/fetch-throttle-time-avg",
                "Kafka Consumer Fetch fetch-throttle-time-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/fetch/records-per-request-avg",
                "Kafka Consumer Fetch records-per-request-avg");

        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/assigned-partitions",
                "Kafka Consumer Group assigned-partitions");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/commit-latency-avg",
                "Kafka Consumer Group commit-latency-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/commit-rate",
                "Kafka Consumer Group commit-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/heartbeat-rate",
                "Kafka Consumer Group heartbeat-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/join-rate",
                "Kafka Consumer Group join-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/join-time-avg",
                "Kafka Consumer Group join-time-avg");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/sync-rate",
                "Kafka Consumer Group sync-rate");
        createKafkaNumericSeries("/com/valbevan/fusionreactor/kafka/consumer/group/sync-time-avg",
                "Kafka Consumer Group sync-time-avg");
    }

    private void sampleConsumerGlobalRequestMetrics(final ISampler.IMetricStore store)
            throws MalformedObjectNameException {
        // The wildcard client-id matches one MBean per consumer client, so the collection can hold
        // several results or none.
        final Collection<JMXResult> results =
                ijmxService.queryJMX("kafka.consumer:type=consumer-metrics,client-id=*", null, new String[]{
                        "response-rate", "request-size-avg", "request-rate", "request-latency-avg",
                        "incoming-byte-rate", "outgoing-byte-rate"});
        // This base, joined to each key, must match an id built in createSeriesForKafkaRates.
        String base = "/com/valbevan/fusionreactor/kafka/consumer/request/";
        processJMXResultsAverage(results, store, base, "response-rate", "request-size-avg", "request-rate",
                "request-latency-avg", "incoming-byte-rate", "outgoing-byte-rate");
    }

    private void sampleConsumerGlobalConnectionMetrics(final ISampler.IMetricStore store)
            throws MalformedObjectNameException {
        final Collection<JMXResult> results =
                ijmxService.queryJMX("kafka.consumer:type=consumer-metrics,client-id=*", null, new String[]{
                        "connection-count", "io-ratio", "io-time-ns-avg", "io-wait-ratio", "io-wait-time-ns-avg",
                        "select-rate"});
        String base = "/com/valbevan/fusionreactor/kafka/consumer/connection/";
        processJMXResultsAverage(results, store, base, "connection-count", "io-ratio", "io-time-ns-avg", "io-wait-ratio",
                "io-wait-time-ns-avg", "select-rate");
    }

    private void sampleConsumerFetchMetrics(final ISampler.IMetricStore store) throws MalformedObjectNameException {
        final Collection<JMXResult> results =
                ijmxService.queryJMX("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*", null,
                        new String[]{"bytes-consumed-rate", "fetch-latency-avg", "fetch-size-avg", "fetch-rate",
                        "fetch-throttle-time-avg", "records-consumed-rate", "records-per-request-avg"});
        String base = "/com/valbevan/fusionreactor/kafka/consumer/fetch/";
        processJMXResultsAverage(results, store, base, "bytes-consumed-rate", "fetch-latency-avg", "fetch-size-avg",
                "fetch-rate", "fetch-throttle-time-avg", "records-consumed-rate", "records-per-request-avg");
    }

    private void sampleConsumerGroupMetrics(final ISampler.IMetricStore store) throws MalformedObjectNameException {
        final Collection<JMXResult> results =
                ijmxService.queryJMX("kafka.consumer:type=consumer-coordinator-metrics,client-id=*", null,
                        new String[]{"assigned-partitions", "commit-latency-avg", "commit-rate", "heartbeat-rate",
                        "join-rate", "join-time-avg", "sync-rate", "sync-time-avg"});
        String base = "/com/valbevan/fusionreactor/kafka/consumer/group/";
        processJMXResultsAverage(results, store, base, "assigned-partitions", "commit-latency-avg", "commit-rate",
                "heartbeat-rate", "join-rate", "join-time-avg", "sync-rate", "sync-time-avg");
    }

    /**
     * Posts one value per key under metroPrefix + key. For example, two clients reporting
     * request-rate 4.0 and 6.0 sum to 10.0, and with size 2 the method posts 5.0.
     */
    private void processJMXResultsAverage(final Collection<JMXResult> results, final ISampler.IMetricStore metro,
                                          String metroPrefix, final String... keys) {
        for (final String key : keys) {
            // Reset for each key so that sums from earlier keys do not carry over.
            Double value = null;
            for (final JMXResult result : results) {
                value = update(result, key, value);
            }

            // The divisor is the number of results returned, not the number of non-null values
            // that were summed.
            int size = results.size();
            // No results means the loop never ran and value is still null. The method then posts
            // 0.0 so the series still gets a point.
            if (value == null) {
                metro.post(metroPrefix + key, 0.0);
            } else if (size > 1) {
                // Averages across clients only when there is more than one result. A single result
                // is posted unchanged in the branch below.
                metro.post(metroPrefix + key, value / size);
            } else {
                metro.post(metroPrefix + key, value);
            }
        }
    }

    /**
     * Running-sum step. It casts the attribute to Double and adds it to the total so far, so the
     * attribute must hold a Double.
     */
    protected Double update(final JMXResult result, final String attribute, final Double existing) {
        final Double val = (Double) result.getAttribute(attribute);
        // The first result starts the sum with its own value rather than adding to an empty total.
        if (existing == null) return val;
        return existing + val;
    }

    /**
     * A new KafkaMetrics is built from the bound services and activated with the stored context.
     * That context is null if this runs after deactivate.
     */
    private void startPages() {
        kafkaMetrics = new KafkaMetrics(iMetroService, ijmxService);

        kafkaMetrics.activate(this.context);
    }

    private void stopPages() {
        // Pages are only started once Kafka has been found
        if (kafkaMetrics != null) {
            // Skipped when Kafka was never found, because no KafkaMetrics was ever created.
            kafkaMetrics.deactivate(context);
        }
    }

    /**
     * Always returns true, whatever time is given.
     */
    public boolean isTime(final long now) {
        return true;
    }

    @Override
    public void unregisterService() {
        // left blank
    }

    /**
     * Use this method to create a numeric series. This should only be called from the
     * {@link #createSeriesForKafkaRates()} method.
     *
     * @param id   The id for the series
     * @param name The name for the series
     */
    private void createKafkaNumericSeries(final String id, final String name) {
        // Uses the series name as both its name and its label, with a fixed description and "#" as
        // the unit argument.
        final NumericSeries series = new NumericSeries(
                id,
                name,
                name,
                "Description",
                "#");

        // Turns on the numeric aggregators for this series.
        series.enableNumericAggregators();

        // Fix the scale to start at zero
        series.setScaleMinimum(0);
        // With the dynamic scale off, the minimum of zero set above stays fixed.
        series.setScaleDynamic(false);
    }

    /**
     * Bind methods for the three references simply store the service. The matching unbind methods
     * clear the field only when handed the same instance.
     */
    protected void bindLogService(final LogService logService) {
        this.logService = logService;
    }

    /**
     * The identity check means a replacement service bound before the old one is unbound stays in
     * place.
     */
    protected void unbindLogService(final LogService service) {
        if (logService == service) logService = null;
    }

    protected void bindIjmxService(final IJMXService ijmxService) {
        this.ijmxService = ijmxService;
    }

    protected void unbindIjmxService(final IJMXService service) {
        if (ijmxService == service) ijmxService = null;
    }

    protected void bindIMetroService(final IMetroService iMetroService) {
        this.iMetroService = iMetroService;
    }

    protected void unbindIMetroService(final IMetroService service) {
        if (iMetroService == service) iMetroService = null;
    }
}
