/*
 * Tracks one HTTP servlet request as a monitored transaction. The constructor captures the URL,
 * query string, script path, method, client address and session identifiers, then starts the
 * transaction and logs it; a gate rejection becomes either an abort response or a trapped
 * throwable. While the request runs, stopSoft and stop try to end its thread, and finished records
 * the response status, snapshots streaming data under a lock and closes the transaction. The
 * toString, toStringBlock and toStringLine methods format the captured data for logs and
 * notifications. getProperty resolves path names by reflection, and isInError combines trapped
 * throwables, exception exclusions and 5xx status rules.
 */
package com.valbevan.fusionreactor.j2ee.core;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.Configuration;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IExclusionRule;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.exceptions.StatusCodeException;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.logging.LogHandler;
import com.valbevan.fusionreactor.j2ee.trackedstream.StreamData;
import com.valbevan.fusionreactor.j2ee.trackedstream.StreamDataProvider;
import com.valbevan.fusionreactor.toolkit.IPUtils;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * This class represents a request. It contains information about a request. Like the
 * requests status, memory usage and CPU information.
 */
public class FusionRequest extends TrackedTransaction implements Serializable
{
	/**
	 * Cookie and query-parameter name for the CFID identifier; getCookie matches it
	 * case-insensitively, but the query-string fallback in getCfid matches it exactly.
	 */
	private static final String CFID = "CFID";

	private static final String CFTOKEN = "CFTOKEN";

	/**
	 * Only used as a query-parameter name; the constructor reads the session id from an existing
	 * HTTP session, not from a cookie.
	 */
	private static final String JSESSIONID = "JSESSIONID";
	/**
	 * serialisation id
	 */
	private static final long serialVersionUID = 6029952470385170878L;

	/**
	 * Milliseconds stop() waits after interrupting the thread before forcing it; it then waits
	 * half of this again before judging the outcome.
	 */
	private static final int TIME_WAIT = 1000;

	private boolean isForeign = false;

	/**
	 * Read and set through the synchronized accessors hasBeenNotified and setHasBeenNotified,
	 * which lock on this instance.
	 */
	public boolean hasBeenNotified = false;

	/**
	 * Shared static formatters applied to epoch millisecond values: the full timestamp for
	 * toStringBlock and toStringLine, time only for getTime, date only for getDate.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance( "yyyy-MM-dd HH:mm:ss.SSS" );

	private static FastDateFormat fdftime = FastDateFormat.getInstance( "HH:mm:ss.SSS" );

	private static FastDateFormat fdfdate = FastDateFormat.getInstance( "yyyy-MM-dd" );

	/**
	 * Groups digits by thousands, e.g. 1234567 becomes "1,234,567" with the default locale's
	 * grouping symbol; used for the request content length.
	 */
	private static DecimalFormat thousandsFormatter = new DecimalFormat( "#,###" );

	/**
	 * Empty rather than null when the request had no query string. getCfid, getCftoken,
	 * getJsessionid and getSecureQueryString call split on it, so it must not be set to null while
	 * they can run.
	 */
	private String queryString;

	/**
	 * True only while stopSoft is waiting, unless another caller sets it or stop clears it after a
	 * confirmed abort.
	 */
	public boolean softKillActive = false;

	private boolean isAborted = false;

	/**
	 * Filled with the request URL by the constructor; getUrl only rebuilds it if it has later been
	 * set to null.
	 */
	private String url = null;

	/**
	 * Defaults to 200 and is overwritten from the tracking response wrapper in finished; isInError
	 * treats 500 to 599 as candidate errors.
	 */
	private int statusCode = HttpServletResponse.SC_OK;

	private String statusMessage;

	private String servletPath = null;

	/**
	 * Servlet path plus path info when path info exists, otherwise servlet path alone, otherwise
	 * empty; e.g. servlet path "/app" and path info "/x/y" give "/app/x/y".
	 */
	private String scriptName = null;

	private String method = null;

	/**
	 * Overwritten by started() just before start() in the constructor, so it marks the transaction
	 * start; stream timings are reported as offsets from it.
	 */
	private long startedMillis;

	private boolean softKillExceptionHasFired = false;

	private HttpServletRequest servletReq;

	private HttpServletResponse servletResp;

	/**
	 * Chosen in the constructor from the configured proxy header or the socket's remote address.
	 */
	private String clientAddress;

	/**
	 * getUserTraceMarkers returns this same Vector, so callers share and can modify it.
	 */
	Vector userTraceMarkers = new Vector();

	private boolean wasCompressed = false;

	private Object cfDebugData;

	/**
	 * When null, getCfid falls back to parsing the query string on every call without storing the
	 * result.
	 */
	private String cfid = null;

	private String cftoken = null;

	/**
	 * Taken from an existing session only; when null, getJsessionid parses the query string each
	 * call.
	 */
	private String jsessionid = null;

	/**
	 * True when passed to the three-argument constructor or when a property is set to the enqueued
	 * guard status. That constructor assigns it after the delegating constructor has run start(),
	 * so its argument is the value in force once construction ends.
	 */
	private boolean queued = false;

	// Not serialized.
	private BaseConfiguration configuration;

	/**
	 * Replaces the response used by handleTimeoutAbort, getContentType and "Response/" property
	 * lookups.
	 */
	public void setServletResponse( HttpServletResponse resp )
	{
		this.servletResp = resp;
	}

	/**
	 * Checks if this is a valid IPV6 or IPv4 address
	 *
	 * @return true if valid, false otherwise
	 */
	public static boolean isValidInetAddress( String inetAddress )
	{
		if( IPUtils.isIPv4LiteralAddress( inetAddress ) )
		{
			// Check that we have 4 octets
			if( inetAddress.split( "\\." ).length != 4 )
			{
				return false;
			}
			return true;
		}

		if( IPUtils.isIPv6LiteralAddress( inetAddress ) )
		{
			return true;
		}

		return false;
	}

	/**
	 * Hands the gate exception's detection method, threshold and actual values, plus the abort
	 * strategy, data and redirect option from its payload, to the abort handler and returns its
	 * result. The payload values are cast to String, so a non-string entry throws
	 * ClassCastException.
	 */
	public boolean handleTransactionAbort( GateException tex,
	                                       HttpServletRequest request,
	                                       HttpServletResponseWrapper response )
	{
		return AbortHandler.abort( response, tex.getDetectionMethod(), tex.getThresholdValue(),
				tex.getActualValue(), false, this, (String) tex.getPayload().get( "ABORT_STRATEGY" ),
				(String) tex.getPayload().get( "ABORT_DATA" ),
				(String) tex.getPayload().get( "ABORT_REDIRECT_WITH_PARAMS" ) );
	}

	/**
	 * Same abort path for timeouts, but with caller-supplied values and the stored servlet
	 * response rather than a passed wrapper.
	 */
	public boolean handleTimeoutAbort( String detectionMethod,
	                                   String thresholdValue,
	                                   String actualValue,
	                                   String abortStrategy,
	                                   String abortData,
	                                   String abortRedirectWP )
	{
		return AbortHandler.abort( getServletResponse(), detectionMethod, thresholdValue, actualValue, false, this,
				abortStrategy, abortData, abortRedirectWP );
	}

