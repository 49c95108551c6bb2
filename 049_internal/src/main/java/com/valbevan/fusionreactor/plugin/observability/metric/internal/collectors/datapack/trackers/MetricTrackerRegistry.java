/*
 * Routes metric series ids to the collector that exports them and drives OTel export through one
 * batch callback. The constructor builds the collector list, adding the JVM collectors only when
 * the JVM-metrics flag is on, and then registers every collector's instruments.
 * trackSeriesIfMatches binds an id to the first collector, in list order, whose matches accepts
 * it. Each callback run walks those bindings, fetches the series from metro and its aggregate from
 * the provider, and hands both to the bound collector.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;
import com.valbevan.apm.metro.api.metrics.Metric;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;

import io.opentelemetry.api.metrics.BatchCallback;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.log.LogService;

public class MetricTrackerRegistry {

    /**
     * Maps each series id to the collector chosen for it. A ConcurrentHashMap lets collectOtlp
     * iterate while trackSeriesIfMatches adds entries, without a ConcurrentModificationException.
     */
    private final Map<String, ITrackedSeriesCollector> seriesMap = new ConcurrentHashMap<>();
    private final List<ITrackedSeriesCollector> collectors;

    private final LogService log;
    private final IMetro metro;
    private final AggregatePackageProvider aggProvider;
    private BatchCallback otlpProcess;

    public MetricTrackerRegistry(LogService log,
                                 IMetro metro,
                                 MetricTrackerRegistry.AggregatePackageProvider aggProvider,
                                 Meter otelMeter) {
        this.log = log;
        this.metro = metro;
        this.aggProvider = aggProvider;

        this.collectors = new ArrayList<>();
        this.collectors.addAll(Arrays.asList(
                // These metrics are always collected
                new CpuTimeSeriesCollector(),
                new ThreadStateSeriesCollector(),
                new UemSeriesCollector(),
                new SystemUsedBytesSeriesCollector(),
                new SystemCachedBytesSeriesCollector(),
                new SessionsSeriesCollector(),
                new TransmittedBytesSeriesCollector(),
                new ReceivedBytesSeriesCollector(),
                new WrittenBytesSeriesCollector(),
                new ReadBytesSeriesCollector(),
                new UsedBytesSeriesCollector(),
                new DiskSizeSeriesCollector(),
                new AvailableBytesSeriesCollector(),
                TxnSeriesCollector.active(),
                TxnSeriesCollector.error(),
                TxnSeriesCollector.history(),
                new ColdFusionMetricsSeriesCollector()
        ));
        if (MetricPlugin.FR_JVM_METRICS_ENABLED) {
            this.collectors.add(new GarbageCollectionSeriesCollector());
            this.collectors.add(new JitSeriesCollector());
            this.collectors.add(new MemorySeriesCollector());
            this.collectors.add(new PoolMemorySeriesCollector());
            this.collectors.add(new BufferPoolSeriesCollector());
            this.collectors.add(new ClassesLoadedSeriesCollector());
            this.collectors.add(new CpuAllSeriesCollector());
            this.collectors.add(new ThreadActivitySeriesCollector());
        }

        registerMetricsWithMeter(otelMeter);
    }

    public void registerMetricsWithMeter(Meter otelMeter) {
        // Closing the earlier callback first stops a re-registration from leaving two live
        // callbacks that both run collectOtlp.
        if (otlpProcess != null) {
            otlpProcess.close();
        }

        List<ObservableMeasurement> allInstruments = new ArrayList<>();
        // Each collector rebuilds its instrument fields in its own registerMetricsWithMeter, so
        // its instruments are gathered only after that call.
        for (ITrackedSeriesCollector collector : collectors) {
            collector.registerMetricsWithMeter(otelMeter);
            allInstruments.addAll(collector.getOtlpInstruments());
        }
        // batchCallback takes the first instrument on its own and the rest as varargs, so at least
        // one instrument must exist across all collectors. With three instruments, index 0 goes
        // first and subList(1, 3) becomes the array.
        otlpProcess = otelMeter.batchCallback(
                () -> this.collectOtlp(),
                allInstruments.get(0),
                allInstruments.subList(1, allInstruments.size()).toArray(new ObservableMeasurement[0]));
    }

    public boolean trackSeriesIfMatches(String seriesId) {
        // An id that is already bound returns at once without re-running matches, so it stays with
        // its first collector until clear. For a new id, the earliest matching collector in the
        // list wins even if a later one would also match.
        if (seriesMap.containsKey(seriesId)) {
            return true;
        }
        for (ITrackedSeriesCollector collector : collectors) {
            if (collector.matches(seriesId)) {
                seriesMap.put(seriesId, collector);
                return true;
            }
        }
        return false;
    }

    protected void collectOtlp() {
        for (Map.Entry<String, ITrackedSeriesCollector> entry : seriesMap.entrySet()) {
            final String seriesId = entry.getKey();
            final ITrackedSeriesCollector collector = entry.getValue();

            Series<?> series = metro.getSeries(seriesId);
            // Ids whose series or aggregate is not available at this moment are skipped silently
            // for this collection.
            if (series == null) {
                continue;
            }
            AggregatePackage agg = aggProvider.getAggregatePackage(series);
            if (agg == null) {
                continue;
            }
            boolean metricWasCollected = false;
            // A thrown error is logged with its stack trace. Because metricWasCollected then stays
            // false, the check below logs a second error line for the same id. A plain false
            // return produces only that second line.
            try {
                metricWasCollected = collector.collectOtlp(seriesId, agg, getLastMetricFromSeries(series));
            } catch (Throwable t) {
                if (log != null) {
                    log.log(LogService.LOG_ERROR, String.format("%s failed to collect otlp %s", collector.getClass().getSimpleName(), seriesId), t);
                }
            }

            if (!metricWasCollected && log != null) {
                log.log(LogService.LOG_ERROR, String.format("%s failed to collect otlp %s", collector.getClass().getSimpleName(), seriesId));
            }
        }
    }

    public Map<String, ITrackedSeriesCollector> getTrackersMap() {
        return this.seriesMap;
    }

    protected List<ITrackedSeriesCollector> getCollectors() {
        return this.collectors;
    }

    /**
     * Drops every id binding, so ids must pass through trackSeriesIfMatches again before they are
     * collected.
     */
    public void clear() {
        this.seriesMap.clear();
    }

    public void close() {
        if (otlpProcess != null) {
            otlpProcess.close();
        }
    }

    private static double getLastMetricFromSeries(Series<?> series) {
        // Supplies the lastValue argument for collectors: the latest discrete value as a double,
        // or -1 when there is none or it is not a Number.
        Metric<?> lastValue = series.getLatestDiscreteValue();
        if (lastValue == null) {
            return -1;
        }
        Object value = lastValue.getValue();
        if (!(value instanceof Number)) {
            return -1;
        }
        return ((Number) value).doubleValue();
    }

    public interface AggregatePackageProvider {
        AggregatePackage getAggregatePackage(Series<?> series);
    }

}
