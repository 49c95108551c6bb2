/*
 * Transaction context holding the payload map that the tracker component fills and the renderer
 * reads; the two-argument constructor leaves the payload null, so getPayload then returns null.
 */
package com.valbevan.fusionreactor.plugin.jsondatatracker;

import com.valbevan.apm.transit.api.Context;

import java.util.Map;

public class JsonDataContext extends Context {

    private Map<Object, Object> payload = null;

    public static final String JSON_DATA_CONTEXT = JsonDataContext.class.getName();

    public JsonDataContext(String id, String type) {
        super(id, type);
    }

    public JsonDataContext(String id, String type, Map<Object, Object> payload) {
        super(id, type, payload);
        this.payload = payload;
    }

    public Map<Object, Object> getPayload() {
        return payload;
    }

}
