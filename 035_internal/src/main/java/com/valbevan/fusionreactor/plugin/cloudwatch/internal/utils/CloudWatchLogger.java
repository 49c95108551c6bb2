/*
 * Forwards log messages to the OSGi LogService as an ICloudWatchLogger service that Felix SCR
 * registers and activates, converting each java.util.logging level through LogTools. SCR sets the
 * log service through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.cloudwatch.internal.utils;

import com.valbevan.fusionreactor.plugin.toolkit.osgi.log.LogTools;

import java.util.logging.Level;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Immediate activation starts the component once it resolves, and IGNORE means it never waits for
 * configuration.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(value = ICloudWatchLogger.class)
public class CloudWatchLogger implements ICloudWatchLogger
{
	/**
	 * Exactly one LogService is held, and it can be swapped at runtime without restarting the
	 * component; volatile lets log calls see the latest swap.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY, policy = ReferencePolicy.DYNAMIC)
	protected volatile LogService logService;

	public CloudWatchLogger()
	{
	}

	@Activate
	public void activate(ComponentContext componentContext)
	{

	}

	@Deactivate
	public void deactivate(ComponentContext componentContext)
	{
	}

	@Override
	public void log(Level level, String message)
	{
		// Uses whichever LogService is bound at call time.
		logService.log(LogTools.javaLevelToOsgiLevel(level), message);
	}

	@Override
	public void log(Level level, String message, Exception e)
	{
		logService.log(LogTools.javaLevelToOsgiLevel(level), message, e);
	}

	protected void bindLogService(LogService logService)
	{
		this.logService = logService;
	}

	protected void unbindLogService(LogService service)
	{
		// A dynamic replacement can be bound before the old service is unbound, so only the
		// departing instance is cleared.
		if (this.logService == service)
		{
			this.logService = null;
		}
	}
}
