/*
 * Tracks one HTTP request as a transaction. The constructor captures the URL, method, script path,
 * client address and session identifiers, then starts the base transaction. When a configured
 * proxy header holds a valid address, the client address is taken from that header instead of the
 * socket. While the request runs, an attached stream-data provider supplies live byte and timing
 * figures, and stop or stopSoft can end the worker thread. finished records the response status
 * and any servlet error, copies the stream data under a lock and closes the transaction. The data
 * is then rendered as a log record, a block of name/value lines, a one-line summary or XML, and
 * counted as an error only after exception exclusions and status-code rules are applied.
 */
package com.valbevan.fusionreactor.j2ee.core;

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
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.Configuration;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.logging.LogHandler;
import com.valbevan.fusionreactor.j2ee.trackedstream.StreamData;
import com.valbevan.fusionreactor.j2ee.trackedstream.StreamDataProvider;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.osgi.obfuscator.ObfuscatorHook;
import com.valbevan.fusionreactor.toolkit.IPUtils;
import com.valbevan.fusionreactor.toolkit.rules.IRule;

import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
 * Request tracking object for FusionReactor.
 */
public class FusionRequest extends TrackedTransaction implements Serializable {
    /**
     * Parameter and cookie names for the session identifiers; cookie lookup matches them ignoring
     * case, while the query-string fallback in the getters matches them exactly.
     */
    private static final String CFID = "CFID";
    private static final String CFTOKEN = "CFTOKEN";
    private static final String JSESSIONID = "JSESSIONID";

    /**
     * Milliseconds stop waits after interrupting the thread; it waits half this again after
     * stopping it.
     */
    private static final int TIME_WAIT = 1000;
    /**
     * Longest time in milliseconds that stopSoft joins the request thread.
     */
    private static final int SOFT_KILL_WAIT = 2000;
    /**
     * Note added in toStringBlock while no stream close time has been recorded.
     */
    private static final String STILL_STREAMING = "[Note: Data is still streaming]";
    private static final long serialVersionUID = 6029952470385170878L;
    /**
     * Only read and written through isForeign and setForeign; the constructor sets it false.
     */
    private boolean isForeign;
    /**
     * Public field that is also read and set through synchronized accessors; setHasBeenNotified
     * only ever sets it to true.
     */
    public boolean hasBeenNotified;

    /**
     * Shared formatters used by getDate, getTime and the start date shown in the text renderings.
     */
    private static FastDateFormat fdf = FastDateFormat
            .getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    private static FastDateFormat fdftime = FastDateFormat.getInstance("HH:mm:ss.SSS");
    private static FastDateFormat fdfdate = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Groups thousands, so a request content length of 1234567 renders as 1,234,567.
     */
    private static DecimalFormat thousandsFormatter = new DecimalFormat("#,###");

    /**
     * Set by the queuing constructor, or by setProperty when a guard status of enqueued is stored.
     */
    private boolean queued;

    /**
     * Starts as an empty string and stays non-null unless setQueryString stores null; the
     * query-string parsing getters rely on that.
     */
    private String queryString;

    /**
     * Raised only for the duration of stopSoft, and cleared by stop when the abort succeeds.
     */
    public boolean softKillActive;
    private boolean isAborted;

    private String url;

    /**
     * Stays 200 until finished or a setter records the real response status.
     */
    private int statusCode = HttpServletResponse.SC_OK;
    private String statusMessage;
    private String servletPath;
    private String scriptName;
    private String method;
    /**
     * Epoch milliseconds used as the base for every stream timing offset in the renderings.
     */
    private long startedMillis;
    private boolean softKillExceptionHasFired;
    private HttpServletRequest servletReq;
    private HttpServletResponse servletResp;
    private String clientAddress;

    /**
     * Created once in the constructor and handed out directly by getUserTraceMarkers.
     */
    Vector userTraceMarkers;
    private boolean wasCompressed;

    private Object cfDebugData;

    private String cfid;
    private String cftoken;
    private String jsessionid;

    /**
     * Taken from the global configuration at construction; isInError also copes with it being
     * null.
     */
    private BaseConfiguration configuration;

    /**
     * Builds the tracked transaction from the servlet request and response wrapper. Field defaults
     * come first, then the request details, client address and session ids, and only then is the
     * transaction started, so the log line written during start already carries them. A null
     * request leaves url, scriptName, method and queryString as empty strings.
     */
    public FusionRequest(HttpServletRequest request, HttpServletResponseWrapper response) throws GateException {
        super("WebRequest", false);
        userTraceMarkers = new Vector();
        wasCompressed = false;
        cfid = null;
        cftoken = null;
        jsessionid = null;
        hasBeenNotified = false;
        queued = false;
        softKillActive = false;
        isAborted = false;
        url = null;
        servletPath = null;
        scriptName = null;
        method = null;
        // Provisional start time; started() replaces it just before the base transaction starts.
        startedMillis = System.currentTimeMillis();
        softKillExceptionHasFired = false;
        queryString = new String("");
        scriptName = new String("");
        method = new String("");
        url = new String("");
        configuration = Configuration.getConfiguration();
        isForeign = false;
        servletReq = request;
        servletResp = response;
        if (request != null) {
            url = String.valueOf(request.getRequestURL());
            if (request.getQueryString() != null) {
                queryString = new String(request.getQueryString());
            }
            // With path info, the script name joins servlet path and path info, so servlet path
            // "/app" and path info "/users/7" give "/app/users/7".
            if (request.getPathInfo() != null) {
                scriptName = request.getServletPath() + request.getPathInfo();
            } else if (request.getServletPath() != null) {
                scriptName = new String(request.getServletPath());
            }
            if (request.getServletPath() != null) {
                servletPath = new String(request.getServletPath());
            }
            // The HTTP method, for example GET, also becomes the transaction's sub-flavour on the
            // next step.
            method = request.getMethod();
            // Overriding the flavour
            setSubFlavour(method);
        }

        // Resolve the original address if behind a layer 7 device
        try {
            // Either the name of the header to read, or "Disabled" to always use the socket's
            // remote address.
            final String requestProxyHeader = configuration.getRequestProxyHeader();
            if (!requestProxyHeader.equals("Disabled")) {
                // With a null request this throws, and the catch below falls back to the loopback
                // literal.
                final String layer7Header = request.getHeader(requestProxyHeader);
                if (layer7Header != null) {

                    // Use the first address of a comma-separated list
                    final String trueClientIP = layer7Header.split(",")[0].trim();

                    // Only a well-formed IPv4 or IPv6 literal is accepted; a header of "X, Y" uses
                    // X, and if X is not an address literal the socket address is used instead.
                    if (isValidInetAddress(trueClientIP)) {
                        clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", trueClientIP);
                        // The raw header, its name and the socket address are stored as properties
                        // so the substitution stays visible alongside the request.
                        setProperty("/layer7/headeripaddress", layer7Header);
                        setProperty("/layer7/headername", requestProxyHeader);
                        setProperty("/layer7/originalremoteaddress", request.getRemoteAddr());
                    } else {
                        clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", request.getRemoteAddr());
                    }
                } else {
                    clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", request.getRemoteAddr());
                }
            } else {
                clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", request.getRemoteAddr());
            }
        } catch (Throwable t) {
            if (request != null) {
                clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", request.getRemoteAddr());
            } else {
                clientAddress = "127.0.0.1";
            }
        }

        // Cookie and session lookups need the request; failures are ignored and leave the ids
        // null, so the getters fall back to the query string.
        try {
            setCfid(getCookieValue(CFID));
            setCftoken(getCookieValue(CFTOKEN));
            // getSession(false) reads an existing session without creating one, so tracking never
            // starts a new session.
            HttpSession session = request.getSession(false);
            if (session != null) {
                setJsessionid(session.getId());
            }
        } catch (Exception ex) {
        }

        try {
            // Status and start time are set before super.start, so the lifecycle log line written
            // in the finally reflects this request even when start throws.
            this.lcSetStatus(STATUS_STARTING);
            this.started();
            try {
                super.start();
            } finally {
                // Writes the request log line whether or not the start succeeded.
                this.lcLog();
            }
        } catch (GateException tex) {
            // A soft reject from the gate carries abort instructions in its payload and leads to
            // an abort response; any other gate failure is recorded as the trapped throwable and
            // so counts as an error.
            if (tex.getPayload().containsKey("SOFT_REJECT")) {
                handleTransactionAbort(tex, request, response);
            } else {
                setTrappedThrowable(tex);
            }
        }

        // Apply a user-defined transaction name, if configured.
        String pageName = getSesTransactionName(request, configuration);
        // Naming is skipped when no transit or naming service is available.
        if (pageName != null) {
            ITransit transit = AgentImplementationHook.getTransit();
            if (transit != null) {
                ITransactionNamingService namingService = transit.getTransactionNamingService();
                if (namingService != null) {
                    namingService.setTransactionName(this, pageName, TransactionName.Source.USERDEFINED);
                }
            }
        }
    }

