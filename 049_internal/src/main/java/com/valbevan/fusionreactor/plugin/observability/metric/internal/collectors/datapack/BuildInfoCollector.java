/*
 * Publishes one FusionReactor build-info series whose value is always 1. The version, build
 * number, revision and branch travel as attributes. The MetricPlugin naming flags decide whether
 * the gauge appears under a Prometheus-style name, a dotted OpenTelemetry-style name, both, or
 * neither.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import org.osgi.service.log.LogService;

public class BuildInfoCollector {
	public static void registerOtlp(final LogService logger, final IVersion version, final Meter otelMeter) {
		// With both naming flags off, only a warning is logged and no gauge is created. A null
		// logger skips even the warning.
		if (!(MetricPlugin.USE_FR_NAMES || MetricPlugin.USE_OTEL_NAMES)) {
			if (logger != null) {
				logger.log(LogService.LOG_WARNING, "no BuildInfo metric configured");
			}
			return;
		}

		// Built once and shared by both gauges, so the two names carry identical attributes.
		final Attributes attrs = CollectorUtils.withAttribute(AttributeConstants.VERSION_KEY, version.getVersion(),
				AttributeConstants.BUILD_NUM_KEY, version.getBuildNumber(),
				AttributeConstants.REVISION_KEY, version.getSubversionRevision(),
				AttributeConstants.BRANCH_KEY, version.getSubversionBranch()
		);

		// A synchronous gauge that is set once to 1. The build details live entirely in its
		// attributes.
		if (MetricPlugin.USE_FR_NAMES) {
			otelMeter.gaugeBuilder("fusionreactor_build_info")
					.setDescription("FusionReactor build info.")
					.ofLongs()
					.build()
					.set(1, attrs);
		}

		// Checked independently of the flag above, so with both flags on the same data is exported
		// twice.
		if (MetricPlugin.USE_OTEL_NAMES) {
			otelMeter.gaugeBuilder("fr.build.info")
					.setDescription("FusionReactor build info.")
					.ofLongs()
					.build()
					.set(1, attrs);
		}
	}

}
