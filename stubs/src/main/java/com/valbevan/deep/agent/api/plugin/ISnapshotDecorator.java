/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.plugin;

import com.valbevan.deep.agent.api.resource.Resource;
import com.valbevan.deep.agent.api.settings.ISettings;

/**
 * Adds attributes to each snapshot.
 */
public interface ISnapshotDecorator {
    Resource decorate(ISettings settings, ISnapshotContext context);
}
