package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers.custom;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Series;

import io.opentelemetry.api.metrics.BatchCallback;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * Manages a set of {@link CustomMetricTracker}s.
 */
public class CustomMetricTrackerRegistry {
    /**
     * Default of 100 can be changed with system property 'fr.gcs.custom.series.limit'.
     */
    private static final int CUSTOM_SERIES_LIMIT =
            Integer.parseInt(System.getProperty("fr.gcs.custom.series.limit", "100"));

    /**
     * Insertion order makes the first key the oldest tracker, which is the one evicted when the
     * limit is hit.
     */
    private final Map<String, CustomMetricTracker> trackers = new LinkedHashMap<>();
    private final LogService log;
    private final IMetro metro;
    private final AggregatePackageProvider aggProvider;
    private BatchCallback callback;
    private Meter currentMeter;

    public CustomMetricTrackerRegistry(final LogService log, final IMetro metro, final AggregatePackageProvider aggProvider, final Meter otelMeter) {
        this.log = log;
        this.metro = metro;
        this.aggProvider = aggProvider;
        registerMetricsWithMeter(otelMeter);
    }

    public void registerMetricsWithMeter(final Meter otelMeter) {
        currentMeter = otelMeter;
        rebuildCallback();
    }

    /**
     * Closes the old callback first so instruments are not observed twice, then re-registers every
     * tracker on the current meter.
     */
    private void rebuildCallback() {
        if (callback != null) {
            callback.close();
            callback = null;
        }
        // With no trackers there is nothing to observe, and batchCallback needs at least one
        // instrument.
        if (currentMeter == null || trackers.isEmpty()) {
            return;
        }

        // collect all our instruments
        final List<ObservableMeasurement> allInstruments = new ArrayList<>(trackers.size() * 3);
        for (final CustomMetricTracker tracker : trackers.values()) {
            tracker.registerMetricWithMeter(currentMeter);
            allInstruments.addAll(tracker.getOtlpInstruments());
        }

        // add callback, note this is a call that has varargs so need to provide at least one
        callback = currentMeter.batchCallback(this::collectAll, allInstruments.get(0), allInstruments.subList(1, allInstruments.size()).toArray(new ObservableMeasurement[0]));
    }

    /**
     * If the seriesId is not already present, adds a new tracker and returns true.
     * If the seriesId is already present, returns true.
     * If the seriesId is not present, we are at the tracking limit and existing trackers can't be discarded,
     * returns false (fails); otherwise the oldest tracker is discarded to make room.
     */
    public synchronized boolean addTracker(final String seriesId, final boolean canDiscardExisting) {
        // Adding an already-tracked series returns true without rebuilding anything.
        if (trackers.containsKey(seriesId)) {
            log.log(LogService.LOG_DEBUG, "Custom series - add - Already tracked: " + seriesId);
            return true;
        }

        // Prevent exceeding the tracking limit.
        if (size() >= CUSTOM_SERIES_LIMIT) {
            if (!canDiscardExisting) {
                log.log(LogService.LOG_DEBUG, "Custom series - add - full but can't discard for new series " + seriesId);
                return false;
            }
            log.log(LogService.LOG_DEBUG, "Custom series - add - full and discarding existing series for new series " + seriesId);
            // Evicts exactly one entry: at the limit of 100 the size drops to 99, then the put
            // brings it back to 100.
            final String firstKey = trackers.keySet().iterator().next();
            trackers.remove(firstKey);
        }

        log.log(LogService.LOG_DEBUG, "Custom series - add - " + seriesId);
        trackers.put(seriesId, new CustomMetricTracker(seriesId));
        // Every add rebuilds the whole callback and re-creates every tracker's instruments, so a
        // rebuild costs work in proportion to the number of trackers.
        rebuildCallback();
        return true;
    }

    /**
     * Removes the tracker for the given series ID if there is one for it, and returns true.
     * Otherwise returns false.
     */
    public boolean removeTracker(final String seriesId) {
        // The callback is only rebuilt when something was actually removed.
        final boolean removed = trackers.remove(seriesId) != null;
        if (removed) {
            rebuildCallback();
        }
        return removed;
    }

    public boolean isTracking(final String seriesId) {
        return trackers.containsKey(seriesId);
    }

    /**
     * Runs inside the OTel batch callback; a missing series or missing aggregate skips only that
     * entry.
     */
    private void collectAll() {
        for (final Map.Entry<String, CustomMetricTracker> entry : trackers.entrySet()) {
            final String seriesId = entry.getKey();
            final CustomMetricTracker tracker = entry.getValue();
            final Series<?> series = metro.getSeries(seriesId);
            if (series == null) {
                // series no longer present
                continue;
            }
            final AggregatePackage agg = aggProvider.getAggregatePackage(series);
            if (agg == null) {
                // no data yet
                continue;
            }
            // A failing tracker is logged and skipped, so it cannot abort the callback or block
            // the other series.
            try {
                tracker.collect(agg);
            } catch (final Throwable t) {
                if (log != null) {
                    log.log(LogService.LOG_ERROR, String.format("Failed to collect custom metric %s", seriesId), t);
                }
            }
        }
    }

    /**
     * Returns the number of tracked metrics.
     */
    public int size() {
        return trackers.size();
    }

    /**
     * Closes the callback along with clearing trackers; the meter is kept, so a later addTracker
     * builds a new callback.
     */
    public void clear() {
        trackers.clear();
        if (callback != null) {
            callback.close();
            callback = null;
        }
    }

    /**
     * The callback reference is not cleared here, so calling close again closes the same callback
     * again.
     */
    public void close() {
        if (callback != null) {
            callback.close();
        }
    }

    public interface AggregatePackageProvider {
        AggregatePackage getAggregatePackage(Series<?> series);
    }
}