    /**
     * Replaces the response used by getServletResponse, handleTimeoutAbort, getContentType and the
     * Response/ property paths.
     */
    public void setServletResponse(HttpServletResponse resp) {
        this.servletResp = resp;
    }

    /**
     * Records a detail of the status or error the application sent for this request, such as
     * "Status" or "Message", as the transaction property ErrorResponse/NAME. A later value under
     * the same name replaces the earlier one.
     */
    public void addToErrorResponse(String name, Object value) {
        setPropertyUnsafe("/ErrorResponse/" + name, value);
    }

    /**
     * Accepts an IPv4 literal only when it splits into exactly four dotted parts; anything else
     * goes to the IPv6 literal check.
     */
    public static boolean isValidInetAddress(String inetAddress) {

        if (IPUtils.isIPv4LiteralAddress(inetAddress)) {

            final String[] bytesFromAddress = inetAddress.split("\\.");

            return bytesFromAddress.length == 4;

        } else {
            return IPUtils.isIPv6LiteralAddress(inetAddress);
        }
    }

    /**
     * Hands AbortHandler the exception's detection method, threshold and actual value, the
     * strategy, data and redirect-with-params payload entries, and this request, with the fifth
     * argument fixed to false. Returns AbortHandler's result.
     */
    public boolean handleTransactionAbort(GateException tex, HttpServletRequest request, HttpServletResponseWrapper response) {
        return AbortHandler.abort(response, tex.getDetectionMethod(), tex.getThresholdValue(), tex.getActualValue(),
                false, this,
                (String) tex.getPayload().get("ABORT_STRATEGY"),
                (String) tex.getPayload().get("ABORT_DATA"),
                (String) tex.getPayload().get("ABORT_REDIRECT_WITH_PARAMS")
        );
    }

    /**
     * Same abort path for timeouts, driven by explicit strings and aimed at the current servlet
     * response rather than a passed wrapper.
     */
    public boolean handleTimeoutAbort(String detectionMethod, String threshold, String actualValue, String abortStrategy, String abortData, String abortWithParams) {
        return AbortHandler.abort(getServletResponse(), detectionMethod, threshold,
                actualValue, false, this,
                abortStrategy,
                abortData,
                abortWithParams);
    }

    /**
     * Runs the main constructor first, so the transaction has already started and logged before
     * queued is recorded.
     */
    public FusionRequest(HttpServletRequest request, FusionReactorServletReponseProxy response, boolean queued) throws GateException {
        this(request, response);
        this.queued = queued;
        this.configuration = Configuration.getConfiguration();
    }

    /**
     * Returns the first cookie whose name matches ignoring case, or null for a null name or for a
     * request without cookies.
     */
    public Cookie getCookie(String name) {
        if (name == null) {
            return null;
        } else {
            Cookie[] cookieArray = servletReq.getCookies();
            if (cookieArray == null) {
                return null;
            } else {
                for (int i = 0; i < cookieArray.length; i++) {
                    if (cookieArray[i].getName().equalsIgnoreCase(name)) {
                        return cookieArray[i];
                    }
                }
                return null;
            }
        }
    }

    public BaseConfiguration getConfiguration() {
        return this.configuration;
    }

    public String getCookieValue(String name) {
        Cookie cookie = getCookie(name);
        if (cookie != null) {
            return cookie.getValue();
        } else {
            return null;
        }
    }

    /**
     * Requires the current response to be the servlet response proxy type; any other response
     * makes the cast fail with ClassCastException.
     */
    public String getContentType() {
        return ((FusionReactorServletReponseProxy) servletResp).getContentType();
    }

    public HttpServletRequest getServletRequest() {
        return servletReq;
    }

    public HttpServletResponse getServletResponse() {
        return servletResp;
    }

    public boolean hasFinished() {
        return super.isFinished();
    }

    /**
     * Reads the guard timeout property in milliseconds and truncates it to whole seconds, so 90500
     * gives 90; an absent property gives -1.
     */
    public int getNewTimeoutSeconds() {
        Long timeout = (Long) getPropertyUnsafe("/_Guard/APITimout");
        return timeout == null ? -1 : (int) (timeout / 1000L);
    }

    /**
     * Lock guarding the handover of stream data from the provider to the stored copy during
     * finished.
     */
    private Object finishedSemaphore = new FinishedSemaphore();

    /**
     * Multi-thread aware storage of Stream Data.
     */
    private volatile StreamData streamData;

    /**
     * Provider for stream data.
     */
    private volatile StreamDataProvider streamDataProvider;

    // Request Lifecycle Constants
    // All valid values are < 0
    public static final int STATUS_NASCENT = -1;
    public static final int STATUS_STARTING = -2;
    public static final int STATUS_FINISHED = -3;
    // Lowest and highest values seen above, to ensure correctness on the setter.
    private static final int STATUS_LOW_BOUND = STATUS_FINISHED;
    /**
     * With these bounds the valid lifecycle statuses are -3 to -1 inclusive.
     */
    private static final int STATUS_UPPER_BOUND = STATUS_NASCENT;

