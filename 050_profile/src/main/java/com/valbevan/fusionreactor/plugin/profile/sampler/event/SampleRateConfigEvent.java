package com.valbevan.fusionreactor.plugin.profile.sampler.event;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

/**
 * Sent when the profiler sample rate changes; the value is the delay (ms) between two sample cycles.
 */
public class SampleRateConfigEvent extends Event {

    public static String TOPIC = "SampleRateConfigEvent";

    public static String SAMPLE_RATE_VALUE = "value";

    /**
     * Instances come only from newProfileSampleRateConfigEvent, which guarantees the value property is a Long.
     */
    private SampleRateConfigEvent(String topic, Map<String, ?> properties) {
        super(topic, properties);
    }

    public long getSampleRateDelay() {
        return (Long) getProperty(SAMPLE_RATE_VALUE);
    }

    public static SampleRateConfigEvent newProfileSampleRateConfigEvent(long sampleRate) {
        final Map<String, Long> map = new HashMap<String, Long>();
        map.put(SAMPLE_RATE_VALUE, sampleRate);
        return new SampleRateConfigEvent(TOPIC, map);
    }
}
