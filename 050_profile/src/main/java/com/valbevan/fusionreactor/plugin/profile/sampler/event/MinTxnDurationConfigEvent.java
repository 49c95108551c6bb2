package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Sent when the minimum duration (ms) a running transaction must reach before the profiler samples it changes.
 */
public class MinTxnDurationConfigEvent extends Event {

    public static String TOPIC = "MinTxnDurationConfigEvent";

    public static String MIN_TXN_DURATION_VALUE = "value";

    /**
     * Instances come only from newMinTxnDurationConfigEvent, which guarantees the value property is a Long.
     */
    private MinTxnDurationConfigEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public long getMinTxnDuration() {
        return (Long) getProperty(MIN_TXN_DURATION_VALUE);
    }

    public static MinTxnDurationConfigEvent newMinTxnDurationConfigEvent(long minTxnDuration) {
        final Map<String, Long> map = new HashMap<String, Long>();
        map.put(MIN_TXN_DURATION_VALUE, minTxnDuration);
        return new MinTxnDurationConfigEvent(TOPIC, map);
    }
}
