/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.settings;

import com.valbevan.deep.agent.api.resource.Resource;

/**
 * The agent's settings.
 */
public interface ISettings {
    Resource getResource();
}
