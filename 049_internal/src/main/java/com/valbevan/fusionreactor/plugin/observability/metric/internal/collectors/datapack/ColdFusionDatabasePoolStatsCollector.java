/*
 * Reports ColdFusion database connection pool figures for each datasource. Five observable
 * instruments are created, then a single batch callback reads the pool stats at each metric
 * collection and records all five values under a datasource attribute. The returned AutoCloseable
 * is the batch callback, so closing it unregisters the callback.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.osgi.CFDBStats;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableDoubleMeasurement;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;
import io.opentelemetry.api.metrics.ObservableMeasurement;

import org.osgi.service.log.LogService;

public class ColdFusionDatabasePoolStatsCollector {
	public ColdFusionDatabasePoolStatsCollector() {
	}

	/**
	 * Read once when the class loads and true by default. Nothing in this class checks it, so
	 * callers must consult it before registering.
	 */
	public static final boolean ENABLED = Boolean.parseBoolean(
			System.getProperty("fr.observability.metric.cf.dbpool.enabled", Boolean.TRUE.toString()));

	public static AutoCloseable registerOtlp(final IColdFusionServerStats cfStats, final LogService logger, final Meter otelMeter) {
		// report the connection pool stats of each datasource
		final ObservableLongMeasurement openConnections = otelMeter.gaugeBuilder("fr.coldfusion.db.pool.connection.open")
				.setUnit("{connection}")
				.setDescription("Open connections")
				.ofLongs()
				.buildObserver();
		// Without ofLongs this stays a double gauge, which suits averages.
		final ObservableDoubleMeasurement avgOpenConnections = otelMeter.gaugeBuilder("fr.coldfusion.db.pool.connection.open_avg")
				.setUnit("{connection}")
				.setDescription("Average open connections")
				.buildObserver();
		// Built as an observable counter, so the recorded total is treated as a cumulative,
		// non-decreasing value rather than a point-in-time reading.
		final ObservableLongMeasurement totalConnections = otelMeter.counterBuilder("fr.coldfusion.db.pool.connection.total")
				.setUnit("{connection}")
				.setDescription("Total connections seen")
				.buildObserver();
		final ObservableDoubleMeasurement avgTotalConnections = otelMeter.gaugeBuilder("fr.coldfusion.db.pool.connection.total_avg")
				.setUnit("{connection}")
				.setDescription("Average total connections seen")
				.buildObserver();
		final ObservableLongMeasurement maxConnections = otelMeter.gaugeBuilder("fr.coldfusion.db.pool.connection.limit")
				.setUnit("{connection}")
				.setDescription("Maximum connections allowed")
				.ofLongs()
				.buildObserver();

		// The five instruments listed after the lambda are the only ones this callback may record
		// to. An instrument left out of that list would have its recordings dropped by the SDK.
		return otelMeter.batchCallback(() -> {
			try {
				// 60 * 5 = 300 is passed to getDBStats on every collection.
				for (final CFDBStats stat : cfStats.getDBStats(60 * 5)) {
					// One attribute set per datasource name, reused for all five records so they
					// share one series key.
					final Attributes attributes = CollectorUtils.withAttribute(AttributeConstants.CF_DATASOURCE_KEY,
							stat.getDsn());
					// The stats are Number objects. longValue drops any fraction, and a null value
					// would throw, which the catch below absorbs.
					openConnections.record(stat.getOpenConnectionCount().longValue(), attributes);
					avgOpenConnections.record(stat.getAvgOpenConnectionCount().doubleValue(), attributes);
					totalConnections.record(stat.getTotalConnectionCount().longValue(), attributes);
					avgTotalConnections.record(stat.getAvgTotalConnectionCount().doubleValue(), attributes);
					maxConnections.record(stat.getMaxConnectionCount().longValue(), attributes);
				}
			} catch (final Throwable t) {
				if (logger != null) {
					logger.log(LogService.LOG_ERROR, "error collecting ColdFusionDatabasePoolStatsCollector", t);
				}
			}
		}, openConnections, avgOpenConnections, totalConnections, avgTotalConnections, maxConnections);

	}
}
