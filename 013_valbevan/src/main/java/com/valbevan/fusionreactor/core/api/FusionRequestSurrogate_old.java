/*
 * Declares a read-only view of one request as plain getters: identity and URL, timing, client,
 * session and method values, the running JDBC statement, queueing and crash-protection state, JDBC
 * totals, and stream byte and timing figures. It holds no state and requires no order of calls.
 */
package com.valbevan.fusionreactor.core.api;

import java.net.URL;

public interface FusionRequestSurrogate_old  {

	public long getFusionRequestId();
	public URL getRequestUrl();
	public long getStartTimeMillis();
	public long getRuntime();
	public String getThread();
	public String getIpAddress();
	public String getMethod();

	/**
	 * @return null if there is no running jdbc statement
	 */
	public String jdbcGetRunningStatement();
	public String jdbcGetRunningStatementDatasource();
	public long jdbcGetRunningStatementStartTimeMillis();

	public boolean getOutputCompressorState();
	public String getCfid();
	public String getCftoken();
	public String getJavaSessionId();
	
	public boolean wasQueued();
	public long getTimeOfDeath();
	public boolean isImmortal();
	public long getRequestId();
	public String getRequestStatus();

	public String getCrashProtection();
	public int getCrashProtectionStatus();
	public long getExecutionTime();
	public String getQueryString();
	public  int getStatusCode();
	public long getThreadCpuTime();
	public long jdbcTotalQueryCount();

	public long jdbcTotalTime();
	public long jdbcTotalExecutionTime();
	public long jdbcTotalRows();

	public long getBytes();
	public long getTtfb();
	public long getTtlb();
	public long getTimeOpened();
	public long getTimeClosed();
}
