/*
 * Declares what a plugin host offers plugins: logging with level checks and changes, a log mutex
 * object, log restart and file details, notification registration and removal, and UI paths.
 * Several of these calls declare SystemUnavailableException, and a separate boolean call is
 * provided alongside them.
 */
package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.notifications.INotification;

import java.util.logging.Level;

public interface IPluginPlatform {

	void log(Level LEVEL, String message);

	void log(Level LEVEL, String message, Throwable t);

	boolean isLoggable(Level LEVEL);

	void setLogLevel(Level LEVEL);

	Object getLogSystemMutex();

	void restartLogging();
	
	String getLogFileName();
	
	short getLogEngineType() throws SystemUnavailableException;
	
	void registerNotification(INotification notification) throws SystemUnavailableException;
	
	void deregisterNotification(INotification notification) throws SystemUnavailableException;

	boolean systemAvailable();

	void clearNotifications();
	
	String getUxWebPath();
	
	String getUxConfigUrl();
	
	boolean isAdministrativeManagerInstance();
	
}
