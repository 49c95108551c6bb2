package com.valbevan.fusionreactor.plugin.profile.sampler;

import java.util.Collection;

/**
 * This is how previous profiles are pushed into history.
 */
public interface IProfileHistory {

    /**
     * Post this profile to be saved.
     *
     * @param context the profile to save
     */
    void post(ProfileSamplerContext context);

    /**
     * List all the previous profiles.
     *
     * @return a list of
     * {@link ProfileSamplerContext}
     */
    Collection<ProfileSamplerContext> list();

    /**
     * Get the {@link ProfileSamplerContext}  with the given id.
     *
     * @param id the id of the profile
     *
     * @return the profile context or null if not found
     */
    ProfileSamplerContext getById(long id);

    /**
     * Clear out the history.
     */
    void clear();

    /**
     * Destroy the history.
     */
    void destroy();

}
