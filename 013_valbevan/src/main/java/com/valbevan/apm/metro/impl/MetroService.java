package com.valbevan.apm.metro.impl;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.apm.metro.api.Metro;
import com.valbevan.apm.metro.api.osgi.IMetroService;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Service;

/**
 * Publishes the metric store as the {@link IMetroService} OSGi service.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service
public class MetroService implements IMetroService {

    public IMetro service() {
        return Metro.instance();
    }
}
