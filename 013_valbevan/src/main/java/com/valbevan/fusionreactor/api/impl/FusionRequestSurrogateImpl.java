package com.valbevan.fusionreactor.api.impl;

import com.valbevan.fusionreactor.api.*;

import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCPageMetrics;
import com.valbevan.fusionreactor.trackedstream.StreamData;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This is an implementation of the FusionRequestSurrogate interface.
 */
class FusionRequestSurrogateImpl implements FusionRequestSurrogate
{
	private long fusionRequestId;
	private long startTimeMillis;
	private URL requestUrl;
	private String threadName;
	private String ipAddress;
	private String method;
	private String jdbcRunningStatement;
	private String jdbcRunningStatementDatasource;
	private long jdbcRunningStatementStartTimeMillis;
	private boolean compressor;
	private String cfid;
	private String cftoken;
	private String jsessionid;
	private boolean wasQueued;
	private long tod;
	private boolean immortal;
	private long requestId;
	private String requestStatus;
	private String crashProtection;
	private int crashProtectionStatus;
	private long executionTime;
	private String queryString;
	private int statusCode;
	private long threadCpuTime;
	private long jdbcTotalQueryCount;
	private long jdbcTotalExecutionTime;
	private long jdbcTotalTime;
	private long jdbcTotalRows;
	private long bytes;
	private long opened;
	private long closed;
	private long ttlb;
	private long ttfb;

