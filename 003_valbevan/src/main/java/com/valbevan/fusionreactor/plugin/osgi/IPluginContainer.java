package com.valbevan.fusionreactor.plugin.osgi;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;

import java.util.TimerTask;

/**
 * This interface represents a container for a {@link com.valbevan.fusionreactor.plugin.IPlugin}. It holds
 * the plugin instance, the instance of
 * {@link com.valbevan.fusionreactor.plugin.IPluginPlatform}, and the plugin class loader.
 */
public interface IPluginContainer {

    /**
     * Get the bundle that we obtained this plugin from
     */
    IBundleWrapper getBundle();

    /**
     * Set the bundle that this plugin came from
     */
    void setBundle(IBundleWrapper bundle);

    /**
     * Return an instance of {@link IPlugin}
     */
    IPlugin getPlugin();

    /**
     * Set the instance of {@link IPlugin}
     */
    void setPlugin(IPlugin plugin);

    /**
     * Get the class loader this is using.
     */
    ClassLoader getClassloader();

    /**
     * Set the class loader
     */
    void setClassloader(ClassLoader classLoader);

    /**
     * Get the source file that the plugin came from
     */
    String getSourceFile();

    /**
     * Set the source file that the plugin came from.
     */
    void setSourceFile(String sourceFile);

    /**
     * Get any failure thrown by the plugin
     */
    Throwable getFailure();

    /**
     * Set a failure for this plugin.
     *
     * @param failure the failure recorded
     */
    void setFailure(Throwable failure);

    /**
     * Check if any failure has happened
     */
    boolean hasFailed();

    /**
     * Return the platform instance for this plugin class.
     */
    IPluginPlatform getPlatform();

    /**
     * Set the instance of the platform
     */
    void setPlatform(IPluginPlatform platform);

    /**
     * Return the poll serial
     */
    long getPollSerial();

    /**
     * Get the value saying when we ran last
     */
    long getLastPoll();

    /**
     * Get the timer task in place for this plugin
     *
     * @see TimerTask
     */
    TimerTask getPollTimerTask();

    /**
     * Set a TimerTask for this plugin
     *
     * @param task the task
     *
     * @see TimerTask
     */
    void setPollTimerTask(TimerTask task);

    /**
     * Set the poll serial back to zero
     */
    void zeroPollSerial();

    /**
     * Record the time of the last poll
     */
    void setLastPoll();

    /**
     * Increment the poll serial
     */
    void incrementPollSerial();
}
