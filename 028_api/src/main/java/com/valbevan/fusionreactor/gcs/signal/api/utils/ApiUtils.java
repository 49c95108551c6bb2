/*
 * Resolves a string setting by checking a system property, then a configuration object, then a
 * default, and releases an OSGi log service reference.
 */
package com.valbevan.fusionreactor.gcs.signal.api.utils;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class ApiUtils
{
	private BundleContext context;
	private ServiceReference logServiceReference;
	private String prefix;

	/**
	 * Looks up a value from the system property, then the configuration, falling back to the default.
	 */
	public static String getConfigItem( IConfiguration config, String configKey, String sysopt, String def )
	{
		String discoveredValue = null;
		// A null sysopt skips the system-property lookup entirely.
		if( sysopt != null )
		{
			discoveredValue = System.getProperty( sysopt );
			if( discoveredValue != null )
			{
				return discoveredValue;
			}
		}
		if( config != null )
		{
			discoveredValue = config.getStringValue( configKey );
		}
		// Reached when no system property was found; def is used if config is null or gave no
		// value for the key.
		if( discoveredValue == null )
		{
			discoveredValue = def;
		}
		return discoveredValue;
	}

	public void freeLog(){
		context.ungetService(logServiceReference);
	}
}
