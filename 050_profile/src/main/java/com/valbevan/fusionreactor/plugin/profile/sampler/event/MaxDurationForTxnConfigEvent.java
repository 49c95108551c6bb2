package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Sent when the maximum duration (ms) of a transaction profile changes; -1 means no limit.
 */
public class MaxDurationForTxnConfigEvent extends Event {

    public static String TOPIC = "MaxDurationForTxnConfigEvent";

    public static String MAX_DURATION_VALUE = "value";

    /**
     * Instances come only from newMaxDurationConfigEvent, which guarantees the value property is a Long.
     */
    private MaxDurationForTxnConfigEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public long getMaxDuration() {
        return (Long) getProperty(MAX_DURATION_VALUE);
    }

    public static MaxDurationForTxnConfigEvent newMaxDurationConfigEvent(long maxDuration) {
        final Map<String, Long> map = new HashMap<String, Long>();
        map.put(MAX_DURATION_VALUE, maxDuration);
        return new MaxDurationForTxnConfigEvent(TOPIC, map);
    }
}
