package com.valbevan.fusionreactor.event.osgi.handlers;

import com.valbevan.fusionreactor.config.Configuration;
import com.valbevan.fusionreactor.config.osgi.ConfigurationService;
import com.valbevan.fusionreactor.core.FusionReactor;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Answers the event {@value #GET_CONFIGURATION_TOPIC} with the core configuration.
 *
 * <p>
 * The agent side (for example the servlet filter's j2ee.config.Configuration) posts that event with the topic it
 * listens on in the property {@value #REQUIRED_TOPIC}; the answer is an event on that topic whose properties are
 * every key of the running configuration ({@link FusionReactor#configuration}) with its value, "active" among them.
 * While the core has not read its configuration no answer is given, and the asker asks again.
 * </p>
 *
 * <p>
 * Later changes reach the askers too: each change event of the configuration service
 * ({@link ConfigurationService#ANY_CHANGE_TOPIC}, the changed keys, "__DELETE__" for a removed one) is passed on to
 * every topic an answer was sent to.
 * </p>
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(EventHandler.class)
@Property(name = EventConstants.EVENT_TOPIC,
          value = {GetConfigurationEventHandler.GET_CONFIGURATION_TOPIC, ConfigurationService.ANY_CHANGE_TOPIC})
public class GetConfigurationEventHandler implements EventHandler {

    /**
     * The topic of the request for the configuration.
     */
    public static final String GET_CONFIGURATION_TOPIC = "FusionReactorGetConfigurationEvent";

    /**
     * The property of the request that holds the topic to answer on.
     */
    public static final String REQUIRED_TOPIC = "requiredTopic";

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile EventAdmin eventAdmin;

    /**
     * The topics an answer was sent to.
     */
    private final Set<String> answeredTopics = new CopyOnWriteArraySet<String>();

    public void handleEvent(Event event) {
        if (GET_CONFIGURATION_TOPIC.equals(event.getTopic())) {
            Object topic = event.getProperty(REQUIRED_TOPIC);
            Configuration configuration = FusionReactor.configuration;
            if (!(topic instanceof String) || configuration == null) {
                return;
            }
            if (post((String) topic, snapshot(configuration))) {
                answeredTopics.add((String) topic);
            }
        } else if (ConfigurationService.ANY_CHANGE_TOPIC.equals(event.getTopic())) {
            Map<String, Object> changes = new HashMap<String, Object>();
            for (String name : event.getPropertyNames()) {
                if (!EventConstants.EVENT_TOPIC.equals(name)) {
                    changes.put(name, event.getProperty(name));
                }
            }
            if (changes.isEmpty()) {
                return;
            }
            for (String topic : answeredTopics) {
                post(topic, changes);
            }
        }
    }

    /**
     * @return every key of the configuration with its value
     */
    private static Map<String, Object> snapshot(Configuration configuration) {
        Map<String, Object> values = new HashMap<String, Object>();
        Properties properties = configuration.getAsProperties();
        synchronized (properties) {
            for (String key : properties.stringPropertyNames()) {
                values.put(key, properties.getProperty(key));
            }
        }
        return values;
    }

    /**
     * @return true if the event was posted
     */
    private boolean post(String topic, Map<String, Object> properties) {
        EventAdmin admin = eventAdmin;
        if (admin == null) {
            return false;
        }
        try {
            admin.postEvent(new Event(topic, properties));
            return true;
        } catch (IllegalArgumentException e) {
            // not a valid topic
            return false;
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
