/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.resource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of attributes describing the monitored service.
 */
public class Resource {
    private final Map<String, Object> attributes;

    private Resource(Map<String, ?> attributes) {
        this.attributes = Collections.unmodifiableMap(new HashMap<String, Object>(attributes));
    }

    public static Resource create(Map<String, ?> attributes) {
        return new Resource(attributes);
    }

    /**
     * @return a resource with the attributes of both; the other's win on a clash
     */
    public Resource merge(Resource other) {
        Map<String, Object> merged = new HashMap<String, Object>(attributes);
        if (other != null) {
            merged.putAll(other.attributes);
        }
        return new Resource(merged);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