    /**
     * Executes a set of finished steps for a Request, for example,
     * recording the response status, collecting the stream data and closing the transaction.
     */
    public void finished(HttpServletResponseWrapper response, boolean processPageMetrics) {
        // Recording the status is best effort: its errors are swallowed, and the finally block
        // always runs so the transaction is closed.
        try {
            // Record the response status and any servlet error exception
            if (response != null &&
                    response instanceof FusionReactorResponseWrapper) {
                try {
                    // The wrapper's status replaces the default 200, and the metric path carries
                    // it, for example ending in "statuscode/404".
                    setStatusCode(((FusionReactorResponseWrapper) response).getStatus());
                    FRAPI.getInstance().postMetric("/transit/global/WebTransactions/statuscode/" + getStatusCode(), this);
                    // An exception the container stored under the standard servlet error attribute
                    // is recorded, so the request counts as an error unless that exception is
                    // excluded.
                    Throwable tr = (Throwable) servletReq.getAttribute("javax.servlet.error.exception");
                    if (tr != null) {
                        setTrappedThrowable(tr);
                    }
                } catch (Throwable t) {

                }
            }
        } finally {
            // Free resources on the way out.
            synchronized (finishedSemaphore) {
                try {
                    // Once the transaction is finished the provider has already been handled.
                    // Otherwise the latest stream data is copied before the provider is released
                    // and cleared, so later renderings keep the byte and timing figures.
                    if (!isFinished() && streamDataProvider != null) {
                        streamData = streamDataProvider.getStreamData();
                        streamDataProvider.release();
                        streamDataProvider = null;
                    }
                } finally {
                    // Runs even when copying the stream data throws, so the transaction is always
                    // closed.
                    super.close();
                }
            }
        }
    }

    public String getDate() {
        return fdfdate.format(getDateMillis());
    }

    public long getDateMillis() {
        // An end time of 0 means the transaction has not ended, so the start time is used instead.
        return super.getEndTime() == 0 ? super.getStartTime() : super.getEndTime();
    }

    public String getExecutionTime() {
        return String.valueOf(getExecutionTimeAsLong());
    }

    public long getExecutionTimeAsLong() {
        return super.getDuration();
    }

    public String getThreadCpuTime() {
        return String.valueOf(super.getTransactionCPUTime());
    }

    public long getThreadCpuTimeAsLong() {
        return super.getTransactionCPUTime();
    }

    /**
     * Prefers the heap snapshot taken at the end and falls back to the one from the start, so the
     * memory getters report the latest figures available.
     */
    private MemorySnapshot getSnapShot() {
        if (super.getGlobalHeapEnd() == null) {
            return super.getGlobalHeapStart();
        } else {
            return super.getGlobalHeapEnd();
        }
    }

