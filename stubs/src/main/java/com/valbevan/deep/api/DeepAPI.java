/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.api;

import com.valbevan.deep.agent.api.IDeep;

/**
 * Access to the running agent's API.
 */
public class DeepAPI {
    /**
     * @return the agent's API
     * @throws IllegalStateException if no agent has published its API
     */
    public static IDeep api() {
        return (IDeep) DeepAPILoader.api();
    }
}
