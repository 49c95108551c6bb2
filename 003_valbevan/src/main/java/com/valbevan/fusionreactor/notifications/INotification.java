/*
 * Contract for a notification: its text, severity, dismissal, seen time, identity, lifecycle hooks
 * and display flags, plus a nested callback that receives state transitions.
 */
package com.valbevan.fusionreactor.notifications;

import java.util.UUID;

public interface INotification {
    /**
     * Sentinel for "not seen"; DefaultNotification uses the same -1 for its seen time.
     */
    short UNSEEN = -1;

    /**
     * Severity codes rise with seriousness; DefaultNotification.decodeSeverity turns them into
     * labels.
     */
    short SEVERITY_INFO = 0;
    short SEVERITY_WARNING = 1;
    short SEVERITY_ERROR = 2;

    /**
     * Action labels given as strings, for example as the action argument of logString or
     * preDeletion.
     */
    String ACTION_DELETED_INTERNAL = "DELETED-INTERNAL";
    String ACTION_DELETED_USER = "DELETED-USER";
    String ACTION_CREATED = "CREATED";
    String ACTION_MARKED_READ = "MARKED-READ";
    String ACTION_MARKED_UNREAD = "MARKED-UNREAD";

    String getTitle();

    String getMessage();

    short getSeverity();

    boolean isDismissable();

    void setDismissable(boolean dismissable);

    INotificationSource getSource();

    UUID getNotificationId();

    long getCreated();

    long getSeen();

    void setSeen(long when);

    void setSeen(boolean value);

    boolean isSeen();

    void postRegistration();

    void preDeletion(String type);

    boolean suppressLogging();

    void setNotificationClass(String nClass);

    String getNotificationClass();

    boolean isCloudTransferInhibited();

    boolean isBanner();

    void setBanner(boolean banner);

    INotificationCallback getCallback();

    /**
     * Called with the old and new state, each one of READ, NOTREAD or REMOVED.
     */
    interface INotificationCallback {
        void stateChange(INotificationCallback.ENotificationState oldState, INotificationCallback.ENotificationState newState);

        enum ENotificationState {
            READ, NOTREAD, REMOVED
        }
    }
}
