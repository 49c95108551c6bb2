package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.core.probe.MemoryProbe;
import com.valbevan.fusionreactor.crashprotection.CrashProtection;
import com.valbevan.fusionreactor.event.FusionEvent;
import com.valbevan.fusionreactor.event.FusionEventListener;
import com.valbevan.fusionreactor.event.MarkerSetEvent;
import com.valbevan.fusionreactor.filter.CPTrackingFlags;
import com.valbevan.fusionreactor.filter.FusionReactorCoreFilter;
import com.valbevan.fusionreactor.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.logging.LogHandler;
import com.valbevan.fusionreactor.marker.Marker;
import com.valbevan.fusionreactor.marker.UserTraceMarker;
import com.valbevan.fusionreactor.nativelib.NativeMetric;
import com.valbevan.fusionreactor.plugin.caps.IDecorationDescriptor;
import com.valbevan.fusionreactor.trackedstream.StreamData;
import com.valbevan.fusionreactor.trackedstream.StreamDataProvider;
import com.valbevan.fusionreactor.ui.Layout;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

public class FusionRequest implements Serializable, FusionEventListener {
    /** Note appended to the stream timings while the stream is still open */
    private static final String STILL_STREAMING="[Note: Data is still streaming]";
    private static final long serialVersionUID = 6029952470385170878L;

    private static long currentRequestId = 0;

    private boolean isForeign = false;

    /** Indicates that the administrator has recently been notified about this as a result of time elapsed */
    public boolean hasBeenNotified = false;

    /** For use when synchronising the creation of {@link FusionRequest} objects */
    private static Object constructorThreadMutex = new Object();

    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    private static FastDateFormat fdftime = FastDateFormat.getInstance("HH:mm:ss.SSS");
    private static SimpleDateFormat sdfdate = new SimpleDateFormat("yyyy-MM-dd");
    private static FastDateFormat fdfdate = FastDateFormat.getInstance("yyyy-MM-dd");

    private long finishedMillis = 0;

    private String queryString;
    private long	requestId = 0;
    private String requestIdStr = null;

    /** Used by Crash Protection. Indicates that a kill is in progress. */
    public boolean softKillActive = false;

    /** This is the time that the Assassin will kill the thread if the request has not finished at that time. */
    private long timeOfDeath = 0;

    /** The timeout value that FRAPI calls should be reset to in the event of this request being filtered */
    private int newTimeoutSeconds = -1;

    /** The time when the timeouts were last reset */
    private long frapiTimeoutResetTime = 0L;

    /** A time of death of zero marks an immortal request */
    public static final int IMMORTAL = 0;

    private boolean isAborted = false;

    private StringBuffer url = null;
    private int statusCode = HttpServletResponse.SC_OK;
    private String servletPath = null;
    private String scriptName = null;
    private String method = null;
    private long startedMillis;
    private Thread thread = null;
    private String threadName = null;
    private MemoryProbe memoryProbe = null;

    private boolean stopped = false;		// "true" indicates that UI/user invoked termination succeeded.
    private long startedThreadCpuTime  = 0;
    private long finishedThreadCpuTime = 0;

    private HttpServletRequest servletReq;
    private HttpServletResponse servletResp;

    private String clientAddress;
    private Vector databaseMetrics = new Vector();

    // Details of the JDBC statement currently running
    private String jdbcRunningStatement = null;
    private String jdbcRunningDatasource = null;
    private long jdbcRunningStatementStartTimeMillis = -1;
    private String jdbcStatus = null;
    private boolean jdbcProcessingResult = false;

    /** A holder for the tracking flags used in this request */
    private CPTrackingFlags cpTrackingFlags;

    /** A simple {@link Vector} of {@link UserTraceMarker} objects */
    Vector userTraceMarkers = new Vector();

    /** Set to true if this {@link FusionRequest} was compressed on the way out */
    private boolean wasCompressed = false;

    /** Used to hold any Coldfusion debug data */
    private Object cfDebugData;

    private String cfid;
    private String cftoken;
    private String jsessionid;
    private boolean queued = false;

    /**
     * -1 means no stream track filtering is done.
     */
    private Integer streamTrack = new Integer(-1);

    /**
     * This constructor marks the request as foreign and leaves the id at 0; the servlet
     * constructor clears the foreign flag. Every instance registers itself as an event listener
     * here and is removed in finished(), or in toXml() for the one its encoder builds.
     */
    public FusionRequest() {
        threadName = Thread.currentThread().getName();
        thread = Thread.currentThread();
        startedMillis = System.currentTimeMillis();
        startedThreadCpuTime = NativeMetric.getCurrentThreadCPUTime();
        memoryProbe = new MemoryProbe();
        queryString = new String("");
        scriptName = new String("");
        method = new String("");
        isForeign = true;

        FusionReactor.addEventListener(this);
    }

