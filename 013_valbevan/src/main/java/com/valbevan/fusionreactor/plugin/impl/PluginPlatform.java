/*
 * Gives one plugin container its own view of the shared logging service and notification manager,
 * plus cached links into the web UI. Each log call goes through a log name built once from the
 * bundle's symbolic name with a "plugin-" prefix. Sources of notifications registered here are
 * remembered so clearNotifications can remove them all in one call. The three notification methods
 * synchronize on the instance to keep that list consistent.
 */
package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.helpers.NotificationHelper;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.SystemUnavailableException;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class PluginPlatform implements IPluginPlatform {

	private IFusionLoggerService fls;

	/**
	 * pc must be set before logName is used, since logName reads the bundle from it. The start
	 * message is logged before the level is set to INFO, so whether it shows depends on the level
	 * the logger already had.
	 */
	public PluginPlatform( IPluginContainer pc, IFusionLoggerService fls ) {
		this.pc = pc;
		final String init = "Logging started for " + pc.getPlugin().toString();
		this.fls = fls;
		this.fls.log( logName( this.pc ), Level.INFO, init, null );
		this.fls.setLevel( logName( this.pc ), Level.INFO );
	}

	public boolean isLoggable( Level level ) {
		return fls.isLoggable( logName( pc ), level );
	}

	public void log( Level level, String s ) {
		fls.log( logName( pc ), level, s, null );
	}

	public void log( Level level, String str, Throwable t ) {
		fls.log( logName( pc ), level, str, t );
	}

	public void setLogLevel( Level level ) {
		fls.setLevel( logName( pc ), level );
	}

	public String getLogFileName() {
		return logName( pc );
	}

	public Object getLogSystemMutex() {
		return fls.getSystemMutex();
	}

	public void restartLogging() {
		fls.initLogging( true );
	}

	/**
	 * Returns 0 when the logger service is not using new loggers and 1 when it is. Throws
	 * SystemUnavailableException while the API is not initialized, unless inhibitSUE is set.
	 */
	public short getLogEngineType() throws SystemUnavailableException {
		assertSystemAvailability();
		return ( !fls.useNewLoggers() ? (short) 0 : (short) 1 );
	}

	/**
	 * Throws SystemUnavailableException rather than failing on a null manager. The notice's source
	 * stays in sources, so clearNotifications still clears for it.
	 */
	public synchronized void deregisterNotification( INotification notice ) throws SystemUnavailableException {

		if( NotificationHelper.getNotificationManager() == null ) {
			throw new SystemUnavailableException( "Notification Manager is not ready." );
		}

		NotificationHelper.getNotificationManager().deregisterNotification( notice );
	}

	/**
	 * Distinct sources registered through this instance, in first-registration order. Duplicates
	 * are skipped by an equals-based contains check.
	 */
	private List<INotificationSource> sources = new ArrayList<INotificationSource>();

	public synchronized void registerNotification( INotification notice ) throws SystemUnavailableException {
		if( NotificationHelper.getNotificationManager() == null ) {
			throw new SystemUnavailableException( "Notification Manager is not ready." );
		}

		if( !sources.contains( notice.getSource() ) ) {
			sources.add( notice.getSource() );
		}

		NotificationHelper.getNotificationManager().registerNotification( notice );
	}

	/**
	 * Clears every remembered source, then empties the list, so a second call does nothing until
	 * new registrations arrive.
	 */
	public synchronized void clearNotifications() {
		for( INotificationSource source : sources ) {
			NotificationHelper.getNotificationManager().clearFor( source );
		}
		sources.clear();

	}

	public boolean systemAvailable() {
		return FRAPI.getInstance().isInitialized();
	}

	private String cachedUxWebPath = null;

	/**
	 * Built on first call and reused afterwards. For bundle "com.example.x" it is
	 * "?p=pluginredir&bundle=com.example.x&loc=", with loc left empty for callers to append a
	 * location.
	 */
	public String getUxWebPath() {
		if( cachedUxWebPath == null ) {
			cachedUxWebPath = "?p=pluginredir&bundle=" + pc.getBundle().getSymbolicName() + "&loc=";
		}
		return cachedUxWebPath;
	}

	private String cachedUxConfigUrl = null;

	/**
	 * Returns null for non-configurable plugins without touching the cache. The check runs on
	 * every call, so a cached link is withheld again if the plugin stops being configurable.
	 */
	public String getUxConfigUrl() {
		if( !pc.getPlugin().isConfigurable() ) {
			return null;
		}

		if( cachedUxConfigUrl == null ) {
			cachedUxConfigUrl = Link.reactorCommand( "pluginConfig", "&id=" + pc.getBundle().getSymbolicName() );
		}

		return cachedUxConfigUrl;
	}

	private String logName = null;
	private IPluginContainer pc;

	/**
	 * Only the first call uses its argument; later calls return the stored name. Symbolic name
	 * "a.b" gives "plugin-a.b".
	 */
	private String logName( IPluginContainer pc ) {
		if( logName == null ) {
			logName = PluginPlatform.generateLogName( pc.getBundle().getSymbolicName() );
		}
		return logName;
	}

	/**
	 * Static and package-visible. When true, assertSystemAvailability does not throw even before
	 * the API is initialized.
	 */
	static boolean inhibitSUE = false;

	public static final String generateLogName( String symbolicName ) {
		return "plugin-" + symbolicName;
	}

	private void assertSystemAvailability() throws SystemUnavailableException {
		if( !FRAPI.getInstance().isInitialized() && !inhibitSUE ) {
			throw new SystemUnavailableException();
		}
	}

	public boolean isAdministrativeManagerInstance() {
		return ( FusionReactor.isEnterpriseMonitor() );
	}
}
