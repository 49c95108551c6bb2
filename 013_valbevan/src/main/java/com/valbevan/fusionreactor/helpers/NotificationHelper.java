package com.valbevan.fusionreactor.helpers;

import com.valbevan.fusionreactor.notificationservice.NotificationManager;

/**
 * Gives the core's code the notification manager, which holds the notifications shown in the UI.
 */
public abstract class NotificationHelper {

    /**
     * The manager is made on first use and dropped by its shutdown(); the next call after that
     * makes a new, empty one.
     *
     * @return the notification manager
     */
    public static NotificationManager getNotificationManager() {
        return NotificationManager.instance();
    }
}
