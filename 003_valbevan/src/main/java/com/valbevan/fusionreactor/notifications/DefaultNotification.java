/*
 * Keeps one notification's text, severity, flags, source and timestamps in mutable fields behind
 * INotification. At construction each instance gets a random UUID and the current wall-clock time
 * as its creation time. The public constructors chain down to the six-argument one, which fills in
 * severity info, dismissable true and a null callback where these are not given. A seen time of -1
 * means unseen, and setSeen(boolean) either stamps the current time or resets it to -1.
 * preDeletion sets a dismissed flag, while postRegistration does nothing.
 */
package com.valbevan.fusionreactor.notifications;

import java.util.UUID;

public class DefaultNotification implements INotification {
    /**
     * Final, so only a constructor can set it. It is null unless the six-argument constructor
     * received a callback.
     */
    private final INotificationCallback notificationCallback;
    protected String _title;
    protected String _message;
    /**
     * Info is the default. The protected constructor leaves title, message and source null until
     * setters fill them.
     */
    protected short _severity = SEVERITY_INFO;
    protected boolean dismissable = true;
    public static final String LOG_NOTIFICATION = "notification";

    /**
     * Random per instance; setNotificationId can replace it, for example to give a copy the same
     * identity.
     */
    protected UUID nid = UUID.randomUUID();
    protected long enteredTime = System.currentTimeMillis();
    /**
     * -1 has the same value as INotification.UNSEEN, and isSeen tests against it.
     */
    protected long seenTime = -1;
    protected INotificationSource source;
    private boolean suppressLogging = false;

    /**
     * getNotificationClass returns this default until setNotificationClass replaces it.
     */
    private String notificationClass = "com.valbevan.gcs.notifications.DefaultNotificationClass";
    private boolean isCloudTransferInhibited = false;
    private boolean banner = false;

    /**
     * Meant for subclasses, which must fill title, message, severity and source through the
     * setters.
     */
    protected DefaultNotification() {
        notificationCallback = null;
    }

    public DefaultNotification(final String title, final String message, final short severity, final boolean dismissable,
                               final INotificationSource source, final INotificationCallback callback) {
        _title = title;
        _message = message;
        _severity = severity;
        this.dismissable = dismissable;
        this.source = source;
        this.notificationCallback = callback;
    }

    public DefaultNotification(final String title, final String message, final short severity, final boolean dismissable,
                               final INotificationSource source) {
        // No callback, so getCallback returns null.
        this(title, message, severity, dismissable, source, null);
    }

    public DefaultNotification(final String title, final String message, final INotificationSource source) {
        // Severity becomes SEVERITY_INFO and dismissable true, through the five-argument
        // constructor.
        this(title, message, SEVERITY_INFO, true, source);
    }

    @Override
    public boolean isCloudTransferInhibited() {
        return isCloudTransferInhibited;
    }

    public void setCloudTransferInhibited(boolean isCloudTransferInhibited) {
        this.isCloudTransferInhibited = isCloudTransferInhibited;
    }

    public DefaultNotification(final String title, final String message, final boolean dismissable,
                               final INotificationSource source) {
        this(title, message, SEVERITY_INFO, dismissable, source);
    }

    @Override
    public void setNotificationClass(String nClass) {
        this.notificationClass = nClass;
    }

    @Override
    public String getNotificationClass() {
        return this.notificationClass;
    }

    public void setSuppressLogging(boolean value) {
        this.suppressLogging = value;
    }

    @Override
    public boolean suppressLogging() { return suppressLogging; }

    /**
     * Protected, so only subclasses can replace the constructor-time timestamp.
     */
    protected void setCreated(long time) {
        enteredTime = time;
    }

    @Override
    public void setDismissable(boolean dismiss) {
        dismissable = dismiss;
    }

    @Override
    public String getTitle() {
        return _title;
    }

    @Override
    public String getMessage() {
        return _message;
    }

    @Override
    public short getSeverity() {
        return _severity;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public void setMessage(String message) {
        _message = message;
    }

    public void setSeverity(short severity) {
        _severity = severity;
    }

    @Override
    public boolean isDismissable() {
        return dismissable;
    }

    /**
     * Static and takes any short. 0, 1 and 2 map to Error, Warning and Info through the
     * INotification constants; any other value, such as 5, gives "Severity Unknown (5)".
     */
    public final static String decodeSeverity(short value) {
        switch (value) {
            case INotification.SEVERITY_ERROR:
                return "Error";
            case INotification.SEVERITY_WARNING:
                return "Warning";
            case INotification.SEVERITY_INFO:
                return "Info";
            default:
                return "Severity Unknown (" + value + ")";
        }

    }

    @Override
    public long getCreated() {
        return enteredTime;
    }

    @Override
    public UUID getNotificationId() {
        return nid;
    }

    @Override
    public long getSeen() {
        return seenTime;
    }

    @Override
    public INotificationSource getSource() {
        return source;
    }

    @Override
    public boolean isSeen() {
        return seenTime != -1;
    }

    /**
     * Stores the value as given: -1 marks the notification unseen again, and any other value,
     * including 0, counts as seen.
     */
    @Override
    public void setSeen(long time) {
        seenTime = time;
    }

    @Override
    public void setSeen(boolean value) {
        // true stamps the current millisecond time; false goes back to the -1 sentinel.
        if (value) {
            setSeen(System.currentTimeMillis());
        }
        else {
            setSeen(-1);
        }
    }

    public void setNotificationId(UUID id) {
        nid = id;
    }

    @Override
    public void postRegistration() {
        // do nothing
    }

    /**
     * Starts false and is set only by preDeletion; no method in this class clears it.
     */
    private boolean isDismissed = false;

    @Override
    public void preDeletion(String deleteAction) {
        // The action string is not read, so any delete action marks the notification dismissed.
        isDismissed = true;
    }

    public void setSource(INotificationSource source) {
        this.source = source;
    }

    public boolean isDismissed() {
        return isDismissed;
    }

    @Override
    public boolean isBanner() {
        return banner;
    }

    @Override
    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    @Override
    public INotificationCallback getCallback() {
        return notificationCallback;
    }
}