	/**
	 * The constructor copies the data of the given request so that no reference to the request itself has to be retained.
	 *
	 * @param source The FusionRequest that this object is storing.
	 */
	public FusionRequestSurrogateImpl(FusionRequest source)
	{
		// All values are copied when the surrogate is built, so the getters return a snapshot and
		// do not track later changes to the request.
		this.fusionRequestId = source.getRequestIdAsLong();
		this.startTimeMillis = source.getStartedMillis();
		try
		{
			// The URL is the request URL plus "?query" only when a query string exists. If the URL
			// is malformed, requestUrl stays null.
			this.requestUrl = new URL(source.getServletRequest().getRequestURL().toString() + ((source.getServletRequest().getQueryString() != null) ? "?" + new String(source.getServletRequest().getQueryString()) : ""));
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		// The thread name, client address and method are dereferenced without null checks, so a
		// null value here throws NullPointerException.
		this.threadName = new String(source.getThreadName());
		this.ipAddress = new String(source.getClientAddress());
		this.method = new String(source.getMethod());
		this.jdbcRunningStatement = source.jdbcGetRunningStatement();
		this.jdbcRunningStatementDatasource = source.jdbcGetRunningDatasource();
		// These lines copy the two JDBC strings just read, and preserve null when there is no
		// running statement.
		this.jdbcRunningStatement = (jdbcRunningStatement != null) ? new String(jdbcRunningStatement) : null;
		this.jdbcRunningStatementDatasource = (jdbcRunningStatementDatasource != null) ? new String(jdbcRunningStatementDatasource) : null;
		this.jdbcRunningStatementStartTimeMillis = source.jdbcGetRunningStatementStartTimeMillis();
		this.compressor = source.getWasCompressed();
		this.cfid = (source.getCfid() != null) ? new String(source.getCfid()) : null;
		this.cftoken = (source.getCftoken() != null) ? new String(source.getCftoken()) : null;
		this.jsessionid = (source.getJsessionid() != null) ? new String(source.getJsessionid()) : null;
		this.wasQueued = source.hasQueued();
		this.tod = source.getTimeOfDeath();
		this.immortal = source.isImmortal();
		this.requestId = source.getRequestIdAsLong();
		this.requestStatus = source.lcDecodeStatusLog();
		this.crashProtection = source.lcGetCrashProtection();
		this.crashProtectionStatus = source.lcGetStatus();
		this.executionTime = source.getExecutionTimeAsLong();
		this.queryString = source.getQueryString();
		this.statusCode = source.getStatusCode();
		this.threadCpuTime = source.getThreadCpuTimeAsLong();
		// The JDBC page metrics are assumed to be non-null; there is no check.
		JDBCPageMetrics j = source.getJdbcPageMetrics();
		this.jdbcTotalQueryCount = j.getJdbcQueriesRun();
		this.jdbcTotalExecutionTime = j.getJdbcTotalExecutionTime();
		this.jdbcTotalTime = j.getJdbcTotalTime();
		this.jdbcTotalRows = j.getJdbcTotalRowCount();
		StreamData sd = source.getStreamData();
		// Without stream data, bytes and all four stream timings stay 0.
		if (sd != null)
		{
			this.bytes = sd.getBytesTransffered();
			// Timings are made relative to the request start; for example, a start of 1000 and a
			// first byte at 1250 give ttfb = 250. A raw value of -1 means the event has not
			// happened and is reported as 0; the open time has no such check.
			this.opened = sd.getDtsOpenTime() - startTimeMillis;
			this.closed = sd.getDtsCloseTime() == -1 ? 0 : sd.getDtsCloseTime() - this.startTimeMillis;
			this.ttlb = sd.getDtsLastByte() == -1 ? 0 : sd.getDtsLastByte() - this.startTimeMillis;
			this.ttfb = sd.getDtsFirstByte() == -1 ? 0 : sd.getDtsFirstByte() - this.startTimeMillis;
		}
	}

	/**
	 * This method returns the FusionRequestID of this FusionRequestSurrogateImpl.
	 */
	public long getFusionRequestId()
	{
		return fusionRequestId;
	}

	/**
	 * This method returns the URL, including the query string, of this request.
	 */
	public URL getRequestUrl()
	{
		return requestUrl;
	}

	/**
	 * This method returns the starting time of the FusionRequestSurrogateImpl in milliseconds.
	 */
	public long getStartTimeMillis()
	{
		return startTimeMillis;
	}

	/**
	 * This method returns the duration in milliseconds that this running FusionRequestSurrogateImpl has been up.
	 */
	public long getRuntime()
	{
		// This is computed at call time from the copied start time, so it keeps growing even after
		// the request has finished.
		return System.currentTimeMillis() - getStartTimeMillis();
	}

	/**
	 * This method returns the thread name as a String.
	 */
	public String getThread()
	{
		return threadName;
	}

	/**
	 * This method returns the String of the IP address of the client.
	 */
	public String getIpAddress()
	{
		return ipAddress;
	}

	/**
	 * This method returns the CFID that this request originally passed, or null if none was present.
	 */
	public String getCfid()
	{
		return cfid;
	}

	/**
	 * This method returns the CFTOKEN that this request originally passed, or null if none was present.
	 */
	public String getCftoken()
	{
		return cftoken;
	}

	/**
	 * This method returns the JSESSIONID token associated with this client, if any.
	 */
	public String getJavaSessionId()
	{
		return jsessionid;
	}

	/**
	 * This method returns the HTTP method used by this request.
	 */
	public String getMethod()
	{
		return method;
	}

	/**
	 * This method returns whether the output of the request was compressed.
	 */
	public boolean getOutputCompressorState()
	{
		return compressor;
	}

	/**
	 * This method retrieves the time stamp for this request's death, if the request was set up to be killed.
	 */
	public long getTimeOfDeath()
	{
		return tod;
	}

	/**
	 * This method retrieves whether or not this request is marked as immortal.
	 */
	public boolean isImmortal()
	{
		return immortal;
	}

	/**
	 * This method retrieves the JDBC statement, if any, associated with this request.
	 */
	public String jdbcGetRunningStatement()
	{
		return jdbcRunningStatement;
	}

	/**
	 * This method retrieves the JDBC datasource associated with the running statement for this request.
	 */
	public String jdbcGetRunningStatementDatasource()
	{
		return jdbcRunningStatementDatasource;
	}

	/**
	 * This method returns the time, in milliseconds, at which the running statement of this request was started.
	 */
	public long jdbcGetRunningStatementStartTimeMillis()
	{
		return jdbcRunningStatementStartTimeMillis;
	}

	/**
	 * This method retrieves a boolean indicating whether or not this request was queued.
	 */
	public boolean wasQueued()
	{
		return wasQueued;
	}

	/**
	 * The amount of bytes streamed in the request.
	 */
	public long getBytes()
	{
		return bytes;
	}

	/**
	 * This is a getter for a string representing the current status of a request placed under crash protection.
	 */
	public String getCrashProtection()
	{
		return crashProtection;
	}

	/**
	 * Getter for the crash protection status in int format.
	 */
	public int getCrashProtectionStatus()
	{
		return crashProtectionStatus;
	}

	/**
	 * Getter for the execution time of the request
	 */
	public long getExecutionTime()
	{
		return executionTime;
	}

	/**
	 * Getter for the query string
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * Getter for the request ID
	 */
	public long getRequestId()
	{
		return requestId;
	}

	/**
	 * Get the status description from the request
	 */
	public String getRequestStatus()
	{
		return requestStatus;
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	public long getThreadCpuTime()
	{
		return threadCpuTime;
	}

	public long getTimeClosed()
	{
		return closed;
	}

	public long getTimeOpened()
	{
		return opened;
	}

	public long getTtfb()
	{
		return ttfb;
	}

	public long getTtlb()
	{
		return ttlb;
	}

	public long jdbcTotalExecutionTime()
	{
		return jdbcTotalExecutionTime;
	}

	public long jdbcTotalQueryCount()
	{
		return jdbcTotalQueryCount;
	}

	public long jdbcTotalRows()
	{
		return jdbcTotalRows;
	}

	public long jdbcTotalTime()
	{
		return jdbcTotalTime;
	}
}
