package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.notifications.INotification;

import java.util.logging.Level;

/**
 * The Interface IPluginPlatform.
 * <p/>
 */
public interface IPluginPlatform {

    /**
     * Log the specified message with the Standard FusionReactor logging subsystem.
     *
     * @param level  the level
     * @param message the message
     */
    public void log(Level level, String message);

    /**
     * Log the specified message with the Standard FusionReactor logging subsystem.
     *
     * @param level  the level
     * @param message the message
     * @param t       the throwable
     */
    public void log(Level level, String message, Throwable t);

    /**
     * Is the specified level loggable.
     *
     * @param level the level
     * @return true, if the specified level is loggable
     */
    public boolean isLoggable(Level level);

    /**
     * Set the logging level.
     *
     * @param level the new log level
     */
    public void setLogLevel(Level level);

    /**
     * Returns a mutex/lock object that can be used by plugins to ensure
     * they apply changes to the logging subsystem in an atomic manner.
     *
     * @return mutex object to lock writer
     */
    public Object getLogSystemMutex();

    /**
     * Change the logging state causing a replacement of a new logwriter to be put in place.
     * This will cause FR to stop and restart the logging subsystem.
     * <p>
     * Notice: If a new logwriter is registered that fails to start the system will revert to the
     * default/failover logwriter.
     * </p>
     * <p>
     * The calling code should call getLogSystemMutex() and lock the returned object prior to making any
     * changes and then call this method. The lock should be maintained until all required changes have
     * been made.
     * </p>
     */
    public void restartLogging();

    /**
     * Returns the current FusionReactor log file name or null if this is the standard logwriter in place.
     *
     * @return log file name or null
     */
    public String getLogFileName();

    /** Imported from FusionReactor system */
    public short getLogEngineType() throws SystemUnavailableException;

    /** Imported from FusionReactor system */
    public void registerNotification(INotification notification) throws SystemUnavailableException;

    /** Imported from FusionReactor system */
    public void deregisterNotification(INotification notification) throws SystemUnavailableException;

    /** Imported from FusionReactor system */
    public boolean systemAvailable();

    /** Deregister all notifications for plugin */
    public void clearNotifications();

    /** Return the UX web application path */
    String getUxWebPath();

    /**
     * URL for the plugin's configuration page in the UX.
     */
    String getUxConfigUrl();

    boolean isAdministrativeManagerInstance();
}
