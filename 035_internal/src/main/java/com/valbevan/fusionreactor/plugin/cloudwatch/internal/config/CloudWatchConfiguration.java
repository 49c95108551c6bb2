/*
 * Holds the plugin's CloudWatch settings as an OSGi component backed by the Configuration Admin
 * record named by PID. On activation it loads that record's properties into the shared static
 * dictionary. If the record is new or empty, it fills the dictionary with defaults and persists
 * them. Callers read and change values through getValue and updateValue, which touch only the
 * in-memory dictionary. save pushes the whole dictionary to Configuration Admin and then posts
 * EVENT_CONFIGURATION_CHANGED through EventAdmin. activate and save use the three mandatory
 * references directly, so those must be bound first.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.config;

import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_ACCESS_KEY;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_ACCESS_KEY_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_CLOUDWATCH_SERVICE_NAME;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_DIMENSIONS;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_DIMENSIONS_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_NAMESPACE;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_REGION;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_REGION_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_SECRET_KEY;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.AWS_SECRET_KEY_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.CLOUDWATCH_ENABLED;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.CLOUDWATCH_ENABLED_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.CLOUDWATCH_SEND_STALE_DATA;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.CLOUDWATCH_SEND_STALE_DATA_DEFAULT;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.EVENT_CONFIGURATION_CHANGED;
import static com.valbevan.fusionreactor.plugin.cloudwatch.internal.config.ICloudWatchConstants.MASTER_ACTIVE;

import com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils.ICloudWatchLogger;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;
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
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * immediate activates the component as soon as its references are satisfied; the IGNORE policy
 * means SCR passes no Configuration Admin data in, so activate fetches the record itself.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(ICloudWatchConfiguration.class)
public class CloudWatchConfiguration implements ICloudWatchConfiguration {
    
    /**
     * Exactly one ConfigurationAdmin must be bound before the component is satisfied, because
     * activate calls it straight away.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ConfigurationAdmin configurationAdmin;
    /**
     * Assigned in activate; save writes through it.
     */
    protected Configuration      configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected EventAdmin eventAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ICloudWatchLogger            logger;

    public static final String PID = "com/valbevan/fusionreactor/plugin/cloudwatch/configuration";

    /**
     * Static, so every instance of this class shares one dictionary. configuredAWS casts its
     * values to String, so values stored here must be Strings.
     */
    protected static Dictionary<String, Object> properties;
    protected ComponentContext                  component;

    public Dictionary<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the shared dictionary with an empty Hashtable, after which configuredAWS returns
     * false until values are set again.
     */
    protected void initialiseProperties() {
        properties = new Hashtable<>();
    }

    /**
     * Returns true only when the access key, secret key, region and namespace are all non-empty
     * and the enabled flag parses as true. A missing key counts as "" or "false". With the
     * defaults all three credentials are "", so the result is false.
     */
    @Override
    public boolean configuredAWS() {

        String accessKey = (String) (properties.get(AWS_ACCESS_KEY) == null ? "" : properties.get(AWS_ACCESS_KEY));
        String secretAccessKey = (String) (properties.get(AWS_SECRET_KEY) == null ? ""
                : properties.get(AWS_SECRET_KEY));
        String region = (String) (properties.get(AWS_REGION) == null ? "" : properties.get(AWS_REGION));
        String namespace = (String) (properties.get(AWS_NAMESPACE) == null ? "" : properties.get(AWS_NAMESPACE));
        // Boolean.parseBoolean ignores case, so "TRUE" enables sending while "yes" or "1" does
        // not.
        boolean enabled = Boolean.parseBoolean(
                (String) (properties.get(CLOUDWATCH_ENABLED) == null ? "false" : properties.get(CLOUDWATCH_ENABLED)));
        if (!accessKey.isEmpty() && !secretAccessKey.isEmpty() && !region.isEmpty() && !namespace.isEmpty() && enabled) {
            return true;
        }
        return false;
    }

    protected void setDefaultProperties() {

        // Every default is a non-null constant, which Hashtable requires. The namespace is stored
        // as an empty string.
        properties = new Hashtable<>();
        properties.put(AWS_ACCESS_KEY, AWS_ACCESS_KEY_DEFAULT);
        properties.put(AWS_SECRET_KEY, AWS_SECRET_KEY_DEFAULT);
        properties.put(AWS_REGION, AWS_REGION_DEFAULT);
        properties.put(AWS_NAMESPACE, "");
        properties.put(AWS_DIMENSIONS, AWS_DIMENSIONS_DEFAULT);
        properties.put(CLOUDWATCH_ENABLED, CLOUDWATCH_ENABLED_DEFAULT);
        properties.put(CLOUDWATCH_SEND_STALE_DATA, CLOUDWATCH_SEND_STALE_DATA_DEFAULT);
        
        try {
            save();
        } catch (IOException e) {
            // The save failed, so this "false" marker exists only in memory.
            getProperties().put(MASTER_ACTIVE, "false");
            logger.log(Level.SEVERE, String.format("Could not save configuration: %s (Caused by: %s)", e.getMessage(), e.getCause()));
        } catch (NullPointerException e) {
            logger.log(Level.SEVERE, String.format("Could not save configuration: %s (Caused by: %s)", e.getMessage(), e.getCause()));
        }
    }

    @Activate
    public void activate(ComponentContext component) {
        this.component = component;
        try {
            // Creates the record when it does not exist yet. A newly created record returns null
            // from getProperties, which triggers the defaults below.
            configuration = configurationAdmin.getConfiguration(PID, null);
            properties = configuration.getProperties();
            if (properties == null || properties.isEmpty()) {
                setDefaultProperties();
            }
        } catch (IOException e) {
            // Activation still completes, and properties keeps whatever it held before.
            logger.log(Level.SEVERE,
                    String.format("Error activating configuration component: %s (Caused by: %s)", e.getMessage(), e.getCause()));
        }
    }

    @Modified
    public void modified(ComponentContext component) {
        /* Nothing to do */}

    @Deactivate
    public void deactivate(ComponentContext component) {
        /* Nothing to do */}

    @Override
    public boolean isActive() {
        // Returns true regardless of whether AWS is configured.
        return true;
    }

    /**
     * Persists the entire dictionary and then announces the change. An IOException reaches the
     * caller. A NullPointerException, raised when configuration or eventAdmin is unset, is only
     * logged, so the caller sees a normal return.
     */
    @Override
    public void save() throws IOException {
        try {
            configuration.update(properties);
            // postEvent delivers asynchronously and carries an empty property table, so listeners
            // learn only that something changed.
            eventAdmin.postEvent(new Event(EVENT_CONFIGURATION_CHANGED, (Dictionary<String, Object>) new Hashtable<String, Object>()));
        } catch (IOException e) {
            throw e;
        } catch (NullPointerException e) {
            logger.log(Level.SEVERE, String.format("Error saving config (%s, %s)", e.getMessage(), e.getCause()), e);
        }
    }

    @Override
    public String getValue(String key) {
        // For a missing key this returns the four-character text "null", not a Java null.
        return String.valueOf(properties.get(key));
    }

    /**
     * A missing key is first stored with defaultValue in memory only, not saved. For example,
     * getValue("x", "5") with x absent puts "5" and returns "5". A null defaultValue for an absent
     * key makes Hashtable throw NullPointerException.
     */
    @Override
    public String getValue(String key, String defaultValue) {
        if (properties.get(key) == null) {
            updateValue(key, defaultValue);
        }
        // A stored value whose text is "null" also yields defaultValue.
        return ("null".equals(String.valueOf(properties.get(key)))) ? defaultValue : String.valueOf(properties.get(key));
    }

    /**
     * The change stays in memory until save is called. Hashtable rejects a null key or value with
     * NullPointerException.
     */
    @Override
    public void updateValue(String key, String value) {
        properties.put(key, value);
    }
    
    /**
     * Region "eu-west-1" gives "monitoring.eu-west-1.amazonaws.com". The region is not checked, so
     * "" yields "monitoring..amazonaws.com".
     */
    public static String getEndpoint(String region) {
        return AWS_CLOUDWATCH_SERVICE_NAME + "." + region + ".amazonaws.com";
    }
    
    protected void bindConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * Clears the field only when the departing service is the one held, so an unbind for a
     * different service leaves the current binding in place.
     */
    protected void unbindConfigurationAdmin(ConfigurationAdmin admin) {
        if (configurationAdmin == admin) {
            configurationAdmin = null;
        }
    }
    
    protected void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }
    
    protected void unbindEventAdmin(EventAdmin admin) {
        if (eventAdmin == admin) {
            eventAdmin = null;
        }
    }

    
    protected void bindLogger(ICloudWatchLogger logger) {
        this.logger = logger;
    }
    
    protected void unbindLogger(ICloudWatchLogger logger) {
        if (this.logger == logger) {
            this.logger = null;
        }
    }
}
