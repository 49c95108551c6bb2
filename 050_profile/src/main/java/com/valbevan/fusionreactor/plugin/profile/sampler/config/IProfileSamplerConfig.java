/*
 * Service contract for the profiling sampler settings: slow-transaction switch, sample rate,
 * minimum transaction duration, per-thread and per-transaction maximum durations, filters and
 * minimum samples; ProfileSamplerConfig implements it and registers itself under this interface.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.config;

public interface IProfileSamplerConfig {

    public boolean isProfileSlowTransactions();
    public void setProfileSlowTransactions(boolean enabled);
    
    public long getProfileSampleRate();
    public void setProfileSampleRate(long profileSampleRate);
    
    public long getProfileMinTxnDuration();
    public void setProfileMinTxnDuration(long profileMinTxnDuration);

    public void setProfileMaxDurationForThread(long profileMaxDuration);
    public long getProfileMaxDurationForThread();
    public void setProfileMaxDurationForTxn(long profileMaxDuration);
    public long getProfileMaxDurationForTxn();
    
    public String getFilters();
    public void setFilters(String filters);
    
    /**
     * The implementation starts this at -1, both in its field and in the defaults it writes.
     */
    public long getProfileMinSamples();
    public void setProfileMinSamples(long profileMinSamples);
}
