/*
 * Registers a single observable counter of ColdFusion hit counts. On each collection its callback
 * fetches the current counts and records five series, separated by a type attribute: rcfc,
 * webservice, flash, gateway and template. Closing the returned instrument stops the callback.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.osgi.ColdFusionHitCounts;
import com.valbevan.fusionreactor.osgi.IColdFusionServerStats;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.metrics.Meter;
import io.opentelemetry.api.metrics.ObservableLongMeasurement;

import org.osgi.service.log.LogService;

public class ColdFusionHitCountCollector {
	public ColdFusionHitCountCollector() {
	}

	/**
	 * The counter is returned rather than stored, so the caller owns it and must close it to
	 * unregister.
	 */
	public static AutoCloseable registerOtlp(final LogService logger, IColdFusionServerStats cfStats, final Meter otelMeter) {
		//noinspection resource
		return otelMeter.counterBuilder("fr_cf_hitcounts_total")
				.setDescription("ColdFusion Hit Counts.")
				.buildWithCallback(m -> {
					try {
						// Fetched once per collection, so all five values come from the same
						// snapshot.
						final ColdFusionHitCounts stats = cfStats.getHitCountStats();
						// Recorded through a counter, so each count is expected to be cumulative
						// and never decrease.
						m.record(stats.getRCFCHitCount(), CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, "rcfc"));
						m.record(stats.getWSHitCount(), CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, "webservice"));
						m.record(stats.getFlashHitCount(), CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, "flash"));
						m.record(stats.getGatewayHitCount(), CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, "gateway"));
						m.record(stats.getTemplateHitCount(), CollectorUtils.withAttribute(AttributeConstants.TYPE_KEY, "template"));
					} catch (Throwable t) {
						// If fetching or recording fails, the rest of the series are skipped for
						// that cycle. The failure is logged only when a logger was supplied.
						if (logger != null) {
							logger.log(LogService.LOG_ERROR, "failed to collect ColdFusionHitCount otlp", t);
						}
					}
				});
	}

}
