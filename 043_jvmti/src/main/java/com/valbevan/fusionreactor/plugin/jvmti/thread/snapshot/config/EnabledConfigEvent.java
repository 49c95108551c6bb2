/*
 * Packages the snapshot enabled flag as an OSGi event: newEnableConfigEvent boxes the boolean
 * under "value" on the fixed TOPIC, and isEnabled unboxes it.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class EnabledConfigEvent extends Event {

    public static String TOPIC = "jvmtiThreadSnapshotEnable";
    public static String ENABLED = "value";

    /**
     * Private, so the topic and property key always match the factory's.
     */
    private EnabledConfigEvent( String topic, Map<String, ?> properties ) {
        super( topic, properties );
    }

    public boolean isEnabled() {
        return (Boolean) getProperty( ENABLED );
    }

    public static EnabledConfigEvent newEnableConfigEvent( boolean enabled ) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put( ENABLED, enabled );

        return new EnabledConfigEvent( TOPIC, map );
    }

}
