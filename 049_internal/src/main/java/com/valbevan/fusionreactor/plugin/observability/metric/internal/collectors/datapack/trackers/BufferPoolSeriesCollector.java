/*
 * Maps buffer-pool series to three gauges for used memory, capacity and buffer count, tagged with
 * the lower-cased pool name. registerMetricsWithMeter must run first, because collectOtlp records
 * straight into the fields it sets. The series suffix chooses the gauge, and each records the
 * aggregate's mean.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.Arrays;
import java.util.List;

public class BufferPoolSeriesCollector implements ITrackedSeriesCollector {

    /**
     * Set by registerMetricsWithMeter and null before it; the same holds for capacity and size.
     */
    private ObservableDoubleMeasurement used;
    private ObservableDoubleMeasurement capacity;
    private ObservableDoubleMeasurement size;

    @Override
    public void registerMetricsWithMeter( Meter otelMeter ) {
        used = otelMeter.gaugeBuilder( "jvm_buffer_pool_used_bytes" )
                .setDescription( "Used memory (MiB), per-buffer-pool, 1-min avg." )
                .buildObserver();
        capacity = otelMeter.gaugeBuilder( "jvm_buffer_pool_capacity_bytes" )
                .setDescription( "Total capacity (MiB), per-buffer-pool, 1-min avg." )
                .buildObserver();
        size = otelMeter.gaugeBuilder( "jvm_buffer_pool_used_buffers" )
                .setDescription( "Number of buffers, per-buffer-pool, 1-min avg." )
                .buildObserver();
    }

    @Override
    public boolean matches( String seriesId ) {
        return seriesId.startsWith( "/com/valbevan/fusionreactor/buffer/pool/" );
    }

    // the pool name is the path segment after the "/com/valbevan/fusionreactor/buffer/pool/" prefix
    private static String getPool( String seriesId ) {
        // The pool name runs from the end of the prefix to the next '/'.
        int start = "/com/valbevan/fusionreactor/buffer/pool/".length();
        // The pool name ends at the next '/'. For
        // "/com/valbevan/fusionreactor/buffer/pool/Direct/used" the start is the length of the
        // prefix, and the result is "direct".
        int idx = seriesId.indexOf( '/', start );
        return seriesId.substring( start, idx ).toLowerCase();
    }

    @Override
    public boolean collectOtlp( String seriesId, AggregatePackage agg, double lastValue ) {
        Attributes attributes = CollectorUtils.withAttribute( AttributeConstants.POOL_KEY, getPool( seriesId ) );
        // The suffix decides the gauge; a series ending in none of "used", "capacity" or "size"
        // records nothing and returns false.
        if ( seriesId.endsWith( "used" ) ) {
            used.record( agg.getMean(), attributes );
            return true;
        }
        if ( seriesId.endsWith( "capacity" ) ) {
            capacity.record( agg.getMean(), attributes );
            return true;
        }
        if ( seriesId.endsWith( "size" ) ) {
            size.record( agg.getMean(), attributes );
            return true;
        }
        return false;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Returns the three fields as set at registration, so it must be called after
        // registerMetricsWithMeter.
        return Arrays.asList( used, capacity, size );
    }
}
