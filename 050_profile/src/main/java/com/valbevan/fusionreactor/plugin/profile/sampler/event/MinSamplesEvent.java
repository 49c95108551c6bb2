/*
 * An OSGi event that carries a minimum sample count under the "value" property. It can only be
 * built through newMinSamplesEvent, which stores the count as a Long so that getMinSamples can
 * unbox it.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

public class MinSamplesEvent extends Event {

    public static String TOPIC = "MinSamplesEvent";

    public static String MIN_SAMPLES_VALUE = "value";

    private MinSamplesEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public long getMinSamples() {
        return (long) getProperty(MIN_SAMPLES_VALUE);
    }

    public static MinSamplesEvent newMinSamplesEvent(long samples) {
        final Map<String, Long> map = new HashMap<String, Long>();
        map.put(MIN_SAMPLES_VALUE, samples);
        return new MinSamplesEvent(TOPIC, map);
    }
}
