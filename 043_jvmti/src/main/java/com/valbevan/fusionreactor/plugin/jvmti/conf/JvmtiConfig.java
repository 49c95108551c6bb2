package com.valbevan.fusionreactor.plugin.jvmti.conf;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.valbevan.fusionreactor.plugin.jvmti.event.ActivationEvent;
import com.valbevan.fusionreactor.plugin.jvmti.event.MaxStepDurationConfigEvent;
import com.valbevan.fusionreactor.plugin.jvmti.log.Log;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.EventAdmin;

/**
 * Holds the debugger settings in memory and mirrors every change into the ConfigurationAdmin entry
 * under PID. Switching the debugger on or off and changing the step duration are also broadcast
 * through EventAdmin.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
@Service(IJvmtiConfig.class)
public class JvmtiConfig implements IJvmtiConfig {

    /**
     * The ConfigurationAdmin PID under which all keys below are persisted.
     */
    public static final String PID = "com/valbevan/fusionreactor/plugin/jvmti/JvmtiConfig";

    public static final String ENABLED = "jvmti.enabled";
    public static final String MAX_PAUSED_THREADS = "jvmti.max.paused.threads";
    public static final String MAX_STEP_DURATION = "jvmti.max.step.duration";
    public static final String UI_BP_FIRE_COUNT = "jvmti.ui.bp.fire.count";
    public static final String UI_BP_TIMEOUT = "jvmti.ui.bp.timeout";
    public static final String WATCHES = "jvmti.watches";

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private ConfigurationAdmin configurationAdmin;
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private EventAdmin eventAdmin;

    protected Configuration config;

    /**
     * These defaults are written to ConfigurationAdmin only when nothing is stored yet; otherwise
     * load() replaces them.
     */
    private volatile boolean enabled = true;
    private volatile int maxPausedThreads = -1;
    private volatile int maxStepDuration = 15;
    private volatile int uiBreakpointFireCount = 1;
    private volatile int uiBreakpointTimeout = 60000;
    private final List<WatchConfigEntry> watches = new CopyOnWriteArrayList<WatchConfigEntry>();
    private long lastWatchId = 0;

    @Activate
    protected void activate(final ComponentContext componentContext) throws IOException {
        // A null location binds the configuration to the first bundle that asks for it.
        config = configurationAdmin.getConfiguration(PID, null);
        final Dictionary configuration = config.getProperties();
        if (configuration == null || configuration.isEmpty()) {
            save();
        } else {
            load(configuration);
        }
    }

    private synchronized void load(Dictionary configuration) {
        try {
            enabled = (Boolean) configuration.get(ENABLED);
            maxPausedThreads = (Integer) configuration.get(MAX_PAUSED_THREADS);
            maxStepDuration = (Integer) configuration.get(MAX_STEP_DURATION);
            uiBreakpointFireCount = (Integer) configuration.get(UI_BP_FIRE_COUNT);
            uiBreakpointTimeout = (Integer) configuration.get(UI_BP_TIMEOUT);
            final String json = (String) configuration.get(WATCHES);
            if (json != null) {
                final Type type = new TypeToken<List<WatchConfigEntry>>() {
                }.getType();
                final List<WatchConfigEntry> stored = createGson().fromJson(json, type);
                watches.clear();
                if (stored != null) {
                    for (WatchConfigEntry entry : stored) {
                        watches.add(entry);
                        lastWatchId = Math.max(lastWatchId, entry.getId());
                    }
                }
            }
        } catch (final Throwable t) {
            // A missing or mistyped value stops loading; the values read so far are kept and the
            // rest keep their defaults.
            Log.logError("Cannot load Production Debugger settings", t);
        }
    }

    @SuppressWarnings("unchecked")
    protected synchronized void save() {
        if (config == null) {
            return;
        }
        Dictionary configuration = config.getProperties();
        if (configuration == null) {
            configuration = new Properties();
        }
        configuration.put(ENABLED, enabled);
        configuration.put(MAX_PAUSED_THREADS, maxPausedThreads);
        configuration.put(MAX_STEP_DURATION, maxStepDuration);
        configuration.put(UI_BP_FIRE_COUNT, uiBreakpointFireCount);
        configuration.put(UI_BP_TIMEOUT, uiBreakpointTimeout);
        configuration.put(WATCHES, createGson().toJson(new ArrayList<WatchConfigEntry>(watches)));
        try {
            config.update(configuration);
        } catch (final IOException ioe) {
            // The in-memory value stays changed, and the event is still fired.
            Log.logError("Failed to save Production Debugger settings", ioe);
        }
    }

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            save();
            // sendEvent delivers synchronously, so the debugger is switched before this returns.
            eventAdmin.sendEvent(ActivationEvent.newActivationEvent(enabled));
        }
    }

    @Override
    public int getMaxPausedThreads() {
        return maxPausedThreads;
    }

    @Override
    public void setMaxPausedThreads(final int maxPausedThreads) {
        if (this.maxPausedThreads != maxPausedThreads) {
            this.maxPausedThreads = maxPausedThreads;
            save();
        }
    }

    @Override
    public int getMaxStepDuration() {
        return maxStepDuration;
    }

    @Override
    public void setMaxStepDuration(final int maxStepDuration) {
        if (this.maxStepDuration != maxStepDuration) {
            this.maxStepDuration = maxStepDuration;
            save();
            eventAdmin.sendEvent(MaxStepDurationConfigEvent.newMaxStepDurationConfigEvent(maxStepDuration));
        }
    }

    @Override
    public int getUIBreakpointFireCount() {
        return uiBreakpointFireCount;
    }

    @Override
    public void setUIBreakpointFireCount(final int fireCount) {
        if (this.uiBreakpointFireCount != fireCount) {
            this.uiBreakpointFireCount = fireCount;
            save();
        }
    }

    @Override
    public int getUIBreakpointTimeout() {
        return uiBreakpointTimeout;
    }

    @Override
    public void setUIBreakpointTimeout(final int timeout) {
        if (this.uiBreakpointTimeout != timeout) {
            this.uiBreakpointTimeout = timeout;
            save();
        }
    }

    @Override
    public Collection<WatchConfigEntry> getWatches() {
        return Collections.unmodifiableList(new ArrayList<WatchConfigEntry>(watches));
    }

    @Override
    public synchronized WatchConfigEntry addWatch(final String watch) {
        final WatchConfigEntry entry = new WatchConfigEntry(++lastWatchId, watch);
        watches.add(entry);
        save();
        return entry;
    }

    @Override
    public synchronized boolean updateWatch(final long id, final String watch) {
        for (int i = 0; i < watches.size(); i++) {
            if (watches.get(i).getId() == id) {
                watches.set(i, new WatchConfigEntry(id, watch));
                save();
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean removeWatch(final long id) {
        for (WatchConfigEntry entry : watches) {
            if (entry.getId() == id) {
                watches.remove(entry);
                save();
                return true;
            }
        }
        return false;
    }

    protected void bindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    protected void unbindConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        if (this.configurationAdmin == configurationAdmin) {
            this.configurationAdmin = null;
        }
    }

    protected void bindEventAdmin(final EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    protected void unbindEventAdmin(final EventAdmin eventAdmin) {
        if (this.eventAdmin == eventAdmin) {
            this.eventAdmin = null;
        }
    }
}
