package com.valbevan.fusionreactor.plugin.jvmti.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Published on TOPIC when the maximum step duration (in seconds) changes. The value is stored as
 * an Integer under the key "value".
 */
public class MaxStepDurationConfigEvent extends Event {

    public static String TOPIC = "jvmtiMaxStepDuration";
    public static String MAX_STEP_DURATION = "value";

    private MaxStepDurationConfigEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public int getMaxStepDuration() {
        return (Integer) getProperty(MAX_STEP_DURATION);
    }

    public static MaxStepDurationConfigEvent newMaxStepDurationConfigEvent(int maxStepDuration) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put(MAX_STEP_DURATION, maxStepDuration);

        return new MaxStepDurationConfigEvent(TOPIC, map);
    }
}
