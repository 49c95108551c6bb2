/*
 * Contract for a store of registered notifications. It adds and removes them, looks them up by
 * hash code or id, clears them all or those of one source, changes their seen state and fires
 * events; one deletion overload lets the caller choose whether an event fires.
 */
package com.valbevan.fusionreactor.notifications;

import java.util.List;

public interface INotificationManager {
    void clear();

    void registerNotification(INotification notification);

    void deregisterNotification(INotification notification);

    void deregisterNotification(INotification notification, boolean internal);

    INotification[] getNotifications();

    List<INotification> getNotificationList();

    void clearFor(INotificationSource source);

    void shutdown();

    boolean deleteByHashCode(int hashCode);

    boolean deleteByHashCode(int hashCode, boolean triggerEvent);

    INotification findByHashCode(int hashCode);

    INotification findById(String notificationId);

    String logString(INotification n, String action);

    void setSeen(INotification not, boolean value);

    void setSeen(INotification not, long when);

    void fireEvent(INotification notification);
}