    /**
     * Normal constructor for {@link FusionRequest} objects
     * @param request
     * @param response
     * @param cpTrackingFlags
     */
    public FusionRequest(HttpServletRequest request, HttpServletResponseWrapper response, CPTrackingFlags cpTrackingFlags) {
        // The thread, start time, CPU baseline and memory probe are captured first by this(),
        // before any request data is read.
        this();

        isForeign = false;
        this.cpTrackingFlags = cpTrackingFlags;

        synchronized (constructorThreadMutex) {
            // Ids are handed out under the shared mutex so concurrent constructors never get the
            // same id; the first request created gets 1, because the counter is pre-incremented
            // from 0.
            requestId = ++currentRequestId;
        }

        servletReq = request;
        servletResp = response;

        // compute the time of death
        computeTimeOfDeath();

        url = request.getRequestURL();

        if (request.getQueryString() != null) queryString = new String(request.getQueryString());
        if (request.getPathInfo() != null) {
            // With path info, the script name is the servlet path followed by the path info, for
            // example "/app" and "/x" give "/app/x".
            scriptName = new StringBuffer().append(request.getServletPath()).append(request.getPathInfo()).toString();
        } else {
            scriptName = new String(request.getServletPath());
        }

        method = request.getMethod();
        clientAddress = request.getRemoteAddr();
        servletPath = new String(request.getServletPath());

        // Record the session identifiers
        try {
            // A failure while reading cookies or the session only leaves these identifiers unset;
            // construction still succeeds.
            setCfid(getCookieValue("CFID"));
            setCftoken(getCookieValue("CFTOKEN"));

            // Passing false means no session is created just for this lookup.
            HttpSession session = request.getSession(false);
            if (session != null) setJsessionid(session.getId());
        }
        catch (Exception e) { /* Ignore */ }
    }

    public void computeTimeOfDeath() {
        // Only requests tracked for runtime with a positive timeout get a time of death
        if (cpTrackingFlags.cpTrackRuntime && FusionReactor.cpRequestTimeout > 0) {
            // When the timeout is honoured but the request has no requestTimeout parameter,
            // timeOfDeath is left at 0, which is IMMORTAL.
            if (FusionReactor.cpHonourTimeout) {
                String timeout = servletReq.getParameter("requestTimeout");

                // The request's own timeout plus the grace period is only used when it
                // exceeds the request limit; otherwise the default timeout applies.
                if (timeout != null) {
                    int assassinDelay;
                    try {
                        int timeoutValueSeconds = Integer.parseInt(timeout);
                        int atl = timeoutValueSeconds + FusionReactor.cpGracePeriod;

                        // The request's own timeout plus the grace period is used only when it
                        // exceeds cpRequestLimit. For example, with requestTimeout=60 and a grace
                        // period of 30, atl is 90. With a limit of 120 the default
                        // cpRequestTimeout applies, but with a limit of 60 the delay is 90
                        // seconds.
                        assassinDelay = atl <= (FusionReactor.cpRequestLimit)
                        ? FusionReactor.cpRequestTimeout
                        : atl;
                    } catch (NumberFormatException nfe) {
                        // A value that is not a whole number gets the default timeout
                        assassinDelay = FusionReactor.cpRequestTimeout;
                    }

                    // The delay is in seconds and is multiplied by 1000L, so the arithmetic is
                    // done in long. A delay of 90 puts the time of death 90000 ms after now.
                    timeOfDeath = (System.currentTimeMillis() + (assassinDelay * 1000L));
                }
            } else {
                // Without honouring the timeout, every tracked request dies cpRequestTimeout
                // seconds from the moment this is computed, not from startedMillis.
                timeOfDeath = (System.currentTimeMillis() + (FusionReactor.cpRequestTimeout * 1000L));
            }
        }
    }

    /**
     * For use with a {@link FusionReactorServletReponseProxy}
     * @param request
     * @param response
     * @param cpTrackingFlags
     * @param queued
     */
    public FusionRequest(HttpServletRequest request, FusionReactorServletReponseProxy response, CPTrackingFlags cpTrackingFlags, boolean queued) {
        this(request, response, cpTrackingFlags);

        this.queued = queued;
    }

    public void setStreamTrack(Integer streamTrack) {
        this.streamTrack=streamTrack;
    }

    public Integer getStreamTrack() {
        return streamTrack;
    }

    public Cookie getCookie(String name) {
        if (name == null) return null; // no cookie with no name

        Cookie[] cookieArray = servletReq.getCookies();
        if (cookieArray == null) return null; // no cookies to return

        for (int i = 0; i < cookieArray.length; i++) {
            // Cookie names are compared ignoring case, and the first match wins when duplicates
            // exist.
            if (cookieArray[i].getName().equalsIgnoreCase(name)) {
                return cookieArray[i];
            }
        }

        // didn't find the cookie
        return null;
    }

    public String getCookieValue(String name) {
        Cookie cookie = getCookie(name);
        if (cookie != null) return cookie.getValue();

        return null;
    }

    /**
     * A getter for the tracking flags that were active in this request
     * @return The {@link CPTrackingFlags} that were active during the generation of this request
     */
    public CPTrackingFlags getCrashProtectionTrackingFlags() {
        return cpTrackingFlags;
    }

    /**
     * Access method to return the content type of this {@link FusionRequest}
     * @return The Content Type as a String
     */
    public String getContentType() {
        // This cast assumes the response given to the constructor was a
        // FusionReactorServletReponseProxy; any other wrapper type throws ClassCastException here.
        return ((FusionReactorServletReponseProxy)servletResp).getContentType();
    }

    public HttpServletRequest getServletRequest() {
        return servletReq;
    }

    public HttpServletResponse getServletResponse() {
        return servletResp;
    }

    /**
     * Returns true once the finish time of this request has been recorded.
     * @return boolean representing if the request has stopped running
     */
    public boolean hasFinished() { return (finishedMillis > 0); }

    public long getTimeOfDeath() { return timeOfDeath; }
    public int getNewTimeoutSeconds() { return newTimeoutSeconds; }

    private boolean finished = false;