	public FusionRequest( HttpServletRequest request,
	                      HttpServletResponseWrapper response ) throws GateException
	{
		// Creates the base transaction under the "WebRequest" flavour.
		super( "WebRequest", false );
		this.startedMillis = System.currentTimeMillis();
		// Empty defaults so the getters return "" rather than null when the request supplies
		// nothing.
		this.queryString = new String( "" );
		this.scriptName = new String( "" );
		this.method = new String( "" );
		this.url = new String( "" );
		this.configuration =
				com.valbevan.fusionreactor.j2ee.config.Configuration.getConfiguration();
		this.isForeign = false;
		this.servletReq = request;
		this.servletResp = response;

		if( request != null )
		{
			// String.valueOf turns a null URL buffer into the text "null" rather than a null
			// reference.
			this.url = String.valueOf( request.getRequestURL() );

			if( request.getQueryString() != null )
			{
				this.queryString = new String( request.getQueryString() );
			}

			if( request.getPathInfo() != null )
			{
				this.scriptName = request.getServletPath() + request.getPathInfo();
			}
			else if( request.getServletPath() != null )
			{
				this.scriptName = new String( request.getServletPath() );
			}

			if( request.getServletPath() != null )
			{
				this.servletPath = new String( request.getServletPath() );
			}

			this.method = request.getMethod();

			// The HTTP method becomes the sub-flavour, e.g. "GET" or "POST".
			setSubFlavour( this.method );
		}

		try
		{
			// The configured header carries a proxy-supplied client address; the literal value
			// "Disabled" turns the lookup off.
			String requestProxyHeader = configuration.getRequestProxyHeader();
			if( !requestProxyHeader.equals( "Disabled" ) )
			{
				String layer7Header = request.getHeader( requestProxyHeader );
				if( layer7Header != null )
				{
					String trueClientIP = layer7Header.split( "," )[0].trim();
					// Check if is a valid address
					if( isValidInetAddress( trueClientIP ) )
					{
						// A valid literal replaces the remote address, and the header value,
						// header name and socket address are stored as properties. If storing a
						// property throws, the catch below resets the address to the remote
						// address.
						clientAddress = trueClientIP;
						setProperty( "/layer7/headeripaddress", layer7Header );
						setProperty( "/layer7/headername", requestProxyHeader );
						setProperty( "/layer7/originalremoteaddress", request.getRemoteAddr() );
					}
					else
					{
						clientAddress = request.getRemoteAddr();
					}
				}
				else
				{
					clientAddress = request.getRemoteAddr();
				}
			}
			else
			{
				clientAddress = request.getRemoteAddr();
			}
		} catch( Throwable t )
		{
			if( request != null )
			{
				clientAddress = request.getRemoteAddr();
			}
			else
			{
				clientAddress = "127.0.0.1";
			}
		}

		try
		{
			// getSession(false) reads an existing session without creating one. Any failure is
			// ignored, leaving the identifiers null so their getters fall back to the query
			// string.
			setCfid( getCookieValue( CFID ) );
			setCftoken( getCookieValue( CFTOKEN ) );
			HttpSession session = request.getSession( false );
			if( session != null )
			{
				setJsessionid( session.getId() );
			}
		} catch( Exception e )
		{
			// ignore
		}

		try
		{
			// Status becomes STARTING, the start time is reset, then start() runs. The finally
			// logs the request line whether or not start() throws, so a rejected request is still
			// logged.
			lcSetStatus( FusionRequest.STATUS_STARTING );
			started();
			try
			{
				start(); // Throws a gate exception if abort is required
			} finally
			{
				lcLog();
			}
		} catch( GateException tex )
		{
			// A payload carrying SOFT_REJECT lets the abort handler write the response; any other
			// gate exception is recorded as the trapped throwable, subject to the exclusions in
			// setTrappedThrowable.
			if( tex.getPayload().containsKey( "SOFT_REJECT" ) )
			{
				// It was a soft reject, let the abort handler deal with the response.
				handleTransactionAbort( tex, request, response );
			}
			else // aborted for another reason...use the trapped throwable feature to
			// track it
			{
				setTrappedThrowable( tex );
			}
		}
	}

	public FusionRequest( HttpServletRequest request,
	                      FusionReactorServletReponseProxy response,
	                      boolean queued ) throws GateException
	{
		// The main constructor does all capture and start-up; this one then records the queued
		// flag and fetches the configuration again, replacing the instance already stored.
		this( request, response );
		this.queued = queued;
		configuration = com.valbevan.fusionreactor.j2ee.config.Configuration.getConfiguration();
	}

	public Cookie getCookie( String name )
	{
		// Returns the first cookie whose name matches case-insensitively; a null name or no
		// cookies give null. The stored servlet request is dereferenced unchecked, so it must not
		// be null.
		if( name == null )
		{
			return null;
		}

		Cookie[] cookieArray = servletReq.getCookies();

		if( cookieArray == null )
		{
			return null;
		}

		for( int i = 0; i < cookieArray.length; i++ )
		{
			if( cookieArray[i].getName().equalsIgnoreCase( name ) )
			{
				return cookieArray[i];
			}
		}
		return null;
	}

	public BaseConfiguration getConfiguration()
	{
		return this.configuration;
	}

	public String getCookieValue( String name )
	{
		Cookie cookie = getCookie( name );
		if( cookie != null )
		{
			return cookie.getValue();
		}
		return null;
	}

	public String getContentType()
	{
		// Only works when the stored response is the proxy type; any other response throws
		// ClassCastException.
		return ( (FusionReactorServletReponseProxy) this.servletResp ).getContentType();
	}

	public HttpServletRequest getServletRequest()
	{
		return this.servletReq;
	}

	public HttpServletResponse getServletResponse()
	{
		return this.servletResp;
	}

	public boolean hasFinished()
	{
		return super.isFinished();
	}

	public int getNewTimeoutSeconds()
	{
		// Reads a timeout held in milliseconds and converts it to whole seconds by truncation,
		// e.g. 2500 gives 2; -1 means none was set. A value of another type than Long throws
		// ClassCastException.
		Long timeout = (Long) getPropertyUnsafe( "/_Guard/APITimout" );

		return timeout == null ? -1 : (int) ( timeout.longValue() / 1000 );
	}

	/**
	 * Lock guarding the finishing of the request.
	 */
	private Object finishedSemaphore = new FinishedSemaphore();

	/**
	 * This reference is null until such time that the tracked streaming session has
	 * closed.
	 */
	private volatile StreamData streamData;

	/**
	 * Live source of streaming statistics while the response is written; finished swaps it for a
	 * final snapshot in streamData and clears it. Volatile so other threads see the swap.
	 */
	private volatile StreamDataProvider streamDataProvider;

	public void finished( HttpServletResponseWrapper response, boolean processPageMetrics )
	{
		// Only the tracking wrapper exposes the final status; for other responses the stored
		// status code stays as it was. It then posts a metric per status code, e.g.
		// ".../statuscode/404".
		if( ( response != null ) && ( response instanceof FusionReactorResponseWrapper ) )
		{
			try
			{
				setStatusCode( ( (FusionReactorResponseWrapper) response ).getStatus() );
				FRAPI.getInstance()
						.postMetric( "/transit/global/" + "WebTransactions/statuscode/" + getStatusCode(), this );

				// A servlet container sets this standard request attribute when forwarding to an
				// error page; the throwable found there is trapped. Failures in this whole step
				// are swallowed so the close below still happens.
				Throwable tr = (Throwable) servletReq.getAttribute( "javax.servlet.error.exception" );
				if( tr != null )
				{
					setTrappedThrowable( tr );
				}
			} catch( Throwable t )
			{
			}
		}
		// Serialises concurrent finish calls so one caller snapshots and releases the provider and
		// later callers find it null.
		synchronized( finishedSemaphore )
		{
			try
			{
				if( !isFinished() && streamDataProvider != null )
				{
					streamData = streamDataProvider.getStreamData();
					streamDataProvider.release();
					streamDataProvider = null;
				}
			} finally
			{
				// In finally so the transaction closes even if reading or releasing the stream
				// data throws.
				super.close();
			}
		}
	}

