package com.valbevan.fusionreactor.system.monitor.osgi.internal.notifications;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationService;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.ISMConfig;
import com.valbevan.fusionreactor.system.monitor.osgi.internal.SystemMonitorPlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Raises a notification when the usage of a disk stays above the configured threshold
 * ("hdd_threshold", percent) for the configured time ("hdd_time", minutes), if "hdd_notify" is on.
 * The notification is removed again when the usage drops back to or below the threshold. One
 * notification at most is shown per disk.
 */
public class DiskUsageNotification {

    private static final double DEFAULT_THRESHOLD = 85;
    private static final long DEFAULT_TIME_MINUTES = 5;

    private final ISMConfig config;
    private final INotificationService notificationService;

    private boolean enabled;
    private double threshold;
    private long timeMillis;

    /**
     * When each disk's usage went above the threshold, by disk; a disk is absent while its usage is
     * at or below the threshold.
     */
    private final Map<String, Long> aboveSince = new HashMap<String, Long>();

    /**
     * The notification shown for each disk.
     */
    private final Map<String, INotification> raised = new HashMap<String, INotification>();

    public DiskUsageNotification(ISMConfig config, INotificationService notificationService) {
        this.config = config;
        this.notificationService = notificationService;
        reconfigure();
    }

    /**
     * Reads the settings again. Turning the notification off removes the notifications shown; a
     * changed threshold or time applies from the next value.
     */
    public synchronized void reconfigure() {
        enabled = config.getBoolean("hdd_notify");
        threshold = number(config.get("hdd_threshold"), DEFAULT_THRESHOLD);
        timeMillis = (long) (number(config.get("hdd_time"), DEFAULT_TIME_MINUTES) * 60 * 1000);
        if (!enabled) {
            clearAll();
        }
    }

    /**
     * Takes the latest usage of a disk.
     *
     * @param now   the time of the sample, in milliseconds
     * @param disk  the disk name
     * @param usage the usage in percent
     */
    public synchronized void informNewValue(long now, String disk, double usage) {
        if (!enabled) {
            return;
        }
        if (usage <= threshold) {
            aboveSince.remove(disk);
            INotification notification = raised.remove(disk);
            if (notification != null) {
                notificationService.deregisterNotification(notification);
            }
            return;
        }
        Long since = aboveSince.get(disk);
        if (since == null) {
            aboveSince.put(disk, now);
            since = now;
        }
        if (now - since >= timeMillis && !raised.containsKey(disk)) {
            INotification notification = new DefaultNotification("Disk Usage High",
                    "The usage of disk " + disk + " is " + Math.round(usage) + "%, above the threshold of " + Math.round(threshold) + "%.",
                    INotification.SEVERITY_WARNING, true, SystemMonitorPlugin.NOTIFICATION_SOURCE);
            raised.put(disk, notification);
            notificationService.registerNotification(notification);
        }
    }

    private void clearAll() {
        for (INotification notification : raised.values()) {
            notificationService.deregisterNotification(notification);
        }
        raised.clear();
        aboveSince.clear();
    }

    private static double number(String text, double defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
