/*
 * Forwards series-registration events to the internal CloudWatch service so it can act on a newly
 * saved series. Activate registers this component as an event handler for a single literal topic.
 * HandleEvent pulls the series id from the event before calling the service, and deactivate
 * removes the registration. The service reference is supplied through the bind method before
 * activation and is cleared by unbind only if it is the same instance.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.events.listeners;

import com.valbevan.fusionreactor.plugin.cloudwatch.internal.api.ICloudWatchServiceInternal;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class SeriesRegistrationListener implements EventHandler
{

    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    protected ICloudWatchServiceInternal cloudWatchService;

    private ServiceRegistration serviceRegistration;

    @Override
    public void handleEvent( Event event )
    {
        // The topic is checked again here against the same string used in activate, so an event
        // delivered under any other topic is ignored.
        if( "SERIES_REGISTERED_EVENT_TOPIC".equals( event.getTopic() ) )
        {
            // The property is cast to String; if the event has no such property, getProperty
            // returns null and that null is passed on unchanged.
            String seriesId = ( String ) event.getProperty( "SERIES_ID" );
            cloudWatchService.notifySavedSeries( seriesId );
        }
    }

    @Activate
    public void activate( ComponentContext context )
    {
        Dictionary props = new Hashtable();
        // This literal must match the one compared in handleEvent; changing one without the other
        // stops the listener from acting on events.
        props.put( EventConstants.EVENT_TOPIC, "SERIES_REGISTERED_EVENT_TOPIC" );
        serviceRegistration = context.getBundleContext().registerService( EventHandler.class, this, props );


    }

    @Deactivate
    public void deactivate( ComponentContext context )
    {
        if( serviceRegistration != null )
        {
            serviceRegistration.unregister();
        }
    }

    protected void bindCloudWatchService( ICloudWatchServiceInternal cloudWatchService )
    {
        this.cloudWatchService = cloudWatchService;
    }

    protected void unbindCloudWatchService( ICloudWatchServiceInternal internal )
    {
        if( cloudWatchService == internal )
        {
            cloudWatchService = null;
        }
    }
}
