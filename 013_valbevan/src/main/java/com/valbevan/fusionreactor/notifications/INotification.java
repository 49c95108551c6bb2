package com.valbevan.fusionreactor.notifications;

import com.valbevan.imported.org.safehaus.uuid.UUID;

/**
 * Represents a notification to be displayed to the end user
 *
 */
public interface INotification {
    
    /**
     * These action strings are written as the action field of each notification log line and
     * passed to preDeletion, so renaming one changes the log format.
     */
    public final static String ACTION_CREATED="CREATED";
    public final static String ACTION_DELETED_USER="DELETED-USER";
    public final static String ACTION_DELETED_INTERNAL="DELETED-INTERNAL";
    public final static String ACTION_MARKED_READ="MARKED-READ";
    public final static String ACTION_MARKED_UNREAD="MARKED-UNREAD";
    
	/**
	 * Information severity
	 */
	public final static short SEVERITY_INFO = 0; // ok
	
	/**
	 * Warning severity - important
	 */
	public final static short SEVERITY_WARNING = 1; // warning
	
	/**
	 * Error severity - life threatening
	 */
	public final static short SEVERITY_ERROR = 2; // critical
	
	
	/**
	 * Sentinel for getSeen when a notification has not been seen; isSeen compares against it, so
	 * setting a seen time of -1 makes a notification unseen again.
	 */
	public final static short UNSEEN = -1;
	
    
	/**
	 * Get the notification title
	 * @return  Get the title for the notification (<60 chars)
	 */
	public abstract String getTitle();
	
	/**
	 * Get the notification message
	 * @return The message of the notification. Can contain HTML markup
	 */
	public abstract String getMessage();
	
	/**
	 * Get the severity of the notification
	 * @return The severity of the notification (see SEVERITY_* values)
	 */
	public abstract short getSeverity();
	

    /**
     * Returns true if the user can dismiss this notification from the notification table. More often than not the answer is true so only set this to false for notifications that MUST be dealt with
     * @return true if user can dismiss from notification table, false if not
     */
    public boolean isDismissable();
    
    /**
     * Set whether the user can dismiss this notification from the notification table
     * @param dismissable true if user can dismiss from notification table, false if not
     */
    public void setDismissable(boolean dismissable);
        
    /**
     * The source of this notification
     * @return The notification source
     */
    public INotificationSource getSource();
    
    /**
     * Get the UUID of this notification
     * @return
     */
    public UUID getNotificationId();
    
    /**
     * When this notification was entered in the system
     * @return the entered time
     */
    public long getCreated();
    
    /**
     * Gets when this notification was seen. -1 if unseen
     * @return
     */
    public long getSeen();
    
    /**
     * Mark a notification as seen at the given time
     * @param seenTime
     */
    public void setSeen(long seenTime);
    
    /**
     * Mark the notification as seen now
     * @param seen true/false
     */
    public void setSeen(boolean seen);
    
    /**
     * Has this notification has been seen?
     * @return true if it has, false if not
     */
    public boolean isSeen();
    
    /**
     * Perform any actions required to finalize this notification being delivered to NotificationManager.
     */
    public void postRegistration();
    
    /**
     * Perform any actions (such as serialization) required before NotificationManager forgets about this instance
     */
    public void preDeletion(String action);
    
    /**
     * Set to true if you don't want logging for this event
     * @return true/false - should this event be logged when registered or deleted
     */
    public boolean suppressLogging();
}