    public synchronized void clearRunningRequestData() {
        setFinishedMillis(System.currentTimeMillis());
        memoryProbe.capture();
        finishedThreadCpuTime = NativeMetric.getThreadCPUTime(thread);
        // Clearing the thread here tells stop() there is nothing left to interrupt. The method is
        // synchronized because the finishing call may come from another thread.
        thread = null; // Can sometimes be coming from a different thread, so must be sync'd here or null exceptions occur
        // The execution time is frozen here. getExecutionTimeAsLong() returns it once
        // finishedMillis is set, and computes it live before that.
        executionTime = finishedMillis - startedMillis;
    }

    // Guards the finishing of this request
    private Object finishedSemaphore = new Object();

    public void finished(HttpServletResponseWrapper response, boolean processPageMetrics) {
        // The status code is read from the wrapper before the lock is taken, so a later call can
        // overwrite it even after the request has finished.
        if (response != null && response instanceof FusionReactorResponseWrapper)
            statusCode = ((FusionReactorResponseWrapper) response).getStatus();

        synchronized (finishedSemaphore)
        {
            try {
                // All finishing work runs at most once per request. Later calls see isFinished()
                // and skip it.
                if (!isFinished()) {
                    clearRunningRequestData();

                    if (processPageMetrics) {
                        PageMetrics.processFinishedRequest(this);
                    }

                    FusionReactor.removeEventListener(this);

                    // The final stream figures are copied out before the provider is released and
                    // cleared. From then on getStreamData() returns this stored copy.
                    if (streamDataProvider != null) {
                        streamData = streamDataProvider.getStreamData();
                        streamDataProvider.release();
                        streamDataProvider = null;
                    }
                }
            } finally {
                // This sits in finally so the request is recorded as finished even if the metrics
                // or stream work throws. Because the finished flag is only set afterwards, it is
                // added to the finished list at most once.
                if (!isFinished()) {
                    // Record this request as finished
                    FusionReactor.addFinishedRequest(this);
                }

                setFinished(true);
            }
        }
    }

    /**
     * Before the request finishes, the date, time and date millis report the start time; after
     * that they report the finish time.
     */
    public String getDate() { return fdfdate.format(finishedMillis == 0 ? startedMillis : finishedMillis); }
    public long getDateMillis() { return finishedMillis == 0 ? startedMillis : finishedMillis; }

    public String getExecutionTime() {
        if (finishedMillis == 0) return Long.toString(System.currentTimeMillis() - startedMillis);
        else return Long.toString(finishedMillis - startedMillis);
    }

    /**
     * Returns the thread CPU time used by this request in milliseconds, or 0 while
     * the request has not finished.
     * @return The thread CPU time as a String.
     */
    public String getThreadCpuTime() { return Long.toString(getThreadCpuTimeAsLong() / 1000000L); }

    private long executionTime = -1;

    public long getExecutionTimeAsLong() {
        if (finishedMillis == 0) return (System.currentTimeMillis() - startedMillis);
        else return executionTime;
    }

    public long getThreadCpuTimeAsLong() {
        long rtVal;

        // The CPU time is 0 until the request has finished, because finishedThreadCpuTime is only
        // captured when the request is finished.
        if (finishedThreadCpuTime == 0) return 0;
        else {
            // Sometimes it can report more thread time than the total execution time, so we stop that happening
            long cpuTime = finishedThreadCpuTime - startedThreadCpuTime;
            // CPU times are in nanoseconds and execution time is in milliseconds, so the two must
            // be brought to the same unit before comparing. For example, 5 ms of execution caps
            // the CPU time at 5,000,000 ns, which getThreadCpuTime shows as 5.
            long executionTime = (getExecutionTimeAsLong() * 1000000L); // Multiply by one million to work with nanoseconds
            rtVal = cpuTime > executionTime ? executionTime : cpuTime;
        }

        return rtVal;
    }

    public long getFreeMemory() { return memoryProbe.getFreeMemory(); }
    public long getMaxMemory() { return memoryProbe.getMaxMemory(); }
    public long getTotalMemory() { return memoryProbe.getTotalMemory(); }
    public long getUsedMemory() { return memoryProbe.getUsedMemory(); }
    public long getUsedMemoryPercentage() { return memoryProbe.getUsedMemoryPercentage(); }
    public String getUsedMemoryPercentageAsString() { return memoryProbe.getUsedMemoryPercentageAsString(); }
    public long getTotalFreeKilobytes() { return memoryProbe.getTotalFreeKilobytes(); }
    public long getTotalFree() { return memoryProbe.getTotalFree(); }
    public String getRequestId() {
        // Racing threads each build the same string from the same id, so an unsynchronised cache
        // gives the same answer either way.
        if (requestIdStr == null) requestIdStr = Long.toString(requestId); // No need to sync here, we just need some easy caching.
        return requestIdStr;
    }
    public long getRequestIdAsLong() { return requestId; }

    public String getStackTrace() throws java.lang.NoSuchMethodError {
        Thread[] threads;
        Thread thread;
        ThreadGroup group;
        int idx;
        int numThreads;

        group = Thread.currentThread().getThreadGroup();
        numThreads = group.activeCount();
        // activeCount() is only an estimate, so the array is doubled to leave room for threads
        // started in the meantime. enumerate() returns how many slots were actually filled.
        threads = new Thread[numThreads * 2];
        numThreads = group.enumerate(threads, true);

        for (idx = 0; idx < numThreads; idx++) {
            thread = threads[idx];

            // The thread is matched by name, so the first live thread in this group with the same
            // name is used. Threads outside the current thread's group are never found.
            if ((thread != null) && (thread.getName().equals(threadName))) return stackTraceToString(thread.getStackTrace());
        }

        return "No Thread";
    }

    public String getMethod() { return method; }

    public String getTime() { return fdftime.format(finishedMillis == 0 ? startedMillis : finishedMillis); }

