package com.valbevan.fusionreactor.plugin.impl;

import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.plugin.IPlugin;
import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.caps.ISchedulable;
import com.valbevan.fusionreactor.plugin.osgi.IBundleWrapper;
import com.valbevan.fusionreactor.plugin.osgi.IPluginContainer;
import com.valbevan.fusionreactor.plugin.osgi.IPluginManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of the plugins of this instance, one per JVM ({@link #instance()}); also published
 * as the {@link IPluginManager} OSGi service (see {@link PluginManagerRegistrar}).
 * <p>
 * A plugin is registered with its bundle, then started: it gets its {@link IPluginPlatform} (once
 * a logger service is there) through {@link IPlugin#init}, and a plugin that is
 * {@link ISchedulable} is polled at its interval until its poll returns false or it is stopped.
 * A plugin whose start fails keeps the failure in its container and counts as not started.
 */
public class PluginManager implements IPluginManager {

    private static final PluginManager INSTANCE = new PluginManager();

    private final List<PluginContainer> containers = new CopyOnWriteArrayList<PluginContainer>();

    private volatile IFusionLoggerService loggerService;

    private Timer pollTimer;

    /**
     * @return the plugin manager of this JVM
     */
    public static PluginManager instance() {
        return INSTANCE;
    }

    /**
     * Sets the logger service that the platforms of plugins started from now on log through.
     */
    public void setLoggerService(IFusionLoggerService loggerService) {
        this.loggerService = loggerService;
    }

    public IPluginContainer register(IPlugin plugin, ClassLoader classLoader, String sourceFile, IBundleWrapper bundle) {
        PluginContainer container = new PluginContainer(plugin, classLoader, sourceFile, bundle);
        containers.add(container);
        return container;
    }

    /**
     * Stops the plugin (if started) and removes it.
     *
     * @param userName who asked, for the record; may be null
     */
    public void deregister(IPlugin plugin, String userName) {
        PluginContainer container = (PluginContainer) getContainerFor(plugin);
        if (container == null) {
            return;
        }
        stopPlugin(container);
        containers.remove(container);
    }

    public void startPlugin(IPluginContainer container) {
        PluginContainer pc = (PluginContainer) container;
        if (pc.isStarted()) {
            return;
        }
        pc.setFailure(null);
        try {
            IFusionLoggerService fls = loggerService;
            if (pc.getPlatform() == null && fls != null) {
                pc.setPlatform(new PluginPlatform(pc, fls));
            }
            pc.getPlugin().init(pc.getPlatform());
            if (pc.getPlugin() instanceof ISchedulable) {
                schedulePolls(pc, (ISchedulable) pc.getPlugin());
            }
            pc.setStarted(true);
        } catch (Throwable t) {
            pc.setFailure(t);
        }
    }

    public void stopPlugin(IPluginContainer container) {
        PluginContainer pc = (PluginContainer) container;
        pc.setStarted(false);
        TimerTask task = pc.getPollTimerTask();
        if (task != null) {
            task.cancel();
            pc.setPollTimerTask(null);
        }
        IPluginPlatform platform = pc.getPlatform();
        if (platform instanceof PluginPlatform) {
            try {
                ((PluginPlatform) platform).clearNotifications();
            } catch (RuntimeException e) {
                // the notification manager is gone
            }
        }
    }

    private synchronized void schedulePolls(final PluginContainer pc, final ISchedulable schedulable) {
        if (pollTimer == null) {
            pollTimer = new Timer("FusionReactor Plugin Poll Timer", true);
        }
        long interval = Math.max(1L, schedulable.getPollIntervalMilliseconds());
        pc.zeroPollSerial();
        CheckableTimerTask poll = new CheckableTimerTask() {
            public void run() {
                if (isCancelled()) {
                    return;
                }
                pc.incrementPollSerial();
                pc.setLastPoll();
                boolean again;
                try {
                    again = schedulable.poll(pc.getPollSerial());
                } catch (Throwable t) {
                    pc.setFailure(t);
                    again = false;
                }
                if (!again) {
                    // the runner thread ends after this run; the timer entry is cancelled from the
                    // timer thread, since cancelling it joins the runner thread (this one)
                    cancel();
                    final TimerTask timerTask = pc.getPollTimerTask();
                    if (timerTask != null) {
                        schedule(new TimerTask() {
                            public void run() {
                                timerTask.cancel();
                            }
                        });
                    }
                }
            }

            public String toString() {
                return "poll of " + pc;
            }
        };
        ThreadedDriftAwareTimerTask timerTask = new ThreadedDriftAwareTimerTask(poll, pc, true);
        pc.setPollTimerTask(timerTask);
        if (schedulable.getScheduleStrategy() == ISchedulable.POLL_FIXED_RATE) {
            pollTimer.scheduleAtFixedRate(timerTask, interval, interval);
        } else {
            pollTimer.schedule(timerTask, interval, interval);
        }
    }

    private synchronized void schedule(TimerTask task) {
        pollTimer.schedule(task, 0L);
    }

    public IPlugin findByBundleSymbolicName(String symbolicName) {
        for (PluginContainer pc : containers) {
            IBundleWrapper bundle = pc.getBundle();
            if (bundle != null && symbolicName != null && symbolicName.equals(bundle.getSymbolicName())) {
                return pc.getPlugin();
            }
        }
        return null;
    }

    public IPluginContainer getContainerFor(IPlugin plugin) {
        if (plugin == null) {
            return null;
        }
        for (PluginContainer pc : containers) {
            if (pc.getPlugin() == plugin) {
                return pc;
            }
        }
        return null;
    }

    /**
     * @return the started plugins that are of the given type, in an array of that type
     */
    public IPlugin[] getAll(Class pluginType) {
        List<IPlugin> found = new ArrayList<IPlugin>();
        for (PluginContainer pc : containers) {
            if (pc.isStarted() && pluginType.isInstance(pc.getPlugin())) {
                found.add(pc.getPlugin());
            }
        }
        if (IPlugin.class.isAssignableFrom(pluginType)) {
            return found.toArray((IPlugin[]) Array.newInstance(pluginType, found.size()));
        }
        return found.toArray(new IPlugin[found.size()]);
    }

    public IPluginContainer[] allPlugins() {
        return containers.toArray(new IPluginContainer[0]);
    }

    public IPlugin findByHashcode(int pluginId) {
        for (PluginContainer pc : containers) {
            if (pc.getPlugin() != null && pc.getPlugin().hashCode() == pluginId) {
                return pc.getPlugin();
            }
        }
        return null;
    }

    /**
     * @param id the symbolic name of the plugin's bundle
     */
    public IPluginContainer findById(String id) {
        for (PluginContainer pc : containers) {
            IBundleWrapper bundle = pc.getBundle();
            if (bundle != null && id != null && id.equals(bundle.getSymbolicName())) {
                return pc;
            }
        }
        return null;
    }

    public IPluginContainer findByClassName(String className) {
        for (PluginContainer pc : containers) {
            if (pc.getPlugin() != null && pc.getPlugin().getClass().getName().equals(className)) {
                return pc;
            }
        }
        return null;
    }
}
