/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api;

import com.valbevan.deep.agent.api.spi.IDeepPlugin;

/**
 * The running Deep agent.
 */
public interface IDeep {
    void registerPlugin(IDeepPlugin plugin);

    void setEnabled(boolean enabled);
}
