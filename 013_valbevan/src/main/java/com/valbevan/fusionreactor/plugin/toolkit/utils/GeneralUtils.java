package com.valbevan.fusionreactor.plugin.toolkit.utils;

import com.valbevan.fusionreactor.plugin.toolkit.jmx.IJMXService;
import com.valbevan.fusionreactor.plugin.toolkit.jmx.JMXResult;

import java.util.Collection;

import javax.management.MalformedObjectNameException;

/**
 * Small helpers shared by plugins.
 */
public class GeneralUtils {

    /**
     * The MBeans a Kafka consumer client registers when it starts.
     */
    private static final String KAFKA_CONSUMER_APP_INFO = "kafka.consumer:type=app-info,*";

    private GeneralUtils() {
    }

    /**
     * Looks for a Kafka consumer client in the JVM.
     *
     * @return the object name of the app-info MBean of a Kafka consumer, or null if there is none
     */
    public static String findKafka(IJMXService jmx) {
        try {
            Collection<JMXResult> results = jmx.queryJMX(KAFKA_CONSUMER_APP_INFO, null, "version");
            for (JMXResult result : results) {
                return result.getObjectName();
            }
        } catch (MalformedObjectNameException e) {
            // the name above is well formed
        }
        return null;
    }
}
