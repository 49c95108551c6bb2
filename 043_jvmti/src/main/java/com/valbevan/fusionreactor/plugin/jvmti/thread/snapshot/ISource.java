package com.valbevan.fusionreactor.plugin.jvmti.thread.snapshot;

import java.util.Map;

/**
 * Properties of a source that triggered a thread snapshot.
 */
public interface ISource {

    /**
     * Get the type of source triggering this thread snapshot.
     *
     * @return The type of source.
     */
    public String getType();

    /**
     * Get the properties of the source triggering this thread snapshot.
     *
     * @return The properties of the source.
     */
    public Map<String, Object> getProperties();

}
