package com.valbevan.fusionreactor.notifications;

/**
 * The source of the notification - this will be used to match up you notifications. For example, if your application is composed of multiple components,
 * and inspecting metric X causes a notification, and you have a set of notifications for all components, you can use this to clear your other source
 * components all at once.
 *
 */
public interface INotificationSource {

    /**
     * Get the LOCALISED name of this source. For example, 'MaxMind Database Loader'
     * @return
     */
    public String getName();
    
    /**
     * Get the ID of this source. This can either be a human readable string - typically it should be a UUID, for example
     * e4d8dbf0-60fb-11e0-80e3-0800200c9a66.
     * @return
     */
    public String getID();
}
