package com.valbevan.fusionreactor.config.osgi;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.ConfigurationHandler;
import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.events.ProxyEvent;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.osgi.configuration.ConfigurationHook;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The {@link IConfiguration} service of the core. It works on the running configuration,
 * {@link FusionReactor#configuration}, whichever object that is at the time of the call.
 * <p>
 * A change is checked on a copy first ({@link Configuration#assertValidity()}), so an invalid
 * change is refused whole and leaves the running configuration as it was. An accepted change is
 * written to the configuration file and announced through the Event Admin: an event on topic
 * {@link #ANY_CHANGE_TOPIC} whose properties are the changed keys with their new values (the
 * value "__DELETE__" for a removed key), and a {@link ProxyEvent} with the changed proxy keys
 * alone when any of those changed.
 * <p>
 * The core registers the service with {@link #register(BundleContext)} once the configuration is
 * loaded, and removes it with {@link #unregister()} when it stops. It is registered under
 * {@link com.valbevan.fusionreactor.osgi.configuration.IConfiguration} as well, the same lookups as the
 * plugins name them (a getter "...OrDefault" is the getter with a default here), and handed to
 * {@link ConfigurationHook} for the agent's own code while registered.
 */
public class ConfigurationService implements IConfiguration, com.valbevan.fusionreactor.osgi.configuration.IConfiguration {

    /**
     * The topic of the event posted after every accepted change.
     */
    public static final String ANY_CHANGE_TOPIC = "anyConfigurationChangeEvent";

    /**
     * The value that marks a removed key in the change events.
     */
    public static final String DELETED = "__DELETE__";

    private static ServiceRegistration registration;

    private final BundleContext context;

    private ConfigurationService(BundleContext context) {
        this.context = context;
    }

    /**
     * Registers the service (once; a second call does nothing).
     *
     * @param context the core's bundle context
     */
    public static synchronized void register(BundleContext context) {
        if (registration == null && context != null) {
            ConfigurationService service = new ConfigurationService(context);
            registration = context.registerService(new String[] { IConfiguration.class.getName(),
                    com.valbevan.fusionreactor.osgi.configuration.IConfiguration.class.getName() }, service, null);
            ConfigurationHook.setConfiguration(service);
        }
    }

    /**
     * Removes the service, if registered.
     */
    public static synchronized void unregister() {
        if (registration != null) {
            ConfigurationHook.setConfiguration(null);
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already gone with its bundle
            }
            registration = null;
        }
    }

    private static Configuration current() {
        return FusionReactor.configuration;
    }

    public String getStringValue(String name) {
        return current().getStringValue(name);
    }

    public String getStringValue(String name, String defaultValue) {
        return current().getStringValue(name, defaultValue);
    }

    public int getIntValue(String name) throws NumberFormatException, NullPointerException {
        return current().getIntValue(name);
    }

    public int getIntValue(String name, int defaultValue) {
        return current().getIntValue(name, defaultValue);
    }

    public long getLongValue(String name) throws NumberFormatException, NullPointerException {
        return current().getLongValue(name);
    }

    public long getLongValue(String name, long defaultValue) {
        return current().getLongValue(name, defaultValue);
    }

    public float getFloatValue(String name, float defaultValue) {
        return current().getFloatValue(name, defaultValue);
    }

    public boolean getBooleanValue(String name) {
        return current().getBooleanValue(name);
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        return current().getBooleanValue(name, defaultValue);
    }

    public String getEncodedValue(String name) {
        return current().getEncodedValue(name);
    }

    public boolean getBooleanValueOrDefault(String key, boolean def) {
        return getBooleanValue(key, def);
    }

    public String getStringValueOrDefault(String key, String def) {
        return getStringValue(key, def);
    }

    public long getLongValueOrDefault(String key, long def) {
        return getLongValue(key, def);
    }

    public int getIntValueOrDefault(String key, int def) {
        return getIntValue(key, def);
    }

    public float getFloatValueOrDefault(String key, float def) {
        return getFloatValue(key, def);
    }

    public Properties getAsProperties() {
        return current().getAsProperties();
    }

    public Iterator getKeyIterator() {
        return current().getKeyIterator();
    }

    public int getVersion() {
        return current().getVersion();
    }

    public File getFile() {
        return current().getFile();
    }

    public Object clone() {
        return current().clone();
    }

    public void setValue(String key, String value) throws ConfigurationInvalidException {
        Configuration running = current();
        synchronized (running) {
            Configuration copy = (Configuration) running.clone();
            copy.setValue(key, value);
            copy.assertValidity();
            Properties before = snapshot(running);
            running.setValue(key, value);
            committed(running, before);
        }
    }

    public void removeKey(String key) {
        Configuration running = current();
        synchronized (running) {
            Properties before = snapshot(running);
            running.removeKey(key);
            committed(running, before);
        }
    }

    public void applyChanges(Map changes) throws ConfigurationInvalidException {
        Configuration running = current();
        synchronized (running) {
            Configuration copy = (Configuration) running.clone();
            copy.applyChanges(changes);
            copy.assertValidity();
            Properties before = snapshot(running);
            running.applyChanges(changes);
            committed(running, before);
        }
    }

    private static Properties snapshot(Configuration configuration) {
        Properties copy = new Properties();
        Properties source = configuration.getAsProperties();
        synchronized (source) {
            copy.putAll(source);
        }
        return copy;
    }

    /**
     * Saves the configuration and announces what changed since the snapshot.
     */
    private void committed(Configuration running, Properties before) {
        Map<String, Object> changed = new LinkedHashMap<String, Object>();
        Properties after = snapshot(running);
        Set<String> keys = new HashSet<String>(before.stringPropertyNames());
        keys.addAll(after.stringPropertyNames());
        for (String key : keys) {
            String oldValue = before.getProperty(key);
            String newValue = after.getProperty(key);
            if (newValue == null) {
                changed.put(key, DELETED);
            } else if (!newValue.equals(oldValue)) {
                changed.put(key, newValue);
            }
        }
        if (changed.isEmpty()) {
            return;
        }

        if (running.getFile() != null) {
            try {
                ConfigurationHandler.save(running, running.getFile());
            } catch (IOException e) {
                FusionReactor.log("The configuration could not be saved to " + running.getFile(), e);
            }
        }

        Map<String, Object> proxyChanges = new LinkedHashMap<String, Object>();
        for (String key : ProxyEvent.keys) {
            if (changed.containsKey(key)) {
                proxyChanges.put(key, changed.get(key));
            }
        }
        post(new Event(ANY_CHANGE_TOPIC, Collections.unmodifiableMap(changed)));
        if (!proxyChanges.isEmpty()) {
            post(new ProxyEvent(proxyChanges));
        }
    }

    private void post(Event event) {
        try {
            ServiceReference ref = context.getServiceReference(EventAdmin.class.getName());
            if (ref == null) {
                return;
            }
            try {
                EventAdmin eventAdmin = (EventAdmin) context.getService(ref);
                if (eventAdmin != null) {
                    eventAdmin.postEvent(event);
                }
            } finally {
                context.ungetService(ref);
            }
        } catch (IllegalStateException e) {
            // the core is stopping
        }
    }
}