	public String getDate()
	{
		return fdfdate.format( this.getDateMillis() );
	}

	public long getDateMillis()
	{
		// End time when the request has ended, otherwise start time; an end time of 0 is taken as
		// not ended.
		return super.getEndTime() == 0 ? super.getStartTime() : super.getEndTime();
	}

	public String getExecutionTime()
	{
		return String.valueOf( getExecutionTimeAsLong() );
	}

	public long getExecutionTimeAsLong()
	{
		return super.getDuration();
	}

	public String getThreadCpuTime()
	{
		return String.valueOf( super.getTransactionCPUTime() );
	}

	public long getThreadCpuTimeAsLong()
	{
		return super.getTransactionCPUTime();
	}

	private MemorySnapshot getSnapShot()
	{
		// End-of-request heap snapshot when present, else the start snapshot, so memory figures
		// for a running request reflect its start.
		return super.getGlobalHeapEnd() == null ? super.getGlobalHeapStart() :
				super.getGlobalHeapEnd();
	}

	public long getFreeMemory()
	{
		return getSnapShot().getFree();
	}

	public long getMaxMemory()
	{
		return getSnapShot().getMax();
	}

	public long getTotalMemory()
	{
		return getSnapShot().getTotal();
	}

	public long getUsedMemory()
	{
		return getSnapShot().getUsed();
	}

	public long getUsedMemoryPercentage()
	{
		return getSnapShot().getUsedPercent();
	}

	public String getUsedMemoryPercentageAsString()
	{
		return getSnapShot().getUsedPercent() + "%";
	}

	public long getTotalFreeKilobytes()
	{
		// Free heap plus heap the JVM can still grow into, in KB; e.g. 100 MB free, 1024 MB max
		// and 512 MB total give 612 MB, which is 626688 KB.
		long freeMem = this.getFreeMemory();
		long unallocatedButAvailable = this.getMaxMemory() - this.getTotalMemory();

		return ( freeMem + unallocatedButAvailable ) / 1024;
	}

	public long getTotalFree()
	{
		// Same sum as getTotalFreeKilobytes but in bytes.
		long freeMem = this.getFreeMemory();
		long unallocatedButAvailable = this.getMaxMemory() - this.getTotalMemory();

		return freeMem + unallocatedButAvailable;
	}

	public String getRequestId()
	{
		return String.valueOf( super.getPerFlavorTransactionId() );
	}

	public String getMethod()
	{
		return method;
	}

	public String getTime()
	{
		return fdftime.format( this.getDateMillis() );
	}

	private static final int SOFT_KILL_WAIT = 2000; // milliseconds

	private static final String STILL_STREAMING = "[Note: Data is still streaming]";

	/**
	 * Raises the soft-kill flag, waits up to SOFT_KILL_WAIT (2 s) for the request thread, and
	 * reports whether the transaction finished meanwhile. A missing thread skips the wait, an
	 * interrupted wait is logged, and the flag is cleared in finally in every case.
	 */
	public boolean stopSoft()
	{
		setSoftKillActive( true );
		try
		{
			// We simply wait for the thread to finish for two seconds, expecting it to
			// terminate.
			try
			{
				Thread thread = _getThread();
				if( thread != null )
				{
					thread.join( SOFT_KILL_WAIT );
				}
			} catch( InterruptedException e )
			{
				com.valbevan.fusionreactor.j2ee.filter.Utils.log( e );
			}

			boolean finishedDuringSoftKill = isFinished();

			return finishedDuringSoftKill;
		} finally
		{
			setSoftKillActive( false );
		}

	}

	/**
	 * Aborts the request by interrupting and then stopping its thread.
	 *
	 * @return true if the kill was successful; false otherwise
	 */
	public boolean stop()
	{
		// Flag the request as aborted for ColdFusion's exception filter.
		servletReq.setAttribute( "coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request." );

		// Interrupts first, waits TIME_WAIT (1 s), and force-stops the thread only if one is still
		// attached. A request with no thread is marked aborted at once and reports success.
		Thread t = this.getThread();
		if( t != null )
		{
			t.interrupt();
			try
			{
				Thread.sleep( TIME_WAIT );
			} catch( InterruptedException swallowed )
			{
			}
			if( (t = this.getThread()) != null )
			{
				t.stop();
			}
		}
		else
		{
			// No thread left to stop.
			this.isAborted = true;
			return true;
		}

		try
		{
			// Half a second for the stopped thread to unwind before the result is judged.
			Thread.sleep( TIME_WAIT / 2 );
		} catch( InterruptedException e )
		{
			com.valbevan.fusionreactor.j2ee.filter.Utils.log( e );
		}

		// Success if the transaction finished, the thread detached, or it is no longer alive; any
		// one is enough.
		this.isAborted = hasFinished() || (t = this.getThread()) == null || !t.isAlive();

		// isAborted() reads the field just computed, so the soft-kill flag is cleared only on
		// success.
		if( this.isAborted() )
		{
			// If the thread is killed then it doesn't matter if the soft kill worked...
			// the request is completed.
			this.softKillActive = false;
		}

		return this.isAborted;
	}

	/**
	 * Checked exception that carries only a message.
	 */
	public static class CrashProtectionException extends Exception
	{
		public CrashProtectionException( String s )
		{
			super( s );
		}
	}

