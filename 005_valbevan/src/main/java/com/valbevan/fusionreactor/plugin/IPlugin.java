package com.valbevan.fusionreactor.plugin;

import java.util.List;
import java.util.Map;

/**
 * The plugin interface.
 * <p/>
 */
public interface IPlugin {

    /**
     * Values for the log engine type reported by IPluginPlatform.getLogEngineType.
     */
    short LOG_ENGINE_TRADITIONAL = 0;
    short LOG_ENGINE_CENTRALIZED = 1;


    /**
     * Initialize the Plugin.
     *
     * @param platform the platform interface
     */
    public void init(IPluginPlatform platform);

    /**
     * Indicate if the Plugin allows configuration.
     *
     * @return true, if successful
     */
    public boolean isConfigurable();

    /**
     * Returns the User Experience (UX) plugin configuration elements.
     *
     * @return the ux plugin configuration elements
     */
    public List getUxPluginConfigurationElements();

    /**
     * Configure the Plugin.
     *
     * @param props the configuration elements represented as Map
     * @return the response (if any)
     */
    public List configure(Map props);
}
