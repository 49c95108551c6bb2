package com.valbevan.fusionreactor.logging.osgi;

/**
 * Service for the OSGi version of the LogHandler
 */
public interface ILogHandlerService {

	/**
	 * Returns a fresh proxy on each call, and the proxies hold no state of their own.
	 */
	public ILogHandler getLogHandler();
	
}