	/**
	 * Builds the request log line for this request.
	 */
	public String toString()
	{
		// Field order is the request log format: timestamp, two shared header values, ID, status,
		// crash protection, thread, client, method, URL or script, timings, memory in KB, query,
		// status code, CPU, AMF, session IDs, JDBC sums and stream offsets. Moving or adding a
		// field changes what every log reader sees.
		boolean fullUrl = this.configuration.isShowFullUrl();
		long bytes = 0;
		long ttfb = 0;
		long ttlb = 0;
		long opened = 0;
		long closed = 0;

		// Stream times are absolute millisecond timestamps with -1 meaning not reached; each
		// becomes an offset from startedMillis, or 0 when not reached, e.g. a first byte at
		// startedMillis + 37 gives ttfb 37.
		if( getStreamData() != null )
		{
			bytes = getStreamData().getBytesTransferred();
			opened = getStreamData().getDtsOpenTime() == -1 ? 0 :
					getStreamData().getDtsOpenTime() - startedMillis;
			closed = getStreamData().getDtsCloseTime() == -1 ? 0 :
					getStreamData().getDtsCloseTime() - startedMillis;
			ttlb = getStreamData().getDtsLastByte() == -1 ? 0 :
					getStreamData().getDtsLastByte() - startedMillis;
			ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 :
					getStreamData().getDtsFirstByte() - startedMillis;
		}

		long now = System.currentTimeMillis();

		StringBuilder sb = new StringBuilder( 300 );
		// Negative CPU time is written as 0 so the field stays numeric.
		sb.append( now )
				.append( " " )
				.append( FusionReactor.logFileVersion )
				.append( " " )
				.append( FusionReactor.getStartedAt() )
				.append( " " )
				.append( getRequestId() )
				.append( " " )
				.append( lcDecodeStatusLog() )
				.append( " " )
				.append( FusionReactor.toLogString( lcGetCrashProtection() ) )
				.append( " " )
				.append( FusionReactor.toLogQuotedString( getThreadName() ) )
				.append( " " )
				.append( getClientAddress() )
				.append( " " )
				.append( getMethod() )
				.append( " " )
				.append( FusionReactor.toLogString( fullUrl ? getUrl() : getScriptName() ) )
				.append( " " )
				.append( getExecutionTime() )
				.append( " " )
				.append( getUsedMemoryPercentage() )
				.append( " " )
				.append( getMaxMemory() / 1024 )
				.append( " " )
				.append( getUsedMemory() / 1024 )
				.append( " " )
				.append( getTotalMemory() / 1024 )
				.append( " " )
				.append( getFreeMemory() / 1024 )
				.append( " " )
				.append( FusionReactor.toLogQuotedString( getQueryString() ) )
				.append( " " )
				.append( getStatusCode() )
				.append( " " )
				.append( getTransactionCPUTime() < 0 ? 0 : getThreadCpuTime() )
				.append( " " )
				.append( FusionReactor.toLogString( getAMFMethods() ) )
				.append( " " )
				.append( FusionReactor.toLogString( getJsessionid() ) )
				.append( " " )
				.append( FusionReactor.toLogString( getCfid() ) )
				.append( " " )
				.append( FusionReactor.toLogString( getCftoken() ) )
				.append( " " )
				.append( getJdbcQueriesRun() )
				.append( " " )
				.append( getJdbcTotalTime() )
				.append( " " )
				.append( getJdbcTotalExecutionTime() )
				.append( " " )
				.append( getJdbcTotalRowCount() )
				.append( " " )
				.append( bytes )
				.append( " " )
				.append( ttfb )
				.append( " " ).append( ttlb ).append( " " ).append( opened ).append( " " ).append( closed );

		// The user-agent field is always present: the quoted header, or an empty quoted
		// placeholder when the header is missing or the option is off, keeping the field count
		// fixed.
		if( this.configuration.isUserAgentEnabled() )
		{

			String userAgent = getServletRequest().getHeader( "user-agent" );
			if( userAgent != null )
			{
				sb.append( " " ).append( FusionReactor.toLogQuotedString( userAgent ) );
			}
			else
			{
				sb.append( FusionReactor.toLogString( " \"\"" ) );
			}
		}
		else
		{
			sb.append( FusionReactor.toLogString( " \"\"" ) );
		}

		return sb.toString();
	}

	public String toStringBlock()
	{
		// Multi-line "Name: value" form of the same data. stillStreaming starts true, so the
		// streaming note also appears when there is no stream data at all, not only when no close
		// time was recorded.
		boolean fullUrl = this.configuration.isShowFullUrl();
		long bytes = 0;
		long ttfb = 0;
		long ttlb = 0;
		long opened = 0;
		long closed = 0;
		boolean stillStreaming = true;

		if( getStreamData() != null )
		{
			bytes = getStreamData().getBytesTransferred();
			opened = getStreamData().getDtsOpenTime() == -1 ? 0 :
					getStreamData().getDtsOpenTime() - startedMillis;
			closed = getStreamData().getDtsCloseTime() == -1 ? 0 :
					getStreamData().getDtsCloseTime() - startedMillis;
			ttlb = getStreamData().getDtsLastByte() == -1 ? 0 :
					getStreamData().getDtsLastByte() - startedMillis;
			ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 :
					getStreamData().getDtsFirstByte() - startedMillis;
			stillStreaming = getStreamData().getDtsCloseTime() == -1;
		}

		String url = FusionReactor.toLogString( fullUrl ? getUrl() : getScriptName() );

		StringBuilder ret = new StringBuilder();

		FusionRequest.blockAppend( ret, "Request ID", getRequestId() );
		FusionRequest.blockAppend( ret, "Request URL", url );
		FusionRequest.blockAppend( ret, "Status", getStatus().toString() );

		try
		{
			// Guard rule status appears only when set; a path error is printed and the line
			// skipped.
			if( ( getProperty( "/_Guard/RuleStatus" ) != null ) )
			{
				FusionRequest.blockAppend( ret, "Protection",
						getProperty( "/_Guard/RuleStatus" ).toString() );
			}
		} catch( BaseTransaction.PathException e )
		{
			e.printStackTrace();
		}

		FusionRequest.blockAppend( ret, "Started (Milliseconds)", "" + startedMillis );
		FusionRequest.blockAppend( ret, "Started (Date/Time)", fdf.format( startedMillis ) );
		FusionRequest.blockAppend( ret, "Thread ID", getThreadName() );
		FusionRequest.blockAppend( ret, "Client IP Address", getClientAddress() );
		FusionRequest.blockAppend( ret, "Request Method", getMethod() );
		FusionRequest.blockAppend( ret, "Execution Time (ms)", getExecutionTime() );
		FusionRequest.blockAppend( ret, "Used Memory (percentage)",
				"" + getUsedMemoryPercentage() );
		FusionRequest.blockAppend( ret, "Max Memory (KB)", "" + getMaxMemory() / 1024 );
		FusionRequest.blockAppend( ret, "Used Memory (KB)", "" + getUsedMemory() / 1024 );
		FusionRequest.blockAppend( ret, "Total Memory (KB)", "" + getTotalMemory() / 1024 );
		FusionRequest.blockAppend( ret, "Free Memory (KB)", "" + getFreeMemory() / 1024 );
		FusionRequest.blockAppend( ret, "Query String", getQueryString() );
		FusionRequest.blockAppend( ret, "Return Status Code", "" + getStatusCode() );
		FusionRequest.blockAppend( ret, "CPU Time (ms)",
				getTransactionCPUTime() < 0 ? String.valueOf( 0 ) : getThreadCpuTime() );
		// getContentLength gives -1 when the length is unknown, which is shown as "-1".
		FusionRequest.blockAppend( ret, "Content Length (Request)",
				thousandsFormatter.format( servletReq.getContentLength() ) );
		FusionRequest.blockAppend( ret, "JDBC Queries Run", "" + getJdbcQueriesRun() );
		FusionRequest.blockAppend( ret, "JDBC Total Time", "" + getJdbcTotalTime() );
		FusionRequest.blockAppend( ret, "JDBC Total Execution Time",
				"" + getJdbcTotalExecutionTime() );
		FusionRequest.blockAppend( ret, "JDBC Total Row Count", "" + getJdbcTotalRowCount() );

		FusionRequest.blockAppend( ret, "AMF Request", getAMFMethodsAsString() );

		FusionRequest.blockAppend( ret, "Bytes Sent", "" + bytes );
		FusionRequest.blockAppend( ret, "Time to First Byte (ms)", "" + ttfb );
		FusionRequest.blockAppend( ret, "Time to Last Byte (ms)",
				"" + ttlb + ( stillStreaming ? " " + FusionRequest.STILL_STREAMING : "" ) );
		FusionRequest.blockAppend( ret, "Time to Stream Open (ms)", "" + opened );
		FusionRequest.blockAppend( ret, "Time to Stream Close (ms)",
				"" + ( stillStreaming ? "- " + FusionRequest.STILL_STREAMING :
						String.valueOf( closed ) ) );

		// getUserAgent gives null when the mail option is off or the header is missing, and the
		// line is then left out.
		String userAgent = getUserAgent();
		if( userAgent != null )
		{
			FusionRequest.blockAppend( ret, "User Agent", Utils.htmlEscape( userAgent ) );
		}

		return ret.toString();
	}

