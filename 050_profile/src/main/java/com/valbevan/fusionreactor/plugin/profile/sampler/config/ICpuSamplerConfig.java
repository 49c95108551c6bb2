/*
 * Service contract that CpuSamplerConfig implements and registers: getters and setters for history
 * size, UI row limit and sample filters.
 */
package com.valbevan.fusionreactor.plugin.profile.sampler.config;

public interface ICpuSamplerConfig {

    public int getMaxHistorySize();
    public void setMaxHistorySize(int maxHistorySize);
    
    public int getUIRowLimit();
    public void setUIRowLimit(int uiRowLimit);

    public String getFilters();
    public void setFilters(String filters);

}
