package com.valbevan.fusionreactor.plugin.deadlock;

import com.valbevan.fusionreactor.plugin.IPluginPlatform;
import com.valbevan.fusionreactor.plugin.SystemUnavailableException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Observer that keeps one notification per live deadlock, keyed by its DeadLockInfo, and registers
 * or deregisters it with the platform.
 */
public class NotificationSystem implements DeadLockObserver {

	private Map deadLocks;

	private DeadLockSubject dlSubject;
	private IPluginPlatform platform;

	public NotificationSystem(DeadLockSubject dlSubject, IPluginPlatform platform) {
		this.platform = platform;

		deadLocks = new HashMap();
		this.dlSubject = dlSubject;
		this.dlSubject.addObserver(this);

	}

	public void updateNewDeadLocks(DeadLockUpdates dlUpdates) {
		ArrayList dl = dlUpdates.getNewDeadLocksList();
		for (int i = 0; i < dl.size(); i++) {
			// Already tracked deadlocks keep their existing notification.
			if (deadLocks.containsKey(dl.get(i))) {
			} else {
				//add a new Notification for the deadlock.
				try {
					NotificationWrapper nw = new NotificationWrapper(((DeadLockInfo) dl.get(i)).getThreadID());
					// Only put after the wrapper is built; a failed build leaves the deadlock
					// untracked and silently skipped.
					deadLocks.put(dl.get(i), nw);
				} catch (Throwable t) {

				}
			}
		}

		// Registration runs over all tracked entries, so one that failed to register earlier is
		// retried here.
		registerNotifications();
	}

	public void updateDeadDeadLocks(DeadLockUpdates dlUpdates) {
		deregisterNotifications(dlUpdates);
	}

	private void deregisterNotifications(DeadLockUpdates dlUpdates) {
		ArrayList dl = dlUpdates.getdeadDeadLocksList();
		for (int i = 0; i < dl.size(); i++) {
			NotificationWrapper n = (NotificationWrapper) deadLocks.get(dl.get(i));
			// No wrapper exists if creating the notification failed
			if (n != null) {
				try {
					platform.deregisterNotification(n.getNotifications());
				} catch (SystemUnavailableException e) {
					// the platform's notification system is gone, so there is nothing to withdraw
				}
			}
			// Removed even when no wrapper exists, so the map never holds stale keys.
			deadLocks.remove(dl.get(i));
		}
	}

	/*
	 * Ensure that any notifications not registered are done so
	 */
	public void registerNotifications() {

		Iterator it = deadLocks.values().iterator();

		while (it.hasNext()) {
			NotificationWrapper n = (NotificationWrapper) it.next();
			if (!n.hasNotificationBeenRegistered()) {
				try {
					platform.registerNotification(n.getNotifications());
					n.setNotificationToRegistered();
				} catch (SystemUnavailableException e) {
					// left unregistered, so the next update tries again
				}
			}
		}
	}
}
