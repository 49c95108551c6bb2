package com.valbevan.fusionreactor.plugin.jvmti.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Published on TOPIC when the debugger is switched on or off in its configuration. The Boolean is
 * stored under the key "value".
 */
public class ActivationEvent extends Event {

    public static String TOPIC = "jvmtiActivation";
    public static String ACTIVE = "value";

    private ActivationEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public boolean isActive() {
        return (Boolean) getProperty(ACTIVE);
    }

    public static ActivationEvent newActivationEvent(boolean active) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put(ACTIVE, active);

        return new ActivationEvent(TOPIC, map);
    }
}
