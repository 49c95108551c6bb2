/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls.
 */
package com.valbevan.deep.api;

/**
 * Holds the API the agent publishes when it starts. In this stand-in no agent ever publishes one.
 */
public class DeepAPILoader {
    private static volatile Object api;

    /**
     * @return the published API
     * @throws IllegalStateException if none was published
     */
    public static Object api() {
        Object published = api;
        if (published == null) {
            throw new IllegalStateException("The Deep agent API has not been published.");
        }
        return published;
    }

    /**
     * Waits until the agent has published its API.
     *
     * @throws IllegalStateException if none was published (this stand-in never waits)
     */
    public static void awaitAPI() {
        api();
    }
}
