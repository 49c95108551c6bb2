/*
 * Registers an "up" gauge set once to 1 at registration. Its one attribute is the configured
 * server start time as a string, or "-1" when the configuration supplies its default.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.osgi.configuration.IConfiguration;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.sdk.attributes.AttributeConstants;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.Meter;

import org.osgi.service.log.LogService;

public class UpCollector {

    public static void registerOtlp(LogService logger, IConfiguration config, Meter otelMeter) {
        Attributes attributes = CollectorUtils.withAttribute(
                AttributeConstants.START_TS_KEY,
                String.valueOf(config.getLongValueOrDefault("server.start.time", -1L))
        );

        otelMeter
                .gaugeBuilder("up")
                .setDescription("Indicates the instance is up.")
                .ofLongs()
                .build()
                .set(1L, attributes);
    }
}
