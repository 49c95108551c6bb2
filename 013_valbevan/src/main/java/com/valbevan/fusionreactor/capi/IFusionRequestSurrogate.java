/*
 * Read-only view of one request's data: identity, URL, timings, client and session ids, running
 * and total JDBC figures, and stream timings. Callers get plain values and never touch the core
 * request object.
 */
package com.valbevan.fusionreactor.capi;

import java.net.URL;

/**
 * A surrogate interface for accessing runtime request data.
 */
public interface IFusionRequestSurrogate {

	long getFusionRequestId();
	
	URL getRequestUrl();
	
	long getStartTimeMillis();
	
	/**
	 * In the shown implementation this is elapsed milliseconds since getStartTimeMillis, measured
	 * at call time.
	 */
	long getRuntime();
	
	String getThread();
	
	String getIpAddress();
	
	String getMethod();
	
	String jdbcGetRunningStatement();
	
	String jdbcGetRunningStatementDatasource();
	
	long jdbcGetRunningStatementStartTimeMillis();
	
	boolean getOutputCompressorState();
	
	String getCfid();
	
	String getCftoken();
	
	String getJavaSessionId();
	
	boolean wasQueued();
	
	long getTimeOfDeath();
	
	boolean isImmortal();
	
	long getRequestId();
	
	String getRequestStatus();

	String getCrashProtection();
	
	int getCrashProtectionStatus();
	
	long getExecutionTime();
	
	String getQueryString();
	
	int getStatusCode();
	
	long getThreadCpuTime();

	long jdbcTotalQueryCount();

	long jdbcTotalTime();
	
	long jdbcTotalExecutionTime();

	long jdbcTotalRows();

	long getBytes();

	/**
	 * In the shown implementation, stream timings are offsets from the start time, and zero when
	 * the event did not happen.
	 */
	long getTtfb();

	long getTtlb();

	long getTimeOpened();
	
	long getTimeClosed();
	
}
