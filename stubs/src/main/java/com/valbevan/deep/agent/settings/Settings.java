/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.settings;

import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.api.settings.ISettings;

import java.util.Collections;

/**
 * The agent's settings object.
 */
public class Settings implements ISettings {
    private Resource resource = Resource.create(Collections.<String, Object>emptyMap());

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }
}
