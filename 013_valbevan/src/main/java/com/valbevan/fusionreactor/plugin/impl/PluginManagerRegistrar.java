package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Publishes the JVM's {@link PluginManager} as the {@link IPluginManager} OSGi service while the
 * core runs, and hands it the logger service for the plugin platforms.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class PluginManagerRegistrar {

    @Reference(cardinality = ReferenceCardinality.OPTIONAL_UNARY, policy = ReferencePolicy.DYNAMIC)
    private volatile IFusionLoggerService loggerService;

    private ServiceRegistration registration;

    @Activate
    protected void activate(ComponentContext context) {
        registration = context.getBundleContext().registerService(IPluginManager.class.getName(),
                PluginManager.instance(), null);
    }

    @Deactivate
    protected void deactivate(ComponentContext context) {
        if (registration != null) {
            try {
                registration.unregister();
            } catch (IllegalStateException e) {
                // already unregistered
            }
            registration = null;
        }
    }

    protected void bindLoggerService(IFusionLoggerService loggerService) {
        this.loggerService = loggerService;
        PluginManager.instance().setLoggerService(loggerService);
    }

    protected void unbindLoggerService(IFusionLoggerService loggerService) {
        if (this.loggerService == loggerService) {
            this.loggerService = null;
            PluginManager.instance().setLoggerService(null);
        }
    }
}
