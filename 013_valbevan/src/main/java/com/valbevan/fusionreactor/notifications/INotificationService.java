package com.valbevan.fusionreactor.notifications;

/**
 * FusionReactor notification service. Allows you to create/destroy notifications
 *
 */
public interface INotificationService {
    
    /**
     * Create a notification with the given severity and dismissability setting for the given source.
     * @param title
     * @param message
     * @param severity
     * @param dismissable
     * @param source
     * @return
     */
    public INotification getNotification(String title, String message, short severity, boolean dismissable, INotificationSource source);
    
    /**
     * Create a dismissable SEVERITY_INFO notification for the given source.
     * @param title
     * @param message
     * @param source
     * @return
     */
    public INotification getNotification(String title, String message, INotificationSource source);

    /**
     * Create a SEVERITY_INFO notification for the given source, with the given dismissability setting
     * @param title
     * @param message
     * @param dismissable
     * @param source
     * @return
     */
    public INotification getNotification(String title, String message, boolean dismissable, INotificationSource source);
    
    /**
     * Create a notification with the given severity and dismissability setting for the given source.
     * @param title
     * @param message
     * @param severity
     * @param dismissable
     * @param sourceName
     * @param sourceId
     * @return
     */
    public INotification getNotification(String title, String message, short severity, boolean dismissable, String sourceName, String sourceId);
    
    /**
     * Create a dismissable SEVERITY_INFO notification for the given source.
     * @param title
     * @param message
     * @param sourceName
     * @param sourceId
     * @return
     */
    public INotification getNotification(String title, String message, String sourceName, String sourceId);

    /**
     * Create a SEVERITY_INFO notification for the given source, with the given dismissability setting
     * @param title
     * @param message
     * @param dismissable
     * @param sourceName
     * @param sourceId
     * @return
     */
    public INotification getNotification(String title, String message, boolean dismissable, String sourceName, String sourceId);
	
	/**
	 * Register a notification
	 * @param n The notification to register with NotificationManager
	 */
	public void registerNotification(INotification n);
	
	/**
	 * Removes a registered notification, matched by identity rather than by equality, and calls
	 * its preDeletion before it is removed.
	 */
	public void deregisterNotification(INotification n);
}
