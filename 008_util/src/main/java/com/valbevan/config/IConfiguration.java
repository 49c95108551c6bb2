package com.valbevan.config;

import java.util.Map;

/**
 * A configuration kept in a properties file. Every change is written through to the file, unless
 * it is made between {@link #startBatch()} and {@link #endBatch()}, in which case the changes are
 * written once, when the batch ends.
 */
public interface IConfiguration {

    /**
     * @param key the key to read
     * @return the value of the key, or null if it is not set
     */
    public String get(String key);

    /**
     * @param key the key to read
     * @param defaultValue the value to return when the key is not set
     * @return the value of the key, or defaultValue if it is not set
     */
    public String get(String key, String defaultValue);

    /**
     * Sets one value. A null value removes the key.
     *
     * @param key the key to set
     * @param value the new value
     */
    public void put(String key, String value);

    /**
     * Sets every key/value pair of the map (for example a Properties object) in one write. Keys and
     * values are stored as their string form; a null value removes the key.
     *
     * @param values the values to set
     */
    public void put(Map values);

    /**
     * Starts a batch of changes: until {@link #endBatch()} changes are kept in memory only.
     */
    public void startBatch();

    /**
     * Ends a batch of changes and writes them to the file.
     */
    public void endBatch();
}
