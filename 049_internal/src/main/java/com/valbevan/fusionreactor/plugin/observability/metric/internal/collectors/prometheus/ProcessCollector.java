/*
 * Publishes the process start time as an OpenTelemetry gauge, converted from the runtime bean's
 * epoch milliseconds to seconds. The value is set once at registration, since the start time does
 * not change. A null bean logs an error and registers nothing.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.metrics.Meter;

import java.lang.management.RuntimeMXBean;

import org.osgi.service.log.LogService;

/**
 * Collects some metrics about the process.
 */
public class ProcessCollector {

	public static void registerOtlp( RuntimeMXBean bean, LogService logger, Meter otelMeter ) {
		if( bean == null ) {
			if( logger != null ) logger.log( LogService.LOG_ERROR, "no ProcessCollector bean" );
			return;
		}

		otelMeter.gaugeBuilder( "process_start_time_seconds" )
			.setDescription( "Start time of the process since unix epoch in seconds." )
			.setUnit( "seconds" )
			.build()
			.set( CollectorUtils.millisToSeconds( bean.getStartTime() ), CollectorUtils.requiredAttributesPrometheus() );
	}

}
