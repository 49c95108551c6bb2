/*
 * Stand-in for the Deep agent (com.valbevan.deep.agent.Agent), an outside product that no registry serves: the entry
 * point the deep plugin (022_deep) loads from agent-<DeepVersion.VERSION>.jar in the instance folder and calls.
 */
package com.valbevan.deep.agent;

import com.valbevan.deep.agent.api.IDeep;
import com.valbevan.deep.agent.api.reflection.IReflection;
import com.valbevan.deep.agent.api.spi.IDeepPlugin;
import com.valbevan.deep.agent.settings.Settings;
import com.valbevan.deep.api.DeepAPILoader;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the agent: keeps the arguments it is given and publishes the running agent's API. It instruments nothing and
 * sends nothing. The running agent is this one class (its own IReflection too): the deep plugin also puts the jar on the
 * system class path, and a second class of the jar, asked for from here, would come from there, apart from the API
 * bundle's types.
 */
public class Agent implements IDeep, IReflection {

    public static void startNv(Map<String, String> args, Instrumentation instrumentation) {
        DeepAPILoader.publish(new Agent(args));
    }

    // The running agent: its arguments, its settings (which each registered plugin configures), its plugins, and the
    // flag setEnabled sets (null until it is called; the agent starts as the "enabled" argument says).
    private final Map<String, String> args;
    private final Settings settings = new Settings();
    private final List<IDeepPlugin> plugins = new ArrayList<IDeepPlugin>();
    private Boolean enabled;

    Agent(Map<String, String> args) {
        this.args = new TreeMap<String, String>(args);
    }

    public synchronized void registerPlugin(IDeepPlugin plugin) {
        plugins.add(plugin.configure(settings, this));
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public synchronized String toString() {
        List<String> names = new ArrayList<String>();
        for (IDeepPlugin plugin : plugins) {
            names.add(plugin.getClass().getName());
        }
        return "args " + args + ", plugins " + names + ", resource " + new TreeMap<String, Object>(
                settings.getResource().getAttributes()) + ", setEnabled " + enabled;
    }
}
