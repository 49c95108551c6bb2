package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Sent when profiling of slow transactions is switched on or off.
 */
public class SlowTransactionActivationEvent extends Event {

    public static String TOPIC = "SlowTransactionActivationEvent";

    public static String ACTIVE_VALUE = "value";

    /**
     * Instances come only from newActivationEvent, which guarantees the value property is a Boolean.
     */
    private SlowTransactionActivationEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public boolean isActive() {
        return (Boolean) getProperty(ACTIVE_VALUE);
    }

    public static SlowTransactionActivationEvent newActivationEvent(boolean active) {
        final Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(ACTIVE_VALUE, active);
        return new SlowTransactionActivationEvent(TOPIC, map);
    }
}
