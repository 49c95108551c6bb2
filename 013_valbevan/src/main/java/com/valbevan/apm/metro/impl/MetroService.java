package com.valbevan.apm.metro.impl;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.osgi.IMetroService;

import java.util.Collections;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Publishes the metric store as the {@link IMetroService} OSGi service. While active it posts the
 * OSGi event {@value #SERIES_REGISTERED_EVENT_TOPIC}, with the series id as property
 * {@value #SERIES_ID}, for each series that registers with the store (when an Event Admin is there).
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class MetroService implements IMetroService {

    /**
     * The topic of the event posted when a series registers.
     */
    public static final String SERIES_REGISTERED_EVENT_TOPIC = "SERIES_REGISTERED_EVENT_TOPIC";

    /**
     * The event property holding the id of the series.
     */
    public static final String SERIES_ID = "SERIES_ID";

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile EventAdmin eventAdmin;

    private final Metro.RegistrationListener listener = new Metro.RegistrationListener() {
        public void registered(String id) {
            EventAdmin admin = eventAdmin;
            if (admin != null) {
                admin.postEvent(new Event(SERIES_REGISTERED_EVENT_TOPIC, Collections.singletonMap(SERIES_ID, id)));
            }
        }
    };

    @Activate
    protected void activate() {
        Metro.instance().setRegistrationListener(listener);
    }

    @Deactivate
    protected void deactivate() {
        Metro.instance().setRegistrationListener(null);
    }

    public IMetro service() {
        return Metro.instance();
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
