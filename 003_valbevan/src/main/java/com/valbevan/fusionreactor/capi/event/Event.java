package com.valbevan.fusionreactor.capi.event;

import java.util.Map;

/**
 * Immutable-reference event: topic and payload are stored as given, so the payload map is shared
 * with the caller and may be null.
 */
public class Event implements IEvent {
    private Map payload;
    private String topic;

    /**
     * This is the standard component event placed on the event bus to notify components of events in the system.
     *
     * @param topic the topic to send the event on
     * @param payload the payload of the event.
     */
    public Event(String topic, Map payload) {
        this.payload = payload;
        this.topic = topic;
    }

    @Override
    public Map getPayload() {
        return payload;
    }

    @Override
    public String getTopic() {
        return topic;
    }

    @Override
    public String toString() {
        // The label reads "DefaultEvent" even though the class is Event; keep this in mind when
        // searching logs.
        return "DefaultEvent [topic=" + topic + ", payload=" + payload + "]";
    }
}
