/*
 * Stand-in for the Deep agent API (com.valbevan.deep.*), an outside product that no registry serves; only the
 * members the deep plugin (022_deep) calls, and the one the stand-in agent (stubs/deep-agent) publishes through.
 */
package com.valbevan.deep.api;

/**
 * Holds the API the agent publishes when it starts.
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
     * Called by the agent when it has started: makes its API the one {@link #api()} answers.
     */
    public static synchronized void publish(Object deep) {
        api = deep;
        DeepAPILoader.class.notifyAll();
    }

    /**
     * Waits until the agent has published its API.
     */
    public static synchronized void awaitAPI() throws InterruptedException {
        while (api == null) {
            DeepAPILoader.class.wait();
        }
    }
}
