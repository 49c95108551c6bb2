package com.valbevan.fusionreactor.system.monitor.osgi.internal;

import java.io.IOException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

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
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Helper class for getting and setting configurations of the System Monitor plug-in.
 *
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ISMConfig.class)
public class SysMonitorConfig implements ISMConfig {
    /**
     * Service for getting and setting system monitor configurations
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configAdmin;
    /**
     * SCR component context
     */
    private ComponentContext component;
    /**
     * Component configuration object
     */
    private Configuration configuration;
    /**
     * Properties containing key-value pairs
     */
    private Dictionary<String, Object> properties;
    /**
     * Service for posting OSGi events
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    /**
     * SCRF method to get current configurations
     *
     * @param component SCR component context
     */
    @SuppressWarnings("unchecked")
    @Activate
    protected void activate(ComponentContext component) {
        this.component = component;

        try {
            // The PID is the same string as SystemMonitorComponent.CONFIG_PID; a null location
            // binds the configuration to the first bundle that uses it.
            configuration = configAdmin.getConfiguration("com/valbevan/fusionreactor/system/monitor/osgi/internal/SystemMonitorComponent", null);
            properties = configuration.getProperties();
            // A configuration that has never been updated has no properties, so first use falls
            // back to the defaults, which are then persisted.
            if (properties == null) {
                setupDefaults();
            }
        } catch (IOException e) {
            // When getConfiguration throws, configuration is still null, so the update inside
            // setupDefaults is not reached and the defaults live only in memory.
            setupDefaults();
        }
    }

    /**
     * SCRF method. Not used.
     *
     * @param component SCR component context
     */
    @SuppressWarnings("unused")
    @Modified
    protected void modified(ComponentContext component) {
        // Stub for SCR API
    }

    /**
     * SCRF method that nullifies the component context
     *
     * @param component SCR component context
     */
    @Deactivate
    protected void deactivate(ComponentContext component) {
        this.component = null;
    }

    /**
     * Sets the default configurations for the System Monitor plug-in.
     */
    private void setupDefaults() {
        // All defaults are strings, so readers go through get or getBoolean rather than casting.
        properties = new Hashtable<>();
        properties.put("log_devices", "false");
        properties.put("noti_devices", "false");
        properties.put("fork_console", "false");
        properties.put("hdd_notify", "true");
        properties.put("hdd_threshold", "85");
        properties.put("hdd_time", "5");
        properties.put("per_core_sampler", "false");
        try {
            // Persisting makes the next activation read these values instead of rebuilding them; a
            // failed write leaves the in-memory defaults in use.
            if (configuration != null) {
                configuration.update(properties);
            }
        } catch (IOException e) {
            // swallow
        }
    }

    /**
     * Gets the configuration parameter for @param parameterName.
     *
     * @param parameterName Name of the configuration parameter.
     * @return Returns the String value of the parameter.
     */
    public String get(String parameterName) {
        // Values are converted with String.valueOf, so non-string entries put through put still
        // read back as text; a missing key gives null.
        return properties.get(parameterName) == null ? null : String.valueOf(properties.get(parameterName));
    }

    /**
     * Returns the Boolean value of a System Monitor configuration. String "true" maps to true, anything else to false.
     *
     * @param parameterName Name of the configuration parameter.
     * @return Returns boolean value "true" or "false".
     */
    public boolean getBoolean(String parameterName) {
        // Boolean.valueOf ignores case, so "TRUE" is true, while null or any other text is false.
        return Boolean.valueOf(get(parameterName));
    }

    /**
     * Set a new value for a key.
     *
     * @param key   Name of the key
     * @param value Value of the key
     */
    public void put(String key, Object value) {
        // The change stays in memory until save is called.
        properties.put(key, value);
    }

    /**
     * Persist the new set of parameters.
     *
     * @throws Exception Standard exception
     */
    public void save() throws Exception {
        // The update is persisted before the event is posted, so listeners that re-read the
        // configuration see the new values.
        configuration.update(properties);
        Map<String, Object> map = new HashMap<>();
        // The event carries no properties; it only tells listeners to re-read the settings.
        eventAdmin.postEvent(new Event("sysmon-settingschangeevent", map));
    }

    /**
     * Service binding method for org.osgi.service.cm.ConfigurationAdmin.
     *
     * @param configAdmin Service for getting configurations.
     */
    protected void bindConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    /**
     * Service unbinding method for org.osgi.service.cm.ConfigurationAdmin.
     *
     * @param configAdmin Service for getting configurations.
     */
    protected void unbindConfigAdmin(ConfigurationAdmin configAdmin) {
        if (this.configAdmin == configAdmin) {
            this.configAdmin = null;
        }
    }

    /**
     * Service binding method for org.osgi.service.event.EventAdmin.
     *
     * @param eventAdmin Service for posting OSGi events.
     */
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * Service unbinding method for org.osgi.service.event.EventAdmin.
     *
     * @param eventAdmin Service for posting OSGi events.
     */
    protected void unbindEventAdmin(EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
