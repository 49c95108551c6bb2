/*
 * Feeds the library from each tracked INativeLibService into NativeMetric on add and modify. On
 * removal it clears the library to null, sending NativeMetric back to its default. A failure from
 * getNativeLibrary is printed and leaves the previous library in place.
 */
package com.valbevan.fusionreactor.nativelib;

import com.valbevan.fusionreactor.service.nativelib.INativeLibService;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class NativeLibraryServiceTracker extends ServiceTracker {

	public NativeLibraryServiceTracker(BundleContext context) {
		super(context, INativeLibService.class.getName(), null);
	}

	public Object addingService(ServiceReference reference) {
		INativeLibService service = (INativeLibService) context.getService(reference);
		try {
			NativeMetric.setNativeLibrary(service.getNativeLibrary());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The service is returned even when setup failed, so it stays tracked and later modify and
		// remove events still arrive.
		return service;
	  }
	
	public void modifiedService(ServiceReference sr, Object o) {
		try {
			INativeLibService service = (INativeLibService) context.getService(sr);
			NativeMetric.setNativeLibrary(service.getNativeLibrary());
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void removedService(ServiceReference reference, Object service) {
		NativeMetric.setNativeLibrary(null);
	}

}
