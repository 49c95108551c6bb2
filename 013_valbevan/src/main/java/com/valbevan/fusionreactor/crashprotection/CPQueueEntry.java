package com.valbevan.fusionreactor.crashprotection;

import com.valbevan.fusionreactor.core.FusionRequest;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One request held in the crash protection queue, with the settings that queued it.
 */
public class CPQueueEntry {

	private HttpServletRequest request;
	private HttpServletResponse response;
	private SingleCrashProtection source;
	private Date entryTime;
	private FusionRequest fr;

	private boolean isCancelled = false;
	/**
	 * These two flags are public and are not read or written in this class.
	 */
	public boolean notified = false;
	public boolean waiting = false;

	/**
	 * The entry time is taken when the entry is built, not when it is added to the queue.
	 */
	public CPQueueEntry(HttpServletRequest request, HttpServletResponse response, SingleCrashProtection source, FusionRequest fr) {
		this.request = request;
		this.source = source;
		this.response = response;
		entryTime = new Date();
		this.fr = fr;
	}

	/**
	 * Return a short name indicating the crash protection settings used to
	 * perform this queue entry.
	 *
	 */
	public String getSourceShortName() {
		// A null source gives an empty name rather than an exception.
		return (source == null ? "" : source.getShortName());
	}

	/**
	 * Return the request.
	 *
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Return the SingleCrashProtection object which allowed the engine to queue
	 * this request.
	 *
	 */
	public SingleCrashProtection getSource() {
		return source;
	}

	/**
	 * Return the response.
	 *
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Return the time when this entry entered the queue.
	 *
	 */
	public Date getEntryTime() {
		return entryTime;
	}

	/**
	 * Obtain the encapsulated FusionRequest object.
	 *
	 */
	public FusionRequest getFusionRequest() {
		return fr;
	}

	/**
	 * Cancel this entry.
	 *
	 */
	public void cancel() {
		// Only sets the flag; the entry stays in the queue until it is removed.
		isCancelled = true;
	}

	/**
	 * Check to see if this entry has been cancelled.
	 *
	 */
	public boolean isCancelled() {
		return this.isCancelled;
	}

	/**
	 * This allows an entry to be re-matched with a different crash protection
	 * source.
	 *
	 */
	public void setCrashProtection(SingleCrashProtection cp) {
		source = cp;
	}

}
