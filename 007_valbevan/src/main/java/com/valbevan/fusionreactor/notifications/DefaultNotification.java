/*
 * A mutable notification holding a title, message, severity and display flags such as dismissable,
 * permanent, banner and raw HTML. Each instance gets a random id and a creation time from its
 * field initialisers. The public constructors fill in defaults and chain to the six-argument one.
 * Seen state is kept as a single timestamp in which UNSEEN (-1) means unread, and preDeletion only
 * raises a dismissed flag. decodeSeverity turns a severity value into a label.
 */
package com.valbevan.fusionreactor.notifications;

import java.util.UUID;

/**
 * The base implementation of an {@link INotification} providing the basic interface and minimal implementation.
 */
public class DefaultNotification implements INotification {
    protected String _title;

    protected String _message;

    /**
     * Only the protected no-arg constructor relies on this default of SEVERITY_INFO (0); every
     * public constructor assigns a severity.
     */
    protected short _severity = SEVERITY_INFO;

    protected boolean dismissable = true;

    protected boolean permanent = false;

    public static final String LOG_NOTIFICATION = "notification";

    protected UUID nid = UUID.randomUUID();

    /**
     * Creation time in epoch ms, taken when the instance is built; setCreated can overwrite it.
     */
    protected long enteredTime = System.currentTimeMillis();

    /**
     * Seen time in epoch ms, or UNSEEN (-1) while unread. isSeen compares against that sentinel,
     * so storing -1 through setSeen(long) reads as unseen.
     */
    protected long seenTime = UNSEEN;

    protected INotificationSource source;

    private boolean suppressLogging = false;

    private String notificationClass = "com.valbevan.gcs.notifications.DefaultNotificationClass";

    private boolean isCloudTransferInhibited = false;

    private boolean banner = false;

    /**
     * The priority is kept even when banner is false. setBanner(boolean) changes only the flag, so
     * a priority set by setBanner(boolean, int) survives later toggles.
     */
    private int bannerPriority = 100;

    /**
     * Final, so it is fixed at construction: it is null from the protected constructor and from
     * every overload that takes no callback.
     */
    private final INotificationCallback notificationCallback;

    /**
     * No-arg constructor for subclasses; it leaves title, message and source null and keeps the
     * field defaults.
     */
    protected DefaultNotification() {
        notificationCallback = null;
    }

    /**
     * Every other public constructor delegates here. The id and created time come from field
     * initialisers, which run before this body.
     */
    public DefaultNotification(String title, String message, short severity, boolean dismissable, INotificationSource source, INotificationCallback callback) {
        this._title = title;
        this._message = message;
        this._severity = severity;
        this.dismissable = dismissable;
        this.source = source;
        this.notificationCallback = callback;
    }

    @Override
    public boolean allowRawHTML() {
        return allowRawHTML;
    }

    /**
     * Off by default. Although declared after its getter, it is initialised together with the
     * other fields before any constructor body runs.
     */
    private boolean allowRawHTML = false;

    @Override
    public void setAllowRawHTML(boolean allowRawHTML) {
        this.allowRawHTML = allowRawHTML;
    }

    @Override
    public boolean isCloudTransferInhibited() {
        return isCloudTransferInhibited;
    }

    public void setCloudTransferInhibited(boolean isCloudTransferInhibited) {
        this.isCloudTransferInhibited = isCloudTransferInhibited;
    }

    public DefaultNotification(String title, String message, short severity, boolean dismissable, INotificationSource source) {
        // Supplies a null callback, so getCallback returns null for notifications built this way.
        this(title, message, severity, dismissable, source, null);
    }

    public DefaultNotification(String title, String message, INotificationSource source) {
        // Defaults severity to SEVERITY_INFO and dismissable to true. For example, new
        // DefaultNotification(t, m, src) gives getSeverity() 0, isDismissable() true and
        // getCallback() null.
        this(title, message, SEVERITY_INFO, true, source);
    }

    /**
     * Constructor.
     *
     * @param title       The notification title
     * @param message     The notification message
     * @param dismissable True if the notification is dismissible by users, false if it is permanent
     * @param source      The context which created the notification
     */
    public DefaultNotification(String title, String message, boolean dismissable, INotificationSource source) {
        this(title, message, SEVERITY_INFO, dismissable, source);
    }

    @Override
    public void setNotificationClass(String nClass) {
        notificationClass = nClass;
    }

    @Override
    public String getNotificationClass() {
        return notificationClass;
    }

    public void setSuppressLogging(boolean suppress) {
        suppressLogging = suppress;
    }

    @Override
    public boolean suppressLogging() {
        return suppressLogging;
    }

    /**
     * Sets the time when the notification is entered. This method should be used for deserialization.
     *
     * @param time Time in milliseconds since epoch
     */
    protected void setCreated(long time) {
        enteredTime = time;
    }

    @Override
    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    @Override
    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    @Override
    public boolean isPermanent() {
        return permanent;
    }

    @Override
    public String getTitle() {
        return this._title;
    }

    @Override
    public String getMessage() {
        return this._message;
    }

    @Override
    public short getSeverity() {
        return this._severity;
    }

    /**
     * Sets the title
     *
     * @param title String to set
     */
    public void setTitle(String title) {
        this._title = title;
    }

    /**
     * Sets the message
     *
     * @param message String to set
     */
    public void setMessage(String message) {
        this._message = message;
    }

    /**
     * Sets the severity
     *
     * @param severity Short to set
     */
    public void setSeverity(short severity) {
        this._severity = severity;
    }

    @Override
    public boolean isDismissable() {
        return this.dismissable;
    }

    /**
     * Maps the three severity constants to labels. Any other value falls to the default branch, so
     * 7 yields "Severity Unknown (7)".
     */
    public final static String decodeSeverity(short severity) {
        switch (severity) {
            case SEVERITY_INFO:
                return "Info";
            case SEVERITY_WARNING:
                return "Warning";
            case SEVERITY_ERROR:
                return "Error";
            default:
                return "Severity Unknown (" + severity + ")";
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
        return seenTime != UNSEEN;
    }

    @Override
    public void setSeen(long time) {
        seenTime = time;
    }

    @Override
    public void setSeen(boolean isSeen) {
        // true stamps the current time and false restores the UNSEEN sentinel. Both branches go
        // through setSeen(long), so a subclass overriding it sees both paths.
        if (isSeen) {
            setSeen(System.currentTimeMillis());
        } else {
            setSeen(UNSEEN);
        }
    }

    /**
     * Replaces the random id assigned at construction, with no null check.
     */
    public void setNotificationId(UUID id) {
        nid = id;

    }

    @Override
    public void postRegistration() {
        // Do nothing;
    }

    /**
     * Only preDeletion sets this, and no method in the class resets it; it is read through
     * isDismissed, which INotification does not declare.
     */
    private boolean isDismissed = false;

    @Override
    public void preDeletion(String deleteAction) {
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
    public int getBannerPriority() {
        return bannerPriority;
    }

    @Override
    public void setBanner(boolean banner) {
        this.banner = banner;
    }

    @Override
    public void setBanner(boolean enable, int priority) {
        this.banner = enable;
        this.bannerPriority = priority;
    }

    @Override
    public INotificationCallback getCallback() {
        return notificationCallback;
    }
}
