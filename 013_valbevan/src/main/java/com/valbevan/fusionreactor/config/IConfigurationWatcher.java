package com.valbevan.fusionreactor.config;

/**
 * Told when a configuration it watches has changed, for example after a descriptor file was
 * reloaded or saved.
 */
public interface IConfigurationWatcher {

    /**
     * Called after the watched configuration has changed.
     */
    public void configurationChanged();
}
