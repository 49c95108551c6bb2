/*
 * Publishes itself in the OSGi service registry under the ILogHandlerService interface name.
 * deregister() uses the registration stored by register(), so register() must run first. Each
 * getLogHandler() call returns a new LogHandlerProxy.
 */
package com.valbevan.fusionreactor.logging.osgi;

import com.valbevan.fusionreactor.logging.osgi.impl.LogHandlerProxy;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Service that registers the LogHandler service in the OSGi environment
 */
public class LogHandlerService implements ILogHandlerService {
	private ServiceRegistration reg;
	private final BundleContext bc;
	
	public LogHandlerService(BundleContext bc) {
		this.bc = bc;
	}
	
	public void register() {		
		this.reg = bc.registerService(ILogHandlerService.class.getName(), this, null);
	}
	
	public void deregister() {
		reg.unregister();
	}
	
	public ILogHandler getLogHandler() {
		return new LogHandlerProxy();
	}

}
