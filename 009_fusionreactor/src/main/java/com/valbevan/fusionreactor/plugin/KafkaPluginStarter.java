/*
 * Starts a plugin bundle only after two calls have both happened, in either order: init, which
 * supplies the bundle and its starter, and start, which asks for the start. The bundle is started
 * at most once.
 */
package com.valbevan.fusionreactor.plugin;

import com.valbevan.fusionreactor.osgi.fwh.common.IPluginStarter;

public class KafkaPluginStarter {

    private static KafkaPluginStarter instance;
    private static boolean start = false;

    private final Object bundle;
    private final IPluginStarter starter;

    private boolean started = false;

    private KafkaPluginStarter(Object bundle, IPluginStarter starter) {
        this.bundle = bundle;
        this.starter = starter;
        KafkaPluginStarter.instance = this;
        // If start() ran before init, the saved request is carried out as soon as the instance
        // exists.
        if (start) {
            startBundle();
        }
    }

    public static void start() {
        KafkaPluginStarter.start = true;
        if (instance != null) {
            instance.startBundle();
        }
    }

    private void startBundle() {

        if (this.started) {
            return;
        }

        try {
            this.starter.start(this.bundle);
            // Set only after a successful start. A failure leaves it false, so a later start()
            // call tries again.
            this.started = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void init(Object bundle, IPluginStarter starter) {
        new KafkaPluginStarter(bundle, starter);
    }
}
