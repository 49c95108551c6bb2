package com.valbevan.fusionreactor.plugin.deadlock;

import com.valbevan.fusionreactor.api.FRAPI;

import java.lang.management.ThreadInfo;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Observer that writes one "deadlock" log line when a deadlock first appears and another when it
 * goes away, tracking which ones it has already logged.
 */
public class LoggingSystem implements DeadLockObserver {

	private List deadLocks;
	private DeadLockSubject dlSubject;
	/**
	 * SimpleDateFormat is not thread-safe, so concurrent calls on one instance can garble the
	 * timestamp.
	 */
	private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	public LoggingSystem(DeadLockSubject dlSubject) {
		this.dlSubject = dlSubject;
		// Registers itself before the list below is assigned, so the subject must not call back
		// during addObserver.
		this.dlSubject.addObserver(this);
		deadLocks = new ArrayList();
	}

	public void updateNewDeadLocks(DeadLockUpdates dlUpdates) {
		ArrayList dl = dlUpdates.getNewDeadLocksList();
		for (int i = 0; i < dl.size(); i++) {
			// Duplicates are matched with contains, so equality of DeadLockInfo decides whether a
			// repeat report is logged again.
			if (deadLocks.contains(dl.get(i))) {
			} else {
				deadLocks.add(dl.get(i));
				logAdd((DeadLockInfo) dl.get(i));
			}
		}
	}

	public void updateDeadDeadLocks(DeadLockUpdates dlUpdates) {
		ArrayList dl = dlUpdates.getdeadDeadLocksList();
		for (int i = 0; i < dl.size(); i++) {
			// Only deadlocks this observer logged as new get a resolved line; unknown ones are
			// ignored.
			if (deadLocks.contains(dl.get(i))) {
				deadLocks.remove(dl.get(i));
				logRemove((DeadLockInfo) dl.get(i));
			} else {
			}
		}
	}

	//For adding a new deadlock
	private void logAdd(DeadLockInfo dlInfo) {
		FRAPI.getInstance().log("deadlock", null, generateNewDeadLockLogMessage(dlInfo));
	}

	//For removing an old deadlock
	public void logRemove(DeadLockInfo dlInfo) {
		FRAPI.getInstance().log("deadlock", null, generateDeadDeadLockLogMessage(dlInfo));
	}

	/**
	 * Generates a log line for a new deadlock: time, log version, server start
	 * time, "DEADLOCK", thread name and id, then the thread's state, lock and
	 * stack details. If the thread info cannot be read, empty fields are used.
	 */
	public String generateNewDeadLockLogMessage(DeadLockInfo dlInfo) {

		long currentTimeMillis = System.currentTimeMillis();

		Date date = new Date(currentTimeMillis);
		String dateFormatted = ISO8601FORMAT.format(date);
		final int LOG_VERSION = 1;

		StringBuilder message = new StringBuilder();

		// Fields are space separated; quoted fields keep thread and owner names with spaces as one
		// field.
		message.append(currentTimeMillis + " " + LOG_VERSION + " " + FRAPI.getInstance().getStartedAt() + " " + "DEADLOCK" + " ");

		message.append("\"" + dlInfo.getThreadName() + "\"" + " ");

		message.append(dlInfo.getThreadID() + " ");

		ThreadInfo threadInfo = null;
		try {
			// Integer.MAX_VALUE asks for the full stack depth.
			threadInfo = ThreadInfoUtility.getThreadInfoJava6IfNot5(dlInfo.getThreadID(), Integer.MAX_VALUE);
		} catch (Throwable t) {
			// Any failure reading thread info ends the line early with empty quoted fields in
			// place of the details.
			return message.toString() + "\"\" \"\" \"\" \"\" \"\" \"\" \"\"\"\"\"\"";
		}

		message.append(threadInfo.getThreadState().toString() + " ");

		message.append(getLocksIdentityHashCode(threadInfo) + " ");

		message.append(threadInfo.getLockName() + " ");

		message.append("\"" + threadInfo.getLockOwnerName() + "\"" + " ");

		message.append(threadInfo.getLockOwnerId() + " ");

		message.append(threadInfo.isInNative() + " ");

		message.append(threadInfo.isSuspended() + " ");

		StackTraceElement[] stackTrace = threadInfo.getStackTrace();

		// An empty field is written for both a null and an empty stack so the field count stays
		// the same.
		if (stackTrace == null) {
			message.append("\"" + "\"");
		} else {
			if (stackTrace.length == 0) {
				message.append("\"" + "\"");
			} else {
				message.append(ThreadInfoUtility.formatStackTrace(stackTrace));
			}
		}

		message.append(" ");

		message.append(ThreadInfoUtility.getLockedMonitorsAndFormatForLogs(threadInfo) + " ");

		message.append(ThreadInfoUtility.getLockedSynchronizersAndFormatForLogs(threadInfo));

		return message.toString();
	}

	/*
	 * Returns the lock's identity hash code, or an empty quoted field if there is none
	 */
	private String getLocksIdentityHashCode(ThreadInfo threadInfo) {
		String hash = ThreadInfoUtility.getLocksIdentityHashCode(threadInfo);

		// An empty hash would leave a gap between spaces, so it becomes an empty quoted field.
		if (hash.equals("")) {
			hash = "\"" + "\"";
		}

		return hash;
	}

	/**
	 * Creates a String that will be printed when a deadlock ceases to be a
	 * deadlock
	 */
	public String generateDeadDeadLockLogMessage(DeadLockInfo dlInfo) {
		long currentTimeMillis = System.currentTimeMillis();
		final int LOG_VERSION = 1;

		// The thread name is quoted and the id is followed by a space and then the empty fields,
		// matching the new-deadlock line.
		return currentTimeMillis + " " + LOG_VERSION + " " + FRAPI.getInstance().getStartedAt() + " " + "DEADLOCKRESOLVED" + " " + "\"" + dlInfo.getThreadName() + "\"" + " " + dlInfo.getThreadID() + " " + "\"\" \"\" \"\" \"\" \"\" \"\" \"\"\"\"\"\"";
	}
}
