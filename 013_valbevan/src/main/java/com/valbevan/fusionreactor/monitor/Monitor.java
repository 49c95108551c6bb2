package com.valbevan.fusionreactor.monitor;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.federated.FederatedDataManager;
import com.valbevan.fusionreactor.mailer.IMailer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.osgi.framework.ServiceReference;

/**
 * Watches the heartbeat of the server instances monitored by the Enterprise Dashboard
 * ("remoting.server.{x}"). An instance whose heartbeat fails more than
 * "monitoring.poll_failure_threshold" times in a row is considered DOWN; when it delivers a
 * heartbeat again it is UP. Each change is logged, and e-mailed through the crash protection mail
 * settings as "monitoring.active" asks: OFF sends nothing, DOWN_ONLY reports shutdowns, ALL reports
 * shutdowns and start ups.
 */
public class Monitor {

    private static final Monitor INSTANCE = new Monitor();

    /** Consecutive heartbeat failures, by server id. */
    private final Map failures = new HashMap();

    /** The servers considered DOWN, by server id. */
    private final Map down = new HashMap();

    private Timer timer = null;

    private Monitor() {
    }

    /**
     * @return the monitor
     */
    public static Monitor instance() {
        return INSTANCE;
    }

    /**
     * Starts watching the heartbeats, every "remoting.server.poll_interval" seconds (5 by default).
     * Calling it again restarts the watch with the current settings.
     */
    public synchronized void init() {
        if (timer != null) {
            timer.cancel();
        }
        failures.clear();
        down.clear();
        long interval = Math.max(1, FusionReactor.configuration.getIntValue("remoting.server.poll_interval", 5)) * 1000L;
        timer = new Timer("FusionReactor Instance Monitor", true);
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    check();
                } catch (Throwable t) {
                    FusionReactor.log("Instance monitor check failed", t);
                }
            }
        }, interval, interval);
    }

    /**
     * Stops watching the heartbeats.
     */
    public synchronized void shutdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Looks at the latest heartbeat of each monitored server.
     */
    synchronized void check() {
        FederatedDataManager manager = FusionReactor.federatedDataManager;
        if (manager == null) {
            return;
        }
        int threshold = FusionReactor.configuration.getIntValue("monitoring.poll_failure_threshold", 3);
        int count = FusionReactor.configuration.getIntValue("remoting.server.count", 0);
        for (int i = 0; i < count; i++) {
            String prefix = "remoting.server." + i + ".";
            Integer id;
            try {
                id = Integer.valueOf(FusionReactor.configuration.getStringValue(prefix + "id", "").trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String name = FusionReactor.configuration.getStringValue(prefix + "name", id.toString());

            int status = manager.getPollStatus(id.intValue());
            if (status == FederatedDataManager.STATUS_OK || status == FederatedDataManager.STATUS_CONNECTED) {
                failures.remove(id);
                if (down.remove(id) != null) {
                    report(name, false);
                }
            } else if (status == FederatedDataManager.STATUS_CONNECTION_FAILED
                    || status == FederatedDataManager.STATUS_TIMEOUT || status == FederatedDataManager.STATUS_FAILED) {
                Integer previous = (Integer) failures.get(id);
                int n = previous == null ? 1 : previous.intValue() + 1;
                failures.put(id, Integer.valueOf(n));
                if (n > threshold && !down.containsKey(id)) {
                    down.put(id, new Date());
                    report(name, true);
                }
            }
        }
    }

    /**
     * Logs a change of state of a monitored server and e-mails it when so configured.
     */
    private void report(String name, boolean isDown) {
        String message = "Monitored server instance " + name + " is " + (isDown ? "DOWN" : "UP again") + " (" + new Date() + ").";
        FusionReactor.warn(message);

        String mode = FusionReactor.configuration.getStringValue("monitoring.active", "OFF");
        boolean send = "ALL".equals(mode) || ("DOWN_ONLY".equals(mode) && isDown);
        if (!send || FusionReactor.cpEmailServer == null || FusionReactor.cpEmailTo == null || FusionReactor.bundleContext == null) {
            return;
        }
        try {
            ServiceReference sr = FusionReactor.bundleContext.getServiceReference(IMailer.class.getName());
            if (sr == null) {
                FusionReactor.log("The mail service is not available; the monitoring alert was not sent.");
                return;
            }
            IMailer mailer = (IMailer) FusionReactor.bundleContext.getService(sr);
            mailer.sendPlainText(FusionReactor.cpEmailServer, FusionReactor.cpEmailTo, FusionReactor.cpEmailFrom,
                    "FusionReactor monitoring: " + name + (isDown ? " is down" : " is up"),
                    "Hello, this is FusionReactor instance " + FusionReactor.getInstanceName() + ".\n\n" + message,
                    null);
        } catch (Exception e) {
            FusionReactor.log("The monitoring alert could not be sent", e);
        }
    }
}
