package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;

import java.util.TimerTask;

/**
 * The {@link PluginManager}'s record of one registered plugin.
 */
public class PluginContainer implements IPluginContainer {

    private IBundleWrapper bundle;
    private IPlugin plugin;
    private ClassLoader classloader;
    private String sourceFile;
    private IPluginPlatform platform;
    private volatile Throwable failure;
    private volatile TimerTask pollTimerTask;
    private volatile long pollSerial = 0L;
    private volatile long lastPoll = 0L;
    private volatile boolean started = false;

    public PluginContainer(IPlugin plugin, ClassLoader classloader, String sourceFile, IBundleWrapper bundle) {
        this.plugin = plugin;
        this.classloader = classloader;
        this.sourceFile = sourceFile;
        this.bundle = bundle;
    }

    public IBundleWrapper getBundle() {
        return bundle;
    }

    public void setBundle(IBundleWrapper bundle) {
        this.bundle = bundle;
    }

    public IPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(IPlugin plugin) {
        this.plugin = plugin;
    }

    public ClassLoader getClassloader() {
        return classloader;
    }

    public void setClassloader(ClassLoader classloader) {
        this.classloader = classloader;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public void setFailure(Throwable failure) {
        this.failure = failure;
    }

    public Throwable getFailure() {
        return failure;
    }

    public boolean hasFailed() {
        return failure != null;
    }

    public IPluginPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(IPluginPlatform platform) {
        this.platform = platform;
    }

    public long getPollSerial() {
        return pollSerial;
    }

    /**
     * @return when the plugin was last polled, in ms since the epoch; 0 if never
     */
    public long getLastPoll() {
        return lastPoll;
    }

    public TimerTask getPollTimerTask() {
        return pollTimerTask;
    }

    public void setPollTimerTask(TimerTask pollTimerTask) {
        this.pollTimerTask = pollTimerTask;
    }

    public void zeroPollSerial() {
        pollSerial = 0L;
    }

    /**
     * Records the current time as the last poll.
     */
    public void setLastPoll() {
        lastPoll = System.currentTimeMillis();
    }

    public synchronized void incrementPollSerial() {
        pollSerial++;
    }

    /**
     * @return true between a successful start and the stop.
     */
    boolean isStarted() {
        return started;
    }

    void setStarted(boolean started) {
        this.started = started;
    }

    public String toString() {
        return "PluginContainer [" + (bundle == null ? String.valueOf(plugin) : bundle.getSymbolicName()) + "]";
    }
}
