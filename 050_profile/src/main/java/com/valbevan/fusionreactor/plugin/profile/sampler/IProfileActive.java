package com.valbevan.fusionreactor.plugin.profile.sampler;

import java.util.Collection;

/**
 * Implementors of this know which {@link ProfileSamplerContext} is active.
 */
public interface IProfileActive {

    /**
     * List all the {@link ProfileSamplerContext}'s that are active.
     *
     * @return a list of {@link ProfileSamplerContext}
     */
    Collection<ProfileSamplerContext> list();

    /**
     * Get the {@link ProfileSamplerContext} with the given id.
     *
     * @param id the profile id
     *
     * @return the profile context or null if not found
     */
    ProfileSamplerContext getById(long id);

}
