package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CrashProtectionQueue {

	/**
	 * Shared by every caller; each method is synchronized on the class, which guards this list.
	 */
	private static LinkedList queue = new LinkedList();

	/**
	 * Add a new item to the queue. It will be appended to the end.
	 *
	 */
	public static final synchronized CPQueueEntry add(HttpServletRequest req, HttpServletResponse response, SingleCrashProtection cp, FusionRequest fr) {
		CPQueueEntry qe = new CPQueueEntry(req, response, cp, fr);
		queue.add(qe);
		// Called while the class lock is held, since the lock is reentrant.
		FusionReactor.log("CP Queue Entry: [" + CrashProtectionQueue.size() + "] " + req.getRequestURI());
		return qe;
	}

	/**
	 * Remove a given item from the queue.
	 *
	 */
	public static final synchronized void remove(CPQueueEntry entry) {
		queue.remove(entry);
	}

	/**
	 * Report entire queue contents at a certain instant.
	 *
	 */
	public static final synchronized CPQueueEntry[] entries() {
		return (CPQueueEntry[]) queue.toArray(new CPQueueEntry[0]);
	}

	/**
	 * Cancel a given queue entry. This will abort it and remove it from the
	 * queue.
	 *
	 * @param hashCode
	 *            hashCode of the fusion request corresponding to the queue
	 *            entry
	 * @return boolean indicating whether a queue entry was found for abortion
	 */
	public static final synchronized boolean cancel(long hashCode) {
		// Find the queue entry by hashCode and then cancel it.
		Iterator iterator = queue.iterator();
		CPQueueEntry found = null;
		while (iterator.hasNext()) {
			CPQueueEntry cpqe = (CPQueueEntry) iterator.next();
			// Matches on the FusionRequest's hashCode widened to long; the first matching entry in
			// queue order is taken.
			long h = cpqe.getFusionRequest().hashCode();
			if (h == hashCode) {
				found = cpqe;
				break;
			}
		}
		if (found != null) {
			// The abort is done before the entry leaves the queue, all under the class lock.
			CrashProtection.abort(found.getResponse(), null, null, null, true, found.getFusionRequest());
			remove(found);

			// Set the request's status and log it.
			found.getFusionRequest().lcSetStatus(1);
			found.getFusionRequest().lcLog();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Report true if entry is in the queue.
	 *
	 */
	public static final synchronized boolean contains(CPQueueEntry e) {
		return queue.contains(e);
	}

	/**
	 * Report entire queue contents in sorted order
	 *
	 */
	public static final synchronized CPQueueEntry[] entries(Comparator comp) {
		// Sorts a copy, so the queue's own order is left unchanged.
		CPQueueEntry[] entries = (CPQueueEntry[]) queue.toArray(new CPQueueEntry[0]);
		Arrays.sort(entries, comp);
		return entries;
	}

	/**
	 * Return the size of the queue.
	 *
	 */
	public static final synchronized long size() {
		return queue.size();
	}
}
