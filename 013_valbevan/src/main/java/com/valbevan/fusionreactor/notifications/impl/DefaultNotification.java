package com.valbevan.fusionreactor.notifications.impl;

import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;
import com.valbevan.imported.org.safehaus.uuid.UUID;
import com.valbevan.imported.org.safehaus.uuid.UUIDGenerator;

/**
 * Base implementation of a Notification.
 *
 */
public class DefaultNotification implements INotification {
	
	protected String _title;
	protected String _message;
	protected short _severity = SEVERITY_INFO;
    protected boolean dismissable = true;
    
    /**
     * Log name used by NotificationManager for every notification log line.
     */
    public static final String LOG_NOTIFICATION="notification";
    
    
    protected UUID nid;
    protected long enteredTime;
    protected long seenTime;
    protected INotificationSource source;
    /**
     * When true, NotificationManager skips the CREATED and MARKED-READ/UNREAD log lines, though
     * deletion lines are still written.
     */
    private boolean suppressLogging=false;
	
	/**
	 * Every notification gets a new random UUID and a creation time of now, and starts unseen; the
	 * public constructors all chain here.
	 */
	protected DefaultNotification() {
        this.nid = UUIDGenerator.getInstance().generateRandomBasedUUID();
        this.enteredTime=System.currentTimeMillis();
        this.seenTime=-1;
	}
	
	public DefaultNotification(String title, String message, short severity, boolean dismissable, INotificationSource source) {
		this();
		_title = title;
		_message = message;
		_severity = severity;
        this.dismissable=dismissable;
        this.source=source;
	}
	
    public DefaultNotification(String title, String message, INotificationSource source) {
        this(title,message, SEVERITY_INFO, true, source);
    }

    public DefaultNotification(String title, String message, boolean dismissable, INotificationSource source) {
        this(title,message, SEVERITY_INFO, dismissable, source);
    }

    
    public void setSuppressLogging(boolean value) {
        this.suppressLogging=value;
    }
    
    /**
     * Set to true if you don't want logging for this event
     * @return true/false - should this event be logged when registered or deleted
     */
    public boolean suppressLogging() {
        return this.suppressLogging;
    }
    
    /**
     * Set the created time
     * @param enteredTime
     */
    protected void setCreated(long enteredTime) {
        this.enteredTime=enteredTime;
    }
    /**
     * Set whether the user can dismiss this notification from the notification table
     * @param state true if user can dismiss from notification table, false if not
     */
    public void setDismissable(boolean state) {
        this.dismissable=state;
    }
    
	/**
	 * Get the notification title
	 * @return  Get the title for the notification (<60 chars)
	 */
	public String getTitle() {
		return _title;
	}
	
	/**
	 * Get the notification message
	 * @return The message of the notification. Can contain HTML markup
	 */
	public String getMessage() {
		return _message;
	}
	
	/**
	 * Get the severity of the notification
	 * @return The severity of the notification (see SEVERITY_* values)
	 */
	public short getSeverity() {
		return _severity;
	}
	
    /**
     * Set the notification title
     * @param _title  Get the title for the notification (<60 chars)
     */
    public void setTitle(String _title) {
        this._title = _title;
    }

    /**
     * Set the notification message
     * @param _message The message of the notification. Can contain HTML markup
     */
    public void setMessage(String _message) {
        this._message = _message;
    }

    /**
     * Set the severity of the notification
     * @param _severity The severity of the notification (see SEVERITY_* values)
     */
    public void setSeverity(short _severity) {
        this._severity = _severity;
    }

    /**
     * Returns true if the user can dismiss this notification from the notification table. More often than not the answer is true so only set this to false for notifications that MUST be dealt with
     * @return true if user can dismiss from notification table, false if not
     */
    public boolean isDismissable() {
        return dismissable;
    }
    
    /**
     * Turns a severity into a label for log lines; any value other than 0, 1 or 2 gives e.g.
     * "Severity Unknown (7)" rather than failing.
     */
    public static final String decodeSeverity(short severity) {
        switch (severity) {
            case INotification.SEVERITY_INFO: return "Info";
            case INotification.SEVERITY_WARNING: return "Warning";
            case INotification.SEVERITY_ERROR: return "Error";
            default: return "Severity Unknown ("+severity+")";
        }
    }

    public long getCreated() {
        return enteredTime;
    }
    
    public UUID getNotificationId() {
        return nid;
    }
    
    
    public long getSeen() {
        return seenTime;
    }
    
    public INotificationSource getSource() {
        return source;
    }
    
    public boolean isSeen() {
        // Any value other than UNSEEN counts as seen, including 0 or a time in the future.
        return seenTime!=UNSEEN;
    }
    
    public void setSeen(long seenTime) {
        this.seenTime=seenTime;
    }
    
    public void setSeen(boolean state) {
        if (state)
            setSeen(System.currentTimeMillis());
        else
            setSeen(-1);
    }
    
    public void setNotificationId(UUID id) {
        this.nid=id;
    }
    
    public void postRegistration() {
        
    }
    
    /**
     * Set by preDeletion whatever the action is, so a dismissed notification can still be told
     * apart after the manager drops it.
     */
    private boolean isDismissed=false;
    public void preDeletion(String action) {
        isDismissed=true;
    }

    public void setSource(INotificationSource source) {
        this.source=source;
    }
    
    public boolean isDismissed() {
        return isDismissed;
    }
}
