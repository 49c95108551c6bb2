/*
 * Publishes a gauge fixed at 1 whose attributes describe the JVM and the application server.
 * registerOtlp builds the attribute set once with collectLabels and sets it on fr_server_info,
 * fr.server.info, or both, depending on the MetricPlugin naming flags. The labels come from Java
 * system properties and, when a server is found, from its type, home, version and a fixed set of
 * allowed server properties.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.MetricPlugin;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.collectors.CollectorUtils;
import com.valbevan.fusionreactor.plugin.observability.metric.internal.otlp.OtlpMetricComponent;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.api.metrics.Meter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.service.log.LogService;

public class ServerInfoCollector {

    /**
     * Only server property keys in this set become attributes; all other keys are dropped.
     */
    private static final Set<String> EXTRAS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "server_name",
                    "engine",
                    "lucee_version",
                    "tomcat_version",
                    "coldfusion_version_string",
                    "coldfusion_product_name",
                    "coldfusion_build",
                    "coldfusion_major",
                    "coldfusion_minor",
                    "coldfusion_servicepack",
                    "coldfusion_hotfix"
            )));

    public static void registerOtlp(LogService logger, IServerLookup serverLookup, final Meter otelMeter) {
        // With neither naming flag set, no gauge is created and only a warning is logged.
        if (!MetricPlugin.USE_FR_NAMES && !MetricPlugin.USE_OTEL_NAMES) {
            if (logger != null) {
                logger.log(LogService.LOG_WARNING, "no ServerInfo metric configured");
            }
            return;
        }

        // The attributes are collected once at registration, so later changes to the server are
        // not reflected.
        final Attributes attributes = CollectorUtils.withAttributes(collectLabels(serverLookup));

        if (MetricPlugin.USE_FR_NAMES) {
            // A synchronous gauge set once to 1: the value itself carries nothing, and the
            // attributes hold the information.
            otelMeter
                    .gaugeBuilder("fr_server_info")
                    .setDescription("FusionReactor server info.")
                    .ofLongs()
                    .build()
                    .set(1L, attributes);
        }
        if (MetricPlugin.USE_OTEL_NAMES) {
            otelMeter
                    .gaugeBuilder("fr.server.info")
                    .setDescription("FusionReactor server info.")
                    .ofLongs()
                    .build()
                    .set(1L, attributes);
        }
    }

    private static Attributes collectLabels(IServerLookup serverLookup) {
        AttributesBuilder attrsBuilder = Attributes.builder();
        final IServer fromService = serverLookup.getServer();

        // the keys are stripped of `.` and replaced with `_` (java.runtime.name == java_runtime_name)
        attrsBuilder.put("java_runtime_name", System.getProperty("java.runtime.name"));
        attrsBuilder.put("java_runtime_version", System.getProperty("java.runtime.version"));

        // When no server is found, the code falls through to the UNKNOWN type below.
        if (fromService != null) {
            // If any step throws, the error is logged at debug level and control falls through to
            // the UNKNOWN type below; attributes already put stay in the builder.
            try {
                attrsBuilder.put("type", fromService.getServer().toString());

                File home = fromService.getHome();
                if (home != null) {
                    attrsBuilder.put("home", protectAgainstWindowsFileSeparators(home.getAbsolutePath()));
                }

                String serverVersion = fromService.getVersion();
                if (serverVersion != null) {
                    attrsBuilder.put("version", protectAgainstWindowsFileSeparators(serverVersion));
                }

                final Map<String, String> extra = fromService.getServerProperties();
                if (extra != null && !extra.isEmpty()) {
                    for (Map.Entry<String, String> entry : extra.entrySet()) {
                        if (!EXTRAS.contains(entry.getKey())) {
                            continue;
                        }
                        attrsBuilder.put(entry.getKey(), protectAgainstWindowsFileSeparators(entry.getValue()));
                    }
                }

                // Returning early here means UNKNOWN is added only when there is no server or a
                // step failed.
                return attrsBuilder.build();
            } catch (Throwable t) {
                OtlpMetricComponent.logger.log(LogService.LOG_DEBUG, "Error collecting server data.", t);
            }
        }

        attrsBuilder.put("type", Server.UNKNOWN.toString());
        return attrsBuilder.build();
    }

    /**
     * Doubles each backslash, so C:\app becomes C:\\app. A null input becomes the string "null".
     */
    private static String protectAgainstWindowsFileSeparators(String s) {
        if (s == null) {
            return "null";
        }
        return s.replace("\\", "\\\\");
    }
}