	public String getUserAgent()
	{
		// HTML-escaped user-agent header when the mail option is on; null when it is off, the
		// header is absent or reading it fails.
		if( this.configuration.isUserAgentEnabledForMail() )
		{
			try
			{
				String userAgent = getServletRequest().getHeader( "user-agent" );
				if( userAgent == null )
				{
					return null;
				}
				return Utils.htmlEscape( userAgent );
			} catch( Exception e )
			{
				return null;
			}
		}
		return null; // disabled by config
	}

	public String getAMFMethodsAsString()
	{
		// AMF text passed through the log-string helper, or "None" when there is none.
		if( getAMFMethods() != null && !getAMFMethods().equals( "" ) )
		{
			return FusionReactor.toLogString( getAMFMethods() );
		}
		else
		{
			return "None";
		}
	}

	public String toStringLine()
	{
		// Compact one-line summary: ID, start millis with formatted time, duration, client, URL or
		// script name, then "?query" and AMF text only when present.
		boolean fullUrl = this.configuration.isShowFullUrl();
		String url = FusionReactor.toLogString( fullUrl ? getUrl() : getScriptName() );

		StringBuilder ret = new StringBuilder();
		ret.append( getRequestId() ).append( " " );
		ret.append( startedMillis );
		ret.append( " " ).append( "(" ).append( fdf.format( startedMillis ) ).append( ") " );
		ret.append( getExecutionTimeAsLong() ).append( "ms " );
		ret.append( getClientAddress() ).append( " " );
		ret.append( url );
		if( ( queryString != null ) && !queryString.equals( "" ) )
		{
			ret.append( "?" ).append( queryString );
		}

		if( ( getAMFMethods() != null ) && !getAMFMethods().equals( "" ) )
		{
			ret.append( " " ).append( FusionReactor.toLogString( getAMFMethods() ) );
		}
		return ret.toString();
	}

	/**
	 * Appends "name: value" and a newline, prefixed by one space when indent is true; the
	 * three-argument form always indents.
	 */
	private static void blockAppend( StringBuilder b,
	                                 String name,
	                                 String value,
	                                 boolean indent )
	{
		if( indent )
		{
			b.append( " " ).append( name ).append( ": " ).append( value ).append( "\n" );
		}
		else
		{
			b.append( name ).append( ": " ).append( value ).append( "\n" );
		}
	}

	private static void blockAppend( StringBuilder b,
	                                 String name,
	                                 String value )
	{
		blockAppend( b, name, value, true );
	}

	public String getUrlOrScriptName()
	{
		// The same URL-versus-script choice the log formats make, driven by the show-full-URL
		// option.
		if( this.configuration.isShowFullUrl() )
		{
			return getUrl();
		}
		else
		{
			return getScriptName();

		}
	}

	public String getAMFMethods()
	{
		// Context looked up by class name; returns its first log field, or "" when there is no
		// context or no fields.
		Context amfContext = getContext( "com.valbevan.fusionreactor.plugin.amf.AMFContext" );
		if( amfContext != null )
		{
			String[] logFields = amfContext.getLogFields();
			if( ( logFields != null ) && logFields.length > 0 )
			{
				return logFields[0];
			}
		}
		return "";
	}

	/**
	 * Serialises this request to XML using an XMLEncoder.
	 */
	public String toXml()
	{

		// XMLEncoder writes the bean properties reachable through getter and setter pairs. Closing
		// flushes the buffered stream before the bytes are read, and they are decoded with the
		// platform default charset.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder( new BufferedOutputStream( baos ) );
		e.writeObject( this );
		e.close();

		return baos.toString();
	}

	public void setCfid( String cfid )
	{
		this.cfid = cfid;
	}

	public String getCfid()
	{
		// A cookie value captured at construction wins; otherwise the query string is parsed on
		// each call, e.g. "a=1&CFID=42" gives "42", and absence gives null.
		if( cfid == null )
		{
			// try querying the query string
			Map<String, String> params = FusionRequest.parseQueryStringToMap( getQueryString() );
			return params.get( CFID );
		}
		return cfid;
	}

	public void setCftoken( String cftoken )
	{
		this.cftoken = cftoken;
	}

	public String getCftoken()
	{
		if( cftoken == null )
		{
			Map<String, String> params = FusionRequest.parseQueryStringToMap( getQueryString() );
			return params.get( CFTOKEN );
		}
		return cftoken;
	}

	public void setJsessionid( String jsessionid )
	{
		this.jsessionid = jsessionid;
	}

	public String getJsessionid()
	{
		if( jsessionid == null )
		{
			Map<String, String> params = FusionRequest.parseQueryStringToMap( getQueryString() );
			return params.get( JSESSIONID );
		}
		return jsessionid;
	}

	private static Map<String, String> parseQueryStringToMap( String queryString )
	{
		// Splits on "&" and then at the first "=", so "k=a=b" maps k to "a=b" and a bare "flag"
		// maps to "". Later duplicate keys overwrite earlier ones, and values are not URL-decoded.
		Map<String, String> params = new HashMap<>();
		String[] split = queryString.split( "&" );
		for( String s : split )
		{
			if( s.contains( "=" ) )
			{
				int firstIndex = s.indexOf( '=' );
				String key = s.substring( 0, firstIndex );
				String value = s.substring( firstIndex + 1 );
				params.put( key, value );
			}
			else
			{
				params.put( s, "" );
			}
		}
		return params;
	}

	public String getClientAddress()
	{
		return this.clientAddress;
	}

	public void setClientAddress( String clientAddress )
	{
		this.clientAddress = clientAddress;
	}

	public long getFinishedMillis()
	{
		// End time from the base class; getDateMillis treats 0 as not yet ended.
		return super.getEndTime();
	}

	/**
	 * Get isAborted flag indicating if service thread was aborted or timed out.
	 *
	 * @return isAborted flag
	 */
	public boolean isAborted()
	{
		return isAborted;
	}

	/**
	 * Sets isAborted flag
	 *
	 * @param isAborted New isAborted flag
	 */
	public void setAborted( boolean isAborted )
	{
		this.isAborted = isAborted;
	}

	/**
	 * Get flag indicating if the FusionRequest is of a foreign type.
	 *
	 * @return isForeign
	 */
	public boolean isForeign()
	{
		return isForeign;
	}

	/**
	 * Set flag indicating if the FusionRequest is of a forein type.
	 *
	 * @param isForeign New isForeign flag
	 */
	public void setForeign( boolean isForeign )
	{
		this.isForeign = isForeign;
	}

	/**
	 * Get query string associated with servlet request.
	 *
	 * @return Query string
	 */
	public String getQueryString()
	{
		return this.queryString;
	}

	/**
	 * Sets query string of servlet request.
	 *
	 * @param s query string
	 */
	public void setQueryString( String s )
	{
		this.queryString = s;
	}

