package com.valbevan.fusionreactor.plugin.lucee;

import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;

/**
 * Delays starting the plugin bundle until both the starter is constructed and start() has been
 * called, in either order.
 */
public class LuceePluginStarter {
    private static LuceePluginStarter instance;
    private static boolean start = false;
    private final Object bundle;
    private final IPluginStarter starter;
    private boolean started = false;

    public LuceePluginStarter(Object bundle, IPluginStarter starter) {
        this.bundle = bundle;
        this.starter = starter;
        // The newest starter replaces any earlier one as the target of start().
        instance = this;

        // start() was already called before construction, so the bundle starts now.
        if (start) {
            startBundle();
        }
    }

    /**
     * Tell the plugin to start.
     */
    public static void start() {
        start = true;
        if (instance != null)
            instance.startBundle();
    }

    /**
     * Start the bundle, if it has not been started already.
     */
    private void startBundle() {
        if (started) return;

        try {
            starter.start(bundle);
            // started is set only when the start succeeds. After a failure, a later call tries
            // again.
            started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialise the plugin.
     *
     * @param bundle  the bundle this is running under
     * @param starter the starter that will start the plugin
     */
    public static void init(Object bundle, IPluginStarter starter) {
        new LuceePluginStarter(bundle, starter);
    }
}
