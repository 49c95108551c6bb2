package com.valbevan.fusionreactor.gcs.client.impl.push.datapack;

import com.valbevan.apm.metro.api.IMetro;
import com.valbevan.fusionreactor.gcs.signal.api.utils.ApiUtils;
import com.valbevan.fusionreactor.toolkit.thread.FusionReactorThreadGroup;

import java.util.Date;

import org.osgi.service.log.LogService;

/**
 * Runs the datapack component once per push interval, on the interval boundaries of the wall
 * clock (e.g. at each whole minute for the default 60 s), a few seconds late so the metric series
 * have rotated their aggregates. Each run is given the boundary time (the datum) it is for.
 */
class DatapackSchedulerThread extends Thread {

    /**
     * The thread name; the signal component finds the thread by it.
     */
    public static final String THREAD_NAME = "FusionReactor - Cloud - Periodic Data Particle Shipping";

    /**
     * Push interval in seconds (system property), default 60.
     */
    private static final String SYSCONFIG_PUSH_INTERVAL = "fr.gcs.push.interval";
    private static final int PUSH_INTERVAL_DEFAULT = 60;

    /**
     * Delay after the boundary in ms (system property), default 5000.
     */
    private static final String SYSCONFIG_PUSH_OFFSET = "fr.gcs.push.offset";
    private static final long PUSH_OFFSET_DEFAULT = 5000L;

    private final LogService log;
    private final DatapackComponent component;
    private final long interval;
    private final long offset;
    private volatile boolean halt = false;

    /**
     * @param log       the log service
     * @param component the component to run
     * @param metro     the metric store; its series rotate on the same boundaries, which is why
     *                  the runs wait for the offset
     */
    DatapackSchedulerThread(LogService log, DatapackComponent component, IMetro metro) {
        super(FusionReactorThreadGroup.getThreadGroup(), THREAD_NAME);
        this.log = log;
        this.component = component;
        long seconds;
        try {
            seconds = Long.parseLong(ApiUtils.getConfigItem(null, null, SYSCONFIG_PUSH_INTERVAL, String.valueOf(PUSH_INTERVAL_DEFAULT)));
        } catch (NumberFormatException e) {
            seconds = PUSH_INTERVAL_DEFAULT;
        }
        this.interval = Math.max(1L, seconds) * 1000L;
        this.offset = Long.getLong(SYSCONFIG_PUSH_OFFSET, PUSH_OFFSET_DEFAULT);
        setDaemon(true);
    }

    /**
     * Asks the thread to stop and interrupts its wait.
     */
    void halt() {
        halt = true;
        interrupt();
    }

    @Override
    public void run() {
        log.log(LogService.LOG_DEBUG, "Datapack scheduler running; interval " + interval + "ms, offset " + offset + "ms.");
        while (!halt) {
            long now = System.currentTimeMillis();
            long datum = (now / interval + 1) * interval;
            try {
                long wait = datum + offset - now;
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } catch (InterruptedException e) {
                continue;
            }
            if (halt) {
                break;
            }
            try {
                component.run(new Date(datum));
            } catch (Throwable t) {
                log.log(LogService.LOG_WARNING, "Datapack run failed.", t);
            }
        }
        log.log(LogService.LOG_DEBUG, "Datapack scheduler exiting.");
    }
}