	/**
	 * Get script name (servlet path plus path info, without query string). Empty string
	 * if the request gave neither.
	 */
	public String getScriptName()
	{
		return this.scriptName;
	}

	public void setScriptName( String s )
	{
		this.scriptName = s;
	}

	/**
	 * Returns the servlet path of the request, or null if there was none.
	 */
	public String getServletPath()
	{
		return this.servletPath;
	}

	public void setServletPath( String s )
	{
		this.servletPath = s;
	}

	/**
	 * Get soft kill active flag. If true, the request is being soft-killed.
	 *
	 * @return softKillActive flag
	 */
	public boolean getSoftKillActive()
	{
		return this.softKillActive;
	}

	/**
	 * Sets it's kill switch. See getSoftKillActive().
	 *
	 * @param b soft kill active flag
	 */
	public void setSoftKillActive( boolean b )
	{
		this.softKillActive = b;
	}

	/**
	 * Get system.currentTimeMillis value for when the request started.
	 *
	 * @return Start time (as Java currentTimeMillis value)
	 */
	public long getStartedMillis()
	{
		return this.startedMillis;
	}

	/**
	 * Sets start time(see getStartedMillis).
	 *
	 * @param l time as long
	 */
	private void setStartedMillis( long l )
	{
		this.startedMillis = l;
	}

	/**
	 * Get the response status code of the request.
	 *
	 * @return Status code
	 */
	public int getStatusCode()
	{
		return this.statusCode;
	}

	/**
	 * Sets status code(see getStatusCode).
	 *
	 * @param l status code
	 */
	public void setStatusCode( int l )
	{
		this.statusCode = l;
	}

	public void setStatus( int code,
	                       String message )
	{
		// The message is kept only in this field; the log formats use the code alone.
		this.statusCode = code;
		this.statusMessage = message;
	}

	/**
	 * Get flag indicating if the soft kill exception was triggered for this request.
	 *
	 * @return Exception triggered flag
	 */
	public boolean getSoftKillExceptionTriggered()
	{
		return softKillExceptionHasFired;
	}

	/**
	 * Set reject after [soft] notification exception thrown.
	 *
	 * @param b Throw flag
	 */
	public void setSoftKillExceptionTriggered( boolean b )
	{
		this.softKillExceptionHasFired = b;
	}

	/**
	 * Get the thread tracked by this FusionRequest instance.
	 *
	 * @return Service thread reference (or null)
	 */
	public Thread getThread()
	{
		return super._getThread();
	}

	/**
	 * Get request URL of servlet request.
	 *
	 * @return URL
	 */
	public String getUrl()
	{
		// Rebuilt from the request only when the field is null; a failure caches "", and with no
		// request it stays null.
		if( url == null )
		{
			try
			{
				if( this.servletReq != null )
				{
					url = new String( this.servletReq.getRequestURL().toString() );
				}
			} catch( Exception e )
			{
				url = new String( "" );
			}
		}
		return url;
	}

	/**
	 * Sets request URL(see getUrl).
	 *
	 * @param s URL
	 */
	public void setUrl( String s )
	{
		this.url = s;
	}

	/**
	 * Get the user trace markers of this request.
	 *
	 * @return The trace markers
	 */
	public Vector getUserTraceMarkers()
	{
		return userTraceMarkers;
	}

	/**
	 * Get flag indicating this request has been notified.
	 *
	 * @return Notified flag
	 */
	public synchronized boolean hasBeenNotified()
	{
		return hasBeenNotified;
	}

	/**
	 * Set flag indicating this request has been notified.
	 */
	public synchronized void setHasBeenNotified()
	{
		hasBeenNotified = true;
	}

	/**
	 * If true, indicates that the response data was compressed.
	 *
	 * @return flag
	 */
	public boolean getWasCompressed()
	{
		return wasCompressed;
	}

	/**
	 * Set Compression flag.
	 *
	 * @param newValue Compression mode
	 */
	public void setWasCompressed( boolean newValue )
	{
		wasCompressed = newValue;
	}

	public void setStreamDataProvider( StreamDataProvider streamDataProvider )
	{
		this.streamDataProvider = streamDataProvider;
	}

	public StreamData getStreamData()
	{
		// Read into a local first so a concurrent finished clearing the field cannot cause a null
		// dereference. Live data is preferred while a provider is attached, falling back to the
		// stored snapshot when it has none.
		StreamDataProvider sdp = this.streamDataProvider;
		if( sdp != null )
		{
			StreamData liveStreamData = sdp.getStreamData();
			if( liveStreamData == null )
			{
				return this.streamData;
			}
			return liveStreamData;
		}
		return streamData;
	}

	public Object getCfDebugData()
	{
		return cfDebugData;
	}

	public void setCfDebugData( Object set )
	{
		cfDebugData = set;
	}

	/**
	 * Lifecycle status; lcSetStatus accepts only -3 to -1, and it starts at STATUS_NASCENT.
	 */
	private int lcStatus = STATUS_NASCENT;

	/**
	 * Text stored with the status; the one-argument lcSetStatus resets it to "".
	 */
	private String lcCrashProtection = "";

	/**
	 * We ought to reserve everything -ve for lifecycle.
	 */
	public static final int STATUS_NASCENT = -1;

	public static final int STATUS_STARTING = -2;

	public static final int STATUS_FINISHED = -3;

	/**
	 * Inclusive range -3 to -1 for lifecycle statuses.
	 */
	private static final int STATUS_LOW_BOUND = STATUS_FINISHED;

	private static final int STATUS_UPPER_BOUND = STATUS_NASCENT;

	public static final boolean lcIsRequestStatus( int status )
	{
		// True for -3, -2 and -1; every other value, e.g. 0 or -4, counts as a crash-protection
		// status in lcIsCrashProtectionStatus.
		return ( status >= STATUS_LOW_BOUND ) && ( status <= STATUS_UPPER_BOUND );
	}

	public static final boolean lcIsCrashProtectionStatus( final int status )
	{
		return !lcIsRequestStatus( status );
	}

	public final boolean lcIsCrashProtectionStatus()
	{
		return lcIsCrashProtectionStatus( lcGetStatus() );
	}

	/**
	 * Set the lifecycle status.
	 *
	 * @param newStatus Status value (one of the STATUS_ constants).
	 */
	public synchronized void lcSetStatus( final int newStatus )
			throws IllegalArgumentException
	{
		lcSetStatus( newStatus, "" );
	}

	/**
	 * Set the lifecycle status together with its crash protection text.
	 *
	 * @param newStatus       Status value (one of the STATUS_ constants).
	 * @param crashProtection crash protection text
	 */
	public synchronized void lcSetStatus( final int newStatus,
	                                      final String crashProtection )
	{
		// Rejects out-of-range values before touching either field, so status and text are always
		// replaced together.
		if( !lcValidateStatus( newStatus ) )
		{
			throw new IllegalArgumentException( "Lifecycle status " + newStatus +
					" did not fall within the bounds of valid statuses" );
		}
		lcStatus = newStatus;
		lcCrashProtection = crashProtection;
	}

	/**
	 * Writes this request to the request log if request logging is active.
	 */
	public synchronized void lcLog()
	{
		// Logs only when request logging is on and the configuration is not the default one; the
		// constructor calls this right after start().
		if( this.configuration.isRequestLoggingActive() &&
				!this.configuration.isDefaultConfiguration() )
		{
			LogHandler.log( "request", this.toString() );
		}
	}

