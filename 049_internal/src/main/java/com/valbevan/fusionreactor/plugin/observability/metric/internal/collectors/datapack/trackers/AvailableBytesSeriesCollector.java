/*
 * Turns disk-available series into OpenTelemetry gauges tagged with the device name.
 * registerMetricsWithMeter creates up to two gauges, one per naming flag on MetricPlugin, and must
 * run before collectOtlp. collectOtlp records the aggregate's mean on the FR-named gauge and the
 * series' last value on the OTel-named gauge. getOtlpInstruments lists only the gauges that the
 * same flags enabled.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack.trackers;

import com.valbevan.apm.metro.api.AggregatePackage;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.util.ArrayList;
import java.util.List;

public class AvailableBytesSeriesCollector implements ITrackedSeriesCollector {

    /**
     * Stays null unless USE_FR_NAMES was set at registration; every use is guarded by that same
     * flag.
     */
    private ObservableDoubleMeasurement available;
    /**
     * Stays null unless USE_OTEL_NAMES was set at registration, and it is used only under that
     * flag.
     */
    private ObservableDoubleMeasurement availableOtel;

    @Override
    public void registerMetricsWithMeter( Meter otelMeter ) {
        if ( MetricPlugin.USE_FR_NAMES ) {
            available = otelMeter.gaugeBuilder( "fr_filesystem_avail_bytes" )
                    .setDescription( "Amount of disk space available (B), per-disk-device, 1-min avg." )
                    .buildObserver();
        }
        if ( MetricPlugin.USE_OTEL_NAMES ) {
            availableOtel = otelMeter.gaugeBuilder( "fr.filesystem.available" )
                    .setDescription( "Amount of disk space available (B), per-disk-device." )
                    .setUnit( "By" )
                    .buildObserver();
        }
    }

    @Override
    public boolean matches( String seriesId ) {
        // Series under this prefix are the only ones routed to collectOtlp, and getDevice depends
        // on that prefix being present.
        return seriesId.startsWith( "/com/valbevan/fusionreactor/disk/io/avail/" );
    }

    // the device name follows the "/com/valbevan/fusionreactor/disk/io/avail/" prefix
    private static String getDevice( String seriesId ) {
        // The device name is everything after the prefix checked in matches.
        return seriesId.substring( "/com/valbevan/fusionreactor/disk/io/avail/".length() );
    }

    /**
     * Always returns true, since every matched series feeds the enabled gauges; for
     * ".../disk/io/avail/sda" the device attribute is "sda".
     */
    @Override
    public boolean collectOtlp( String seriesId, AggregatePackage agg, double lastValue ) {
        Attributes attrs = CollectorUtils.withAttribute( AttributeConstants.DEVICE_KEY, getDevice( seriesId ) );
        if ( MetricPlugin.USE_FR_NAMES ) {
            available.record( agg.getMean(), attrs );
        }
        if ( MetricPlugin.USE_OTEL_NAMES ) {
            // The OTel-named gauge reports the last value rather than the minute's mean that the
            // FR-named gauge uses.
            availableOtel.record( lastValue, attrs );
        }
        return true;
    }

    @Override
    public List<ObservableMeasurement> getOtlpInstruments() {
        // Sized for the two possible gauges; the list is empty if neither naming flag is set.
        ArrayList<ObservableMeasurement> instruments = new ArrayList<>( 2 );
        if ( MetricPlugin.USE_FR_NAMES ) {
            instruments.add( available );
        }
        if ( MetricPlugin.USE_OTEL_NAMES ) {
            instruments.add( availableOtel );
        }
        return instruments;
    }
}
