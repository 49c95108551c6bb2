/*
 * Starts a bundle only once both a starter object exists and start() has been called, in either
 * order. The constructor stores itself as the static instance and starts at once if start()
 * already ran. start() sets the flag and starts any existing instance.
 */
package com.valbevan.fusionreactor.plugin.coldfusion;

import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;

public class ColdFusionPluginStarter {
    private static ColdFusionPluginStarter instance;
    private static boolean start = false;
    private final Object bundle;
    private final IPluginStarter starter;
    private boolean started = false;

    public ColdFusionPluginStarter(Object bundle, IPluginStarter starter) {
        this.bundle = bundle;
        this.starter = starter;
        instance = this;
        if (start) {
            startBundle();
        }
    }

    public static void start() {
        start = true;
        if (instance != null) {
            instance.startBundle();
        }
    }

    public void startBundle() {
        if (started) {
            return;
        }
        try {
            starter.start(bundle);
            // no exception so started fine
            started = true;
        } catch (Throwable e) {
            // A failure leaves started false, so a later startBundle call tries again.
            e.printStackTrace();
        }
    }

    public static void init(Object bundle, IPluginStarter starter) {
        new ColdFusionPluginStarter(bundle, starter);
    }
}
