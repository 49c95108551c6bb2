/*
 * Takes a snapshot of a FusionRequest for the public IFusionRequestSurrogate interface. The
 * constructor reads all values once: identifiers, URL, thread, client, session ids, JDBC figures
 * and stream timings. The getters then just return the stored fields. getRuntime is the one
 * exception: it works out elapsed time on each call. Values change later in the source request are
 * not seen by an existing snapshot.
 */
package com.valbevan.fusionreactor.api.service;

import com.valbevan.fusionreactor.capi.IFusionRequestSurrogate;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.core.JDBCPageMetrics;
import com.valbevan.fusionreactor.trackedstream.StreamData;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * {@link IFusionRequestSurrogate} implementation wrapping {@link FusionRequest}.
 */	
class FusionRequestSurrogateImpl implements IFusionRequestSurrogate {
	//instance data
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
	/**
	 * These five stream values stay at the default zero when the source has no StreamData.
	 */
	private long bytes;
	private long opened;
	private long closed;
	private long ttlb;
	private long ttfb;

	
	/**
	 * The source's servlet request, thread name, client address, method and JDBC page metrics must
	 * be non-null. Those values are dereferenced or passed to new String without a null check, so
	 * a null throws NullPointerException.
	 */
	public FusionRequestSurrogateImpl( FusionRequest source )
	{
		//construct instance data from the given source
		this.fusionRequestId = source.getRequestIdAsLong();
		this.startTimeMillis = source.getStartedMillis();
		
		// If the rebuilt URL is malformed, the stack trace is printed and requestUrl stays null;
		// construction still finishes.
		try
		{
			// The query string is appended with a leading '?' only when it is non-null. A request
			// URL with query "a=1" becomes the URL followed by "?a=1". A null query adds nothing.
			this.requestUrl = new URL(source.getServletRequest().getRequestURL().toString() + (( source.getServletRequest().getQueryString() != null ) ?  ( "?" + new String(source.getServletRequest().getQueryString())) : "" ));
		}
		catch( MalformedURLException mue )
		{
			mue.printStackTrace();
		}
		
		this.threadName = new String( source.getThreadName() );
		this.ipAddress = new String( source.getClientAddress() );
		this.method = new String( source.getMethod() );
		
		// Both JDBC strings are read first and then copied only when non-null, so a request with
		// no running statement stores null, not an empty string.
		this.jdbcRunningStatement = source.jdbcGetRunningStatement();
		this.jdbcRunningStatementDatasource = source.jdbcGetRunningDatasource();
		this.jdbcRunningStatement = ( this.jdbcRunningStatement != null ) ? new String( jdbcRunningStatement ) : null;
		this.jdbcRunningStatementDatasource = ( this.jdbcRunningStatementDatasource != null )? new String( jdbcRunningStatementDatasource ) : null;
		this.jdbcRunningStatementStartTimeMillis = source.jdbcGetRunningStatementStartTimeMillis();
		this.compressor = source.getWasCompressed();
		this.cfid = ( source.getCfid() != null ) ? new String( source.getCfid() ) : null;
		this.cftoken = ( source.getCftoken() != null ) ? new String( source.getCftoken() ) : null;
		this.jsessionid = ( source.getJsessionid() != null ) ? new String( source.getJsessionid() ) : null;
		this.wasQueued = source.hasQueued();
		this.tod = source.getTimeOfDeath();
		this.immortal = source.isImmortal();
		// requestId comes from the same source call as fusionRequestId, so both getters return the
		// same number.
		this.requestId = source.getRequestIdAsLong();
		this.requestStatus = source.lcDecodeStatusLog();
		this.crashProtection = source.lcGetCrashProtection();
		this.crashProtectionStatus = source.lcGetStatus();
		this.executionTime = source.getExecutionTimeAsLong();
		this.queryString = source.getQueryString();
		this.statusCode = source.getStatusCode();
		this.threadCpuTime = source.getThreadCpuTimeAsLong();
		JDBCPageMetrics j = source.getJdbcPageMetrics();
		this.jdbcTotalQueryCount = j.getJdbcQueriesRun();
		this.jdbcTotalExecutionTime = j.getJdbcTotalExecutionTime();
		this.jdbcTotalTime = j.getJdbcTotalTime();
		this.jdbcTotalRows = j.getJdbcTotalRowCount();

		// stream timings are kept relative to the request start; -1 means the event did not happen
		StreamData sd = source.getStreamData();
		// Example with start 1000: a first byte at 1040 gives ttfb 40, and a close time of -1
		// gives closed 0.
		if ( sd != null ) {			
			this.bytes = sd.getBytesTransffered();			
			// The open time has no -1 check, so it is always stored as an offset from the start
			// time.
			this.opened = sd.getDtsOpenTime() - this.startTimeMillis;
			this.closed = ( sd.getDtsCloseTime() == -1 ) ? 0 : sd.getDtsCloseTime() - this.startTimeMillis;
			this.ttlb = ( sd.getDtsLastByte() == -1 ) ? 0 : sd.getDtsLastByte() - this.startTimeMillis;
			this.ttfb = ( sd.getDtsFirstByte() == -1 ) ? 0 : sd.getDtsFirstByte() - this.startTimeMillis;
		}
	}

	
	public long getFusionRequestId() {
		return fusionRequestId;
	}

	public URL getRequestUrl() {
		return requestUrl;
	}

	public long getStartTimeMillis() {
		return startTimeMillis;
	}
	
	/**
	 * This is worked out against System.currentTimeMillis on each call, so it grows between calls
	 * rather than being frozen like the other values. It assumes the start time uses the same
	 * epoch-millisecond base.
	 */
	public long getRuntime() {
		return System.currentTimeMillis() - getStartTimeMillis();
	}
	
	public String getThread()
	{
		return threadName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public String getCfid()
	{
		return cfid;
	}

	public String getCftoken() {
		return cftoken;
	}

	public String getJavaSessionId() {
		return jsessionid;
	}

	public String getMethod()
	{
		return method;
	}
	
	public boolean getOutputCompressorState()
	{
		return compressor;
	}

	public long getTimeOfDeath()
	{
		return tod;
	}
	
	public boolean isImmortal()
	{
		return immortal;
	}
	
	public String jdbcGetRunningStatement()
	{
		return jdbcRunningStatement;
	}
	
	public String jdbcGetRunningStatementDatasource()
	{
		return jdbcRunningStatementDatasource;
	}
	
	public long jdbcGetRunningStatementStartTimeMillis()
	{
		return jdbcRunningStatementStartTimeMillis;
	}
	
	public boolean wasQueued()
	{
		return this.wasQueued;
	}

	public long getBytes() {
		return bytes;
	}

	public String getCrashProtection() {
		return crashProtection;
	}

	public int getCrashProtectionStatus() {
		return crashProtectionStatus;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public String getQueryString() {
		return queryString;
	}

	public long getRequestId() {
		return requestId;
	}

	public String getRequestStatus() {
		return requestStatus;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getThreadCpuTime() {
		return threadCpuTime;
	}

	public long getTimeClosed() {
		return closed;
	}

	public long getTimeOpened() {
		return opened;
	}

	public long getTtfb() {
		return ttfb;
	}

	public long getTtlb() {
		return ttlb;
	}

	public long jdbcTotalExecutionTime() {
		return jdbcTotalExecutionTime;
	}

	public long jdbcTotalQueryCount() {
		return jdbcTotalQueryCount;
	}

	public long jdbcTotalRows() {
		return jdbcTotalRows;
	}

	public long jdbcTotalTime() {
		return jdbcTotalTime;
	}
}
