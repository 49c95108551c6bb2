/*
 * Finds OSGi services by class name and caches each found service in a static map. Lookup is
 * retried on every call until a service is found; a null context just returns whatever is cached.
 */
package com.valbevan.fusionreactor.fim.legacy.support;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public abstract class OsgiServiceFinder
{
	private static Map<Class, Object> cache= new HashMap<Class, Object>();

	@SuppressWarnings( "unchecked" )
	public static <T> T find(Class classToFind, BundleContext context)
	{
		if (cache.get(classToFind) == null && context != null)
		{
			ServiceReference sr= context.getServiceReference(classToFind.getName());
			if (sr != null)
			{
				cache.put(classToFind, context.getService(sr));
			}
		}
		return (T) cache.get(classToFind);
	}

}
