/*
 * Maps class-loading series onto three gauges, one each for the count of currently loaded classes,
 * loads per second and unloads per second, all carrying the same required attributes. The suffix
 * of the series name chooses the gauge, and each records the aggregate's mean.
 * registerMetricsWithMeter must run before collectOtlp and getOtlpInstruments use the fields.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

public class ClassesLoadedSeriesCollector implements ITrackedSeriesCollector {

    private ObservableDoubleMeasurement total;
    private ObservableDoubleMeasurement loaded;
    private ObservableDoubleMeasurement unloaded;

    @Override
    public void registerMetricsWithMeter( Meter otelMeter ) {
        total =
                otelMeter.gaugeBuilder( "jvm_classes_loaded_total" )
                        .setDescription( "Number of currently loaded classes, 1-min avg." )
                        .buildObserver();
        loaded =
                otelMeter.gaugeBuilder( "jvm_classes_loaded" )
                        .setDescription( "Number of classes loaded per second, 1-min avg." )
                        .buildObserver();
        unloaded =
                otelMeter.gaugeBuilder( "jvm_classes_unloaded" )
                        .setDescription( "Number of classes unloaded per second, 1-min avg." )
                        .buildObserver();
    }

    @Override
    public boolean matches( String seriesId ) {
        // The prefix ends at "class" without a slash, so any series whose path starts that way is
        // accepted here and sorted out by suffix in collectOtlp.
        return seriesId.startsWith( "/com/valbevan/fusionreactor/class" );
    }

    @Override
    public boolean collectOtlp( String seriesId, AggregatePackage agg, double lastValue ) {
        Attributes attributes = CollectorUtils.requiredAttributes();
        // The checks run in order, and a series matching no suffix returns false. The leading '/'
        // in "/loaded" keeps ".../unloaded" from matching the loaded gauge, because its last seven
        // characters are "nloaded".
        if ( seriesId.endsWith( "classes" ) ) {
            total.record( agg.getMean(), attributes );
            return true;
        }
        if ( seriesId.endsWith( "/loaded" ) ) {
            loaded.record( agg.getMean(), attributes );
            return true;
        }
        if ( seriesId.endsWith( "/unloaded" ) ) {
            unloaded.record( agg.getMean(), attributes );
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Valid only after registerMetricsWithMeter; before that the list would hold three nulls.
        return Arrays.asList( total, loaded, unloaded );
    }
}
