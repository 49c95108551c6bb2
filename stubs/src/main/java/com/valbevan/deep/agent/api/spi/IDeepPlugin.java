/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.spi;

import com.valbevan.deep.agent.api.reflection.IReflection;
import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.api.settings.ISettings;

/**
 * A plugin of the Deep agent.
 */
public interface IDeepPlugin {
    IDeepPlugin configure(ISettings settings, IReflection reflection);

    Resource createResource();
}
