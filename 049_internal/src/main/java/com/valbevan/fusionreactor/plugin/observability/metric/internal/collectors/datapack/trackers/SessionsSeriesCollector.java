/*
 * Exports four session counts (active, created, destroyed and rejected) as OTel gauges, recording
 * the aggregate mean with the common required attributes. Only four exact series ids are accepted.
 * matches checks them through the private enum, and collectOtlp maps the same ids to the gauge
 * fields through its own switch. The two lists must name the same ids, or a matched id returns
 * false and the registry logs an error each collection.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

public class SessionsSeriesCollector implements ITrackedSeriesCollector {

    private ObservableDoubleMeasurement active;
    private ObservableDoubleMeasurement created;
    private ObservableDoubleMeasurement destroyed;
    private ObservableDoubleMeasurement rejected;

    @Override
    public void registerMetricsWithMeter(Meter otelMeter) {
        this.active = otelMeter.gaugeBuilder("sessions_active_total")
                .setDescription("Total number of sessions active, 1-min avg.")
                .buildObserver();

        this.created = otelMeter.gaugeBuilder("sessions_created_total")
                .setDescription("Total number of sessions created, 1-min avg.")
                .buildObserver();

        this.destroyed = otelMeter.gaugeBuilder("sessions_destroyed_total")
                .setDescription("Total number of sessions destroyed, 1-min avg.")
                .buildObserver();

        this.rejected = otelMeter.gaugeBuilder("sessions_rejected_total")
                .setDescription("Total number of sessions rejected, 1-min avg.")
                .buildObserver();
    }

    @Override
    public boolean matches(String seriesId) {
        // This is an exact match, not a prefix test:
        // "/com/valbevan/fusionreactor/sessions/active/total" matches, but the same path with any
        // extra segment does not.
        return ExportedSessionsMetric.fromSeriesId(seriesId) != null;
    }

    /**
     * Maps each accepted series id to a constant; matches only tests whether fromSeriesId returns
     * a non-null value.
     */
    private enum ExportedSessionsMetric {

        ACTIVE("sessions_active_total", "Total number of sessions active, 1-min avg."),
        CREATED("sessions_created_total", "Total number of sessions created, 1-min avg."),
        DESTROYED("sessions_destroyed_total", "Total number of sessions destroyed, 1-min avg."),
        REJECTED("sessions_rejected_total", "Total number of sessions rejected, 1-min avg.");

        final String exportedMetric;
        final String infoText;

        ExportedSessionsMetric(String exportedMetric, String infoText) {
            this.exportedMetric = exportedMetric;
            this.infoText = infoText;
        }

        static ExportedSessionsMetric fromSeriesId(String seriesId) {
            // A String switch compares with equals, so ids must match exactly, including case and
            // any trailing slash; every other id falls through to null.
            switch (seriesId) {
                case "/com/valbevan/fusionreactor/sessions/active/total":
                    return ACTIVE;
                case "/com/valbevan/fusionreactor/sessions/created/total":
                    return CREATED;
                case "/com/valbevan/fusionreactor/sessions/destroyed/total":
                    return DESTROYED;
                case "/com/valbevan/fusionreactor/sessions/rejected/total":
                    return REJECTED;
            }

            return null;
        }
    }

    @Override
    public boolean collectOtlp(String seriesId, AggregatePackage aggPackage, double lastValue) {
        final ObservableDoubleMeasurement metric = getOtlpMetricForSeries(seriesId);
        // Null here means the id passed matches but has no case in getOtlpMetricForSeries;
        // returning false makes the registry log an error.
        if (metric == null) {
            return false;
        }
        metric.record(aggPackage.getMean(), CollectorUtils.requiredAttributes());
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // The fields stay null until registerMetricsWithMeter has run, so this must be called
        // after it.
        return Arrays.asList(active, created, destroyed, rejected);
    }

    private ObservableDoubleMeasurement getOtlpMetricForSeries(String seriesId) {
        // Must list the same four ids as ExportedSessionsMetric.fromSeriesId. For example, the
        // created id returns the created gauge, which is exported as sessions_created_total.
        switch (seriesId) {
            case "/com/valbevan/fusionreactor/sessions/active/total":
                return active;
            case "/com/valbevan/fusionreactor/sessions/created/total":
                return created;
            case "/com/valbevan/fusionreactor/sessions/destroyed/total":
                return destroyed;
            case "/com/valbevan/fusionreactor/sessions/rejected/total":
                return rejected;
            default:
                return null;
        }
    }
}
