package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Sent when the number of CPU sample snapshots kept in history changes.
 */
public class MaxHistorySizeEvent extends Event {

    public static String TOPIC = "MaxHistorySizeEvent";

    public static String MAX_HISTORY_SIZE_VALUE = "value";

    /**
     * Instances come only from newMaxHistorySizeEvent, which guarantees the value property is a Integer.
     */
    private MaxHistorySizeEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public int getMaxHistorySize() {
        return (Integer) getProperty(MAX_HISTORY_SIZE_VALUE);
    }

    public static MaxHistorySizeEvent newMaxHistorySizeEvent(int maxHistorySize) {
        final Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(MAX_HISTORY_SIZE_VALUE, maxHistorySize);
        return new MaxHistorySizeEvent(TOPIC, map);
    }
}
