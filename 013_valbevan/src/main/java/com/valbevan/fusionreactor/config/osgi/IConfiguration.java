package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The instance configuration as an OSGi service: the core registers it, and plugins and core
 * components bind it to read and change the stored settings (the keys of
 * {@link com.valbevan.fusionreactor.config.Configuration}, kept as strings).
 * <p>
 * The typed getters without a default throw when the key is absent (the boolean one throws
 * NullPointerException); the getters with a default return it when the key is absent.
 */
public interface IConfiguration {

    /**
     * @return the stored value, or null when the key is absent.
     */
    public String getStringValue(String name);

    public String getStringValue(String name, String defaultValue);

    public int getIntValue(String name) throws NumberFormatException, NullPointerException;

    public int getIntValue(String name, int defaultValue);

    public long getLongValue(String name) throws NumberFormatException, NullPointerException;

    public long getLongValue(String name, long defaultValue);

    public float getFloatValue(String name, float defaultValue);

    /**
     * True only when the stored value is "true", ignoring case.
     */
    public boolean getBooleanValue(String name);

    public boolean getBooleanValue(String name, boolean defaultValue);

    /**
     * @return the decoded form of a value stored encoded (passwords), or null when the key is
     * absent.
     */
    public String getEncodedValue(String name);

    /**
     * Stores one key.
     */
    public void setValue(String key, String value) throws ConfigurationInvalidException;

    public void removeKey(String key);

    /**
     * Applies a map of key to value; a blank value removes the key, and "__" in a key stands for
     * ".".
     */
    public void applyChanges(Map changes) throws ConfigurationInvalidException;

    /**
     * @return the backing properties (live, not a copy).
     */
    public Properties getAsProperties();

    public Iterator getKeyIterator();

    public int getVersion();

    /**
     * @return the file the configuration was loaded from.
     */
    public File getFile();

    /**
     * @return a detached copy of this configuration.
     */
    public Object clone();
}
