/*
 * Contract for creating notifications from a title, message, optional severity and dismissable
 * flag, and for registering, deregistering and reaching the manager. Half the overloads attach an
 * INotificationSource; the other half take a bundle name and a second message string instead.
 */
package com.valbevan.fusionreactor.notifications;

public interface INotificationService {
    INotification getNotification(String title, String message, short severity, boolean dismissable, INotificationSource source);

    INotification getNotification(String title, String message, INotificationSource source);

    INotification getNotification(String title, String message, boolean dismissable, INotificationSource source);

    INotification getNotification(String title, String message, short severity, boolean dismissable, String bundleName, String message1);

    INotification getNotification(String title, String message, String bundleName, String message1);

    INotification getNotification(String title, String message, boolean dismissable, String bundleName, String message1);

    void registerNotification(INotification notification);

    void deregisterNotification(INotification notification);

    INotificationManager getManagerInstance();
}
