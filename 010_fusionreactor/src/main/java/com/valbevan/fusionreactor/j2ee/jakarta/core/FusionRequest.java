/*
 * Tracks one incoming servlet request as a monitored web transaction. The constructor captures the
 * URL, script path, method, query string, client address and session identifiers, then moves the
 * transaction into its started state and writes a first request-log line. While the request runs,
 * other threads can read it through reflective property lookup or live stream data from a
 * provider, or stop it by flagging a soft kill, interrupting the worker thread or forcing it to
 * stop. finished() records the final status code and any servlet error, swaps the live stream data
 * provider for a stored snapshot under a per-instance lock, and closes the transaction. The
 * toString, toStringBlock and toStringLine methods render the same state as a space-separated log
 * record, a labelled multi-line block and a one-line summary, and error counting combines trapped
 * throwables, configured exception exclusions and status-code rules.
 */
package com.valbevan.fusionreactor.j2ee.jakarta.core;

import com.valbevan.apm.guard.api.ETransactionGuardStatus;
import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.MemorySnapshot;
import com.valbevan.apm.transit.txn.TrackedTransaction;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.common.core.FastDateFormat;
import com.valbevan.fusionreactor.j2ee.common.logging.LogHandler;
import com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamData;
import com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamDataProvider;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.Utils;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.HeaderHandler;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;
import com.valbevan.fusionreactor.toolkit.IPUtils;
import com.valbevan.fusionreactor.toolkit.rules.IRule;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;
import jakarta.servlet.http.HttpSession;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.management.fusionreactor.Management;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class FusionRequest extends TrackedTransaction implements Serializable
{
	/**
	 * These three names are looked up first as cookies and then, when no cookie was found, as
	 * query-string keys in the matching getters.
	 */
	private static final String CFID = "CFID";
	private static final String CFTOKEN = "CFTOKEN";
	private static final String JSESSIONID = "JSESSIONID";
	/**
	 * Milliseconds used by stop(): one full wait after the interrupt and half of it after the
	 * forced stop; SOFT_KILL_WAIT bounds the join in stopSoft to two seconds.
	 */
	private static final int TIME_WAIT = 1000;
	private static final int SOFT_KILL_WAIT = 2000;
	private static final String STILL_STREAMING = "[Note: Data is still streaming]";
	private static final long serialVersionUID = 6029952470385170878L;
	private boolean isForeign = false;
	/**
	 * Flipped to true only by setHasBeenNotified; nothing in this class clears it.
	 */
	public boolean hasBeenNotified = false;
	/**
	 * Formatters shared by every instance: the full timestamp is used by the block and line
	 * renderings, the time-only one by getTime, and the date-only one by getDate.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
	private static FastDateFormat fdftime = FastDateFormat.getInstance("HH:mm:ss.SSS");

	private static FastDateFormat fdfdate = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Shared formatter that groups digits, e.g. a content length of 12345 is shown as 12,345.
	 */
	private static DecimalFormat thousandsFormatter = new DecimalFormat("#,###");
	private String queryString;
	/**
	 * True only while stopSoft is waiting on the request thread, or until stop() confirms an abort
	 * and clears it.
	 */
	public boolean softKillActive = false;
	private boolean isAborted = false;
	private String url = null;
	/**
	 * Stays 200 until finished() reads the real code from the response wrapper or a setter changes
	 * it.
	 */
	private int statusCode = HttpServletResponse.SC_OK;
	private String statusMessage;
	private String servletPath = null;
	private String scriptName = null;
	private String method = null;
	/**
	 * Captured in the constructor and then overwritten by started(); all stream-time offsets in
	 * the renderings are measured from this value.
	 */
	private long startedMillis;
	private boolean softKillExceptionHasFired = false;

	/**
	 * Held for the lifetime of the transaction so property lookups, cookies and attributes can be
	 * read later; the response can be replaced with setServletResponse.
	 */
	private HttpServletRequest servletReq;
	private HttpServletResponse servletResp;

	private String clientAddress;
	private Integer clientPort = -1;
	private String clientHostName;

	Vector userTraceMarkers = new Vector();
	private boolean wasCompressed = false;
	private Object cfDebugData;
	private String cfid = null;
	private String cftoken = null;
	private String jsessionid = null;
	/**
	 * Set by the queued constructor or by storing the GD_ENQUEUED guard status through
	 * setProperty.
	 */
	private boolean queued = false;
	/**
	 * Configuration snapshot taken at construction; every later rendering and error check reads
	 * this instance.
	 */
	private BaseConfiguration configuration;

	public FusionRequest(HttpServletRequest request, HttpServletResponseWrapper response) throws GateException
	{
		// The transaction flavour is WebRequest; the sub flavour is set below to the HTTP method,
		// e.g. GET or POST.
		super("WebRequest", false);

		this.startedMillis = System.currentTimeMillis();
		// Every text field starts empty so a null request still leaves the method, query string,
		// script name and URL non-null.
		this.queryString = new String("");
		this.scriptName = new String("");
		this.method = new String("");
		url = new String("");
		this.configuration = Configuration.getConfiguration();

		isForeign = false;

		this.servletReq = request;
		this.servletResp = response;

		if (request != null)
		{
			// String.valueOf turns a null StringBuffer into the text null rather than throwing.
			this.url = String.valueOf(request.getRequestURL());

			if (request.getQueryString() != null)
				this.queryString = new String(request.getQueryString());

			// With extra path info the script name joins both parts, e.g. servlet path /app plus
			// path info /orders/7 gives /app/orders/7; otherwise the servlet path alone is used.
			if (request.getPathInfo() != null)
				this.scriptName = request.getServletPath() + request.getPathInfo();
			else if (request.getServletPath() != null)
				this.scriptName = new String(request.getServletPath());

			if (request.getServletPath() != null)
				this.servletPath = new String(request.getServletPath());

			this.method = request.getMethod();
			setSubFlavour(method);
		}

		try
		{
			// Holds the configured proxy header name, or the text Disabled to skip header-based
			// client resolution.
			String requestProxyHeader = configuration.getRequestProxyHeader();

			if (!requestProxyHeader.equals("Disabled"))
			{
				// A null request makes this call throw, and the catch below then falls back to the
				// loopback address.
				String layer7Header = request.getHeader(requestProxyHeader);

				if (layer7Header != null)
				{
					// Only the first comma-separated entry is taken and trimmed, e.g. a header
					// listing the client followed by two proxies yields the client entry.
					String trueClientIP = layer7Header.split(",")[0].trim();
					// When that entry is an IP literal it becomes the client address and the raw
					// header, header name and socket address are kept as properties; otherwise
					// only the socket address is used and port and host name stay unset.
					if (IPUtils.isIPLiteralAddress(trueClientIP))
					{
						this.clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", trueClientIP);
						setProperty("/layer7/headeripaddress", layer7Header);
						setProperty("/layer7/headername", requestProxyHeader);
						setProperty("/layer7/originalremoteaddress", request.getRemoteAddr());
					}
					else
					{
						this.clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", request.getRemoteAddr());
					}
				}
				else
				{
					// The header is absent on this request, so address, port and host go through
					// the normal path.
					setClientInfo(request, ObfuscatorHook.getObfuscator());
				}
			}
			else
			{
				setClientInfo(request, ObfuscatorHook.getObfuscator());
			} // End of Layer7
		}
		catch (Throwable t)
		{
			if (request != null)
			{
				setClientInfo(request, ObfuscatorHook.getObfuscator());
			}
			else
			{
				this.clientAddress = "127.0.0.1"; // since we don't get the
				// req and for us the req is always
				// local, we provide the "usual"
				// loopback address
			}
		}

		try
		{
			// Identifiers come from cookies first; getSession(false) never creates a session, and
			// any exception here, such as from a null request, leaves the identifiers unset.
			setCfid(getCookieValue(CFID));
			setCftoken(getCookieValue(CFTOKEN));
			HttpSession session = request.getSession(false);
			if (session != null)
				setJsessionid(session.getId());
		}
		catch (Exception e)
		{
		}

		try
		{
			// Lifecycle order: mark STARTING, reset the start time, pull any incoming trace
			// context from the request, then start the transaction; the finally block writes the
			// request-log line whether or not start() throws.
			lcSetStatus(STATUS_STARTING);
			started();
			try
			{
				try
				{
					// Trace extraction failures are swallowed so they never stop the transaction
					// from starting.
					Management.getTraceInjector().extract(request);
				}
				catch (Throwable e)
				{
				}

				start();
			}
			finally
			{
				lcLog();
			}
		}
		catch (GateException tex)
		{
			// A gate rejection carrying SOFT_REJECT in its payload is answered by aborting the
			// response with the payload's strategy, data and redirect settings; any other
			// rejection is only recorded as the trapped throwable.
			if (tex.getPayload().containsKey("SOFT_REJECT"))
			{
				handleTransactionAbort(tex, request, response);
			}
			else
			{
				setTrappedThrowable(tex);
			}
		}



		// A user-defined name from the URI or a parameter, when configured, is applied after start
		// through the naming service; a missing transit or naming service leaves the default name.
		String pageName = getSesTransactionName(request, configuration);
		if (pageName != null)
		{
			ITransit transit = AgentImplementationHook.getTransit();
			if (transit != null)
			{
				ITransactionNamingService namingService = transit.getTransactionNamingService();
				if (namingService != null)
				{
					namingService.setTransactionName(this, pageName, TransactionName.Source.USERDEFINED);
				}
			}
		}
	}

	private void setClientInfo(HttpServletRequest request, IObfuscator obfuscator)
	{
		this.clientAddress = obfuscator.obfuscate("", request.getRemoteAddr());
		// Port and host name are only recorded when no obfuscation is enabled
		if (obfuscator.isEnabled() || obfuscator.isIPObfuscationEnabled())
		{
			return;
		}
		this.clientPort = request.getRemotePort();

		if (!(request.getRemoteAddr().equals(request.getRemoteHost())))
		{
			this.clientHostName = request.getRemoteHost();
		}
	}

	/**
	 * Replaces the response used by later property lookups, getContentType and timeout aborts.
	 */
	public void setServletResponse(HttpServletResponse resp)
	{
		this.servletResp = resp;
	}

	/**
	 * Records a detail of the status or error the application sent for this request, such as
	 * "Status" or "Message", as the transaction property ErrorResponse/NAME. A later value under
	 * the same name replaces the earlier one.
	 */
	public void addToErrorResponse(String name, Object value)
	{
		setPropertyUnsafe("/ErrorResponse/" + name, value);
	}

	/**
	 * Passes the gate exception's detection method, threshold, actual value and the three payload
	 * entries to AbortHandler and returns its result unchanged.
	 */
	public boolean handleTransactionAbort(GateException tex, HttpServletRequest request, HttpServletResponseWrapper response)
	{
		return AbortHandler.abort(response, tex.getDetectionMethod(), tex.getThresholdValue(), tex.getActualValue(), false, this,
				(String)tex.getPayload().get("ABORT_STRATEGY"), (String)tex.getPayload().get("ABORT_DATA"),
				(String)tex.getPayload().get("ABORT_REDIRECT_WITH_PARAMS"));
	}

	/**
	 * Same abort path for a timeout detected outside the gate, acting on the current servlet
	 * response.
	 */
	public boolean handleTimeoutAbort(String detectionMethod, String threshold, String actualValue, String abortStrategy, String abortData, String abortWithParams)
	{
		return AbortHandler.abort(getServletResponse(), detectionMethod, threshold, actualValue, false, this, abortStrategy, abortData,
				abortWithParams);
	}

	public FusionRequest(HttpServletRequest request, FusionReactorServletReponseProxy response, boolean queued) throws GateException
	{
		this(request, response);
		// The caller's queued flag replaces any value set while the main constructor ran, such as
		// by a GD_ENQUEUED property stored during start().
		this.queued = queued;
		this.configuration = Configuration.getConfiguration();

	}

	/**
	 * Matches the cookie name case-insensitively and returns the first match; a null name or a
	 * request without cookies gives null.
	 */
	public Cookie getCookie(String name)
	{
		if (name == null)
			return null;
		Cookie[] cookieArray = servletReq.getCookies();
		if (cookieArray == null)
			return null;

		for (int i = 0; i < cookieArray.length; i++)
		{
			if (cookieArray[i].getName().equalsIgnoreCase(name))
				return cookieArray[i];
		}

		return null;
	}
	
	public BaseConfiguration getConfiguration()
	{
		return configuration;
	}

	/**
	 * Value of the first case-insensitive cookie match, or null when none exists.
	 */
	public String getCookieValue(String name)
	{
		Cookie cookie = getCookie(name);
		if (cookie != null)
			return cookie.getValue();
		else
			return null;
	}

	/**
	 * Requires the response to be the proxy type; any other response makes this cast throw
	 * ClassCastException.
	 */
	public String getContentType()
	{
		return ((FusionReactorServletReponseProxy)servletResp).getContentType();
	}

	public HttpServletRequest getServletRequest()
	{
		return servletReq;
	}

	public HttpServletResponse getServletResponse()
	{
		return servletResp;
	}

	public boolean hasFinished()
	{
		return super.isFinished();
	}

	/**
	 * Reads the guard's timeout in milliseconds and truncates to whole seconds, e.g. 45500 becomes
	 * 45; -1 means no timeout was set.
	 */
	public int getNewTimeoutSeconds()
	{

		Long timeout = (Long)getPropertyUnsafe("/_Guard/APITimout");
		return timeout == null ? -1 : (int)(timeout / 1000);

	}

	/**
	 * Simple class for use in thread guarding in finished(). Use it in a {@code synchronized (finishedSemaphore)} block
	 * whenever we want to guard against a finish block happening.
	 */
	private static final class FinishedSemaphore
	{
	}

	// Per instance FinishedSemaphore
	private Object finishedSemaphore = new FinishedSemaphore();

	/**
	 * Information gathered and collated on a streamed data instance of an incoming request.
	 *
	 * @see StreamData
	 */
	private volatile StreamData streamData;

	/**
	 * Used so that we can get the stream data from the proxy.
	 *
	 * @see StreamData
	 */
	private volatile StreamDataProvider streamDataProvider;

	/**
	 * Submit service outcome. You should call this method at the end of a request. It is safe to call however it is not guaranteed to do anything.
	 *
	 * @param response the response wrapper used to read the status code
	 */
	public void finished(HttpServletResponseWrapper response, boolean processPageMetrics) {

		// The status code is read only from the agent's own wrapper; exceptions while reading it,
		// posting the metric or reading the error attribute are swallowed so the close below still
		// runs.
		if (response != null && response instanceof FusionReactorResponseWrapper)
		{
			try {
				this.setStatusCode(((FusionReactorResponseWrapper) response).getStatus());

				// The metric name carries the code, e.g. a 404 response posts to the
				// .../statuscode/404 path.
				FRAPI.getInstance().postMetric("/transit/global/WebTransactions/statuscode/" + getStatusCode(), this);

				// An exception stored by the container under the standard servlet error attribute
				// becomes the trapped throwable, subject to the exclusion rules in
				// setTrappedThrowable.
				Throwable tr = (Throwable) servletReq.getAttribute("jakarta.servlet.error.exception");
				if (tr != null)
				{
					setTrappedThrowable(tr);
				}
			}
			catch (Throwable e)
			{
			}
		}

		// The lock serialises concurrent finished calls on this instance, so the provider is
		// drained once and then dropped.
		synchronized (finishedSemaphore)
		{
			/*
			 * pull out stream data from provider and null it out, so that it is either or.
			 */
			try
			{
				// Once the transaction is finished the provider is left alone; the first call
				// copies the last stream data into the field, releases the provider and nulls it
				// so getStreamData switches to the stored copy.
				if (!isFinished())
				{
					if (streamDataProvider != null)
					{
						streamData = streamDataProvider.getStreamData();
						streamDataProvider.release();
						streamDataProvider = null;
					}
				}
			}
			finally
			{
				// close() runs even if reading or releasing the stream data throws.
				super.close();
			}
		}
	}

	public String getDate()
	{
		return fdfdate.format(this.getDateMillis());
	}

	/**
	 * Uses the end time once it is non-zero, else the start time, so getDate and getTime show the
	 * start for a live request.
	 */
	public long getDateMillis()
	{
		return (super.getEndTime() == 0) ? super.getStartTime() : super.getEndTime();
	}

	public String getExecutionTime()
	{
		return String.valueOf(getExecutionTimeAsLong());
	}

	public long getExecutionTimeAsLong()
	{
		return super.getDuration();
	}

	public String getThreadCpuTime()
	{
		return String.valueOf(super.getTransactionCPUTime());
	}

	public long getThreadCpuTimeAsLong()
	{
		return super.getTransactionCPUTime();
	}

	/**
	 * Prefers the heap snapshot taken at the end; while the request is running only the start
	 * snapshot exists.
	 */
	private MemorySnapshot getSnapShot()
	{
		if (super.getGlobalHeapEnd() == null)
		{
			return super.getGlobalHeapStart();
		}
		else
		{
			return super.getGlobalHeapEnd();
		}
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

	public String getRequestId()
	{
		return String.valueOf(super.getPerFlavorTransactionId());
	}

	public String getMethod()
	{
		return method;
	}

	public String getTime()
	{
		return fdftime.format(this.getDateMillis());
	}

	/**
	 * Support the soft kill ultimatum. This method will signal the request thread and wait for a limited amount of time until its return.
	 */
	public boolean stopSoft()
	{
		// The flag is visible to the request thread while this method waits; the finally block
		// clears it whether the thread finished or not.
		setSoftKillActive(true);
		try
		{
			try
			{
				// No attached thread means nothing to wait for; join returns early when the thread
				// ends, e.g. after 300 ms rather than the full two seconds.
				Thread thread = _getThread();
				if (thread != null)
				{
					thread.join(SOFT_KILL_WAIT); // wait for it to finish
				}
			}
			catch (InterruptedException e)
			{
				Utils.log(e);
			}

			// The result is whether the transaction finished within the wait window.
			boolean finishedDuringSoftKill = isFinished();

			return finishedDuringSoftKill;
		}
		finally
		{
			setSoftKillActive(false);
		}
	}

	public boolean stop()
	{

		// Writes the same request attribute as setColdfusionBiscuit before the thread is
		// interrupted.
		servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");

		Thread t = getThread();
		if (t != null)
		{
			// Escalation: interrupt, wait one second, force-stop the thread if the transaction
			// still holds one, then wait half a second for finally blocks to run.
			t.interrupt(); // ask it to die nice.

			/*
			 * Wait for pre-emptive death
			 */
			try
			{
				Thread.sleep(TIME_WAIT);
			}
			catch (InterruptedException ix)
			{
			}
			// if not finished, die
			if ((t = getThread()) != null)
				t.stop();

			/*
			 * Wait for post-emptive death
			 */
			try
			{
				Thread.sleep(TIME_WAIT / 2); // just a mo to allow finish block to
				// catch up
			}
			catch (InterruptedException ix)
			{
				Utils.log(ix);
			}

			// Counts as aborted when the transaction finished, released its thread, or the thread
			// is no longer alive; only then is the soft-kill flag cleared.
			isAborted = hasFinished() || (t = getThread()) == null || !t.isAlive();
			if (isAborted)
			{
				softKillActive = false;
			}
			return isAborted;
		} // end if thread is alive

		// With no thread attached there is nothing to stop, so the request is marked aborted at
		// once.
		isAborted = true;
		return true;
	}

	public static class CrashProtectionException extends Exception
	{
		public CrashProtectionException(String s)
		{
			super(s);
		}

	}

	static String getObfuscatedQueryString(String queryString){
		try {
			if (queryString.isEmpty() || (!ObfuscatorHook.getObfuscator().isEnabled() && !ObfuscatorHook.getObfuscator().isCardObfuscationEnabled())){
				return queryString;
			}
			StringBuilder sb = new StringBuilder();
			// split drops trailing empty segments, so a string of only ampersands yields no pairs
			// and is returned as it is.
			String[] pairs = queryString.split("&");
			if (pairs.length == 0){
				return queryString;
			}
			for (int i = 0; i < pairs.length; i++){
				// An empty segment from doubled or leading ampersands keeps its separator, e.g.
				// a=1&&b=2 still comes out with two ampersands between the pairs.
				if (pairs[i].isEmpty()){
					if ( i > 0){
						sb.append("&");
					}
					continue;
				}
				if ( i > 0){
					sb.append("&");
				}
				if (!pairs[i].contains("=")){
					sb.append(pairs[i]);
				}else if (pairs[i].startsWith("=")){
					sb.append("=");
					sb.append(ObfuscatorHook.getObfuscator().obfuscate("", pairs[i].substring(1)));
				}else if (pairs[i].endsWith("=")){
					sb.append(pairs[i]);
					sb.append(ObfuscatorHook.getObfuscator().obfuscate(pairs[i].substring(pairs[i].length() - 1), ""));
				}else {
					String[] separated = pairs[i].split("=");
					if (separated.length > 2){
						sb.append(separated[0]);
						for (int j = 1; j < separated.length; j++){
							sb.append("=");
							sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[j]));
						}
					}else if (separated[1].isEmpty()){
						sb.append(separated[0]).append("=");
					}else {
						sb.append(separated[0]).append("=");
						sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[1]));
					}
				}
			}
			// Restores a final ampersand lost by split, e.g. a=1& gives a=obf(1)&.
			if (queryString.endsWith("&") && queryString.length() > 1){
				sb.append("&");
			}
			return sb.toString();
		}catch (Exception ignore){
            return "???";
        }
	}

	/**
	 * Builds the space-separated request-log record; field order here defines the log columns, so
	 * adding or moving an append shifts every later column.
	 */
	public String toString()
	{
		// Chooses between the full request URL and only the script path.
		boolean fullUrl = configuration.isShowFullUrl();

		long bytes = 0;
		long ttfb = 0;
		long ttlb = 0;
		long opened = 0;
		long closed = 0;

		// If the stream data holds -1 for these fields, they appear as 0 in the request log
		if (getStreamData() != null)
		{
			bytes = getStreamData().getBytesTransferred();
			// Stream times become offsets from startedMillis, e.g. a first byte stamped 120 ms
			// after the start is logged as 120.
			opened = getStreamData().getDtsOpenTime() == -1L ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
			closed = getStreamData().getDtsCloseTime() == -1L ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
			ttlb = getStreamData().getDtsLastByte() == -1L ? 0 : getStreamData().getDtsLastByte() - startedMillis;
			ttfb = getStreamData().getDtsFirstByte() == -1L ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
		}

		// The record begins with the moment of logging, not the request start.
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder(300);
		sb.append(now).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.logFileVersion)
		.append(" ").append(Configuration.getConfiguration().getStartTime()).append(" ").append(getRequestId()).append(" ")
				.append(lcDecodeStatusLog()).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(lcGetCrashProtection())).append(" ")
				.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogQuotedString(getThreadName())).append(" ").append(ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress()))
				.append(" ").append(getMethod()).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(fullUrl ? getUrl() : getScriptName())).append(" ")
				.append(this.getExecutionTime()).append(" ").append(this.getUsedMemoryPercentage()).append(" ").append(this.getMaxMemory() / 1024)
				.append(" ").append(this.getUsedMemory() / 1024).append(" ").append(this.getTotalMemory() / 1024).append(" ")
				.append(this.getFreeMemory() / 1024).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogQuotedString(getObfuscatedQueryString(getQueryString()))).append(" ")
				.append(this.getStatusCode()).append(" ")
				.append(this.getTransactionCPUTime() < 0 ? 0 : this.getThreadCpuTime()).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getAMFMethods()))
				.append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getJsessionid())).append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getCfid())).append(" ")
				.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getCftoken())).append(" ").append(getJdbcQueriesRun())
				.append(" ").append(getJdbcTotalTime()).append(" ").append(getJdbcTotalExecutionTime()).append(" ")
				.append(getJdbcTotalRowCount()).append(" ").append(bytes).append(" ").append(ttfb).append(" ").append(ttlb).append(" ")
				.append(opened).append(" ").append(closed);

		// The user-agent column is quoted, or an empty quoted value when disabled or missing, so
		// the column count stays fixed.
		if (configuration.isUserAgentEnabled())
		{
			String userAgent = this.getServletRequest().getHeader("user-agent");
			if (userAgent != null)
				sb.append(" \"").append(userAgent).append('\"');
			else
				sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));
		}
		else
		{
			sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));
		}

		// The trace id column follows, then database time and API time as the last two columns.
		String traceID = getTraceID();
		if (traceID != null)
			sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" " + traceID));
		else
			sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));

		sb.append(" ");
		sb.append(getDatabaseTime());
		sb.append(" ");
		sb.append(getApiTime());
		return sb.toString();
	}

	/**
	 * Labelled multi-line rendering of the same data, one indented Name: value line per field;
	 * unlike the log record the query string is shown as stored.
	 */
	public String toStringBlock()
	{
		boolean fullUrl = configuration.isShowFullUrl();

		long bytes = 0;
		long ttfb = 0;
		long ttlb = 0;
		long opened = 0;
		long closed = 0;
		// Stays true until stream data shows a close time, so a request with no stream data is
		// also marked as still streaming.
		boolean stillStreaming = true;

		// If the stream data holds -1 for these fields, they are shown as 0
		if (getStreamData() != null)
		{
			bytes = getStreamData().getBytesTransferred();
			opened = getStreamData().getDtsOpenTime() == -1L ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
			closed = getStreamData().getDtsCloseTime() == -1L ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
			ttlb = getStreamData().getDtsLastByte() == -1L ? 0 : getStreamData().getDtsLastByte() - startedMillis;
			ttfb = getStreamData().getDtsFirstByte() == -1L ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
			stillStreaming = getStreamData().getDtsCloseTime() == -1L;
		}

		String url = com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(fullUrl ? getUrl() : getScriptName());

		StringBuilder ret = new StringBuilder();
		blockAppend(ret, "Request ID", getRequestId());
		blockAppend(ret, "Request URL", url);
		blockAppend(ret, "Status", getStatus().toString());

		try {
			// The protection line appears only when the guard set a rule status; a path error is
			// printed and the line skipped.
			if (getProperty("/_Guard/RuleStatus") != null)
			{
				blockAppend(ret, "Protection", getProperty("/_Guard/RuleStatus").toString());
			}
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
		}

		blockAppend(ret, "Started (Milliseconds)", "" + startedMillis);
		blockAppend(ret, "Started (Date/Time)", fdf.format(startedMillis));
		blockAppend(ret, "Thread ID", getThreadName());
		blockAppend(ret, "Client IP Address", ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress()));
		blockAppend(ret, "Request Method", getMethod());
		blockAppend(ret, "Execution Time (ms)", this.getExecutionTime());
		blockAppend(ret, "Used Memory (percentage)", "" + this.getUsedMemoryPercentage());
		blockAppend(ret, "Max Memory (KB)", "" + this.getMaxMemory() / 1024);
		blockAppend(ret, "Used Memory (KB)", "" + this.getUsedMemory() / 1024);
		blockAppend(ret, "Total Memory (KB)", "" + this.getTotalMemory() / 1024);
		blockAppend(ret, "Free Memory (KB)", "" + this.getFreeMemory() / 1024);
		blockAppend(ret, "Query String", getQueryString());
		blockAppend(ret, "Return Status Code", "" + this.getStatusCode());
		blockAppend(ret, "CPU Time (ms)", this.getTransactionCPUTime() < 0 ? String.valueOf(0) : this.getThreadCpuTime());
		// A content length of -1 from the container is shown as -1.
		blockAppend(ret, "Content Length (Request)", thousandsFormatter.format(servletReq.getContentLength()));
		blockAppend(ret, "JDBC Queries Run", "" + getJdbcQueriesRun());
		blockAppend(ret, "JDBC Total Time", "" + getJdbcTotalTime());
		blockAppend(ret, "JDBC Total Execution Time", "" + getJdbcTotalExecutionTime());
		blockAppend(ret, "JDBC Total Row Count", "" + getJdbcTotalRowCount());
		blockAppend(ret, "AMF Request", this.getAMFMethodsAsString());
		blockAppend(ret, "Bytes Sent", bytes + "");
		blockAppend(ret , "Time to First Byte (ms)", ttfb + "");
		blockAppend(ret, "Time to Last Byte (ms)", "" + ttlb + (stillStreaming ? (" " + STILL_STREAMING)  : ""));
		blockAppend(ret, "Time to Stream Open (ms)", "" + opened);
		// While streaming, the close line shows a dash plus the note instead of a number.
		blockAppend(ret, "Time to Stream Close (ms)", "" + (stillStreaming ? ("- " + STILL_STREAMING) : closed));

		// Present only when configuration allows user agents in mail output.
		String userAgent = getUserAgent();
		if (userAgent != null)
		{
			blockAppend(ret, "User Agent", com.valbevan.fusionreactor.j2ee.common.core.Utils.htmlEscape(userAgent));
		}
		return ret.toString();
	}

	/**
	 * Returns the HTML-escaped header, or null when disabled, absent, or if reading the request
	 * throws.
	 */
	public String getUserAgent() {
		if (configuration.isUserAgentEnabledForMail())
        {
			try
			{
				String userAgent = this.getServletRequest().getHeader("user-agent");
				return userAgent == null ? null : com.valbevan.fusionreactor.j2ee.common.core.Utils.htmlEscape(userAgent);
			} catch (Exception e) {
				return null;
			}
        }
		return null;
	}

	/**
	 * Returns None when there are no such methods, otherwise the value in log form.
	 */
	public String getAMFMethodsAsString()
	{
		if (getAMFMethods() == null || getAMFMethods().equals(""))
			return "None";
		return com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getAMFMethods());
	}

	/**
	 * One-line summary: id, start millis with the formatted time in brackets, duration, client,
	 * URL, then ?query and the methods when present.
	 */
	public String toStringLine()
	{
		boolean fullUrl = configuration.isShowFullUrl();

		String url = com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(fullUrl ? getUrl() : getScriptName());
		StringBuilder ret = new StringBuilder();
		ret.append(getRequestId()).append(" ").append(startedMillis).append(" (").append(fdf.format(startedMillis)).append(") ");

		ret.append(getExecutionTimeAsLong()).append("ms ");
		ret.append(ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress())).append(" ");
		ret.append(url);

		if (queryString != null && !queryString.equals(""))
		{
			ret.append("?").append(queryString);
		}
		if (getAMFMethods() != null && !getAMFMethods().equals(""))
		{
			ret.append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getAMFMethods()));
		}
		return ret.toString();
	}

	/**
	 * The indent flag adds one leading space; the three-argument overload always indents.
	 */
	private static void blockAppend(StringBuilder b, String name, String value,boolean indent)
	{
		if(indent) {
			b.append(" ").append(name).append(": ").append(value).append("\n");
		}else {
			b.append(name).append(": ").append(value).append("\n");
		}
	}

	private static void blockAppend(StringBuilder b, String name, String value)
	{
		blockAppend(b, name, value, true);
	}

	public String getUrlOrScriptName()
	{
		boolean showFullUrl = configuration.isShowFullUrl();
		return (showFullUrl ? getUrl() : getScriptName());
	}

	/**
	 * Looks the context up by class name and returns its first log field, or an empty string when
	 * the context or its fields are missing.
	 */
	public String getAMFMethods()
	{
		Context amfContext = this.getContext("com.valbevan.fusionreactor.plugin.amf.AMFContext");
		if (amfContext != null)
		{
			String[] logFields = amfContext.getLogFields();
			if (logFields != null && logFields.length > 0)
			{
				return logFields[0];
			}
		}
		return "";

	}

	/**
	 * XMLEncoder writes the bean properties reachable through public getters and setters; the
	 * bytes are turned into text with the platform default charset.
	 */
	public String toXml()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLEncoder e = new XMLEncoder(new BufferedOutputStream(baos));
		e.writeObject(this);
		e.close();
		return baos.toString();
	}

	public void setCfid(String cfid)
	{
		this.cfid = cfid;
	}

	/**
	 * A cookie value stored in the constructor wins; otherwise the query string is parsed on each
	 * call and the exact-case key looked up, giving null when absent.
	 */
	public String getCfid()
	{
		if (cfid == null)
		{
			Map<String, String> params = parseQueryStringToMap(this.getQueryString());
			return params.get(CFID);
		}
		return cfid;
	}

	public void setCftoken(String cftoken)
	{
		this.cftoken = cftoken;
	}

	/**
	 * Same fallback as getCfid, using the CFTOKEN key.
	 */
	public String getCftoken()
	{
		if (cftoken == null)
		{
			Map<String, String> params = parseQueryStringToMap(this.getQueryString());
			return params.get(CFTOKEN);
		}
		return cftoken;
	}

	public void setJsessionid(String jsessionid)
	{
		this.jsessionid = jsessionid;
	}

	/**
	 * Session id from the constructor, else the JSESSIONID query parameter.
	 */
	public String getJsessionid()
	{
		if (jsessionid == null)
		{
			Map<String, String> params = parseQueryStringToMap(this.getQueryString());
			return params.get(JSESSIONID);
		}
		return jsessionid;
	}

	/**
	 * Splits on & and then at the first =, e.g. CFID=5=6&x gives CFID mapped to 5=6 and x mapped
	 * to an empty string; a repeated key keeps its last value.
	 */
	private static Map<String, String> parseQueryStringToMap(String queryString)
	{
		Map<String, String> params = new HashMap<String, String>();
		String[] split = queryString.split("&");
		for (String s : split)
		{
			if (s.contains("="))
			{
				int firstIndex = s.indexOf('=');
				String key = s.substring(0, firstIndex);
				String value = s.substring(firstIndex + 1);
				params.put(key, value);
			}
			else
			{
				params.put(s, "");
			}
		}
		return params;
	}

	public String getClientAddress()
	{
		return clientAddress;
	}

	public Integer getClientPort()
	{
		return clientPort;
	}

	public String getClientHostName()
	{
		return clientHostName;
	}

	/**
	 * @param clientAddress
	 *            the clientAddress to set
	 */
	public void setClientAddress(String clientAddress)
	{
		this.clientAddress = clientAddress;
	}

	/**
	 * Zero until the transaction has ended, as getDateMillis assumes.
	 */
	public long getFinishedMillis()
	{
		return super.getEndTime();
	}

	/**
	 * @return the isAborted
	 */
	public boolean isAborted()
	{
		return isAborted;
	}

	/**
	 * @param isAborted
	 *            the isAborted to set
	 */
	public void setAborted(boolean isAborted)
	{
		this.isAborted = isAborted;
	}

	/**
	 * @return the isForeign
	 */
	public boolean isForeign()
	{
		return isForeign;
	}

	/**
	 * @param isForeign
	 *            the isForeign to set
	 */
	public void setForeign(boolean isForeign)
	{
		this.isForeign = isForeign;
	}

	/**
	 * @return the queryString
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/**
	 * @param queryString
	 *            the queryString to set
	 */
	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	/**
	 * @return the scriptName
	 */
	public String getScriptName()
	{
		return scriptName;
	}

	/**
	 * @param scriptName
	 *            the scriptName to set
	 */
	public void setScriptName(String scriptName)
	{
		this.scriptName = scriptName;
	}

	/**
	 * @return the servletPath
	 */
	public String getServletPath()
	{
		return servletPath;
	}

	/**
	 * @param servletPath
	 *            the servletPath to set
	 */
	public void setServletPath(String servletPath)
	{
		this.servletPath = servletPath;
	}

	/**
	 * Is soft kill active?
	 *
	 * @return softKillActive
	 */
	public boolean getSoftKillActive()
	{
		return softKillActive;
	}

	/**
	 * Sets soft kill active.
	 *
	 * @param softKillActive
	 *            true if soft kill active
	 */
	public void setSoftKillActive(boolean softKillActive)
	{
		this.softKillActive = softKillActive;
	}

	/**
	 * @return the startedMillis
	 */
	public long getStartedMillis()
	{
		return startedMillis;
	}

	/**
	 * @param startedMillis
	 *            the startedMillis to set
	 */
	private void setStartedMillis(long startedMillis)
	{
		this.startedMillis = startedMillis;
	}

	/**
	 * @return the statusCode
	 */
	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * @param statusCode
	 *            the statusCode to set
	 */
	public void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	/**
	 * Sets the status code and status message.
	 */
	public void setStatus(int statusCode, String statusMessage)
	{
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	/***
	 * Has this request's soft kill exception been triggered yet?
	 *
	 * @return boolean Is true if the request's soft kill exception has been triggered yet.
	 */
	public boolean getSoftKillExceptionTriggered()
	{
		return this.softKillExceptionHasFired;
	}

	/***
	 * Stores whether a soft kill exception has fired.
	 */
	public void setSoftKillExceptionTriggered(boolean b)
	{
		this.softKillExceptionHasFired = b;
	}

	/**
	 * Return the thread associated with this request or null if there is none available.
	 * @return the thread associated with this request
	 */
	public Thread getThread() {
		return super._getThread();
	}

	/**
	 * @return the url
	 */
	public String getUrl()
	{
		// Only computed here after setUrl(null), since the constructor always stores a value; a
		// failure reading the request stores an empty string.
		if (url == null)
		{
			try
			{
				if (servletReq != null)
				{
					url = new String(servletReq.getRequestURL().toString());
				}
			}
			catch (Exception e)
			{
				url = new String("");
			}
		}
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * @return the userTraceMarkers
	 */
	public Vector getUserTraceMarkers()
	{
		return userTraceMarkers;
	}

	/**
	 * Both accessors synchronise on this instance, the same lock used by lcSetStatus and lcLog.
	 */
	public synchronized boolean hasBeenNotified()
	{
		return this.hasBeenNotified;
	}

	public synchronized void setHasBeenNotified()
	{
		this.hasBeenNotified = true;
	}

	public boolean getWasCompressed()
	{
		return wasCompressed;
	}

	public void setWasCompressed(boolean newValue)
	{
		wasCompressed = newValue;
	}

	/**
	 * Sets up the stream data provider for the request.
	 */
	public void setStreamDataProvider(StreamDataProvider streamDataProvider)
	{
		// Attaching a provider makes getStreamData return live values until finished drains and
		// drops it.
		this.streamDataProvider = streamDataProvider;
	}

	/**
	 * Get stream data. If the stream data has not been set this method will always return null. This method will return the closest snapshot of the stream data that it can get. If the request is
	 * still going then it will return semi stale data with the gap being controlled by the time period involved for the request to complete.
	 *
	 * @return the stream data or null.
	 * @see StreamData
	 */
	public StreamData getStreamData()
	{
		/*
		 * if we have the stream provider then it's a live request
		 */
		StreamDataProvider sdp = streamDataProvider;
		// The volatile field is read once into a local so a concurrent finished() clearing it
		// cannot change the branch midway; a provider with no data yet falls back to the stored
		// copy.
		if (sdp != null)
		{
			StreamData liveStreamData = sdp.getStreamData();
			if (liveStreamData == null)
			{
				return streamData;
			}
			else
			{
				return liveStreamData;
			}
		}
		else
		{
			/* the request is done and we can send out a summary. */
			return streamData;
		}

	}

	public Object getCfDebugData()
	{
		return cfDebugData;
	}

	public void setCfDebugData(Object set)
	{
		cfDebugData = set;
	}

	/* Lifecycle information and methods */
	public static final int STATUS_NASCENT = -1; // represents a status while live.
	public static final int STATUS_STARTING = -2;
	public static final int STATUS_FINISHED = -3;
	/**
	 * Valid lifecycle statuses form the range -3 to -1; any other value, such as 0 or -4, counts
	 * as a crash-protection status.
	 */
	private static final int STATUS_LOW_BOUND = STATUS_FINISHED;
	private static final int STATUS_UPPER_BOUND = STATUS_NASCENT;
	/**
	 * Starts as NASCENT; the constructor moves it to STARTING.
	 */
	private int lcStatus = STATUS_NASCENT;
	private String lcCrashProtection = "";

	public static final boolean lcIsRequestStatus(int status)
	{
		return (status >= STATUS_LOW_BOUND) && (status <= STATUS_UPPER_BOUND);
	}

	public static final boolean lcIsCrashProtectionStatus(int status)
	{
		return !lcIsRequestStatus(status);
	}

	public final boolean lcIsCrashProtectionStatus()
	{
		return lcIsCrashProtectionStatus(lcGetStatus());
	}

	/**
	 * Set the status of the current URL request. Use this when there is no crash protection reason.
	 *
	 * @param newStatus
	 *            the new status to set
	 *
	 * @throws IllegalArgumentException
	 *             if the new status is not valid
	 */
	public synchronized void lcSetStatus(int newStatus) throws IllegalArgumentException
	{
		lcSetStatus(newStatus, "");
	}

	/**
	 * Set the status of the current URL request
	 *
	 * @param newStatus
	 *            the new status to set
	 * @param crashProtection
	 *            the reason for this status being set
	 *
	 * @throws IllegalArgumentException
	 *             if the new status is not valid
	 */
	public synchronized void lcSetStatus(int newStatus, String crashProtection)
	{
		// Rejects anything outside -3 to -1 before touching either field, so status and reason
		// always change together.
		if (!lcValidateStatus(newStatus))
		{
			throw new IllegalArgumentException(
					"Lifecycle status " + newStatus + " did not fall within the bounds of valid statuses");
		}
		lcStatus = newStatus;
		lcCrashProtection = crashProtection;
	}

	/**
	 * Log the current request information if: `logging is active' and `configuration has finished reading'
	 */
	public synchronized void lcLog()
	{
		// Writes a request-log line only once real configuration is loaded and request logging is
		// on; the constructor calls this after start.
		if (configuration.isRequestLoggingActive() && !configuration.isDefaultConfiguration())
		{
			LogHandler.log("request", this.toString());
		}
	}

	/**
	 * Log the current request information if: `logging is active'
	 */
	public void lcLogApp()
	{
		if (configuration.isDefaultConfiguration()
				|| !configuration.isRequestLoggingActive())
		{
			return;
		}
		// Also tags the line with the application name and end time, so getApplicationName must
		// return a non-null value here.
		LogHandler.log("request", this.toString(), this.getApplicationName().getName(), getEndTime());
	}

	/**
	 * @return the current status of the FusionRequest
	 */
	public int lcGetStatus()
	{
		return lcStatus;
	}

	/**
	 * @return the current crash protection
	 */
	public String lcGetCrashProtection()
	{
		return lcCrashProtection;
	}

	/**
	 * Validate the passed in status
	 *
	 * @param newStatus status to validate
	 * @return true if valid negative false otherwise
	 */
	public static boolean lcValidateStatus(int newStatus)
	{
		// Zero and positive values are rejected first; negatives pass only within -3 to -1, e.g.
		// -2 is valid and -5 is not.
		if (newStatus < 0)
		{
			return newStatus >= STATUS_LOW_BOUND && newStatus <= STATUS_UPPER_BOUND;
		}
		return false;
	}

	/**
	 * Take a status, which might well be coming from the transaction itself, and turn it into a valid relative to the lifecycle. this is for logging.
	 *
	 * @return the decoded status
	 */
	public String lcDecodeStatusLog()
	{
		ETransactionGuardStatus guardStatus = null;
		try {
			// A path error is printed and treated as no guard status.
			guardStatus = (ETransactionGuardStatus) getProperty("/_Guard/Status");
		} catch (BaseTransaction.PathException e) {
			e.printStackTrace();
		}

		// When the guard accepted the request, or set nothing, the transaction status maps to a
		// log word, e.g. KILLED gives ABORT and TIMED_OUT_FINISHED gives EXPIRED; any other guard
		// status uses its own short log form.
		if (guardStatus == null || guardStatus == ETransactionGuardStatus.GD_ACCEPTED ||
				guardStatus == ETransactionGuardStatus.GD_ACCEPTED_NOTIFY)
		{
			switch (getStatus())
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
		return guardStatus.asLogShort();
	}

	/**
	 * Overwrites the start time captured at construction; stream offsets and the displayed start
	 * use this later value.
	 */
	public void started() {
		setStartedMillis(System.currentTimeMillis());
	}

	public boolean hasQueued()
	{
		return queued;
	}

	public boolean isQueued()
	{
		return queued;
	}

	/**
	 * Set once by setAborting; nothing in this class clears it.
	 */
	boolean aborting = false;

	public void setAborting()
	{
		aborting = true;
	}

	public boolean isAborting() {return aborting;}

	/**
	 * Keeps fields in insertion order; a repeated key keeps its first position with the newer
	 * value.
	 */
	private Map customLogFields = new LinkedHashMap();

	public void addLogFields(Map supply)
	{
		customLogFields.putAll(supply);
	}

	/**
	 * Stores the property first, then marks the request queued when the value is the GD_ENQUEUED
	 * guard status; other values leave the flag unchanged.
	 */
	public void setProperty(String path, Object value) throws BaseTransaction.PathException
	{
		super.setProperty(path, value);
		if (value instanceof ETransactionGuardStatus)
		{
			if (value.equals(ETransactionGuardStatus.GD_ENQUEUED))
				queued = true;
		}

	}

	/**
	 * Resolves a property path by reflection: Request/ and Response/ paths target the servlet
	 * objects, other names target this object, and the name becomes a getter, e.g. Request/Method
	 * calls getMethod() on the request and StatusCode calls getStatusCode() here.
	 */
	public Object getProperty(String name) throws BaseTransaction.PathException
	{
		try
		{
			// Description and mongo_host are answered before any reflection.
			if (name.equals("Description"))
				return getUrlOrScriptName();
			if (name.equals("mongo_host"))
				return super.getProperty(name);
			Object target = this;
			Object[] params = null;
			Class[] paramTypes = null;
			String path = new String(name);
			// Header, IntHeader, Parameter and Attribute take the rest of the path as their single
			// String argument, e.g. Request/Header/Accept calls getHeader with Accept.
			if (name.startsWith("Request/"))
			{
				target = servletReq;
				name = name.substring("Request/".length());
				if (name.startsWith("Header/"))
				{
					paramTypes = new Class[] { String.class};
					params = new Object[] {name.substring("Header/".length())};
					name = "Header";
				}
				else if (name.startsWith("IntHeader/"))
				{
					paramTypes = new Class[] { String.class};
					params = new Object[] {name.substring("IntHeader/".length())};
					name = "IntHeader";
				}
				else if (name.startsWith("Parameter/"))
				{
					paramTypes = new Class[] { String.class};
					params = new Object[] {name.substring("Parameter/".length())};
					name = "Parameter";
				}
				else if (name.startsWith("Attribute/"))
				{
					paramTypes = new Class[] { String.class};
					params = new Object[] {name.substring("Attribute/".length())};
					name = "Attribute";
				}

			}
			else if (name.startsWith("Response/"))
			{
				target = servletResp;
				name = name.substring("Response/".length());
				// Response headers come from the proxy's header handler rather than reflection;
				// other response names fall through to reflection on the response.
				if (target instanceof FusionReactorServletReponseProxy)
				{
					FusionReactorServletReponseProxy proxy = (FusionReactorServletReponseProxy)target;
					HeaderHandler headerHandler = proxy.getHeaderHandler();
					if (name.startsWith("HeaderNames"))
					{
						return headerHandler.getHeaderNames();
					}
					else if (name.startsWith("Header/"))
					{
						name = name.substring("Header/".length());
						return headerHandler.getHeader(name);
					}
				}
			}

			// hand off the raw string to the super for handling
			if (name.contains("/"))
				return super.getProperty(path);
			// escape to base get as it could be a basetransaction key.
			if (name.startsWith("_"))
				return super.getProperty(path);

			// These two are boolean properties, so only the is prefix is tried.
			if (name.equals("Secure") || name.equals("Committed"))
			{
				Method method = target.getClass().getMethod("is" + name, paramTypes);
				return method.invoke(target, params);
			}

			try
			{
				// With a null argument list getMethod looks up a no-argument public method; a
				// missing get method falls back to is, then to, then to the base property store
				// with the original path.
				Method method = target.getClass().getMethod("get" + name, paramTypes);

				Object returnObject = method.invoke(target, params);

				// Cookie arrays are converted to a list of maps so callers receive plain values.
				if (returnObject instanceof Cookie[])
				{
					return cookiesToList((Cookie[])returnObject);
				}
				return returnObject;
			}
			catch (NoSuchMethodException nsme)
			{
				try
				{
					Method method = target.getClass().getMethod("is" + name, paramTypes);

					return method.invoke(target, params);
				}
				catch (NoSuchMethodException e)
				{
					try
					{
						Method method = target.getClass().getMethod("to" + name, paramTypes);

						return method.invoke(target, params);
					}
					catch (NoSuchMethodException e1)
					{
						return super.getProperty(path);
					}
				}
			}
		}
		catch (SecurityException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (NoSuchMethodException e)
		{
		}
		// Any reflection failure, including an exception thrown by the invoked method, ends here
		// and yields null; a PathException from the base store is not caught and propagates.
		return null;
	}

	public Map<String, Object> getProperties()
	{
		return super.getProperties();
	}

	/**
	 * One map per cookie holding its comment, domain, max age, name, path, secure flag, value and
	 * version, in array order.
	 */
	private Object cookiesToList(Cookie[] cookieArray)
	{
		List<Map<String, Object>> cookieList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < cookieArray.length; i++)
		{
			Cookie cookie = cookieArray[i];
			HashMap<String, Object> cookieValueMap = new HashMap<String, Object>();
			cookieValueMap.put("Comment", cookie.getComment());
			cookieValueMap.put("Domain", cookie.getDomain());
			cookieValueMap.put("MaxAge", cookie.getMaxAge());
			cookieValueMap.put("Name", cookie.getName());
			cookieValueMap.put("Path", cookie.getPath());
			cookieValueMap.put("Secure", cookie.getSecure());
			cookieValueMap.put("Value", cookie.getValue());
			cookieValueMap.put("Version", cookie.getVersion());
			cookieList.add(cookieValueMap);
		}
		return cookieList;
	}

	/**
	 * Communicate to other protocol handlers that this request has been killed.
	 */
	public void setColdfusionBiscuit()
	{
		this.servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");

	}

	/**
	 * Zero when no stream data exists, whereas the timestamp getters below return -1.
	 */
	public long getBytesTransffered()
	{
		StreamData sd = getStreamData();
		return sd == null ? 0 : sd.getBytesTransferred();
	}

	/**
	 * Returns -1 when no stream data exists.
	 */
	public double getBytesPerMillisecond()
	{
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

	/**
	 * A missing aggregate counts as zero; the sum is truncated to a long, e.g. 12.9 becomes 12.
	 */
	private long getSumFromAggregate(String id)
	{
		Aggregate aggregate = getAggregate(id);
		if (aggregate == null) return 0L;
		return (long)aggregate.getSum();
	}

	/**
	 * Calculate (online) and return the number of total rows that this request has caused to be returned. Note that this does not wait for processing/aggregation window to expire before returning an
	 * accurate value.
	 *
	 * @return jdbc row count
	 */
	public long getJdbcTotalRowCount()
	{
		return getSumFromAggregate("jdbc.row.count");
	}

	/**
	 * Calculate (online) and return the number of milliseconds that this request has been executing in the database. Note that this does not wait for processing/aggregation window to expire before
	 * returning an accurate value.
	 *
	 * @return jdbc execution time on server
	 */
	public long getJdbcTotalExecutionTime()
	{
		return getSumFromAggregate("jdbc.exec.time");
	}

	/**
	 * Calculate (online) and return the total amount of time spent speaking to the database during the processing of this request. Note that this does not wait for processing/aggregation window to
	 * expire before returning an accurate value.
	 *
	 * @return jdbc total time including packet time
	 */
	public long getJdbcTotalTime()
	{
		return getSumFromAggregate("jdbc.total.time");
	}

	/**
	 * Get a summary count of all sub flavour transactions of the JDBCRequest flavour.
	 *
	 * @return count of the jdbc requests at the time. This is an online update so it may grow while the request runs.
	 */
	public long getJdbcQueriesRun()
	{
		return super._getSubTransactionFlavourCount("JDBCRequest");
	}

	/**
	 * Always the URL, unlike the Description property, which follows the full-URL setting.
	 */
	public String getDescription() {
		return getUrl();
	}

	@Override
	public void setTrappedThrowable(Throwable t, Object anException) {

		// If the class matches an unwrap pattern (*, a prefix ending in *, or an exact name), the
		// class names of its causes are gathered so exclusions can match them too.
		String throwableClass = t.getClass().getName();
		Set<String> unwrappedClassCauses = new HashSet<String>();
		List<String> unwrapExceptions = getConfiguration().getUnwrapExceptions();

		for (String unwrap : unwrapExceptions)
		{
			if(unwrap.equals("*")) {
				unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(t);
			}
			if (unwrap.endsWith("*"))
			{
				String substring = unwrap.substring(0, unwrap.length() - 1);
				if (throwableClass.startsWith(substring))
				{
					unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(t);
				}
			}
			else if(unwrap.equals(throwableClass)) {
				unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(t);
			}
		}
		// Exclusions use the same pattern forms; a match on the throwable, or on a gathered cause,
		// sets the excluded flag and returns before the base class records anything, e.g.
		// java.io.* excludes an IOException.
		List<String> exceptionExclusions = getConfiguration().getExceptionExclusions();
		for (String exceptionExclusion : exceptionExclusions)
		{
			if(exceptionExclusion.equals("*")) {
				hasExcludedException = true;
				return;
			}
			if (exceptionExclusion.endsWith("*"))
			{
				String substring = exceptionExclusion.substring(0, exceptionExclusion.length() - 1);
				if (throwableClass.startsWith(substring))
				{
					hasExcludedException = true;
					return;
				}
				for (String cause : unwrappedClassCauses)
				{
					if (cause.startsWith(substring))
					{
						hasExcludedException = true;
						return;
					}
				}
			}else {
				if(exceptionExclusion.equals(throwableClass)) {
					hasExcludedException = true;
					return;
				}
				for (String cause : unwrappedClassCauses)
				{
					if(exceptionExclusion.equals(cause)) {
						hasExcludedException = true;
						return;
					}
				}
			}
		}
		super.setTrappedThrowable(t, anException);
	}

	@Override
	public int getErrorQuantity() {
		// A request counts as at most one error.
		if (isInError()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Set by setTrappedThrowable when a throwable matches an exclusion; nothing in this class
	 * resets it.
	 */
	private boolean hasExcludedException;

	@Override
	public boolean isInError() {
		Throwable trappedThrowable = getTrappedThrowable();
		// A recorded throwable always wins; an excluded exception then forces no error regardless
		// of status code.
		if (trappedThrowable != null) {
			return true;
		}
		if (hasExcludedException) {
			return false;
		}
		BaseConfiguration baseConfiguration = getConfiguration();
		int statusCode = getStatusCode();
		// Without configuration only 5xx codes count, e.g. 503 is an error and 404 is not.
		if(baseConfiguration == null) {
			return statusCode >= 500 && statusCode < 600;
		}
		Set<IRule<Integer>> inclusionRules = baseConfiguration.getStatusCodeInclusionRules();
		// With configuration a code must pass an inclusion rule, where an empty set includes every
		// code, 200 among them, and no exclusion rule; e.g. an inclusion passing 500 to 599 with
		// an exclusion passing 503 makes 500 an error and 503 not.
		if (passesSet(inclusionRules, statusCode)) {
			Set<IRule<Integer>> statusCodeRules = baseConfiguration.getStatusCodeExclusions();
			for (IRule<Integer> statusCodeRule : statusCodeRules) {
				if (statusCodeRule.passes(statusCode)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Any one rule must pass; an empty set passes every value.
	 */
	static <T> boolean passesSet(Set<IRule<T>> set, T val) {
		for (IRule<T> tiRule : set) {
			if(tiRule.passes(val)) {
				return true;
			}
		}
		return set.isEmpty();
	}

	/**
	 * Return a fully obfuscated query string for use in emails etc.
	 *
	 * @return the obfuscated query string
	 */
	public String getSecureQueryString()
	{
		String qs = getQueryString();
		StringBuilder str = new StringBuilder(qs.length());
		String[] split = qs.split("&");
		IObfuscator obfuscator = ObfuscatorHook.getObfuscator();
		for (int i = 0; i < split.length; i++)
		{
			if (i > 0 && i != split.length) str.append('&');
			String s = split[i];
			if (s.contains("="))
			{
				int firstIndex = s.indexOf('=');
				String key = s.substring(0, firstIndex);
				String value = s.substring(firstIndex + 1);
				str.append(key).append('=').append(obfuscator.obfuscate(key, value));

			}
			else
			{
				str.append(s);
			}
		}
		return str.toString();
	}

	protected static String getSesTransactionName(HttpServletRequest request, BaseConfiguration config) {
		if(request == null || config == null) {
			return null;
		}
		// Three naming modes: a fixed path offset, a request parameter, or the path segment after
		// a marker segment.
		if (config.isUserTransactionNamingActive()) {
			if (!config.getUserTransactionOption().equals("Parameter")) {
				// The URI is split on / so index 0 is the empty text before the leading slash,
				// e.g. offset 2 on /shop/orders/42 gives orders; an offset of 0 or below, or past
				// the end, gives null.
				int element = config.getUserTransactionSesOffset();
				if (element <= 0)
					return null;
				String uri = request.getRequestURI();
				String[] uriParts = uri.split("/");
				if (uriParts.length > element && uriParts[element] != null && !uriParts[element].isEmpty())
					return uriParts[element];
			} else if (!config.isUserTransactionSesUrlEnabled()) {
				String transactionName = config.getUserTransactionName();
				// Parameter mode reads the configured parameter, e.g. ?txn=checkout with name txn
				// gives checkout.
				if (transactionName != null && !transactionName.isEmpty())
					return request.getParameter(transactionName);
			} else {
				String transactionName = config.getUserTransactionName();
				if (transactionName != null && !transactionName.isEmpty()) {
					String uri = request.getRequestURI();
					String[] uriParts = uri.split("/");
					// URL mode returns the segment after the first one equal to the configured
					// name, e.g. name txn on /a/txn/checkout gives checkout; a match in the last
					// segment is ignored since nothing follows it.
					for (int i = 1; i < uriParts.length - 1; i++) {
						if (uriParts[i].equals(transactionName) && uriParts[i + 1] != null)
							return uriParts[i + 1];
					}
				}
			}
		}

		return null;
	}
}