	public int lcGetStatus()
	{
		return lcStatus;
	}

	public String lcGetCrashProtection()
	{
		return lcCrashProtection;
	}

	public static boolean lcValidateStatus( final int status )
	{
		// Non-negative values are rejected outright; negative ones must lie between -3 and -1.
		return ( status >= 0 ) ? false : ( status >= FusionRequest.STATUS_LOW_BOUND &&
				status <= FusionRequest.STATUS_UPPER_BOUND );
	}

	public String lcDecodeStatusLog()
	{
		// A guard status other than the two accepted ones takes priority and is logged in its
		// short form. Otherwise the transaction status maps to a word, e.g. OPEN and KILL_FAILED
		// both give EXECUTING, and unlisted statuses give UNKNOWN.
		ETransactionGuardStatus guardStatus = null;
		try
		{
			guardStatus = (ETransactionGuardStatus) getProperty( "/_Guard/Status" );
		} catch( BaseTransaction.PathException e )
		{
			e.printStackTrace();
		}
		if( ( guardStatus != null ) && ( guardStatus != ETransactionGuardStatus.GD_ACCEPTED ) &&
				( guardStatus != ETransactionGuardStatus.GD_ACCEPTED_NOTIFY ) )
		{
			return guardStatus.asLogShort();
		}

		switch( getStatus() )
		{
			case CASCADE_FORCED_FINISHED:
				return "COMPLETED";

			case FINISHED:
				return "COMPLETED";

			case KILLED:
				return "ABORT";

			case KILL_FAILED:
				return "EXECUTING";

			case KILL_PENDING:
				return "KILLING";

			case NASCENT:
				return "EXECUTING";

			case OPEN:
				return "EXECUTING";

			case OPENING:
				return "PENDING";

			case REJECTED:
				return "REJECTED";

			case TIMED_OUT_FINISHED:
				return "EXPIRED";

			default:
				return "UNKNOWN";
		}
	}

	public void started()
	{
		// Resets startedMillis to now; the constructor calls it right before start().
		this.setStartedMillis( System.currentTimeMillis() );
	}

	public boolean hasQueued()
	{
		// hasQueued and isQueued read the same flag.
		return queued;
	}

	public boolean isQueued()
	{
		return queued;
	}

	/**
	 * Package-private; setAborting only ever sets it to true.
	 */
	boolean aborting = false;

	public void setAborting()
	{
		aborting = true;
	}

	public boolean isAborting()
	{
		return aborting;
	}

	/**
	 * Insertion-ordered; re-adding an existing key replaces its value but keeps its original
	 * position.
	 */
	private Map customLogFields = new LinkedHashMap();

	public void addLogFields( Map mapObject )
	{
		customLogFields.putAll( mapObject );
	}

	@Override
	public void setProperty( String path,
	                         Object value ) throws BaseTransaction.PathException
	{
		// Stored in the base transaction first; an enqueued guard status also marks the request as
		// queued, even when the three-argument constructor was not used.
		super.setProperty( path, value );
		if( ( value instanceof ETransactionGuardStatus ) &&
				value.equals( ETransactionGuardStatus.GD_ENQUEUED ) )
		{
			queued = true;
		}
	}

