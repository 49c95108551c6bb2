/*
 * Packages the per-minute snapshot cap as an OSGi event: the factory autoboxes the int into an
 * Integer under "value" on the fixed TOPIC, and getMaxPerMinute unboxes it.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class MaxPerMinuteConfigEvent extends Event {

    public static String TOPIC = "jvmtiThreadSnapshotMaxPerMinute";
    public static String MAX_PER_MINUTE = "value";

    /**
     * Private; only the factory builds instances, keeping topic and key in step.
     */
    private MaxPerMinuteConfigEvent( String topic, Map<String, ?> properties ) {
        super( topic, properties );
    }

    public int getMaxPerMinute() {
        return (Integer) getProperty( MAX_PER_MINUTE );
    }

    public static MaxPerMinuteConfigEvent newMaxPerMinuteConfigEvent( int maxPerMin ) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put( MAX_PER_MINUTE, maxPerMin );

        return new MaxPerMinuteConfigEvent( TOPIC, map );
    }
}