    public long getFreeMemory() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getFree();
    }

    public long getMaxMemory() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getMax();
    }

    public long getTotalMemory() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getTotal();
    }

    public long getUsedMemory() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getUsed();
    }

    public long getUsedMemoryPercentage() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getUsedPercent();
    }

    public String getUsedMemoryPercentageAsString() {
        MemorySnapshot snapshot = getSnapShot();
        return snapshot.getUsedPercent() + "%";
    }

    /**
     * Free heap plus heap the JVM may still allocate: with max 1024 MB, total 512 MB and free 100
     * MB the sum is 612 MB, then divided by BYTES_PER_KILOBYTE.
     */
    public long getTotalFreeKilobytes() {
        long freeMem = getFreeMemory();
        long unallocatedButAvailable = getMaxMemory() - getTotalMemory();
        return (freeMem + unallocatedButAvailable) / FusionReactor.BYTES_PER_KILOBYTE;
    }

    /**
     * Same sum as getTotalFreeKilobytes, left in bytes.
     */
    public long getTotalFree() {
        long freeMem = getFreeMemory();
        long unallocatedButAvailable = getMaxMemory() - getTotalMemory();
        return freeMem + unallocatedButAvailable;
    }

    /**
     * The base transaction's per-flavour id, as text.
     */
    public String getRequestId() {
        return String.valueOf(super.getPerFlavorTransactionId());
    }

    public String getMethod() {
        return method;
    }

    public String getTime() {
        return fdftime.format(getDateMillis());
    }

    /**
     * Marks a soft kill, gives the request thread up to two seconds to end, then reports whether
     * the transaction has finished. The finally block clears the flag on every path, and an
     * interrupt while waiting is logged before the finished check still runs.
     */
    public boolean stopSoft() {
        setSoftKillActive(true);
        boolean result;
        try {
            try {
                // With no thread attached the wait is skipped, so the result is the current
                // finished state.
                Thread thread = _getThread();
                if (thread != null) {
                    thread.join(SOFT_KILL_WAIT);
                }
            } catch (InterruptedException e) {
                com.valbevan.fusionreactor.j2ee.filter.Utils.log(e);
            }

            boolean finishedDuringSoftKill = isFinished();
            result = finishedDuringSoftKill;
        } finally {
            setSoftKillActive(false);
        }

        return result;
    }

    /**
     * Escalating abort: marks the request, interrupts the thread, waits one second, forcibly stops
     * the thread if one is still attached, waits half a second more and then decides the outcome.
     * With no thread attached the request is treated as already aborted and true is returned.
     */
    public boolean stop() {
        // Stores an abort message attribute on the request, the same one setColdfusionBiscuit
        // sets.
        servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");
        Thread t = getThread();
        if (t != null) {
            t.interrupt();
            try {
                Thread.sleep(TIME_WAIT);
            } catch (InterruptedException e) {
                //NoOp
            }
            // The thread is looked up again because it may have detached during the wait.
            if ((t = getThread()) != null) {
                t.stop();
            }
            try {
                Thread.sleep(TIME_WAIT / 2);
            } catch (InterruptedException e) {
                com.valbevan.fusionreactor.j2ee.filter.Utils.log(e);
            }
            // Aborted means the transaction finished, no thread is attached any more, or the
            // thread has died; only then is softKillActive cleared.
            isAborted = hasFinished() || (t = getThread()) == null || !t.isAlive();
            if (isAborted) {
                softKillActive = false;
            }
            return isAborted;
        } else {
            isAborted = true;
            return true;
        }
    }

    /**
     * Checked exception that carries only a message.
     */
    public static class CrashProtectionException extends Exception {
        public CrashProtectionException(String s) {
            super(s);
        }
    }

    static String getObfuscatedQueryString(final String queryString) {
        try {
            if (queryString.isEmpty()) {
                return queryString;
            }
            if (!ObfuscatorHook.getObfuscator().isEnabled() && !ObfuscatorHook.getObfuscator().isCardObfuscationEnabled()) {
                return queryString;
            }

            final StringBuilder sb = new StringBuilder();
            // split drops trailing empty strings, so "&&&" gives no pairs and "a=1&" gives one.
            final String[] pairs = queryString.split("&");
            //This will happen if queryString is made up of only 1 or more & symbols
            if (pairs.length == 0) {
                return queryString;
            }
            // Trace for "a=1&&b=2&": the pairs are "a=1", "" and "b=2". The loop writes "a=V1",
            // then a bare "&" for the empty pair, then "&b=V2", and the trailing check adds the
            // final "&".
            for (int i = 0; i < pairs.length; i++) {
                // An empty pair can happen if ?ids=1&&color=red& exists
                if (pairs[i].isEmpty()) {
                    if (i > 0) {
                        sb.append("&");
                    }
                    continue;
                }
                // A separator goes before every pair except the first, so an empty first pair adds
                // nothing.
                if (i > 0) {
                    sb.append("&");
                }
                if (!pairs[i].contains("=")) {
                    // No = sign exists so it is probably an accident, but preserve value
                    sb.append(pairs[i]);
                } else if (pairs[i].startsWith("=")) {
                    // A blank key name can happen somehow ?=green
                    sb.append("=");
                    sb.append(ObfuscatorHook.getObfuscator().obfuscate("", pairs[i].substring(1)));
                } else if (pairs[i].endsWith("=")) {
                    // A blank value can happen ?green=
                    sb.append(pairs[i]);
                    sb.append(ObfuscatorHook.getObfuscator().obfuscate(pairs[i].substring(pairs[i].length() - 1), ""));
                } else {
                    // Pairs ending in "=" were handled above, so this split always yields at least
                    // two parts.
                    final String[] separated = pairs[i].split("=");
                    // In a separated array, index 0 is the key and index 1 the value
                    if (separated.length > 2) {
                        //more than one =, take the first one as the key, everything else as the value
                        sb.append(separated[0]);
                        for (int j = 1; j < separated.length; j++) {
                            sb.append("=");
                            sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[j]));
                        }
                    } else {
                        // an empty value is kept without obfuscation
                        if (separated[1].isEmpty()) {
                            sb.append(separated[0]).append("=");
                        } else {
                            sb.append(separated[0]).append("=");
                            sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[1]));
                        }
                    }

                }
            }
            // Restores the trailing "&" that split removed; a query of only "&" never gets here
            // because its split is empty.
            if (queryString.endsWith("&") && queryString.length() > 1) {
                sb.append("&");
            }
            return sb.toString();
        } catch (Exception ignore) {
            return "???";
        }
    }

    public String toString() {
        final boolean fullUrl = configuration.isShowFullUrl();
        long bytes = 0;
        long ttfb = 0;
        long ttlb = 0;
        long opened = 0;
        long closed = 0;
        // Stream times are absolute; each becomes an offset from startedMillis, and -1 (not
        // recorded) becomes 0, so a first byte at startedMillis plus 120 gives ttfb 120.
        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransferred();
            opened = getStreamData().getDtsOpenTime() == -1 ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0 : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
        }
        final long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(300); // Small initial capacity
        sb.append(now).append(" ")
                .append(FusionReactor.logFileVersion).append(" ")
                .append(FusionReactor.getStartedAt()).append(" ")
                .append(getRequestId()).append(" ")
                .append(lcDecodeStatusLog()).append(" ")
                .append(FusionReactor.toLogString(lcGetCrashProtection()))
                .append(" ")
                .append(FusionReactor.toLogQuotedString(getThreadName()))
                .append(" ")
                .append(ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress()))
                .append(" ")
                .append(getMethod())
                .append(" ")
                .append(FusionReactor.toLogString(fullUrl ? getUrl() : getScriptName()))
                .append(" ")
                .append(getExecutionTime())
                .append(" ")
                .append(getUsedMemoryPercentage())
                .append(" ")
                .append(getMaxMemory() / FusionReactor.BYTES_PER_KILOBYTE)
                .append(" ")
                .append(getUsedMemory() / FusionReactor.BYTES_PER_KILOBYTE)
                .append(" ")
                .append(getTotalMemory() / FusionReactor.BYTES_PER_KILOBYTE)
                .append(" ")
                .append(getFreeMemory() / FusionReactor.BYTES_PER_KILOBYTE)
                .append(" ")
                // QUERY STRING is obfuscated
                .append(FusionReactor.toLogQuotedString(getObfuscatedQueryString(getQueryString())))
                .append(" ")
                .append(getStatusCode())
                .append(" ")
                .append(getTransactionCPUTime() < 0 ? 0 : getThreadCpuTime())
                .append(" ")
                .append(FusionReactor.toLogString(getAMFMethods()))
                .append(" ")
                // JSESSIONID is not obfuscated
                .append(FusionReactor.toLogString(getJsessionid()))
                .append(" ")
                .append(FusionReactor.toLogString(getCfid()))
                .append(" ")
                .append(FusionReactor.toLogString(getCftoken()))
                .append(" ")
                .append(getJdbcQueriesRun())
                .append(" ")
                .append(getJdbcTotalTime())
                .append(" ")
                .append(getJdbcTotalExecutionTime())
                .append(" ")
                .append(getJdbcTotalRowCount())
                .append(" ")
                .append(bytes)
                .append(" ")
                .append(ttfb)
                .append(" ")
                .append(ttlb)
                .append(" ")
                .append(opened)
                .append(" ")
                .append(closed);
        // The user agent is quoted only when enabled and present; otherwise an empty quoted
        // placeholder is appended, so the last column is written in every case.
        if (configuration.isUserAgentEnabled()) {
            String userAgent = getServletRequest().getHeader("user-agent");
            if (userAgent != null) {
                sb.append(" \"")
                        .append(userAgent)
                        .append('\"');
            } else {
                sb.append(FusionReactor.toLogString(" \"\""));
            }
        } else {
            sb.append(FusionReactor.toLogString(" \"\""));
        }
        return sb.toString();
    }

    /**
     * Get a String representation of this request as a block of "name: value" lines
     */
    public String toStringBlock() {
        final boolean fullUrl = configuration.isShowFullUrl();
        // Stays true when there is no stream data at all.
        boolean stillStreaming = true;
        long bytes = 0;
        long ttfb = 0;
        long ttlb = 0;
        long opened = 0;
        long closed = 0;
        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransferred();
            opened = getStreamData().getDtsOpenTime() == -1 ? 0 : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0 : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0 : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0 : getStreamData().getDtsFirstByte() - startedMillis;
            // No recorded close time means the response is still streaming.
            stillStreaming = getStreamData().getDtsCloseTime() == -1;
        }

        final String url = FusionReactor.toLogString(fullUrl ? getUrl() : getScriptName());
        final StringBuilder ret = new StringBuilder();
        blockAppend(ret, "Request ID", getRequestId());
        blockAppend(ret, "Request URL", url);
        blockAppend(ret, "Status", getStatus().toString());
        try {
            // The guard rule status is listed only when set; a path error is printed and that line
            // is left out.
            if (getProperty("/_Guard/RuleStatus") != null) {
                blockAppend(ret, "Protection", getProperty("/_Guard/RuleStatus").toString());
            }
        } catch (BaseTransaction.PathException e) {
            e.printStackTrace();
        }
        blockAppend(ret, "Started (Milliseconds)", "" + (startedMillis));
        blockAppend(ret, "Started (Date/Time)", fdf.format(startedMillis));
        blockAppend(ret, "Thread ID", getThreadName());
        blockAppend(ret, "Client IP Address", ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress()));
        blockAppend(ret, "Request Method", getMethod());
        blockAppend(ret, "Execution Time (ms)", getExecutionTime());
        blockAppend(ret, "Used Memory (percentage)", "" + getUsedMemoryPercentage());
        blockAppend(ret, "Max Memory (KB)", "" + getMaxMemory() / FusionReactor.BYTES_PER_KILOBYTE);
        blockAppend(ret, "Used Memory (KB)", "" + getUsedMemory() / FusionReactor.BYTES_PER_KILOBYTE);
        blockAppend(ret, "Total Memory (KB)", "" + getTotalMemory() / FusionReactor.BYTES_PER_KILOBYTE);
        blockAppend(ret, "Free Memory (KB)", "" + getFreeMemory() / FusionReactor.BYTES_PER_KILOBYTE);
        blockAppend(ret, "Query String", getQueryString());
        blockAppend(ret, "Return Status Code", "" + getStatusCode());
        // A negative CPU time is shown as 0.
        blockAppend(ret, "CPU Time (ms)", getTransactionCPUTime() < 0 ? String.valueOf(0) : getThreadCpuTime());
        blockAppend(ret, "Content Length (Request)", thousandsFormatter.format(servletReq.getContentLength()));
        blockAppend(ret, "JDBC Queries Run", "" + getJdbcQueriesRun());
        blockAppend(ret, "JDBC Total Time", "" + getJdbcTotalTime());
        blockAppend(ret, "JDBC Total Execution Time", "" + getJdbcTotalExecutionTime());
        blockAppend(ret, "JDBC Total Row Count", "" + getJdbcTotalRowCount());
        blockAppend(ret, "AMF Request", getAMFMethodsAsString());
        blockAppend(ret, "Bytes Sent", "" + bytes);
        blockAppend(ret, "Time to First Byte (ms)", "" + ttfb);
        // While streaming, the last-byte time carries the note, and the close time shows "-" with
        // the note instead of a number.
        blockAppend(ret, "Time to Last Byte (ms)", "" + ttlb + (stillStreaming ? " " + STILL_STREAMING : ""));
        blockAppend(ret, "Time to Stream Open (ms)", "" + opened);
        blockAppend(ret, "Time to Stream Close (ms)", "" + (stillStreaming ? "- " + STILL_STREAMING : closed));
        String userAgent = getUserAgent();
        if (userAgent != null) {
            blockAppend(ret, "User Agent", Utils.htmlEscape(userAgent));
        }
        return ret.toString();
    }

    /**
     * Returns the HTML-escaped user agent only when it is enabled for mail; null when disabled,
     * when the header is absent or on any error.
     */
    public String getUserAgent() {
        if (configuration.isUserAgentEnabledForMail()) {
            try {
                String userAgent = getServletRequest().getHeader("user-agent");
                if (userAgent == null) {
                    return null;
                } else {
                    return Utils.htmlEscape(userAgent);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * "None" when no AMF methods are recorded.
     */
    public String getAMFMethodsAsString() {
        String toLogString;

        if (getAMFMethods() == null || getAMFMethods().equals("")) {
            toLogString = "None";
        } else {
            toLogString = FusionReactor.toLogString(getAMFMethods());
        }
        return toLogString;
    }

    /**
     * One-line summary: id, start millis and formatted start, duration, client address and URL or
     * script name. "?query" is added only when a query exists, and the AMF methods only when
     * present.
     */
    public String toStringLine() {
        final boolean fullUrl = configuration.isShowFullUrl();

        final String url = FusionReactor.toLogString(fullUrl ? getUrl() : getScriptName());
        final StringBuilder ret = new StringBuilder();
        ret.append(getRequestId()).append(" ");
        ret.append(startedMillis);
        ret.append(" (").append(fdf.format(startedMillis));
        ret.append(") ");
        ret.append(getExecutionTimeAsLong()).append("ms ");
        ret.append(ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress())).append(" ");
        ret.append(url);
        if (queryString != null && !queryString.equals("")) {
            ret.append("?").append(queryString);
        }
        if (getAMFMethods() != null && !getAMFMethods().equals("")) {
            ret.append(" ").append(FusionReactor.toLogString(getAMFMethods()));
        }
        return ret.toString();
    }

    /**
     * Writes "name: value" and a newline, prefixed by one space when indent is set.
     */
    private static void blockAppend(StringBuilder b, String name, String value, boolean indent) {
        if (indent) {
            b.append(" ").append(name).append(": ").append(value).append("\n");
        } else {
            b.append(name).append(": ").append(value).append("\n");
        }
    }

    /**
     * The default form used throughout toStringBlock, so every block line is indented.
     */
    private static void blockAppend(StringBuilder b, String name, String value) {
        blockAppend(b, name, value, true);
    }

    public String getUrlOrScriptName() {
        if (configuration.isShowFullUrl()) {
            return getUrl();
        } else {
            return getScriptName();
        }
    }

    /**
     * Returns the first log field of the context registered under the AMF context class name, or
     * an empty string when that context or its fields are missing.
     */
    public String getAMFMethods() {
        String ret = "";
        Context amfContext = getContext("com.valbevan.fusionreactor.plugin.amf.AMFContext");
        if (amfContext != null) {
            String[] logFields = amfContext.getLogFields();
            if ((logFields != null) && (logFields.length > 0)) {
                ret = logFields[0];
            }
        }
        return ret;
    }

    /**
     * Serialises this object with the JavaBeans XML encoder, which walks its getter and setter
     * pairs. close must come before reading the buffer, because close flushes the buffered stream
     * into it.
     */
    public String toXml() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        XMLEncoder e = new XMLEncoder(new BufferedOutputStream(baos));
        e.writeObject(this);
        e.close();

        return baos.toString();
    }

    public void setCfid(String cfid) {
        this.cfid = cfid;
    }

    /**
     * A cookie value captured at construction wins; otherwise the exact-case CFID parameter is
     * used, so "CFID=12&x=1" gives "12", and null when absent.
     */
    public String getCfid() {
        if (cfid == null) {
            Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(CFID);
        } else {
            return cfid;
        }
    }

    public void setCftoken(String cftoken) {
        this.cftoken = cftoken;
    }

    /**
     * Same fallback as getCfid, using the CFTOKEN parameter.
     */
    public String getCftoken() {
        if (cftoken == null) {
            Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(CFTOKEN);
        } else {
            return cftoken;
        }
    }

    public void setJsessionid(String jsessionid) {
        this.jsessionid = jsessionid;
    }

    /**
     * The session id captured at construction wins; otherwise the JSESSIONID query parameter is
     * used, or null.
     */
    public String getJsessionid() {
        if (jsessionid == null) {
            Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(JSESSIONID);
        } else {
            return jsessionid;
        }
    }

    /**
     * Turn a string into key value pair objects
     *
     * param1=value1&param2=value2&param3=value3 -> [param1]=[value1], [param2]=[value2], [param3]=[value3]
     * param1&param2&param3&param4 -> [param1]=, [param2]=, [param3]=, [param4]=
     */
    private static Map<String, String> parseQueryStringToMap(String queryString) {
        // Each pair splits at its first "=", so "a=b=c" maps a to "b=c". A repeated key keeps its
        // last value, and an empty query gives one empty key mapped to "".
        Map<String, String> params = new HashMap<String, String>();
        String[] split = queryString.split("&");
        for (String s : split) {
            if (s.contains("=")) {
                int firstIndex = s.indexOf('=');
                String key = s.substring(0, firstIndex);
                String value = s.substring(firstIndex + 1);
                params.put(key, value);
            } else {
                params.put(s, "");
            }
        }
        return params;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    /**
     * End time from the base transaction; getDateMillis treats 0 as not yet ended.
     */
    public long getFinishedMillis() {
        return getEndTime();
    }

    public boolean isAborted() {
        return this.isAborted;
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

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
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

    public void setStatus(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean getSoftKillExceptionTriggered() {
        return this.softKillExceptionHasFired;
    }

    public void setSoftKillExceptionTriggered(boolean b) {
        this.softKillExceptionHasFired = b;
    }

    public Thread getThread() {
        return super._getThread();
    }

    /**
     * Rebuilds the URL from the request only when it is null; the constructor already sets it, so
     * this matters after setUrl(null). An error leaves an empty string.
     */
    public String getUrl() {
        if (url == null) {
            try {
                if (servletReq != null) {
                    url = new String(servletReq.getRequestURL().toString());
                }
            } catch (Exception e) {
                url = new String("");
            }
        }
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Vector getUserTraceMarkers() {
        return userTraceMarkers;
    }

    /**
     * Synchronized access to the notified flag; the field itself is also public.
     */
    public synchronized boolean hasBeenNotified() {
        return this.hasBeenNotified;
    }

    public synchronized void setHasBeenNotified() {
        this.hasBeenNotified = true;
    }

    public boolean getWasCompressed() {
        return wasCompressed;
    }

    public void setWasCompressed(boolean newValue) {
        wasCompressed = newValue;
    }

    /**
     * Attached while the response streams; finished copies its data, releases it and clears it.
     */
    public void setStreamDataProvider(StreamDataProvider streamDataProvider) {
        this.streamDataProvider = streamDataProvider;
    }

    /**
     * Prefers live data from the attached provider and falls back to the stored copy when the
     * provider returns none or finished has cleared it. The volatile field is read once into a
     * local, so a concurrent finished clearing it cannot null it between the check and the call.
     */
    public StreamData getStreamData() {
        StreamDataProvider sdp = this.streamDataProvider;
        if (sdp != null) {
            StreamData liveStreamData = sdp.getStreamData();
            if (liveStreamData == null) {
                return this.streamData;
            } else {
                return liveStreamData;
            }
        }
        return this.streamData;
    }

    public Object getCfDebugData() {
        return cfDebugData;
    }

    public void setCfDebugData(Object set) {
        cfDebugData = set;
    }

    /**
     * The lifecycle status starts nascent, and the crash protection text starts empty.
     */
    private int lcStatus = STATUS_NASCENT;
    private String lcCrashProtection = "";

    /**
     * True only for -3, -2 or -1.
     */
    public static final boolean lcIsRequestStatus(int status) {
        return status >= STATUS_LOW_BOUND && status <= STATUS_UPPER_BOUND;
    }

    /**
     * Anything outside that range, such as 0 or 5, counts as a crash-protection status.
     */
    public static final boolean lcIsCrashProtectionStatus(int status) {
        return !lcIsRequestStatus(status);
    }

    public final boolean lcIsCrashProtectionStatus() {
        return lcIsCrashProtectionStatus(lcGetStatus());
    }

    /**
     * Set the lifecycle status.
     *
     * @param newStatus a Request lifecycle status.
     * @throws IllegalArgumentException if the status is not a valid lifecycle status
     */
    public synchronized void lcSetStatus(int newStatus)
            throws IllegalArgumentException {
        lcSetStatus(newStatus, "");
    }

    /**
     * Set the lifecycle status together with the crash protection description.
     */
    public synchronized void lcSetStatus(int newStatus, String crashProtection) {
        // Only -3 to -1 pass; the status and its description change together under the object
        // lock.
        if (lcValidateStatus(newStatus)) {
            lcStatus = newStatus;
            lcCrashProtection = crashProtection;
        } else {
            throw new IllegalArgumentException("Lifecycle status "
                    + newStatus
                    + " did not fall within the bounds of valid statuses");
        }
    }

    public synchronized void lcLog() {
        // Writes the toString record to the "request" log only when request logging is on and the
        // configuration is not the default one.
        if (configuration.isRequestLoggingActive() && !configuration.isDefaultConfiguration()) {
            LogHandler.log("request", FusionRequest.this.toString());
        }
    }

    public int lcGetStatus() {
        return lcStatus;
    }

    public String lcGetCrashProtection() {
        return lcCrashProtection;
    }

    /**
     * Negative values inside the bounds pass; zero and positive values always fail.
     */
    public static boolean lcValidateStatus(int status) {
        return status < 0 ? status >= STATUS_LOW_BOUND
                && status <= STATUS_UPPER_BOUND
                : false;
    }

    /**
     * Maps the state to the status word in the log record, for example COMPLETED for finished,
     * ABORT for killed and EXPIRED for timed out. A path error while reading the guard status is
     * printed and handled as if no guard status were set.
     */
    public String lcDecodeStatusLog() {
        // A Guard status other than accepted takes precedence over the transaction status
        ETransactionGuardStatus guardStatus = null;
        try {
            guardStatus = (ETransactionGuardStatus) getProperty("/_Guard/Status");
        } catch (BaseTransaction.PathException e) {
            e.printStackTrace();
        }
        if (guardStatus != null) {
            if (guardStatus != ETransactionGuardStatus.GD_ACCEPTED &&
                    guardStatus != ETransactionGuardStatus.GD_ACCEPTED_NOTIFY) {
                // A special status has been returned, return an asLogShort version of it.
                return guardStatus.asLogShort();
            }
        }
        switch (getStatus()) {
            case NASCENT:
                return "EXECUTING";
            case REJECTED:
                return "REJECTED";
            case OPENING:
                return "PENDING";
            case OPEN:
                return "EXECUTING";
            case FINISHED:
                return "COMPLETED";
            case KILL_PENDING:
                return "KILLING";
            case KILL_FAILED:
                return "EXECUTING";
            case KILLED:
                return "ABORT";
            case CASCADE_FORCED_FINISHED:
                return "COMPLETED";
            case TIMED_OUT_FINISHED:
                return "EXPIRED";
            default:
                return "UNKNOWN";
        }
    }

    public void started() {
        // The constructor calls this right before starting the base transaction, replacing the
        // provisional start time.
        setStartedMillis(System.currentTimeMillis());
    }

    /**
     * Same flag as isQueued.
     */
    public boolean hasQueued() {
        return queued;
    }

    public boolean isQueued() {
        return queued;
    }

    /**
     * Package-visible flag; setAborting only ever sets it true.
     */
    boolean aborting = false;

    public void setAborting() {
        this.aborting = true;
    }

    public boolean isAborting() {
        return this.aborting;
    }

    /**
     * Insertion-ordered; addLogFields merges entries, and a repeated key replaces its value while
     * keeping its original position.
     */
    private Map customLogFields = new LinkedHashMap();
    private boolean hasExcludedException;

    public void addLogFields(Map supply) {
        customLogFields.putAll(supply);
    }

    @Override
    public void setProperty(String path, Object value) throws BaseTransaction.PathException {
        // The base transaction stores the value first; a guard status of enqueued then also marks
        // the request as queued.
        super.setProperty(path, value);
        if (value instanceof ETransactionGuardStatus) {
            if (value.equals(ETransactionGuardStatus.GD_ENQUEUED)) {
                queued = true;
            }
        }
    }

    /**
     * Resolves a property path by reflection. "Description" returns the URL or script name. A
     * "Request/" prefix targets the servlet request and "Response/" the response; otherwise this
     * object is the target. Header, IntHeader, Parameter and Attribute paths pass the rest as the
     * argument, so "Request/Header/Host" calls getHeader("Host"). Other names try getX, isX, then
     * toX, and without a match the base transaction looks up the full original path. Reflection
     * errors are printed and give null.
     */
    public Object getProperty(String name) throws BaseTransaction.PathException {
        if (name.equals("Description")) {
            return getUrlOrScriptName();
        }
        try {
            Object target = this;
            Object[] params = null;
            Class[] paramTypes = null;
            // Keeps the full original path for the base-class fallback, since name is rewritten
            // below.
            String path = new String(name);
            if (name.startsWith("Request/")) {
                target = servletReq;
                name = name.substring("Request/".length());
                if (name.startsWith("Header/")) {
                    paramTypes = new Class[]{String.class};
                    params = new Object[]{name.substring("Header/".length())};
                    name = "Header";
                } else if (name.startsWith("IntHeader/")) {
                    paramTypes = new Class[]{String.class};
                    params = new Object[]{name.substring("IntHeader/".length())};
                    name = "IntHeader";
                } else if (name.startsWith("Parameter/")) {
                    paramTypes = new Class[]{String.class};
                    params = new Object[]{name.substring("Parameter/".length())};
                    name = "Parameter";
                } else if (name.startsWith("Attribute/")) {
                    paramTypes = new Class[]{String.class};
                    params = new Object[]{name.substring("Attribute/".length())};
                    name = "Attribute";
                }
            } else if (name.startsWith("Response/")) {
                target = servletResp;
                name = name.substring("Response/".length());
            }
            try {
                // Null parameter types and arguments select and call a no-argument method, so
                // "Response/Status" calls getStatus() on the response.
                Method method = target.getClass().getMethod("get" + name, paramTypes);
                Object returnObject = method.invoke(target, params);
                // A cookie array, such as from "Request/Cookies", is returned as a list of maps.
                if (returnObject instanceof Cookie[]) {
                    return cookiesToList((Cookie[]) returnObject);
                } else {
                    return returnObject;
                }
            } catch (NoSuchMethodException e) {
                try {
                    Method method = target.getClass().getMethod("is" + name, paramTypes);
                    return method.invoke(target, params);
                } catch (NoSuchMethodException e2) {
                    try {
                        Method method = target.getClass().getMethod("to" + name, paramTypes);
                        return method.invoke(target, params);
                    } catch (NoSuchMethodException nsme) {
                        return super.getProperty(path);
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, Object> getProperties() {
        return super.getProperties();
    }

    /**
     * Turns each cookie into a map of comment, domain, max age, name, path, secure flag, value and
     * version, keeping the array order.
     */
    private Object cookiesToList(Cookie[] cookieArray) {
        List<Map<String, Object>> cookieList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < cookieArray.length; i++) {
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

    public void setColdfusionBiscuit() {
        // Sets the same abort message attribute as stop, without touching the thread.
        servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");
    }

    public long getBytesTransffered() {
        StreamData sd = this.getStreamData();
        // Bytes written so far, or at finish once copied; 0 without stream data.
        return sd == null ? 0 : sd.getBytesTransferred();
    }

    public double getBytesPerMillisecond() {
        StreamData sd = this.getStreamData();
        // This and the timing and flush getters below return -1 without stream data, the same
        // marker used for unrecorded times.
        return sd == null ? -1 : sd.getBytesPerMillisecond();
    }

    public long getDtsFirstByte() {
        StreamData sd = this.getStreamData();
        return sd == null ? -1 : sd.getDtsFirstByte();
    }

    public long getDtsLastByte() {
        StreamData sd = this.getStreamData();
        return sd == null ? -1 : sd.getDtsLastByte();
    }

    public long getDtsOpenTime() {
        StreamData sd = this.getStreamData();
        return sd == null ? -1 : sd.getDtsOpenTime();
    }

    public long getDtsCloseTime() {
        StreamData sd = this.getStreamData();
        return sd == null ? -1 : sd.getDtsCloseTime();
    }

    public long getFlushCount() {
        StreamData sd = this.getStreamData();
        return sd == null ? -1 : sd.getFlushCount();
    }

    /**
     * Sum of the named aggregate, truncated to a long; 0 when the aggregate does not exist.
     */
    private long getSumFromAggregate(String id) {
        Aggregate aggregate = getAggregate(id);
        if (aggregate == null) {
            return 0;
        } else {
            return (long) aggregate.getSum();
        }
    }

    public long getJdbcTotalRowCount() {
        return getSumFromAggregate("jdbc.row.count");
    }

    public long getJdbcTotalExecutionTime() {
        return getSumFromAggregate("jdbc.exec.time");
    }

    public long getJdbcTotalTime() {
        // Execution time plus result-fetch time, so sums of 30 and 12 give 42.
        return getSumFromAggregate("jdbc.exec.time") + getSumFromAggregate("jdbc.result.time");
    }

    /**
     * Get the number of JDBC sub-transactions run during the parent web transaction
     */
    public long getJdbcQueriesRun() {
        // Counts the sub-transactions whose flavour is JDBCRequest.
        return super._getSubTransactionFlavourCount("JDBCRequest");
    }

    public String getDescription() {
        return getUrl();
    }

    /**
     * Records a throwable as this request's error unless a configured exclusion matches. Unwrap
     * entries decide whether cause class names are collected: "*" matches any throwable, a pattern
     * ending in "*" matches a class-name prefix, anything else an exact name. Exclusions use the
     * same patterns on the throwable's class and on collected causes; a sole "*" excludes
     * everything. A match sets hasExcludedException and returns before the base class sees the
     * throwable.
     */
    public void setTrappedThrowable(Throwable throwable) {
        final String throwableClass = throwable.getClass().getName();
        Set<String> unwrappedClassCauses = new HashSet<String>();

        List<String> unwrapExceptions = getConfiguration().getUnwrapExceptions();
        for (String unwrap : unwrapExceptions) {
            if (unwrap.equals("*")) {
                unwrappedClassCauses = Utils.getThrowableCauses(throwable);
            }

            if (unwrap.endsWith("*")) {
                String substring = unwrap.substring(0, unwrap.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    unwrappedClassCauses = Utils.getThrowableCauses(throwable);
                }
            } else if (unwrap.equals(throwableClass)) {
                unwrappedClassCauses = Utils.getThrowableCauses(throwable);
            }

        }

        List<String> exceptionExclusions = getConfiguration().getExceptionExclusions();
        // For example, the exclusion "java.io.*" with a java.io.IOException sets the flag and
        // returns; with unwrapping on, an exact entry naming a cause class also matches.
        for (String exceptionExclusion : exceptionExclusions) {
            if (exceptionExclusion.equals("*")) {
                hasExcludedException = true;
                return;
            }

            if (exceptionExclusion.endsWith("*")) {
                String substring = exceptionExclusion.substring(0, exceptionExclusion.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    hasExcludedException = true;
                    return;
                } else {
                    for (String cause : unwrappedClassCauses) {
                        if (cause.startsWith(substring)) {
                            hasExcludedException = true;
                            return;
                        }
                    }
                }
            } else if (exceptionExclusion.equals(throwableClass)) {
                hasExcludedException = true;
                return;
            } else {
                for (String cause : unwrappedClassCauses) {
                    if (exceptionExclusion.equals(cause)) {
                        hasExcludedException = true;
                        return;
                    }
                }
            }

        }
        super.setTrappedThrowable(throwable);
    }

    /**
     * 1 when isInError holds, otherwise 0.
     */
    public int getErrorQuantity() {
        if (isInError()) {
            return 1;
        }
        return 0;
    }

    /**
     * Decides whether the request counts as failed. A trapped throwable always does, and an
     * excluded exception suppresses the status-code checks. Without configuration only 500 to 599
     * count. Otherwise the status must pass an inclusion rule, or there must be none, and pass no
     * exclusion rule. With no inclusion rules and an exclusion matching 404, a 404 is not an error
     * and a 503 is.
     */
    public boolean isInError() {
        Throwable trappedThrowable = getTrappedThrowable();
        if (trappedThrowable != null) {
            return true;
        }

        if (hasExcludedException) {
            return false;
        }

        BaseConfiguration baseConfiguration = getConfiguration();

        int statusCode = getStatusCode();

        if (baseConfiguration == null) {
            return statusCode >= 500 && statusCode < 600;
        } else {
            Set<IRule<Integer>> inclusionRules = baseConfiguration.getStatusCodeInclusionRules();
            // The status must pass an inclusion rule and no exclusion rule to count as an error.
            if (passesSet(inclusionRules, statusCode)) {
                Set<IRule<Integer>> statusCodeRules = baseConfiguration.getStatusCodeExclusions();
                //If it doesn't pass any of the rules, then it is an error
                for (IRule<Integer> statusCodeRule : statusCodeRules) {
                    if (statusCodeRule.passes(statusCode)) {
                        return false;
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Any one rule must pass, and an empty set passes.
     */
    static <T> boolean passesSet(Set<IRule<T>> set, T val) {
        // With one rule matching 500 to 599, 503 passes and 200 does not; an empty set passes
        // every value.
        for (IRule<T> tiRule : set) {
            if (tiRule.passes(val)) {
                return true;
            }
        }
        return set.isEmpty();
    }

    public String getSecureQueryString() {
        final String qs = getQueryString();
        final StringBuilder str = new StringBuilder(qs.length());
        final String[] split = qs.split("&");
        final IObfuscator obfuscator = ObfuscatorHook.getObfuscator();
        for (int i = 0; i < split.length; i++) {
            if (i > 0 && i != split.length) {
                str.append('&');
            }
            String s = split[i];
            if (s.contains("=")) {
                int firstIndex = s.indexOf('=');
                String key = s.substring(0, firstIndex);
                String value = s.substring(firstIndex + 1);
                str.append(key);
                str.append('=');
                str.append(obfuscator.obfuscate(key, value));
            } else {
                str.append(s);
            }
        }
        return str.toString();
    }

    /**
     * Derives a user-defined transaction name from the request. Null comes back when the request
     * or configuration is missing, naming is inactive, or nothing matches.
     */
    protected static String getSesTransactionName(final HttpServletRequest request, final BaseConfiguration config) {
        if (request == null || config == null) {
            return null;
        }
        if (!config.isUserTransactionNamingActive()) {
            return null;
        }
        if (!config.getUserTransactionOption().equals("Parameter")) {
            // Segment-offset mode: "/shop/cart/view" splits into "", "shop", "cart" and "view", so
            // offset 2 gives "cart". An offset of 0 or less, one past the end, or an empty segment
            // gives null.
            final int element = config.getUserTransactionSesOffset();
            if (element > 0) {
                final String uri = request.getRequestURI();
                final String[] uriParts = uri.split("/");
                if (uriParts.length > element && uriParts[element] != null && !uriParts[element].isEmpty()) {
                    return uriParts[element];
                }
            }
        } else {
            if (!config.isUserTransactionSesUrlEnabled()) {
                // Parameter mode without SES URLs: the value of the request parameter with the
                // configured name, or null when that parameter is absent.
                final String transactionName = config.getUserTransactionName();
                if (transactionName != null && !transactionName.isEmpty()) {
                    return request.getParameter(transactionName);
                }
            } else {
                final String transactionName = config.getUserTransactionName();
                if (transactionName != null && !transactionName.isEmpty()) {
                    // SES Urls have this format
                    // /action/user/something/[eid]
                    final String uri = request.getRequestURI();
                    // SES mode returns the segment after the first one equal to the name, so
                    // "/action/user/42" with name "user" gives "42". The scan starts at 1 to skip
                    // the empty leading segment and stops before the last, so a name in last place
                    // yields nothing.
                    final String[] uriParts = uri.split("/");
                    for (int i = 1; i < uriParts.length - 1; i++) {
                        if (uriParts[i].equals(transactionName) && uriParts[i + 1] != null) {
                            return uriParts[i + 1];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds no state; its instance serves only as the lock object used by finished.
     */
    private static final class FinishedSemaphore {
        // Blank class used as semaphore to synchronise shut-down / streamdata
        // collection
    }
}
