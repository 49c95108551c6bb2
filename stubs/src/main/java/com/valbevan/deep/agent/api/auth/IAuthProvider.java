/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.auth;

import java.util.Map;

/**
 * Supplies the headers that authorize the agent with its service.
 */
public interface IAuthProvider {
    Map<String, String> provide();
}
