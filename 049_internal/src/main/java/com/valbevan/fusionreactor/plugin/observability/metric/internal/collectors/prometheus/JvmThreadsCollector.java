/*
 * Registers OpenTelemetry instruments that report JVM thread counts read from a ThreadMXBean. The
 * registration method builds six long observers up front, then ties them to one batch callback, so
 * each collection records every metric with the same attribute set. The returned AutoCloseable
 * unregisters that callback. A null bean gets a logged error and a no-op closer instead.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.prometheus;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import java.lang.management.ThreadMXBean;

import org.osgi.service.log.LogService;

/**
 * Exports metrics about JVM thread states.
 */
public class JvmThreadsCollector {
	/**
	 * Read once at class load; a non-null value of this property marks a GraalVM native image, and
	 * the callback then skips both deadlock metrics.
	 */
	static final boolean isNativeImage = System.getProperty( "org.graalvm.nativeimage.imagecode" ) != null;


	public static AutoCloseable registerOtlp( ThreadMXBean bean, LogService logger, Meter otelMeter ) {
		if( bean == null ) {
			if( logger != null ) logger.log( LogService.LOG_ERROR, "JvmThreadsCollector bean is null" );
			// The empty closer lets callers close the result without checking, even though nothing
			// was registered.
			return () -> {
			};
		}

		//OTEL
		ObservableLongMeasurement otelCurrent = otelMeter
			.gaugeBuilder( "jvm_threads_current" )
			.setDescription( "Current thread count of a JVM" )
			.ofLongs()
			.buildObserver();
		ObservableLongMeasurement otelDaemon = otelMeter
			.gaugeBuilder( "jvm_threads_daemon" )
			.setDescription( "Daemon thread count of a JVM" )
			.ofLongs()
			.buildObserver();
		ObservableLongMeasurement otelPeak = otelMeter
			.gaugeBuilder( "jvm_threads_peak" )
			.setDescription( "Peak thread count of a JVM" )
			.ofLongs()
			.buildObserver();
		// This is a counter rather than a gauge because the total started count only grows over
		// the JVM's lifetime.
		ObservableLongMeasurement otelStarted = otelMeter
			.counterBuilder( "jvm_threads_started_total" )
			.setDescription( "Started thread count of a JVM" )
			.buildObserver();

		ObservableLongMeasurement otelDeadLocked = otelMeter
			.gaugeBuilder( "jvm_threads_deadlocked" )
			.setDescription( "Cycles of JVM-threads that are in deadlock waiting to acquire object monitors or ownable synchronizers" )
			.ofLongs()
			.buildObserver();
		ObservableLongMeasurement otelDeadLockedMonitor = otelMeter
			.gaugeBuilder( "jvm_threads_deadlocked_monitor" )
			.setDescription( "Cycles of JVM-threads that are in deadlock waiting to acquire object monitors" )
			.ofLongs()
			.buildObserver();

		// Every observer recorded inside the callback must also be passed in this list.
		return otelMeter.batchCallback( () -> {
			try {
				Attributes attributes = CollectorUtils.requiredAttributesPrometheus();
				otelCurrent.record( bean.getThreadCount(), attributes );
				otelDaemon.record( bean.getDaemonThreadCount(), attributes );
				otelPeak.record( bean.getPeakThreadCount(), attributes );
				otelStarted.record( bean.getTotalStartedThreadCount(), attributes );

				if( !isNativeImage ) {
					// deadlock detection is skipped in native images
					otelDeadLocked.record( arrayLength( bean.findDeadlockedThreads() ), attributes );
					// The length counts threads, not cycles, so two threads blocked on each other
					// report 2.
					otelDeadLockedMonitor.record( arrayLength( bean.findMonitorDeadlockedThreads() ), attributes );
				}
			} catch( Throwable t ) {
				// Catch all exceptions.
				if( logger != null ) logger.log( LogService.LOG_ERROR, "failed to collect JvmThreads", t );
			}
		}, otelCurrent, otelDaemon, otelPeak, otelStarted, otelDeadLocked, otelDeadLockedMonitor );
	}

	/**
	 * The bean returns null when no threads are deadlocked, and mapping that to 0 reports a zero
	 * gauge instead of throwing.
	 */
	private static long arrayLength( long[] array ) {
		if( array == null ) {
			return 0;
		} else {
			return array.length;
		}
	}
}
