package com.valbevan.fusionreactor.plugin.profile.sampler;

import java.util.Collection;

/**
 * This is the context that holds all the {@link ProfileSamplerContext}'s for this transaction.
 */
public interface IProfileSampleContext {

    /**
     * Take a sample of the current profile time.
     */
    void sample();

    /**
     * Get the total time this profile has been running.
     *
     * @return the duration
     */
    long getDuration();

    /**
     * Get the current active profile.
     *
     * @return the current profile context
     */
    ProfileSamplerContext getActive();

    /**
     * Get all the profile contexts within this sample context.
     *
     * @return the collection of all the profile contexts.
     */
    Collection<ProfileSamplerContext> list();

    /**
     * Called when the sample context is finished.
     */
    void finish();

    /**
     * Get the start time of this sample context.
     *
     * @return the start time
     */
    long getStartTime();
}
