package com.valbevan.fusionreactor.gcs.client.impl.plugin;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.gcs.signal.api.ISignalConstants;
import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.cfg.BooleanConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.StringConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationElement;
import com.valbevan.fusionreactor.plugin.cfg.UxPluginConfigurationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * The plugin of the Cloud client bundle: its settings page (Cloud connection on or off, and the
 * Cloud endpoint). Saving stores the settings in the instance configuration and posts a
 * reconfigure event ({@link ISignalConstants#BUS_RECONFIGURE_NOW}) with the new values and the
 * next serial number, so the signal component and the configuration driven components restart.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = {IPlugin.class, IPluginService.class})
public class PluginConfigurationManager implements IPlugin, IPluginService {

    public static final String CONFIG_ENABLED = "fr.gcs.client.enabled";
    public static final String CONFIG_ENDPOINT = "fr.gcs.client.endpoint";

    /**
     * The serial number of the next reconfigure event; receivers ignore an event whose number is
     * not above the last one they saw.
     */
    public static long SERIAL_NUMBER = 0;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    @Override
    public IPlugin getPlugin() {
        return this;
    }

    @Override
    public void init(IPluginPlatform platform) {
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public List getUxPluginConfigurationElements() {
        List<UxPluginConfigurationElement> elements = new ArrayList<UxPluginConfigurationElement>();
        elements.add(new BooleanConfigurationElement("Cloud Connection", CONFIG_ENABLED,
                "Connects this instance to FusionReactor Cloud, sending its metrics and answering Cloud requests.",
                configuration.getBooleanValue(CONFIG_ENABLED, false), "Enabled", "Disabled"));
        String endpoint = configuration.getStringValue(CONFIG_ENDPOINT);
        elements.add(new StringConfigurationElement("Cloud Endpoint", CONFIG_ENDPOINT,
                "The address of the Cloud control channel (ws:// or wss://).", endpoint == null ? "" : endpoint));
        return elements;
    }

    /**
     * Stores the submitted settings (a setting not submitted keeps its value) and posts the
     * reconfigure event.
     *
     * @return the errors, empty when the settings were accepted
     */
    @Override
    public List configure(Map props) {
        List<UxPluginConfigurationResponse> responses = new ArrayList<UxPluginConfigurationResponse>();

        Object enabledValue = props.get(CONFIG_ENABLED);
        boolean enabled = enabledValue == null ? configuration.getBooleanValue(CONFIG_ENABLED, false)
                                               : Boolean.parseBoolean(String.valueOf(enabledValue));
        Object endpointValue = props.get(CONFIG_ENDPOINT);
        String endpoint = endpointValue == null || String.valueOf(endpointValue).trim().isEmpty()
                          ? configuration.getStringValue(CONFIG_ENDPOINT) : String.valueOf(endpointValue).trim();

        Map<String, String> changes = new LinkedHashMap<String, String>();
        changes.put(CONFIG_ENABLED, String.valueOf(enabled));
        if (endpoint != null) {
            changes.put(CONFIG_ENDPOINT, endpoint);
        }
        try {
            configuration.applyChanges(changes);
        } catch (ConfigurationInvalidException e) {
            responses.add(new UxPluginConfigurationResponse("Cloud Connection", "The settings could not be stored: " + e.getMessage()));
            return responses;
        }

        Map<String, Object> eventProperties = new HashMap<String, Object>();
        eventProperties.put(CONFIG_ENABLED, enabled);
        if (endpoint != null) {
            eventProperties.put(CONFIG_ENDPOINT, endpoint);
        }
        eventProperties.put("SerialNumber", nextSerialNumber());
        eventAdmin.postEvent(new Event(ISignalConstants.BUS_RECONFIGURE_NOW, eventProperties));
        return responses;
    }

    private static synchronized long nextSerialNumber() {
        return SERIAL_NUMBER++;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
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
}
