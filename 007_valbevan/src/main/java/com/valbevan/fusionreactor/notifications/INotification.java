package com.valbevan.fusionreactor.notifications;

import java.util.UUID;

/**
 * A user-facing notification with title, message, severity, seen state and lifecycle hooks.
 */
public interface INotification {
    /**
     * Severity levels; decodeSeverity in DefaultNotification names only these three.
     */
    static final short SEVERITY_INFO = 0;

    static final short SEVERITY_WARNING = 1;

    static final short SEVERITY_ERROR = 2;

    static final String ACTION_CREATED = "CREATED";

    /**
     * Deletion reasons separate removal by the system from removal by a user.
     */
    static final String ACTION_DELETED_INTERNAL = "DELETED-INTERNAL";

    static final String ACTION_DELETED_USER = "DELETED-USER";


    static final String ACTION_MARKED_READ = "MARKED-READ";


    static final String ACTION_MARKED_UNREAD = "MARKED-UNREAD";

    /**
     * Sentinel seen time meaning "not seen"; stored as a long when used as a seen timestamp.
     */
    static final short UNSEEN = -1;

    /**
     * Interface used to handle callback initiated from notifications when some action has been taken.
     */
    public interface INotificationCallback {

        /**
         * States reported to the callback; READ and NOTREAD differ only by seen state, REMOVED
         * covers both deletion reasons.
         */
        enum ENotificationState {
            /**
             * Seen with shown state on
             */
            READ, /**
             * Unseen with shown state on
             */
            NOTREAD, /**
             *   Seen with shown state off, see {@link INotification#ACTION_DELETED_INTERNAL} and {@link INotification#ACTION_DELETED_USER} in the destroy reason
             *
             */
            REMOVED
        }

        /**
         * Called when a notification changes state.
         *
         * @param startState    the notification state
         * @param endState      the end state
         */
        void stateChange(ENotificationState startState, ENotificationState endState);
    }

    /**
     * The title for the notification.
     *
     * @return the title
     */
    String getTitle();

    /**
     * The message for the notification.
     *
     * @return the message
     */
    String getMessage();

    /**
     * The severity for the notification
     *
     * @return the severity
     */
    short getSeverity();

    /**
     * The dismissable state.
     *
     * <p>
     * This will return <code>true</code> if this notification is dismissable.
     * </p>
     *
     * @return {@code true} if the notification is dismissable
     */
    boolean isDismissable();

    /**
     * Setting the dismissable state of the notification.
     *
     * <p>
     * This will control the ability to dismiss the notification by the user. This is ignored if the notification is
     * permanent.
     * </p>
     *
     * @see {@link INotification#setPermanent(boolean)}
     * @param isDismissable <code>true</code> if the notification is dismissable
     */
    void setDismissable(boolean isDismissable);

    /**
     * Setting the permanent state of the notification.
     *
     * <p>
     * This will control if the notification is to be added as permanent.
     * </p>
     *
     * @see {@link INotification#isPermanent()}
     * @param isPermanent <code>true</code> if the notification is permanent
     */
    void setPermanent(boolean isPermanent);

    /**
     * Accessed if the notification is permanent.
     *
     * <p>
     * Returns <code>true</code> if the notification is permanent
     * </p>
     *
     * @return <code>true</code> if the notification is permanent
     */
    boolean isPermanent();

    /**
     * The source for the notification.
     *
     * @return the source
     */
    INotificationSource getSource();

    /**
     * The notification ID.
     *
     * @return the id for the notification
     */
    UUID getNotificationId();

    /**
     * The created timestamp for the notification.
     *
     * @return The created time in epoch ms
     */
    long getCreated();

    /**
     * The seen timestamp for the notification.
     *
     * @return The seen time in epoch ms, or -1 if unseen
     */
    long getSeen();

    /**
     * Set the seen timestamp.
     *
     * @param seen The time to set in epoch ms or -1 for unseen
     */
    void setSeen(long seen);

    /**
     * Set the seen state. This will set the seen time to epoch ms or -1 for unseen.
     *
     * @param isSeen true if seen
     */
    void setSeen(boolean isSeen);

    /**
     * If the notification has been seen,
     *
     * @return True if the notification has been seen
     */
    boolean isSeen();

    /**
     * Hook run after the notification is registered; the default implementation does nothing.
     */
    void postRegistration();

    /**
     * Hook run before deletion, receiving the deletion action string such as one of the
     * ACTION_DELETED values.
     */
    void preDeletion(String deletionString);

    /**
     * When true, the notification is excluded from logging.
     */
    boolean suppressLogging();

    void setNotificationClass(String notfString);

    String getNotificationClass();

    /**
     * When true, the notification is kept from being transferred to the cloud.
     */
    boolean isCloudTransferInhibited();

    boolean isBanner();

    /**
     * Meaningful only when isBanner is true.
     */
    int getBannerPriority();

    void setBanner(boolean enable);

    void setBanner(boolean enable, int priority);

    /**
     * When true, the message may contain raw HTML; it is false by default in DefaultNotification.
     */
    boolean allowRawHTML();

    void setAllowRawHTML(boolean allowHTML);

    /**
     * Get the callback instance for state changes.
     *
     * @return the callback instance
     */
    INotificationCallback getCallback();

}
