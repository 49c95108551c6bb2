package com.valbevan.fusionreactor.plugin.profile.sampler;

/**
 * Allows the profile engine to be stopped.
 */
public interface IProfileEngine {
    /**
     * Halts the profile engine; the interface declares nothing else.
     */
    void stop();
}
