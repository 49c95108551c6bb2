/*
 * OSGi declarative-services component that creates a HeartbeatPlugin when activated and publishes
 * it through an IPluginService registration whose getPlugin returns that instance. Deactivation
 * destroys the plugin, withdraws the registration and clears the field. The LogService reference
 * is injected through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.heartbeat;

import com.valbevan.fusionreactor.osgi.pluginservice.IPluginService;
import com.valbevan.fusionreactor.plugin.IPlugin;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Immediate activation makes SCR activate the component once its mandatory reference is satisfied,
 * without waiting for a consumer.
 */
@Component( immediate = true )
public class FusionReactorPluginComponent
{
    private IPluginService pluginService = null;
    private ServiceRegistration pluginServiceRegistration = null;
    
    /**
     * Activation waits until exactly one LogService is available.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private LogService logService = null;
    
    private HeartbeatPlugin plugin;

    private ComponentContext componentContext = null;
    private final String servicePid = "com/valbevan/fusionreactor/plugin/heartbeat/HeartbeatPlugin";;
    
    protected void activate( ComponentContext componentContext ) throws Throwable
    {
        try
        {
        	plugin = new HeartbeatPlugin();
            this.pluginServiceRegistration = componentContext.getBundleContext().registerService( IPluginService.class.getName(), new ServiceImpl(), null );
        }
        catch( Throwable t )
        {
            // On failure, any registration already made is withdrawn, and the throwable is
            // rethrown so SCR treats activation as failed.
            if( null != this.pluginServiceRegistration )
            {
                this.pluginServiceRegistration.unregister();
            }
            throw t;
        }
    }
    
    protected void deactivate( ComponentContext componentContext ) throws Exception
    {
    	// The plugin is destroyed before the service is withdrawn, so getPlugin can still return
    	// the destroyed instance until unregistering completes.
    	plugin.destroy();
    	
        if( null != this.pluginServiceRegistration )
        {
            this.pluginServiceRegistration.unregister();
        }

        plugin = null;
    }

    protected void bindLogService( LogService logService )
    {
        this.logService = logService;
    }

    protected void unbindLogService( LogService service )
    {
        // An unbind for a service other than the one currently held leaves the field alone, so a
        // newer binding is not lost.
        if( this.logService == service )
        {
            this.logService = null;
        }
    }

	private class ServiceImpl implements IPluginService 
	{
		@Override
		public IPlugin getPlugin() 
		{
			// The outer field is read on every call, so callers see null after deactivation.
			return plugin;
		}
	}
}
