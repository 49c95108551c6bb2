/*
 * An OSGi declarative-services component that keeps one log tracker level string in
 * ConfigurationAdmin under a fixed PID and offers it as ILogTrackerConfig. On activation it
 * fetches the Configuration for that PID. If properties are already stored, it reads the level
 * from them; otherwise it writes the default "ERROR". The setter changes the in-memory level and
 * writes it back through the same Configuration. The setter depends on activate having run first,
 * because activate is what assigns config.
 */
package com.valbevan.fusionreactor.plugin.logtracker.config;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.log.LogService;

/**
 * IGNORE means no configuration properties reach the component through DS; it reads its setting
 * itself through ConfigurationAdmin.
 */
@Component(policy = ConfigurationPolicy.IGNORE, immediate = true)
@Service(ILogTrackerConfig.class)
@SuppressWarnings("WeakerAccess")
public class LogTrackerConfig implements ILogTrackerConfig {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected IConfiguration reactorConfig;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService log;

    /**
     * Key under which the level is stored in ConfigurationAdmin.
     */
    public static final String PID = "com/valbevan/fusionreactor/plugin/logtracker/LogTrackerConfig";

    protected ComponentContext context;
    protected Configuration config;

    public static final String LOG_TRACKER_LEVEL = "log.tracker.level";
    /**
     * Holds "ERROR" until load replaces it or the setter changes it.
     */
    private String loggingLevel = "ERROR";

    @Activate
    protected void activate(ComponentContext context) throws IOException {
        this.context = context;

        this.config = configurationAdmin.getConfiguration(PID, null);

        // Must come after config is assigned, since initConfiguration reads from it.
        initConfiguration();
    }

    protected void initConfiguration() throws IOException {
        Dictionary oldDict = config.getProperties();
        // A null or empty dictionary counts as nothing stored yet, so defaults are written instead
        // of loaded.
        if (oldDict != null && !oldDict.isEmpty()) {
            load();
            return;
        }
        setupDefaults();
    }

    protected void setupDefaults() throws IOException {
        Dictionary props = new Properties();
        // At this point loggingLevel still holds its initial "ERROR", so that value is what gets
        // persisted.
        props.put(LOG_TRACKER_LEVEL, loggingLevel);
        config.update(props);
    }


    private synchronized void load() {
        Dictionary properties = config.getProperties();
        try {
            // If the key is missing, the level becomes null. A value that is not a String throws
            // ClassCastException, which is caught and logged, and the previous level is kept.
            loggingLevel = (String) properties.get(LOG_TRACKER_LEVEL);
        } catch (Throwable t) {
            log.log(LogService.LOG_ERROR, "Cannot load Event Snapshot setting", t);
        }
    }

    protected synchronized void save() {
        Dictionary properties = config.getProperties();
        // Only the level key is overwritten; any other keys stored under the PID are kept in the
        // update.
        properties.put(LOG_TRACKER_LEVEL, loggingLevel);

        try {
            config.update(properties);
        } catch (IOException ioe) {
            log.log(LogService.LOG_ERROR, "Failed to save Log Tracker config", ioe);
        }
    }

    @Override
    public void setLogTrackerLevel(String logTrackerLevel) {
        // Avoids a write when nothing changed: with "ERROR" current, setting "ERROR" does nothing,
        // while setting "DEBUG" stores and saves it.
        if (!this.loggingLevel.equals(logTrackerLevel)) {
            this.loggingLevel = logTrackerLevel;
            save();
        }
    }

    @Override
    public String getLogTrackerLevel() {
        return loggingLevel;
    }

    // ------ DS ------

    protected void bindReactorConfig(IConfiguration configuration) {
        this.reactorConfig = configuration;
    }

    protected void unbindReactorConfig(IConfiguration configuration) {
        // Clears the field only if the service being removed is the one held, so a replacement
        // bound earlier is not lost.
        if (this.reactorConfig == configuration) {
            this.reactorConfig = null;
        }
    }

    protected void bindConfigurationAdmin(ConfigurationAdmin configAdmin) {
        this.configurationAdmin = configAdmin;
    }

    protected void unbindConfigurationAdmin(ConfigurationAdmin configAdmin) {
        if (this.configurationAdmin == configAdmin) {
            this.configurationAdmin = null;
        }
    }

    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }

    protected void bindLog(LogService log) {
        this.log = log;
    }

    protected void unbindLog(LogService log) {
        if (this.log == log) {
            this.log = null;
        }
    }
}
