/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.agent.api.reflection;

/**
 * The agent's reflection helper.
 */
public interface IReflection {
}