    public static String stackTraceToString(StackTraceElement[] stackTrace) {
        int idx;
        StringBuffer stackTraceBuffer;

        stackTraceBuffer = new StringBuffer();

        for (idx = 0; idx < stackTrace.length; idx++) {
            stackTraceBuffer.append(new StringBuffer().append(stackTrace[idx].toString()).append("\n").toString());
        }

        return stackTraceBuffer.toString();
    }

    public boolean stopSoft() {
        // flag the soft kill & wait for the request to finish
        setSoftKillActive(true);

        try {
            // The request is given SOFT_KILL_WAIT milliseconds (2000) to notice softKillActive and
            // finish by itself.
            Thread.sleep(SOFT_KILL_WAIT);
        } catch (InterruptedException e) {
            FusionReactorCoreFilter.log(e);
        }

        // After the wait, the soft kill counts as successful only if the request has meanwhile
        // gone through finished().
        stopped = isFinished();
        return isFinished();
    }

    public boolean stop() {
        // mark the request as aborted by FusionReactor
        servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");

        Thread t = thread;
        if (t != null) {
            synchronized (this) {
                if (thread != null) thread.interrupt();
            }
            try {
                // An interrupt is tried first, with TIME_WAIT milliseconds (1000) to react. The
                // thread field is checked again afterwards because finishing the request sets it
                // to null.
                Thread.sleep(TIME_WAIT);
            } catch (InterruptedException e) {
            }

            synchronized (this) {
                if (thread != null) {
                    thread.stop();
                }
            }

            try {
                Thread.sleep(TIME_WAIT / 2);
            } catch (InterruptedException e2) {
                FusionReactorCoreFilter.log(e2);
            }

            // The request counts as aborted when it has finished, when its thread was cleared, or
            // when its thread is no longer alive. Only then is the soft kill flag dropped.
            isAborted = hasFinished() || thread == null || (!t.isAlive());
            if (isAborted) {
                softKillActive = false;
            }

            return isAborted;
        } else {
            // With no thread recorded there is nothing to stop, so the request is reported as
            // aborted straight away.
            isAborted = true;
            return true;
        }
    }

    private static int TIME_WAIT = 1000;
    private static int SOFT_KILL_WAIT = 2000;

	public static class CrashProtectionException extends Exception {
		public CrashProtectionException(String s) {
			super(s);
		}
    }

    public String toString() {
        boolean fullUrl = FusionReactor.configuration.getBooleanValue("request.show_full_url", true);

        long bytes = 0;
        long ttfb = 0;
        long ttlb = 0;
        long opened = 0;
        long closed = 0;

        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransffered();
            // A stream timestamp of -1 means the event has not happened and is logged as 0. Any
            // other value is logged as milliseconds after startedMillis; for example, a first byte
            // at start+120 gives ttfb 120.
            opened = getStreamData().getDtsOpenTime() == -1 ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0 : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
        }

        long now = System.currentTimeMillis();
        StringBuffer sb = new StringBuffer(300);
        // The fields are space separated and positional, so appending or reordering changes how
        // existing log lines are read. New fields go at the end.
        sb.append(now).append(" ");							// Current Now Time - long
        sb.append(FusionReactor.logFileVersion).append(" ");	// Version Number
        sb.append(FusionReactor.getStartedAt()).append(" ");		// Server start
        sb.append(getRequestId()).append(" ");				// Request ID
        sb.append(lcDecodeStatusLog()).append(" ");
        sb.append(FusionReactor.toLogString(lcGetCrashProtection())).append(" "); // Crash Protection
        sb.append(FusionReactor.toLogString(getThreadName())).append(" ");	// Thread name
        sb.append(getClientAddress()).append(" ");			// IP Address
        sb.append(getMethod()).append(" ");					// GET or POST
        sb.append(FusionReactor.toLogString(fullUrl ? getUrl().toString() : getScriptName())).append(" ");
        sb.append(getExecutionTime()).append(" "); 			// Execution Time
        sb.append(memoryProbe.getUsedMemoryPercentage()).append(" ");
        sb.append(memoryProbe.getMaxMemory() / 1024).append(" ");
        sb.append(memoryProbe.getUsedMemory() / 1024).append(" ");
        sb.append(memoryProbe.getTotalMemory() / 1024).append(" ");
        sb.append(memoryProbe.getFreeMemory() / 1024).append(" ");
        sb.append(FusionReactor.toLogQuotedString(getQueryString())).append(" ");
        sb.append(getStatusCode()).append(" ");
        // The CPU time and AMF fields follow the status code so that the earlier column positions
        // stay as they were.
        sb.append(getThreadCpuTime()).append(" "); // These two need to be after status code for backwards compatibility.
        sb.append(FusionReactor.toLogString(getAMFMethods()));
        sb.append(" ").append(FusionReactor.toLogString(getJsessionid()));
        sb.append(" ").append(FusionReactor.toLogString(getCfid()));
        sb.append(" ").append(FusionReactor.toLogString(getCftoken()));
        sb.append(" ").append(getJdbcPageMetrics().getJdbcQueriesRun());
        sb.append(" ").append(getJdbcPageMetrics().getJdbcTotalTime());
        sb.append(" ").append(getJdbcPageMetrics().getJdbcTotalExecutionTime());
        sb.append(" ").append(getJdbcPageMetrics().getJdbcTotalRowCount());

        // Stream data
        sb.append(" ").append(bytes);
        sb.append(" ").append(ttfb);
        sb.append(" ").append(ttlb);
        sb.append(" ").append(opened);
        sb.append(" ").append(closed);