	@Override
	public Object getProperty( String name ) throws BaseTransaction.PathException
	{

		// "Description" gives the URL or script name. "Request/" paths target the servlet request
		// and "Response/" paths the response; any other name targets this object. The rest of the
		// name is tried as getX, isX, then toX, e.g. "Request/Header/Host" calls
		// getHeader("Host"). Reflection errors are printed and yield null.
		if( name.equals( "Description" ) )
		{
			return getUrlOrScriptName();
		}
		try
		{

			Object target = this;

			Object[] params = null;
			Class[] paramTypes = null;

			// Keeps the untrimmed path for the base-class fallback after name has been shortened.
			String path = new String( name );

			if( name.startsWith( "Request/" ) )
			{
				target = servletReq;
				name = name.substring( "Request/".length() );

				if( name.startsWith( "Header/" ) )
				{
					paramTypes = new Class[]{String.class};
					params = new Object[]{name.substring( "Header/".length() )};
					name = "Header";
				}
				else if( name.startsWith( "IntHeader/" ) )
				{
					paramTypes = new Class[]{String.class};
					params = new Object[]{name.substring( "IntHeader/".length() )};
					name = "IntHeader";
				}
				else if( name.startsWith( "Parameter/" ) )
				{
					paramTypes = new Class[]{String.class};
					params = new Object[]{name.substring( "Parameter/".length() )};
					name = "Parameter";
				}
				else if( name.startsWith( "Attribute/" ) )
				{
					paramTypes = new Class[]{String.class};
					params = new Object[]{name.substring( "Attribute/".length() )};
					name = "Attribute";
				}
			}
			else if( name.startsWith( "Response/" ) )
			{
				target = servletResp;
				name = name.substring( "Response/".length() );
			}

			try
			{
				// With paramTypes null, getMethod looks for a public no-argument method, inherited
				// ones included. A cookie array result becomes a list of maps.
				Method met = target.getClass().getMethod( "get" + name, paramTypes );
				Object returnObject = met.invoke( target, params );
				if( returnObject instanceof Cookie[] )
				{
					returnObject = cookiesToList( (Cookie[]) returnObject );
				}
				return returnObject;
			}
			catch( NoSuchMethodException nsme )
			{
			}

			try
			{
				// The "is" and "to" forms reach boolean getters and conversions, e.g. a path
				// ending in "String" reaches toString.
				Method met = target.getClass().getMethod( "is" + name, paramTypes );
				return met.invoke( target, params );
			}
			catch( NoSuchMethodException nsme )
			{
			}

			try
			{
				Method met = target.getClass().getMethod( "to" + name, paramTypes );
				return met.invoke( target, params );
			}
			catch( NoSuchMethodException nsme )
			{
			}

			// Maybe it's a standard TrackedTransaction property
			return super.getProperty( path );
		} catch( SecurityException e )
		{
			e.printStackTrace();
		} catch( IllegalArgumentException e )
		{
			e.printStackTrace();
		} catch( IllegalAccessException e )
		{
			e.printStackTrace();
		} catch( InvocationTargetException e )
		{
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public Map<String, Object> getProperties()
	{
		return super.getProperties();
	}

	private Object cookiesToList( Cookie[] cookieArray )
	{
		// One map of eight attributes per cookie, so consumers receive plain collections instead
		// of servlet Cookie objects.
		List<Map<String, Object>> cookieList = new ArrayList<Map<String, Object>>();
		for( int i = 0; i < cookieArray.length; i++ )
		{
			Cookie cookie = cookieArray[i];
			HashMap<String, Object> cookieValueMap = new HashMap<String, Object>();

			cookieValueMap.put( "Comment", cookie.getComment() );
			cookieValueMap.put( "Domain", cookie.getDomain() );
			cookieValueMap.put( "MaxAge", cookie.getMaxAge() );
			cookieValueMap.put( "Name", cookie.getName() );
			cookieValueMap.put( "Path", cookie.getPath() );
			cookieValueMap.put( "Secure", cookie.getSecure() );
			cookieValueMap.put( "Value", cookie.getValue() );
			cookieValueMap.put( "Version", cookie.getVersion() );

			cookieList.add( cookieValueMap );
		}
		return cookieList;
	}

	/**
	 * Sets the coldfusion.ExceptionFilter.biscuit attribute on the request, marking it
	 * as aborted by FusionReactor.
	 */
	public void setColdfusionBiscuit()
	{
		servletReq.setAttribute( "coldfusion.ExceptionFilter.biscuit",
				"FusionReactor aborted this request." );
	}

	public long getBytesTransffered()
	{
		// Bytes streamed so far, or at close; 0 with no stream data.
		StreamData sd = getStreamData();
		return sd == null ? 0 : sd.getBytesTransferred();
	}

	public double getBytesPerMillisecond()
	{
		// This and the remaining stream getters return -1 when there is no stream data, telling
		// that apart from a real 0.
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getBytesPerMillisecond();
	}

	public long getDtsFirstByte()
	{
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getDtsFirstByte();
	}

	public long getDtsLastByte()
	{
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getDtsLastByte();
	}

	public long getDtsOpenTime()
	{
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getDtsOpenTime();
	}

	public long getDtsCloseTime()
	{
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getDtsCloseTime();
	}

	public long getFlushCount()
	{
		StreamData sd = getStreamData();
		return sd == null ? -1 : sd.getFlushCount();
	}

	private long getSumFromAggregate( String id )
	{
		// Sum of the named aggregate cast to long, dropping any fraction; 0 when the aggregate is
		// absent.
		Aggregate aggregate = getAggregate( id );
		if( aggregate == null )
		{
			return 0;
		}
		return (long) aggregate.getSum();
	}

	/**
	 * Get the total number of rows associated with all of the JDBC queries that were run
	 * during request processing.
	 *
	 * @return row count
	 */
	public long getJdbcTotalRowCount()
	{
		return getSumFromAggregate( "jdbc.row.count" );
	}

	/**
	 * Get the total execution time for all of the JDBC queries that were run during
	 * request processing (excludes time for fetching result data from JDBC).
	 *
	 * @return execution time
	 */
	public long getJdbcTotalExecutionTime()
	{
		return getSumFromAggregate( "jdbc.exec.time" );
	}

	/**
	 * Get the total time for the JDBC queries that were run during request processing.
	 *
	 * @return total time of all queries
	 */
	public long getJdbcTotalTime()
	{
		// Execution time plus result-fetch time, e.g. 120 ms executing and 30 ms fetching results
		// give 150.
		return getSumFromAggregate( "jdbc.exec.time" ) +
				getSumFromAggregate( "jdbc.result.time" );
	}

	/**
	 * Get the total number of JDBC queries that were run during the request processing.
	 *
	 * @return query count
	 */
	public long getJdbcQueriesRun()
	{
		// Count of sub-transactions of the "JDBCRequest" flavour.
		return this._getSubTransactionFlavourCount( "JDBCRequest" );
	}

	@Override
	public String getDescription()
	{
		// Always the request URL, whereas the "Description" property path follows the full-URL
		// option.
		return this.getUrl();
	}

	/**
	 * Empty type whose one instance per request is the finish lock; its class name shows in thread
	 * dumps for threads holding or awaiting it.
	 */
	private static final class FinishedSemaphore
	{
	}

	/**
	 * Set when setTrappedThrowable drops an excluded throwable; this class never resets it.
	 */
	private boolean hasExcludedException = false;

	boolean hasExcludedException()
	{
		return hasExcludedException;
	}

	/**
	 * Sets the trapped throwable value.
	 *
	 * @param throwable the throwable.
	 */
	@Override
	public void setTrappedThrowable( Throwable throwable )
	{

		// Exclusions are checked in order: "*" drops everything, a trailing "*" is a prefix match
		// (e.g. "java.io.*" matches java.io.IOException), otherwise the name must match exactly. A
		// match is recorded and the throwable never reaches the base class; subclasses match only
		// by their own name. A null throwable fails at getClass.
		final String throwableClass = throwable.getClass().getName();
		final List<String> exceptionExclusions = getConfiguration().getExceptionExclusions();

		for( String exceptionExclusion : exceptionExclusions )
		{

			if( exceptionExclusion.equals( "*" ) )
			{
				hasExcludedException = true;
				return; // all exceptions are excluded.
			}

			if( exceptionExclusion.endsWith( "*" ) )
			{
				final String substring = exceptionExclusion.substring( 0, exceptionExclusion.length() - 1 );
				if( throwableClass.startsWith( substring ) )
				{
					hasExcludedException = true;
					return; // an exception matching the current wild card is excluded.
				}
			}
			else if( exceptionExclusion.equals( throwableClass ) )
			{
				hasExcludedException = true;
				return; // an exception matching the current exclusion is excluded.
			}

		}

		super.setTrappedThrowable( throwable );
	}

	/**
	 * Gets the number of errors that have occurred during the request.
	 *
	 * @return 1 if {@link #isInError()} is true; 0 otherwise.
	 */
	@Override
	public int getErrorQuantity()
	{
		// Only ever 1 or 0.
		if( isInError() )
		{
			return 1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Determines if the current request is considered to be in error.
	 *
	 * @return true if this request is in an error state.
	 */
	@Override
	public boolean isInError()
	{
		// A StatusCodeException, trapped or as the error throwable, always means error, even when
		// other throwables were excluded; class names must match exactly, so subclasses do not
		// count. Next, an excluded throwable means no error. Otherwise only a 5xx status counts,
		// unless a status rule excludes it; any other trapped throwable does not count by itself.
		// E.g. 503 with no rules is an error, 404 never is.
		final Throwable trappedThrowable = getTrappedThrowable();

		if( trappedThrowable != null && trappedThrowable.getClass().getName().equals( StatusCodeException.class.getName() ) )
		{
			return true;
		}

		final Throwable errorThrowable = getErrorThrowable();
		if( errorThrowable != null && errorThrowable.getClass().getName().equals( StatusCodeException.class.getName() ) )
		{
			return true;
		}

		if( hasExcludedException )
		{

			return false;
		}

		if( statusCode >= 500 && statusCode < 600 )
		{
			final Set<IExclusionRule<Integer>> statusCodes = getConfiguration().getStatusCodeRules();

			// check status codes exclusions, note any status matching the exclusions means the transaction cannot be in error.
			for( IExclusionRule<Integer> statusCodeException : statusCodes )
			{
				if( statusCodeException.isExcluded( statusCode ) )
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public String getSecureQueryString()
	{
		// Keeps keys and order but replaces each value with one '?' per character, e.g.
		// "user=bob&pw=secret&flag" becomes "user=???&pw=??????&flag". The query string must not
		// be null.
		String qs = getQueryString();

		final StringBuilder str = new StringBuilder( qs.length() );

		String[] split = qs.split( "&" );
		for( int i = 0; i < split.length; i++ )
		{
			if( ( i > 0 ) && ( i != split.length ) )
			{
				str.append( '&' );
			}
			String s = split[i];
			if( s.contains( "=" ) )
			{
				int firstIndex = s.indexOf( '=' );
				String key = s.substring( 0, firstIndex );
				String value = s.substring( firstIndex + 1 );

				str.append( key );
				str.append( '=' );

				for( int v = 0; v < value.length(); v++ )
				{
					str.append( '?' );
				}
			}
			else
			{
				str.append( s );
			}
		}
		return str.toString();
	}
}
