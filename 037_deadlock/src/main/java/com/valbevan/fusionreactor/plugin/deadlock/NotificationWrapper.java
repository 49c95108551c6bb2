/*
 * Builds one notification describing a deadlocked thread from the JVM's ThreadInfo for a thread
 * id, and tracks whether it has been registered. The constructor does all the work, so any failure
 * to read or format the thread info escapes as a Throwable and no wrapper is produced. The text
 * joins the quoted thread name, its top stack frame, the lock waited on and its owner, then the
 * locked monitors and synchronizers. The registered flag starts false and is set only by an
 * outside call after registration succeeds.
 */
package com.valbevan.fusionreactor.plugin.deadlock;

import com.valbevan.fusionreactor.notifications.DefaultNotification;
import com.valbevan.fusionreactor.notifications.INotification;
import com.valbevan.fusionreactor.notifications.INotificationSource;

import java.lang.management.ThreadInfo;

public class NotificationWrapper {

	private INotification theNotification;
	private boolean hasBeenNotified;

	// Static variable source to be shared across all notifications
	private static final INotificationSource source = new INotificationSource() {

		public String getName() {
			return "Plugin: FusionReactor Deadlock Detector Plugin";
		}

		public String getID() {
			return "fr-deadlock-detector";
		}
	};

	public NotificationWrapper(long value) throws Throwable{
		createNotification(value);		
	}

	private void createNotification(long value) throws Throwable{
		StringBuilder trace = new StringBuilder();
		
		try {
			ThreadInfo threadInfo = ThreadInfoUtility.getThreadInfoJava6IfNot5(value);

			//threadInfo may be null; treat it as a failure
			if (threadInfo == null) {
				throw new Exception();
			}

			trace.append("\"" + threadInfo.getThreadName() + "\":");

			// Only the top frame is shown; an empty stack trace throws here, and the Throwable
			// reaches the caller.
			StackTraceElement stackTrace = threadInfo.getStackTrace()[0];

			if (stackTrace != null) {
				trace.append("at " + stackTrace.toString());
			}

			//Data formatting for trace string nicety
			String hash = ThreadInfoUtility.getLocksIdentityHashCode(threadInfo);

			if (hash.equals("")) {
				hash = "";
			} else {
				// For example, a hash of abc becomes <abc>, while an empty hash leaves nothing
				// between "lock" and "(a".
				hash = "<" + hash + ">";
			}

			trace.append(" - waiting to lock " + hash + " (a " + threadInfo.getLockName() + " )");
			trace.append(" which is held by " + threadInfo.getLockOwnerName());

			//Filtering the information passed...
			trace.append(ThreadInfoUtility.getLockedMonitorsAndFormatForNotifications(threadInfo, 5));
			trace.append(ThreadInfoUtility.getLockedSynchronizersAndFormatForNotifications(threadInfo, 5));

			//Create the new note
			theNotification = new DefaultNotification("A Java Thread deadlock has occured", trace.toString(), (short) 1, true, source);

		} catch (Throwable t) {
			throw t;
		}
	}

	/**
	 * Returns the notification created for this deadlock
	 */

	public INotification getNotifications() {
		return theNotification;
	}

	public void setNotificationToRegistered() {
		hasBeenNotified = true;
	}

	public boolean hasNotificationBeenRegistered() {
		return hasBeenNotified;
	}
}
