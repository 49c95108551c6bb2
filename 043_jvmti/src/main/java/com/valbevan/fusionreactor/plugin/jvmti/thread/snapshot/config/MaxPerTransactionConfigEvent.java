/*
 * Packages the per-transaction snapshot cap as an OSGi event: the factory autoboxes the int under
 * "value" on the fixed TOPIC, and getMaxPerTransaction unboxes it.
 */
package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot.config;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class MaxPerTransactionConfigEvent extends Event {

    public static String TOPIC = "jvmtiThreadSnapshotMaxPerTransaction";
    public static String MAX_PER_TRANSACTION = "value";

    /**
     * Private; instances come only from the factory, so the property is always an Integer.
     */
    private MaxPerTransactionConfigEvent( String topic, Map<String, ?> properties ) {
        super( topic, properties );
    }

    public int getMaxPerTransaction() {
        return (Integer) getProperty( MAX_PER_TRANSACTION );
    }

    public static MaxPerTransactionConfigEvent newMaxPerTransactionConfigEvent( int maxPerTxns ) {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put( MAX_PER_TRANSACTION, maxPerTxns );

        return new MaxPerTransactionConfigEvent( TOPIC, map );
    }
}
