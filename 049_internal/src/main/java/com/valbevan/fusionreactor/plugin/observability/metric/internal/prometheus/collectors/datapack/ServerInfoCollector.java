/*
 * Publishes a single Prometheus Info metric named fr_server, whose labels describe the Java
 * runtime and the server found through IServerLookup. collectLabels() gathers the labels on the
 * first collect() that succeeds. The resulting samples are cached, so later scrapes return the
 * same list without looking up the server again.
 */
package com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.collectors.datapack;

import com.valbevan.fusionreactor.plugin.observability.metric.internal.prometheus.PrometheusCollectorComponent;
import com.valbevan.fusionreactor.server.discovery.api.IServer;
import com.valbevan.fusionreactor.server.discovery.api.IServerLookup;
import com.valbevan.fusionreactor.server.discovery.api.Server;

import io.prometheus.client.Collector;
import io.prometheus.client.Info;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.service.log.LogService;

public class ServerInfoCollector extends Collector {
    private final IServerLookup serverLookup;
    /**
     * Only server properties whose key is in this set become labels; all other keys are dropped.
     */
    private static final Set<String> EXTRAS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("server_name",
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

    /**
     * This stays null until a collect() succeeds; a failing call leaves it null, so the next
     * scrape tries again.
     */
    private List<MetricFamilySamples> serverMetric;

    public ServerInfoCollector(IServerLookup serverLookup) {
        this.serverLookup = serverLookup;
    }

    @Override
    public List<MetricFamilySamples> collect() {
        try {
            if (serverMetric != null) {
                return serverMetric;
            }
            // create() only builds the Info metric; it is used here to produce samples and is not
            // registered anywhere.
            Info serverInfo = Info.build().name("fr_server").help("FusionReactor server info.").create();
            serverInfo.info(collectLabels());
            serverMetric = serverInfo.collect();
            return serverMetric;
        } catch (Throwable t) {
            PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_ERROR, "Error collecting Server Info.", t);
        }
        return Collections.emptyList();
    }

    private Map<String, String> collectLabels() {
        Map<String, String> serverMap = new LinkedHashMap<>();

        IServer server = this.serverLookup.getServer();

        // The runtime labels are always present, even when no server is found.
        serverMap.put("java_runtime_name", System.getProperty("java.runtime.name"));
        serverMap.put("java_runtime_version", System.getProperty("java.runtime.version"));

        if (server != null) {
            try {
                serverMap.put("type", server.getServer().toString());

                File home = server.getHome();
                if (home != null) {
                    serverMap.put("home", protectAgainstWindowsFileSeparators(home.getAbsolutePath()));
                }

                String serverVersion = server.getVersion();
                if (serverVersion != null) {
                    serverMap.put("version", protectAgainstWindowsFileSeparators(serverVersion));
                }

                Map<String, String> extra = server.getServerProperties();
                if (extra != null && !extra.isEmpty()) {
                    for (Map.Entry<String, String> entry : extra.entrySet()) {
                        if (!EXTRAS.contains(entry.getKey())) {
                            continue;
                        }
                        serverMap.put(entry.getKey(), protectAgainstWindowsFileSeparators(entry.getValue()));
                    }
                }
                // Returning here on success means the UNKNOWN fallback below applies only when
                // there is no server or when reading it throws.
                return serverMap;
            } catch (Throwable t) {
                // After a failure, labels added so far are kept, and the "type" label is then
                // overwritten with UNKNOWN.
                PrometheusCollectorComponent.collectorLogService.log(LogService.LOG_DEBUG, "Error collecting server data.", t);
            }
        }

        serverMap.put("type", Server.UNKNOWN.toString());
        return serverMap;

    }

    /**
     * Doubles every backslash, so C:\app becomes C:\\app; a null input becomes the literal string
     * "null".
     */
    private static String protectAgainstWindowsFileSeparators(String s) {
        if (s == null) {
            return "null";
        }
        return s.replace("\\", "\\\\");
    }

}
