/*
 * Keeps the bean viewer settings in a Configuration Admin record under a fixed PID and serves them
 * through the IBeanViewConfig getters and setters. activate loads the stored properties into the
 * settings dictionary, or starts an empty Hashtable and writes it back when nothing is stored or
 * loading fails. The String and int put methods save at once, the Object overload changes only
 * memory, and deactivate saves whatever is held. Writes to the record take a static write lock,
 * while reads use the dictionary directly.
 */
package com.valbevan.fusionreactor.plugins.beanviewer.internal.configuration;

import com.valbevan.fusionreactor.plugins.beanviewer.IBeanLogger;
import com.valbevan.fusionreactor.plugins.beanviewer.IBeanViewConfig;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

/**
 * IGNORE keeps SCR from passing this component its own configuration, so settings are read and
 * written through ConfigurationAdmin directly.
 */
@Component(immediate = true,policy = ConfigurationPolicy.IGNORE)
@Service(IBeanViewConfig.class)
public class BeanViewConfig implements IBeanViewConfig {
    private static final String SOURCE = "BeanViewConfiguration";

    /**
     * Fixed PID of the stored record; changing it would leave previously saved settings behind
     * under the old PID.
     */
    private static final String PID = "com/valbevan/fusionreactor/plugin/beanviewer/internal/configuration/BeanViewConfig";

    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IBeanLogger beanLogger;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;

    private Configuration configuration = null;
    protected Dictionary<String, Object> settings;

    /**
     * Activate the configuration.
     *
     * @param component used to activate the component
     */
    @Activate
    public void activate(final ComponentContext component) {
        try {
            configuration = configurationAdmin.getConfiguration(PID, null);
            settings = configuration.getProperties();

            // A record that has never been updated has null properties, so a first start creates
            // an empty Hashtable and saves it.
            if (settings == null || settings.isEmpty()) {
                init();
            }

        } catch (IOException e) {
            beanLogger.log(Level.FINE, SOURCE, "Error when loading configuration", e);
            beanLogger.log(Level.SEVERE, SOURCE, "Error when loading configuration: " + e.toString());
            // Settings still become an empty Hashtable so the getters have a dictionary to read,
            // but save writes only if getConfiguration had returned.
            init();
        }
    }

    /**
     * Handle a modification of the component configuration.
     *
     * @param context used to update the component
     */
    @Modified
    protected void modified(final ComponentContext context) {

    }

    /**
     * Save the configuration on deactivation.
     *
     * @param component used to deactivate the component
     */
    @Deactivate
    public void deactivate(final ComponentContext component) {
        save();
    }

    /**
     * Initialise the configuration.
     */
    public void init() {
        // init a new map of settings
        settings = new Hashtable<String, Object>();
        // save the settings
        save();
    }

    /**
     * Save the configuration.
     */
    public void save() {
        save(settings);
    }

    /**
     * Save the configuration.
     *
     * @param data the configuration to save.
     */
    protected void save(final Dictionary<String, Object> data) {
        // Reached when save runs before a record was obtained, for example from init after
        // getConfiguration failed; the method then only logs a warning.
        if (configuration == null) {
            beanLogger.log(Level.WARNING, SOURCE, "Configuration component not initialised, cannot save!!");
            return;
        }

        try {
            writeLock();
            configuration.update(data);
        } catch (IOException e) {
            beanLogger.log(Level.FINE, SOURCE, "Unable to save configuration.", e);
            beanLogger.log(Level.INFO, SOURCE, "Unable to save configuration.");
        } finally {
            // The finally block releases the lock and logs the change message whether update
            // succeeded or threw.
            writeRelease();
            beanLogger.log(Level.INFO, SOURCE, "Configuration values changed.");
        }
    }

    /**
     * Release the write version of the lock.
     */
    private void writeRelease() {
        LOCK.writeLock().unlock();
    }

    /**
     * Lock the configuration for writing.
     */
    private void writeLock() {
        LOCK.writeLock().lock();
    }

    @Override
    public void put(final String key, final String value) {
        settings.put(key, value);
        save();
    }

    @Override
    public void put(final String key, final int value) {
        // The value is stored as a string, and getInt parses it back; for example put(key, 7)
        // stores "7" and getInt returns 7.
        settings.put(key, Integer.toString(value));
        save();
    }

    @Override
    public String getString(final String key) {
        // A missing key returns null from the dictionary, and calling toString on it then throws
        // NullPointerException, so check contains first or use the overload with a default.
        return settings.get(key).toString();
    }

    @Override
    public String getString(final String key, final String def) {
        if (settings.get(key) != null) {
            return settings.get(key).toString();
        }
        return def;
    }

    @Override
    public boolean getBool(final String key) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so a stored "yes"
        // or "1" reads as false, as does a missing key.
        return settings.get(key) != null && Boolean.parseBoolean(settings.get(key).toString());
    }

    @Override
    public boolean getBool(final String key, final boolean def) {
        if (settings.get(key) != null) {
            return Boolean.parseBoolean(settings.get(key).toString());
        }
        return def;
    }

    @Override
    public int getInt(final String key) {
        try {
            // An unparsable value such as "abc" and a missing key both end in -1, so this result
            // cannot be told apart from a stored "-1".
            return Integer.parseInt(settings.get(key).toString());
        } catch (final NumberFormatException num) {
            return -1;
        } catch (final NullPointerException num) {
            return -1;
        }
    }

    @Override
    public int getInt(final String key, final int def) {
        // Past the null check, a value like "12a" or " 5" fails Integer.parseInt and returns def
        // from the NumberFormatException branch.
        if (settings.get(key) != null) {
            try {
                return Integer.parseInt(settings.get(key).toString());
            } catch (final NumberFormatException num) {
                return def;
            } catch (final NullPointerException num) {
                return def;
            }
        }
        return def;
    }

    @Override
    public boolean contains(final String key) {
        return settings.get(key) != null;
    }

    @Override
    public void put(final String key, final Object value) {
        // No save here, so the value reaches the record only at the next save, such as another put
        // or deactivation.
        settings.put(key, value);
    }

    @Override
    public Object getObject(final String key) {
        return settings.get(key);
    }

    protected void bindBeanLogger(final IBeanLogger beanLogger) {
        this.beanLogger = beanLogger;
    }

    /**
     * Unbind logger.
     *
     * @param logger logger
     */
    protected void unbindBeanLogger(final IBeanLogger logger) {
        if (beanLogger == logger) {
            beanLogger = null;
        }
    }

    protected void bindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(final ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }

}
