package com.valbevan.fusionreactor.gcs.client.impl;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metrics of the Cloud client bundle (responder calls, datapack runs...), shown on the cloud
 * status page.
 */
public final class ClientComponent {

    /**
     * The registry the client's parts count in.
     */
    public static final MetricRegistry metrics = new MetricRegistry();

    private ClientComponent() {
    }

    /**
     * The metrics as display rows: counters, then meters, timers and gauges, each sorted by name.
     * Meters and timers read "mean (1m 5m 15m)" rates to two decimal places.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String, String> getMetrics() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Counter> entry : metrics.getCounters().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue().getCount()));
        }
        for (Map.Entry<String, Meter> entry : metrics.getMeters().entrySet()) {
            Meter m = entry.getValue();
            map.put(entry.getKey(), String.format("%.2f (%.2f %.2f %.2f)", m.getMeanRate(), m.getOneMinuteRate(), m.getFiveMinuteRate(), m.getFifteenMinuteRate()));
        }
        for (Map.Entry<String, Timer> entry : metrics.getTimers().entrySet()) {
            Timer t = entry.getValue();
            map.put(entry.getKey(), String.format("%.2f (%.2f %.2f %.2f)", t.getMeanRate(), t.getOneMinuteRate(), t.getFiveMinuteRate(), t.getFifteenMinuteRate()));
        }
        for (Map.Entry<String, Gauge> entry : metrics.getGauges().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue().getValue()));
        }
        return map;
    }
}
