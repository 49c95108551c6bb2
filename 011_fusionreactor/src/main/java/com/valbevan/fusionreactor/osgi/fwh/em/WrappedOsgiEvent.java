/*
 * Adapts an OSGi Event to IEvent, passing the topic through and building the payload map from the
 * event's properties on first request.
 */
package com.valbevan.fusionreactor.osgi.fwh.em;

import com.valbevan.fusionreactor.capi.event.IEvent;

import java.util.HashMap;
import java.util.Map;

import org.osgi.service.event.Event;

class WrappedOsgiEvent implements IEvent {

    private Event event;

    public WrappedOsgiEvent(Event event) {
        this.event = event;
    }

    public String getTopic() {
        return event.getTopic();
    }

    /**
     * Cached after the first getPayload call, so later calls, including toString, return the same
     * map.
     */
    private Map convertedPayload = null;

    /**
     * Gets payload, converted lazily from the event's properties
     *
     * @return Map payload
     */
    public Map getPayload() {
        if (convertedPayload == null) {
            convertedPayload = convertToMap(this.event);
        }
        return convertedPayload;
    }

    public String toString() {
        return ("WrappedOsgiEvent [topic=" + getTopic() + ", payload="
            + getPayload() + "]");
    }

    private static final Map convertToMap(Event event) {
        String[] names = event.getPropertyNames();
        // One entry per property name, with each value taken as-is from the event.
        Map returnMap = new HashMap(names.length);

        for (int i = 0; i < names.length; i++) {
            returnMap.put(names[i], event.getProperty(names[i]));
        }

        return returnMap;
    }
}
