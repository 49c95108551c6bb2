/*
 * Exposes one web request transaction through IFusionRequestSurrogate by reading it on demand
 * rather than copying its data. Most getters cast a named property from getPropertyUnsafe, JDBC
 * totals sum the transaction's aggregates, and the running statement comes from its deepest active
 * child. Status, crash protection and stream figures are fetched by reflection through
 * runMethodNullary. Stream timestamps are turned into offsets from the request's start time.
 */
package com.valbevan.fusionreactor.core.api;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.api.IFusionRequestSurrogate;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public class FusionRequestSurrogate implements IFusionRequestSurrogate {

	BaseTransaction txn = null;
	private ITransit transit;
	private static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";

	public static final long DATE_UNSET = -1;
	/**
	 * The value a stream data timestamp holds when none was recorded; the timing getters map it to
	 * 0.
	 */
	public static final byte NO_DATA = -1;

	/**
	 * Accepts only a non-null transaction whose flavor is exactly WebRequest; anything else fails
	 * construction with a plain Exception.
	 */
	public FusionRequestSurrogate(BaseTransaction txn, ITransit transit) throws Exception
	{
		this.transit = transit;
		if (txn==null)
		{
			throw new Exception("Can't construct a surrogate from a null argument.");
		}
		if (!txn.getFlavor().equals("WebRequest"))
		{
			throw new Exception("Transaction must have flavor WebRequest");
		}
		this.txn=txn;		
	}

	/**
	 * Same per-flavor id as getRequestId.
	 */
	public long getFusionRequestId()
	{
		return this.txn.getPerFlavorTransactionId();
	}

    /**
     * A malformed Url property prints a stack trace and yields null instead of throwing.
     */
    public URL getRequestUrl() {
        try {
            return new URL((String) txn.getPropertyUnsafe("Url"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

	public long getStartTimeMillis()
	{
		return txn.getStartTime();
	}

	public long getRuntime()
	{
		return this.txn.getDuration();
	}

	public java.lang.String getThread()
	{
		return this.txn.getThreadName();
	}

	public java.lang.String getIpAddress()
	{
		return (String)txn.getPropertyUnsafe("ClientAddress");
	}

	public java.lang.String getMethod()
	{
		return (String)txn.getPropertyUnsafe("Method");
	}

	/**
	 * @return null if there is no running jdbc statement
	 */
	public java.lang.String jdbcGetRunningStatement()
	{
		// The deepest active child is the statement only if its flavor is JDBCRequest; otherwise
		// no statement is running and null is returned.
		final BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return (String)jdbcTxn.getPropertyUnsafe("Statement");
		}
		else
		{
			return null;
		}
	}

	public java.lang.String jdbcGetRunningStatementDatasource()
	{
		final BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return (String)jdbcTxn.getPropertyUnsafe("Name");
		}
		else
		{
			return null;
		}
	}

	public long jdbcGetRunningStatementStartTimeMillis()
	{
		final BaseTransaction jdbcTxn = txn.getDeepestActiveChild();
		if(jdbcTxn.getFlavor().equals(JDBC_REQUEST_FLAVOUR))
		{
			return jdbcTxn.getStartTime();
		}
		else
		{
			// 0 rather than a time means no JDBC statement is running.
			return 0;
		}
	}

	
	public boolean getOutputCompressorState()
	{
    	// Unboxing the cast means a missing WasCompressed property ends in a NullPointerException;
    	// getTimeOfDeath and isImmortal map null to a default instead.
    	return (Boolean)txn.getPropertyUnsafe("WasCompressed");
	}

	

	public java.lang.String getCfid()
	{
		return (String)txn.getPropertyUnsafe("Cfid");
	}

	public java.lang.String getCftoken()
	{
		return (String)txn.getPropertyUnsafe("Cftoken");		
	}

	public java.lang.String getJavaSessionId()
	{
		return (String)txn.getPropertyUnsafe("Jsessionid");
	}

	public boolean wasQueued()
	{
		return (Boolean)txn.getPropertyUnsafe("Queued");
	}

	public long getTimeOfDeath()
	{
		Long r =(Long)txn.getPropertyUnsafe("/_FR/TOD");
		// A missing time of death reads as 0.
		return r==null?0:r;
	}

	/**
	 * A request with no immunity flag is not immortal.
	 */
	public boolean isImmortal()
	{
    	Boolean r = (Boolean)txn.getPropertyUnsafe("/_FR/IMMUNE");
    	return r==null?false:r;
	}

	public long getRequestId()
	{
		return this.txn.getPerFlavorTransactionId();
	}

	public java.lang.String getRequestStatus()
	{
        // runMethodNullary returns null on any reflection failure, so this returns null in that
        // case.
        return (String)runMethodNullary( txn, "lcDecodeStatusLog" );
	}

	public java.lang.String getCrashProtection()
	{
        return (String)runMethodNullary( txn, "lcGetCrashProtection" );
	}

	public int getCrashProtectionStatus()
	{
		// The Integer is unboxed, so a reflection failure here becomes a NullPointerException.
		return (Integer)runMethodNullary(txn, "lcGetStatus");
	}

	public long getExecutionTime()
	{
		return txn.getDuration();
	}

	public java.lang.String getQueryString()
	{
		return (String)txn.getPropertyUnsafe("QueryString");
	}

	public int getStatusCode()
	{
      // StatusCode is unboxed the same way as the other primitive getters.
      return (Integer)txn.getPropertyUnsafe("StatusCode");
	}

	public long getThreadCpuTime()
	{
    	return (Long)txn.getPropertyUnsafe("ThreadCpuTimeAsLong");
	}
	public long jdbcTotalQueryCount()
	{
		return 0;
	}
    
	/**
	 * Adds the total execution time to the total result-processing time. Example: exec
	 * sum 40 plus result sum 15 gives 55. Returns 0 when there is no exec aggregate.
	 */
	public long jdbcTotalTime() {
    	long result = 0;
		Aggregate execTime = txn.getAggregate("jdbc.exec.time");
		Aggregate resultTime = txn.getAggregate("jdbc.result.time");
		
		if(execTime!=null) {
			if(resultTime!=null) {
				// Each sum is cast to long on its own before adding.
				result += ((long)execTime.getSum())+((long)resultTime.getSum());
			} else {
				result += ((long)execTime.getSum());
			}			
		}
		 		
    	return result;
	}

	public long jdbcTotalExecutionTime()
	{
    	long result = 0;
		Aggregate execTime = txn.getAggregate("jdbc.exec.time");
		
		if(execTime!=null) {
			// Execution time only, without result processing; 0 when the aggregate is absent.
			result+=((long)execTime.getSum());
		}
		return result;
	}

	public long jdbcTotalRows()
	{
		long result = 0;
		Aggregate rowCount = txn.getAggregate("jdbc.row.count");
		
		if(rowCount!=null) {
			
			result+=(long)rowCount.getSum();
		}
		return result;
	}

	public long getBytes()
	{
    	final Object o = txn.getPropertyUnsafe( "StreamData" );
    	if(o!=null)
    	{    		
    		// Any StreamData object with a public no-argument getBytesTransferred works; a missing
    		// property gives 0.
    		return (Long)this.runMethodNullary(o,"getBytesTransferred");
    	}
    	else
    	{
    		return 0;
    	}		
	}

	
	public long getTtfb()
	{
		final Object o = txn.getPropertyUnsafe( "StreamData" );
		if(o!=null)
		{
			long l = (Long)this.runMethodNullary(o,"getDtsFirstByte");
			// Example: a start of 1000 and a first byte at 1250 give 250, and a stored NO_DATA
			// gives 0. getTtlb, getTimeOpened and getTimeClosed use the same rule.
			return  l==NO_DATA?0:l- this.getStartTimeMillis();
		}
		else
		{
			return 0;
		}
	}

	public long getTtlb()
	{
		final Object o = txn.getPropertyUnsafe( "StreamData" );
		if(o!=null)
		{
			long l = (Long)this.runMethodNullary(o,"getDtsLastByte");
			return  l==NO_DATA?0:l-this.getStartTimeMillis();
		}
		else
		{
			return 0;
		}
	}

	public long getTimeOpened()
	{
		final Object o = txn.getPropertyUnsafe( "StreamData" );
		if(o!=null)
		{
			long l = (Long)this.runMethodNullary(o,"getDtsOpenTime");
			return  l==NO_DATA?0:l-this.getStartTimeMillis();

		}
		else
		{	
			return 0;
		}
	}

	public long getTimeClosed()
	{
		final Object o = txn.getPropertyUnsafe( "StreamData" );
		if(o!=null)
		{
			long l = (Long)this.runMethodNullary(o,"getDtsCloseTime");
			return  l==NO_DATA?0:l-this.getStartTimeMillis();
		}
		else
		{
			return 0;
		}
	}



    private static Object runMethodNullary( Object target, String name ) {
        return runMethod( target, name, null, null );
    }

    /**
     * getMethod and invoke treat a null argClasses and a null args as a no-argument method. Only
     * public methods are found, and a failed lookup or call prints a stack trace and returns null.
     */
    private static Object runMethod( Object target, String name, Class[] argClasses, Object[] args ) {
        final Method m;
        try {
            m = target.getClass().getMethod( name, argClasses );
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }


        try {
            return m.invoke( target, args );
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