        return sb.toString();
    }

    /**
     * A toString implementation that returns the {@link FusionRequest} in block format
     * @return the {@link FusionRequest} in block format
     */
    public String toStringBlock() {
        boolean fullUrl = FusionReactor.configuration.getBooleanValue("request.show_full_url", true);

        long bytes = 0;
        long ttfb = 0;
        long ttlb = 0;
        long opened = 0;
        long closed = 0;
        boolean stillStreaming = true;

        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransffered();
            opened = getStreamData().getDtsOpenTime() == -1 ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0 : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
            // With no stream data at all, the stream is still reported as streaming, because
            // stillStreaming starts as true.
            stillStreaming = getStreamData().getDtsCloseTime() == -1;
        }

        String url = FusionReactor.toLogString(fullUrl ? getUrl().toString() : getScriptName());
        StringBuffer ret = new StringBuffer();

        blockAppend(ret, "Request ID", getRequestId());
        blockAppend(ret, "Request URL", url);
        blockAppend(ret, "Status", lcDecodeStatusLog());
        // The Crash Protection line is written only when a description was set. The lifecycle-only
        // setter stores the empty string.
        if (!lcGetCrashProtection().equals("")) blockAppend(ret, "Crash Protection", lcGetCrashProtection());
        blockAppend(ret, "Started (Milliseconds)",startedMillis+"");
        blockAppend(ret, "Started (Date/Time)", fdf.format(startedMillis));
        blockAppend(ret, "Thread ID", getThreadName());
        blockAppend(ret, "Client IP Address", getClientAddress());
        blockAppend(ret, "Request Method", getMethod());
        blockAppend(ret, "Execution Time (ms)",getExecutionTime());
        blockAppend(ret, "Used Memory (percentage)", getUsedMemoryPercentage()+"");
        blockAppend(ret, "Max Memory (KB)", (memoryProbe.getMaxMemory() / 1024) +"");
        blockAppend(ret, "Used Memory (KB)", (memoryProbe.getUsedMemory() / 1024) + "");
        blockAppend(ret, "Total Memory (KB)", (memoryProbe.getTotalMemory() / 1024) + "");
        blockAppend(ret, "Free Memory (KB)", (memoryProbe.getFreeMemory() / 1024) + "");
        blockAppend(ret, "Query String", getQueryString());
        blockAppend(ret, "Return Status Code", getStatusCode()+"");
        blockAppend(ret, "CPU Time (ms)", getThreadCpuTime());
        blockAppend(ret, "JDBC Queries Run", getJdbcPageMetrics().getJdbcQueriesRun()+"");
        blockAppend(ret, "JDBC Total Time", getJdbcPageMetrics().getJdbcTotalTime()+"");
        blockAppend(ret, "JDBC Total Execution Time", getJdbcPageMetrics().getJdbcTotalExecutionTime()+"");
        blockAppend(ret, "JDBC Total Row Count", getJdbcPageMetrics().getJdbcTotalRowCount()+"");

        // AMF Stuff
        if ((getAMFMethods() != null) && (!getAMFMethods().equals(""))) blockAppend(ret, "AMF Request", FusionReactor.toLogString(getAMFMethods())); else blockAppend(ret, "AMF Request","None");

        // Stream data
        blockAppend(ret, "Bytes Sent", bytes + "");
        blockAppend(ret, "Time to First Byte (ms)", ttfb + "");
        blockAppend(ret, "Time to Last Byte (ms)", ttlb + (stillStreaming ? " " + STILL_STREAMING : ""));
        blockAppend(ret, "Time to Stream Open (ms)", opened + "");
        // While the stream is open no close time exists, so a dash and the note are shown instead
        // of a number.
        blockAppend(ret, "Time to Stream Close (ms)", (stillStreaming ? "- " + STILL_STREAMING : closed + ""));

        String userAgent = getServletRequest().getHeader("user-agent");

        // The user agent comes from the client and is HTML-escaped before it goes into the block
        // text.
        if (userAgent != null) blockAppend(ret, "User Agent", Layout.htmlEscape(userAgent) + "");

        return ret.toString();
    }

    public String toStringLine() {
        boolean fullUrl = FusionReactor.configuration.getBooleanValue("request.show_full_url", true);
        String url = FusionReactor.toLogString(fullUrl ? getUrl().toString() : getScriptName());
        StringBuffer ret = new StringBuffer();

        ret.append(getRequestId()).append(" ");
        ret.append(startedMillis);
        ret.append(" (").append(fdf.format(startedMillis)).append(") ");
        ret.append(getExecutionTimeAsLong()).append("ms ");
        ret.append(getClientAddress()).append(" ");
        ret.append(url);
        // The query string is appended separately. It is left out when it is empty, which is the
        // default set by the no-arg constructor.
        if (queryString != null && !queryString.equals("")) ret.append("?").append(queryString);

        if ((getAMFMethods() != null) && (!getAMFMethods().equals(""))) ret.append(" ").append(FusionReactor.toLogString(getAMFMethods()));

        return ret.toString();
    }

    private static final void blockAppend(StringBuffer b, String name, String value, boolean indent) {
        if (indent) b.append(" ").append(name).append(": ").append(value).append("\n");
        else b.append(name).append(": ").append(value).append("\n");
    }

    /**
     * Block lines are indented by one space unless the four-argument form is used.
     */
    private static final void blockAppend(StringBuffer b, String name, String value) { blockAppend(b, name, value, true); }

    public String getUrlOrScriptName() {
        if (FusionReactor.configuration.getBooleanValue("request.show_full_url", true)) return getUrl().toString();
        else return getScriptName();
    }

    public String getAMFMethods() {
        // Custom log field key 0 holds the AMF method names. When no such field was supplied, the
        // empty string is returned rather than null.
        final String amfField =(String) customLogFields.get(new Short((short)0));

        return amfField == null ? "" : amfField;
    }

    public String toXml() {
        // Java XML Serialisation requires a zero arg public constructor
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // XMLEncoder writes only bean properties reachable through public getter and setter pairs,
        // and it needs the no-argument constructor to build its default instance for comparison.
        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(baos));
        e.writeObject(this);
        // That default instance registered itself as an event listener and is never finished.
        FusionReactor.removeEventListener((FusionEventListener) e.get(this));
        e.close();

        return baos.toString();
    }

    public void setCfid(String cfid) {
        this.cfid = cfid;
    }

    public String getCfid() {
        return cfid;
    }

    public void setCftoken(String cftoken) {
        this.cftoken = cftoken;
    }

    public String getCftoken() {
        return cftoken;
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    public String getJsessionid() {
        return jsessionid;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public long getFinishedMillis() {
        return finishedMillis;
    }

    public void setFinishedMillis(long finishedMillis) {
        this.finishedMillis = finishedMillis;
    }

    public boolean isAborted() {
        return isAborted;
    }

    public void setAborted(boolean isAborted) {
        this.isAborted = isAborted;
    }

    public boolean isForeign() {
        return isForeign;
    }

    public void setForeign(boolean isForeign) {
        this.isForeign = isForeign;
    }

    public MemoryProbe getMemoryProbe() {
        return memoryProbe;
    }

    public void setMemoryProbe(MemoryProbe memoryProbe) {
        this.memoryProbe = memoryProbe;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getRequestIdStr() {
        return requestIdStr;
    }

    public void setRequestIdStr(String requestIdStr) {
        this.requestIdStr = requestIdStr;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public boolean getSoftKillActive() {
        return softKillActive;
    }

    public void setSoftKillActive(boolean softKillActive) {
        this.softKillActive = softKillActive;
    }

    public long getStartedMillis() {
        return startedMillis;
    }

    private void setStartedMillis(long startedMillis) {
        this.startedMillis = startedMillis;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean getStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public StringBuffer getUrl() {
        return url;
    }

    public void setUrl(StringBuffer url) {
        this.url = url;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void jdbcAddMetric(JDBCMetricHolder metric) {
        synchronized (databaseMetrics) {
            databaseMetrics.add(metric);
        }
    }

    public Vector jdbcGetDatabaseMetrics() {
        return databaseMetrics;
    }

    public synchronized long jdbcGetTotalExecutionTime() { return getJdbcPageMetrics().getJdbcTotalTime(); }

    public synchronized void jdbcSetRunningStatement(String statement, String dsn, long startTimeMillis) {
        jdbcRunningStatement = statement;
        jdbcRunningDatasource = dsn;
        jdbcRunningStatementStartTimeMillis = startTimeMillis;
        jdbcStatus = "Waiting for database";
        // The result flag is already set while waiting for the database and is never reset by
        // jdbcClearRunningStatement.
        jdbcProcessingResult = true;
    }

    public synchronized void jdbcSignalExecutionFinish() {
        jdbcStatus = "Processing result set";
        jdbcProcessingResult = true;
    }

    public synchronized void jdbcClearRunningStatement() {
        jdbcRunningStatement = null;
        jdbcRunningDatasource = null;
        jdbcStatus = null;
    }

    public synchronized String jdbcGetRunningStatement() { return jdbcRunningStatement; }

    public synchronized String jdbcGetRunningDatasource() { return jdbcRunningDatasource; }

    public synchronized long jdbcGetRunningStatementStartTimeMillis() { return jdbcRunningStatementStartTimeMillis; }

    public synchronized String jdbcGetStatus() { return jdbcStatus; }

    public synchronized boolean isProcessingJdbcResult() { return jdbcProcessingResult; }

    /**
     * Once the statement is cleared, the start time is kept, so this keeps growing from the last
     * statement's start.
     */
    public synchronized long jdbcGetRunningStatementExecutionTimeMillis() { return System.currentTimeMillis() - jdbcGetRunningStatementStartTimeMillis(); }

    public synchronized boolean jdbcIsCurrentlyExecutingStatement() { return jdbcRunningStatement != null; }

    /** A {@link JDBCPageMetrics} object holding metrics relating to the usage and execution times for this {@link FusionRequest} */
    private JDBCPageMetrics jdbcPageMetrics = new JDBCPageMetrics();

    private volatile StreamData streamData;
    private volatile StreamDataProvider streamDataProvider;

    /**
     * Add a JDBC metric to this {@link FusionRequest}
     * @param metric The {@link JDBCMetricHolder} to add to this {@link FusionRequest}
     */
    public synchronized void jdbcHandleMetric(JDBCMetricHolder metric, boolean isUpdate, int rsIncomingRowCount, boolean withLog) {
        jdbcPageMetrics.handle(metric, isUpdate, rsIncomingRowCount, this, withLog);
    }

    /**
     * A getter for {@link JDBCPageMetrics} that relate to this {@link FusionRequest}
     * @return {@link JDBCPageMetrics} relating to this {@link FusionRequest}
     */
    public JDBCPageMetrics getJdbcPageMetrics() {
        return jdbcPageMetrics;
    }

    public void handle(FusionEvent fe) {
        //
        // See if a marker was just set
        //

        if (fe instanceof MarkerSetEvent) {
            // Each request receives every marker event. Only user trace markers whose request is
            // this one are kept.
            Marker mkr = ((MarkerSetEvent) fe).getMarker();

            //
            // See if a user trace marker was set against this request.
            //

            if (mkr instanceof UserTraceMarker && ((Object) ((UserTraceMarker) mkr).getFusionRequest()) == this) {
                // Additions are locked on the vector itself, so readers of getUserTraceMarkers
                // should lock on it too when iterating.
                synchronized (userTraceMarkers) { userTraceMarkers.add((UserTraceMarker) mkr); }
            }
        }
    }

    public Vector getUserTraceMarkers() { return userTraceMarkers; }

    public synchronized boolean hasBeenNotified() { return this.hasBeenNotified; }

    public synchronized void setHasBeenNotified() { this.hasBeenNotified = true; }

    /**
     * Set the time of death for this {@link FusionRequest}
     * @param timeOfDeath
     */
    public void setTimeOfDeath(long timeOfDeath, int newTimeoutSeconds) {
        // The reset time is recorded alongside the new deadline so callers can tell when the
        // timeout last changed.
        this.timeOfDeath = timeOfDeath;
        this.newTimeoutSeconds = newTimeoutSeconds;
        frapiTimeoutResetTime = System.currentTimeMillis();
    }

    /**
     * A convenience method for determining if this is an immortal request
     * @return True if this is an immortal request
     */
    public boolean isImmortal() {
        // A request can only be immortal while a positive request timeout is configured. With the
        // timeout at 0 or below, nothing is immortal.
        if (FusionReactor.cpRequestTimeout > 0) {
            if (timeOfDeath == IMMORTAL) { return true; }

            return false;
        }

        return false;
    }

    /**
     * Returns the time at which the timeouts on this {@link FusionRequest} were
     * last reset
     */
    public long getFRAPITimeoutResetTime() { return frapiTimeoutResetTime; }

    /**
     * Returns the current value for wasCompressed
     */
    public boolean getWasCompressed() { return wasCompressed; }

    /**
     * Sets the wasCompressed variable, used when HTTP compression is turned on.
     * @param newValue
     */
    public void setWasCompressed(boolean newValue) { wasCompressed = newValue; }

    /**
     * Set the {@link StreamDataProvider} that will be used by this {@link FusionRequest}
     * @param streamDataProvider
     */
    public void setStreamDataProvider(StreamDataProvider streamDataProvider) { this.streamDataProvider = streamDataProvider; }

    /**
     * Acessor for the {@link StreamData} object associated with this {@link FusionRequest}
     */
    public StreamData getStreamData() {
        try {
            // A null provider (never set, or already released in finished()) surfaces as a
            // NullPointerException and falls back to the stored copy. The stored copy is also used
            // when the live provider has no data.
            StreamData liveStreamData = streamDataProvider.getStreamData();
            if (liveStreamData != null) return liveStreamData;
            else return streamData;
        }
        catch (NullPointerException npe) { /* streamDataProvider was null, return the previous object */ return streamData; }
    }

    /**
     * A convenience method for accessing any Coldfusion debug information associated with this {@link FusionRequest}
     * @return The {@link Object} holding the debug data, or null if none was set
     */
    public Object getCfDebugData() { return cfDebugData; }

    /**
     * A convenience method for setting any Coldfusion debug data
     * @param set
     * The {@link Object} to set this debug data to
     */
    public void setCfDebugData(Object set) { cfDebugData = set; }

    /**
     * Accessor for the most recently assigned {@link FusionRequest} id
     * @return The most recently assigned {@link FusionRequest} id
     */
    public static long getCurrentRequestId() { return currentRequestId; }

    //
    // LIFECYCLE STATUS ENUMERATOR
    //

    /**
     * Lifecycle status: NASCENT means that a request object has been creating as
     * the very first one to handle a request. This initial placeholder exists until
     * a decision is made as to what type of request this is.
     */
    public static final int STATUS_NASCENT	=	(-1);

    /**
     * Lifecycle status: STARTING means that the request is about to go execute.
     */
    public static final int STATUS_STARTING		=	(-2);

    /**
     * Lifecycle status: FINISHED means that the request has successfully executed.
     */
    public static final int STATUS_FINISHED		=	(-3);

    /**
     * Testing of the code range for the STATUS_xxxxx codes needs a special differentiator
     * since the values are used as the base for the range and not merely as values within a range.
     * This is the bottom value for that range of status codes.
     */
    private static final int STATUS_LOW_BOUND	=	STATUS_FINISHED;

    /**
     * Testing of the code range for the STATUS_xxxxx codes needs a special differentiator
     * since the values are used as the base for the range and not merely as values within a range.
     * This is the top value for that range of status codes.
     */
    private static final int STATUS_UPPER_BOUND	=	STATUS_NASCENT;

    /** The current lifecycle status code */
    private int			lcStatus = STATUS_NASCENT;

    /** The Crash Protection description */
    private String		lcCrashProtection = "";

    /**
     * Tests if a status code falls within the range which is used by the request
     * lifecycle events.
     * @param status		The status code to test.
     * @return				Returns boolean true/false indicating whether the status
     * 						code falls within the range for lifecycle events.
     */
    public static final boolean	lcIsRequestStatus(int status) {
        // Lifecycle codes occupy -3 to -1 inclusive: FINISHED, STARTING and NASCENT.
        return(status >= STATUS_LOW_BOUND && status <= STATUS_UPPER_BOUND);
    }

    /**
     * Tests if a status code falls within the range where the status code is
     * concerned with e.g. a Crash Protection event. The range is simply any
     * status code which is not used by the request lifecycle.
     * @param status		The status code to test.
     * @return				Returns boolean true/false indicating whether the status
     * 						code falls within the range for crash protection events.
     */
    public static final boolean	lcIsCrashProtectionStatus(int status) {
        return(!lcIsRequestStatus(status));
    }

    /**
     * Tests the current lifecycle status to determine of it is a crash protection
     * event as determined by the code range.
     * @return				Returns boolean true/false indicating whether the status
     * 						code falls within the range for crash protection events.
     */
    public final boolean	lcIsCrashProtectionStatus() {
        return(lcIsCrashProtectionStatus(lcGetStatus()));
    }

    /**
     * Sets the status code with no accompanying crash protection event
     * description. The crash protection description is thus set to the empty
     * string.
     * @param newStatus		The status code to set the object too. Must conform to
     * 						the STATUS_xxxxx ranges for lifecycle or crash protection
     * 						Crash Protection codes which are fully validated.
     * @throws IllegalArgumentException Thrown if the status code is invalid.
     */
    public synchronized void	lcSetStatus(int newStatus)
            throws IllegalArgumentException {
        lcSetStatus(newStatus, "");
    }

    /**
     * Sets the status code with an accompanying crash protection event
     * description. The crash protection description <strong>must be the empty
     * string</strong> when not handling a Crash Protection event but can be any
     * valid textual description for Crash Protection events.
     * @param newStatus		The status code to set the object too. Must conform to
     * 						the STATUS_xxxxx ranges for lifecycle or crash protection
     * 						Crash Protection codes which are fully validated.
     * @throws IllegalArgumentException Thrown if the status code is invalid.
     */
    public synchronized void	lcSetStatus(int newStatus, String crashProtection) {
        // Validate the status code to ensure that it is valid.
        if(!lcValidateStatus(newStatus)) {
            // The status and description are left unchanged when validation fails.
            throw(new IllegalArgumentException("Lifecycle status " + newStatus + " did not fall within the bounds of valid statuses"));
        }

        lcStatus = newStatus;
        lcCrashProtection = crashProtection;
    }

    public synchronized void lcLog() { if (FusionReactor.requestLogging) LogHandler.log("request",toString()); }

    /**
     * Returns the status code.
     * @return				The lifecycle status code.
     */
    public int					lcGetStatus() { return(lcStatus); }

    /**
     * Returns the Crash Protection description.
     * @return				The Crash Protection description.
     */
    public String				lcGetCrashProtection() { return(lcCrashProtection); }

    /**
     * Provides the basic testing of the status code to ensure that the status code
     * falls within a valid range of values belonging to the request lifecycle or
     * the Crash Protection actions.
     * @param status		The status code to validate.
     * @return				Returns boolean true/false indicating whether the whole
     * 						of the status is valid. Non-negative codes are checked
     * 						against the Crash Protection action range.
     */
    public static boolean		lcValidateStatus(int status) {
        // Values below 0 are used for lifecycle events with this lifecycle and are
        // those between STATUS_LOW_BOUND and STATUS_UPPER_BOUND.
        if (status < 0) {
            // Negative codes are valid only inside the lifecycle range, so -4 and below are
            // rejected. Non-negative codes are left to Crash Protection.
            return (status >= STATUS_LOW_BOUND && status <= STATUS_UPPER_BOUND);
        }

        // Check the range of valid Crash Protection Actions.
        return CrashProtection.validateActionRange(status);
    }

    /**
     * Returns a descriptive (in plain text) string describing the current action
     * as determined by the status in a short format suitable for logs.
     * @return				String description of the current lifecycle based on the
     * 						status.
     */
    public String				lcDecodeStatusLog() {
        return lcDecodeStatusLog(lcGetStatus());
    }

    /**
     * Returns a descriptive (in plain text) string describing the supplied action
     * as determined by the status in a short format suitable for logs.
     * @param status		The status code of the action which produced the log
     * 						entry.
     * @return				String description of the current lifecycle based on the
     * 						status.
     */
    public static String		lcDecodeStatusLog(int status) {
        // Values below 0 are used for lifecycle events with this lifecycle and are
        // those between STATUS_LOW_BOUND and STATUS_UPPER_BOUND.
        if (status < 0) {
            // LifeCycle specific status codes
            switch (status) {
                case STATUS_NASCENT:		return("PENDING");
                case STATUS_STARTING:		return("EXECUTING");
                case STATUS_FINISHED:		return("COMPLETED");
                // This is reached for negative codes outside -3 to -1, which lcSetStatus never
                // stores.
                default:					return("UNKNOWN");
            }
        }

        return CrashProtection.decodeActionLog(status);
    }

    private void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void started() {
        setStartedMillis(System.currentTimeMillis());
    }

    public boolean hasQueued() {
        return this.queued;
    }

    boolean aborting=false;
    public void setAborting() {
        this.aborting = true;
    }

    public boolean isAborting() {
        return this.aborting;
    }

    private final Vector decorations = new Vector();
    public void addDecoration(IDecorationDescriptor idd) {
        decorations.add(idd);
    }

    public IDecorationDescriptor[] getDecorations() {
        // The array is a snapshot; decorations added later do not appear in it.
        return (IDecorationDescriptor[])decorations.toArray(new IDecorationDescriptor[decorations.size()]);
    }

    // Extra fields for the log line e.g. AMF action names
    private Map customLogFields = new LinkedHashMap();

    /**
     * Supply any custom log fields for this FusionRequest
     * @param supply A map containing the extra field's preffered order
     * in the log line (lowest first) and the value of the field. Any values that
     * conflict will overwrite what is already there
     */
    public void addLogFields(Map supply) { customLogFields.putAll(supply); }
}
