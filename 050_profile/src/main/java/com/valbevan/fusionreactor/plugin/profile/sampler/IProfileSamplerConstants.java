package com.valbevan.fusionreactor.plugin.profile.sampler;

/**
 * This is a collection of constants.
 */
public interface IProfileSamplerConstants {

    /**
     * The ID of the {@link ProfileSamplerContext} that is added to the current transaction.
     */
    String PROFILE_SAMPLER_CONTEXT_ID = "com.valbevan.fusionreactor.plugin.profile.sampler.ProfileSamplerContext";

    /**
     * The ID of the profile series.
     */
    String PROFILE_SERIES_ID = "/transit/txntracker/profiled/all";

}
