/*
 * Holds the minimum log send level as an int and keeps it in OSGi `ConfigurationAdmin` under a
 * fixed PID and the key "log.send.level". `activate` either loads the stored value or, when
 * nothing is stored, writes the default so that a dictionary exists. The setter updates the field
 * and then writes the whole dictionary back. `activate` must run before the setter, because `save`
 * relies on `config`.
 */
package com.valbevan.fusionreactor.plugin.observability.log.internal.config;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;

@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogConfig.class)
public class LogConfig implements ILogConfig {

    private static final String PID =
        "com/valbevan/fusionreactor/plugin/observability/log/internal/config/LogConfig";
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    private Configuration config;
    public static final String LOG_LEVEL_LABEL = "log.send.level";
    /**
     * The default is `Level.INFO.intValue()`, which is 800. It stays in effect if the stored value
     * cannot be read.
     */
    private int logLevel = Level.INFO.intValue();

    protected void activate(ComponentContext context) throws IOException {
        config = configurationAdmin.getConfiguration(PID, null);
        Dictionary configuration = config.getProperties();
        // This seeds an absent or empty configuration with the current default. After that, `save`
        // always finds a dictionary to update.
        if (configuration == null || configuration.isEmpty()) {
            configuration = new Properties();
            configuration.put(LOG_LEVEL_LABEL, logLevel);
            config.update(configuration);
        } else {
            configuration = config.getProperties();
            try {
                // If the key is missing, the null unboxes into an int and throws. A non-Integer
                // value throws `ClassCastException`. Both are swallowed, so `logLevel` keeps its
                // previous value.
                logLevel = (Integer) configuration.get(LOG_LEVEL_LABEL);
            } catch (Throwable _t) {
                // ignore
            }
        }
    }

    @Override
    public void setMinimumLogSendLevel(Integer logLevel) {
        this.logLevel = logLevel;
        save();
    }

    @Override
    public Integer getMinimumLogSendLevel() {
        return logLevel;
    }

    /**
     * This re-reads the current properties, replaces only the level key, and pushes the dictionary
     * back. An `IOException` is swallowed, so the in-memory level stays changed even if the write
     * failed.
     */
    private void save() {
        Dictionary configuration = config.getProperties();
        configuration.put(LOG_LEVEL_LABEL, logLevel);
        try {
            config.update(configuration);
        } catch (IOException _e) {
            // Do nothing
        }
    }

    @SuppressWarnings("unused")
    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    @SuppressWarnings("unused")
    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }
}
