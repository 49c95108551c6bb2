package com.valbevan.fusionreactor.api.impl;

import com.valbevan.fusionreactor.api.*;

import java.net.URL;

/**
 * This interface allows a developer to extract information out of a running request. All information contained can be retrieved, all setters were omitted.
 */
public interface FusionRequestSurrogate extends IFusionRequestSurrogate
{
	/**
	 * This method retrieves the FusionRequest ID of the running request contained in this object.
	 */
	public long getFusionRequestId();

	/**
	 * This method retrieves the target URL of the running request contained in this object.
	 */
	public URL getRequestUrl();

	/**
	 * This method returns the time-stamp (millis since Unix epoch) that this request started processing at.
	 */
	public long getStartTimeMillis();

	/**
	 * This method returns how long in milliseconds this request has been running.
	 */
	public long getRuntime();

	/**
	 * This method returns the containing thread's name.
	 */
	public String getThread();

	/**
	 * This method returns the IP address of the client that originated this request.
	 */
	public String getIpAddress();

	/**
	 * This method returns the Client CFID, if any.
	 */
	public String getCfid();

	/**
	 * This method returns the Client CFTOKEN, if any.
	 */
	public String getCftoken();

	/**
	 * This method returns the Client Java session ID, if any.
	 */
	public String getJavaSessionId();

	/**
	 * This method returns the HTTP method used in the request contained in this object.
	 */
	public String getMethod();

	/**
	 * This method returns the contents of the statement the thread corresponding to this FusionRequest is currently running.
	 */
	public String jdbcGetRunningStatement();

	/**
	 * This method returns the datasource on which the thread corresponding to this FusionRequest is currently running a JDBC statement, if any.
	 */
	public String jdbcGetRunningStatementDatasource();

	/**
	 * This method returns the time, in milliseconds, at which the currently running JDBC statement of this request was started.
	 */
	public long jdbcGetRunningStatementStartTimeMillis();

	/**
	 * This method returns the compression state (was data output compressed?).
	 */
	public boolean getOutputCompressorState();

	/**
	 * This method returns true if the request was queued.
	 */
	public boolean wasQueued();

	/**
	 * This method retrieves the Time of Death of this Request.
	 */
	public long getTimeOfDeath();

	/**
	 * This method returns true if this Request is marked as immortal.
	 */
	public boolean isImmortal();

	/**
	 * This method returns the internal ID for this request.
	 *
	 * @return The internal ID of this request.
	 */
	public long getRequestId();

	/**
	 * This method returns the status string of this request.
	 */
	public String getRequestStatus();

	/**
	 * This is a getter for a string representing the current status of a request placed under crash protection.
	 */
	public String getCrashProtection();

	/**
	 * This is a getter for the numeric status of a request placed under crash protection.
	 */
	public int getCrashProtectionStatus();

	/**
	 * Get the total execution time.
	 */
	public long getExecutionTime();

	/**
	 * Get the query string that was sent with the URL.
	 */
	public String getQueryString();

	/**
	 * Get the HTTP status code of the request.
	 */
	public int getStatusCode();

	/**
	 * Get the time spent on the CPU.
	 */
	public long getThreadCpuTime();

	/**
	 * Get the total number of queries run by this request.
	 */
	public long jdbcTotalQueryCount();

	/**
	 * Get the total time spent in JDBC by this request.
	 */
	public long jdbcTotalTime();

	/**
	 * Get the total amount of time spent executing queries in this request.
	 */
	public long jdbcTotalExecutionTime();

	/**
	 * Get the total number of rows returned by the queries of this request.
	 */
	public long jdbcTotalRows();

	/**
	 * Get the number of bytes transferred.
	 */
	public long getBytes();

	/**
	 * Get the time the stream of this request was opened, relative to the request start.
	 */
	public long getTimeOpened();

	/**
	 * Get the time the stream of this request was closed, relative to the request start.
	 */
	public long getTimeClosed();

	/**
	 * Get the time until the first byte was sent, relative to the request start.
	 */
	public long getTtfb();

	/**
	 * Get the time until the last byte was sent, relative to the request start.
	 */
	public long getTtlb();
}
