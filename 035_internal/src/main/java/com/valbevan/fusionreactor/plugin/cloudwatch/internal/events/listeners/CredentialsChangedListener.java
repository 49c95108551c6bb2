/*
 * Reacts to configuration-changed events by asking the bound internal CloudWatch service to reload
 * its configuration. The declarative-services runtime injects the service through the bind method
 * and then calls activate, which registers this same object as an event handler for one topic.
 * Deactivate withdraws that registration, and events arriving in between reach handleEvent, which
 * forwards to the service.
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

@Component(
		immediate = true,
		policy = ConfigurationPolicy.IGNORE
		)
public class CredentialsChangedListener implements EventHandler
{

	@Reference(
			cardinality = ReferenceCardinality.MANDATORY_UNARY
			)
	protected ICloudWatchServiceInternal cloudWatchService;

	private ServiceRegistration serviceRegistration;

	@Override
	public void handleEvent( Event event )
	{
		// The event's properties are not read, so any event delivered on the registered topic
		// triggers a full configuration update.
		cloudWatchService.updateConfiguration();

	}

	@Activate
	public void activate( ComponentContext context )
	{
		String topic = "event/configuration/changed";
		Dictionary props = new Hashtable();
		props.put( EventConstants.EVENT_TOPIC, topic );
		// The handler is registered by hand rather than declared, so the returned handle is kept
		// for deactivate to undo.
		serviceRegistration = context.getBundleContext().registerService( EventHandler.class, this, props );
	}

	@Deactivate
	public void deactivate( ComponentContext context )
	{
		// Guards against deactivation when activate did not complete a registration.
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
		// Clears the field only when the service being removed is the one held, so unbinding a
		// different instance leaves the current one in place.
		if( cloudWatchService == internal )
		{
			cloudWatchService = null;
		}
	}
}
