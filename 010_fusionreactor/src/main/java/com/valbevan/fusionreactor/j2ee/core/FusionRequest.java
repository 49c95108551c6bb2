/*
 * Captures one servlet request as a tracked web transaction, holding its URL, method, client
 * address, session identifiers, response status and stream timings for the request log and other
 * views. The constructor reads the request, resolves the client address (optionally from a
 * configured proxy header), starts the transaction through the superclass and writes a first
 * request-log line. finished() later copies the response status, snapshots the stream data and
 * closes the transaction. The formatters read this state, getProperty exposes it and the servlet
 * objects by path through reflection, and stop/stopSoft act on the executing thread; error
 * classification combines the trapped throwable, exception exclusions and status-code rules.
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
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.common.core.FastDateFormat;
import com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamData;
import com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamDataProvider;
import com.valbevan.fusionreactor.j2ee.filter.FusionReactorResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.Utils;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.HeaderHandler;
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

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

/**
 * Raw Map, Vector and reflection Class arrays are used throughout, so the raw-type and unchecked
 * warnings are silenced for the whole class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FusionRequest extends TrackedTransaction implements Serializable {

    private static final String CFID = "CFID";
    private static final String CFTOKEN = "CFTOKEN";
    private static final String JSESSIONID = "JSESSIONID";
    // Pause in milliseconds used by stop(): one full wait after interrupting the thread and a half
    // wait (500 ms) after stopping it.
    private static final int TIME_WAIT = 1000;
    // Longest time in milliseconds that stopSoft() joins the request thread before reporting
    // whether it finished.
    private static final int SOFT_KILL_WAIT = 2000;
    // Suffix shown in the block output for the last-byte and close times while the stream's close
    // time is still -1.
    private static final String STILL_STREAMING = "[Note: Data is still streaming]";
    private static final long serialVersionUID = 6029952470385170878L;
    private boolean isForeign = false;

    // Public and also read and set through the synchronized hasBeenNotified()/setHasBeenNotified()
    // pair; the flag only ever goes from false to true through the setter.
    public boolean hasBeenNotified = false;

    // Full date-time pattern used for the started time in toStringBlock() and toStringLine().
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    // Time-of-day pattern used by getTime(), applied to the end time or, before the end, the start
    // time.
    private static FastDateFormat fdftime = FastDateFormat.getInstance("HH:mm:ss.SSS");

    private static FastDateFormat fdfdate = FastDateFormat.getInstance("yyyy-MM-dd");

    // Groups the request content length in toStringBlock(), e.g. 12345 becomes "12,345".
    private static DecimalFormat thousandsFormatter = new DecimalFormat("#,###");

    private String queryString;

    public boolean softKillActive = false;

    private boolean isAborted = false;

    private String url = null;

    // Stays 200 until finished() copies the real status from the response wrapper or a setter
    // replaces it; isInError() classifies this value.
    private int statusCode = HttpServletResponse.SC_OK;

    private String statusMessage;

    private String servletPath = null;

    private String scriptName = null;

    private String method = null;

    // Base for every stream offset in the formatters; set in the constructor and set again by
    // started() just before the transaction starts.
    private long startedMillis;

    private boolean softKillExceptionHasFired = false;

    private HttpServletRequest servletReq;

    private HttpServletResponse servletResp;

    private String clientAddress;

    // Remains -1 unless setClientInfo() runs with both masking options off; the proxy-header path
    // never sets it.
    private Integer clientPort = -1;

    private String clientHostName;

    // Returned directly by getUserTraceMarkers(), so callers share and change this same vector.
    Vector userTraceMarkers = new Vector();

    private boolean wasCompressed = false;

    private Object cfDebugData;

    private String cfid = null;

    private String cftoken = null;

    private String jsessionid = null;

    // Set by the three-argument constructor and switched on by setProperty() when the guard status
    // becomes enqueued.
    private boolean queued = false;

    private BaseConfiguration configuration;

    /**
     * Creates a new instance of Request
     *
     * @throws GateException
     */
    public FusionRequest(final HttpServletRequest i_servletReq, final HttpServletResponseWrapper response) throws GateException {
        // Registers the transaction under the "WebRequest" flavour; the request method is added
        // later as its sub-flavour.
        super("WebRequest", false);
        startedMillis = System.currentTimeMillis();
        // Text fields start empty so that, without a servlet request, the formatters and
        // query-string parsing still work on "" rather than null.
        queryString = new String("");
        scriptName = new String("");
        method = new String("");
        url = new String("");
        configuration = Configuration.getConfiguration();
        isForeign = false;
        servletReq = i_servletReq;
        servletResp = response;
        // With no request the URL, query string, script and method stay empty and no sub-flavour
        // is set.
        if (i_servletReq != null) {

            // String.valueOf turns a null URL buffer into the text "null" instead of throwing.
            url = String.valueOf(i_servletReq.getRequestURL());

            if (i_servletReq.getQueryString() != null)
                queryString = new String(i_servletReq.getQueryString());

            // The script name joins servlet path and path info when both exist, e.g. "/app" and
            // "/item/3" give "/app/item/3"; otherwise it is the servlet path alone.
            if (i_servletReq.getPathInfo() != null)
                scriptName = i_servletReq.getServletPath() + i_servletReq.getPathInfo();
            else if (i_servletReq.getServletPath() != null)
                scriptName = new String(i_servletReq.getServletPath());

            if (i_servletReq.getServletPath() != null)
                servletPath = new String(i_servletReq.getServletPath());

            method = i_servletReq.getMethod();

            // The HTTP method, e.g. "GET", becomes the sub-flavour that groups this transaction.
            setSubFlavour(method);
        }

        // Any failure here, including a null request or a null header setting, falls to the catch
        // below, which still fills the client address.
        try {
            // First we will validate that the Layer7Header config is not disabled.
            String requestProxyHeader = configuration.getRequestProxyHeader();
            // "Disabled" is the setting that turns the proxy-header lookup off; the remote address
            // of the connection is used instead.
            if (!requestProxyHeader.equals("Disabled")) {
                String layer7Header = i_servletReq.getHeader(requestProxyHeader);
                // If that header exists then we will parse and handle the client info based on it.
                if (layer7Header != null) {
                    // We may get multiple IP's if the connection went through multiple proxy's here we will take the first.
                    String trueClientIP = layer7Header.split(",")[0].trim();
                    // The IPUtils.isIPLiteralAddress takes a string and returns true if it is a valid ip address.
                    if (IPUtils.isIPLiteralAddress(trueClientIP)) {
                        // In this path only the address is set; client port and host name keep
                        // their defaults because setClientInfo() is not called.
                        clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", trueClientIP);
                        // We will store the header name so we can deal with it later,
                        // and the original header value so we can use later.
                        setProperty("/layer7/headeripaddress", layer7Header);
                        setProperty("/layer7/headername", requestProxyHeader);
                        setProperty("/layer7/originalremoteaddress", i_servletReq.getRemoteAddr());
                    }
                    // If the ip was invalid we will log the servlet remote address.
                    else {
                        // A header value that is not an IP literal is ignored and the connection's
                        // remote address is masked and used instead.
                        clientAddress = ObfuscatorHook.getObfuscator().obfuscate("", i_servletReq.getRemoteAddr());
                    }
                }
                // If the headername was provided but does not exist we will log the servlet remote address.
                else {
                    setClientInfo(i_servletReq, ObfuscatorHook.getObfuscator());
                }
            }
            // If the header is disabled then we will log the servlet remote address.
            else {
                setClientInfo(i_servletReq, ObfuscatorHook.getObfuscator());
            }
        } catch (Throwable t) {
            // This will handle and problems with calling i_servletReq methods. We will log the servlet remote address.
            if (i_servletReq != null) {
                setClientInfo(i_servletReq, ObfuscatorHook.getObfuscator());
            }
            // There was no servlet request object available
            else {
                // Without a request the address falls back to the loopback literal so the
                // formatters always have a value.
                clientAddress = "127.0.0.1";
            }
        }

        // Session identifiers are taken from cookies here; their getters fall back to the query
        // string when these stay null.
        try {
            setCfid(getCookieValue(CFID));
            setCftoken(getCookieValue(CFTOKEN));
            // getSession(false) reads an existing session only and never creates one for the
            // request.
            final HttpSession session = i_servletReq.getSession(false);
            if (session != null) {
                setJsessionid(session.getId());
            }
        } catch (final Exception consumedException) {
        }

        // Set up transaction start data.
        try {
            // The lifecycle status must be valid (-3 to -1) or lcSetStatus throws; started() then
            // resets startedMillis so stream offsets count from here.
            lcSetStatus(STATUS_STARTING);
            started();

            try {
                try {
                    // Incoming trace context is extracted from the request headers first; any
                    // failure is ignored so start() still runs.
                    Management.getTraceInjector().extract(i_servletReq);
                } catch (final Throwable tex) {
                }

                // start() can throw GateException when the guard rejects the transaction; the
                // finally still writes the request-log line in that case.
                start();
            } finally {
                lcLog();
            }

        } catch (final GateException tex) {
            // A soft rejection aborts the response straight away; anything else is recorded as the error.
            if (tex.getPayload().containsKey("SOFT_REJECT")) {
                handleTransactionAbort(tex, i_servletReq, response);
            } else {
                setTrappedThrowable(tex);
            }

        }
        // A user-defined name from the URL or a parameter overrides the transaction name only when
        // the agent's transit and naming service are both present.
        final String pageName = getSesTransactionName(i_servletReq, configuration);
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

    // The address is always passed through the masker; port and host name are recorded only when
    // both masking options are off, and the host name only when it differs from the address, i.e.
    // a name was resolved.
    private void setClientInfo(final HttpServletRequest servletReq2, IObfuscator obfuscator) {
        clientAddress = obfuscator.obfuscate("", servletReq2.getRemoteAddr());
        if (!(obfuscator.isEnabled() || obfuscator.isIPObfuscationEnabled())) {
            clientPort = servletReq2.getRemotePort();
            if (!(servletReq2.getRemoteAddr().equals(servletReq2.getRemoteHost()))) {
                clientHostName = servletReq2.getRemoteHost();
            }
        }
    }

    public void setServletResponse(final HttpServletResponse resp) {
        servletResp = resp;
    }

    // Passes the guard's detection method, threshold, actual value and the strategy, data and
    // redirect-with-parameters entries of its payload to the shared abort handler, returning its
    // result.
    public boolean handleTransactionAbort(GateException tex, HttpServletRequest request, HttpServletResponseWrapper response) {
        return AbortHandler.abort(response,
                tex.getDetectionMethod(),
                tex.getThresholdValue(),
                tex.getActualValue(),
                false,
                this,
                (String) tex.getPayload().get("ABORT_STRATEGY"),
                (String) tex.getPayload().get("ABORT_DATA"),
                (String) tex.getPayload().get("ABORT_REDIRECT_WITH_PARAMS"));
    }

    // Same abort path as handleTransactionAbort but for a timeout, acting on the response stored
    // on this request.
    public boolean handleTimeoutAbort(String detectionMethod, String threshold, String actualValue, String abortStrategy, String abortData, String abortWithParams) {
        return AbortHandler.abort(getServletResponse(),
                detectionMethod,
                threshold,
                actualValue,
                false,
                this,
                abortStrategy,
                abortData,
                abortWithParams);
    }

    // Runs the main constructor, which already starts and logs the transaction, then replaces
    // queued with the given value and reloads the configuration.
    public FusionRequest(final HttpServletRequest request, final FusionReactorServletReponseProxy response, final boolean queued)
            throws GateException {
        this(request, response);
        this.queued = queued;
        this.configuration = Configuration.getConfiguration();
    }

    // Matches the name case-insensitively and returns the first matching cookie; null for a null
    // name or a request without cookies.
    public Cookie getCookie(final String name) {
        if (name == null)
            return null;
        final Cookie[] cookieArray = servletReq.getCookies();
        if (cookieArray == null)
            return null;
        for (int i = 0; i < cookieArray.length; i++)
            if (cookieArray[i].getName().equalsIgnoreCase(name))
                return cookieArray[i];

        return null;
    }

    public BaseConfiguration getConfiguration() {
        return this.configuration;
    }

    public String getCookieValue(final String name) {
        final Cookie cookie = getCookie(name);
        if (cookie != null)
            return cookie.getValue();
        return null;
    }

    // The stored response must be the proxy type, otherwise the cast throws ClassCastException.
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
     * Returns the API timeout in seconds, or -1 if none is set.
     */
    public int getNewTimeoutSeconds() {
        // The guard stores the API timeout in milliseconds; integer division truncates, so 4500
        // gives 4 seconds.
        Long timeout = (Long) getPropertyUnsafe("/_Guard/APITimout");

        if (timeout == null)
            return -1;

        return (int) (timeout / 1000);
    }

    // Monitor for finished() so concurrent callers do not both take and release the stream data.
    private Object finishedSemaphore = new FinishedSemaphore();

    // Stream data captured from the provider at finish; volatile so formatter threads see it once
    // the provider is cleared.
    private volatile StreamData streamData;

    private volatile StreamDataProvider streamDataProvider;

    // Lifecycle statuses are negative, from -3 to -1; lcSetStatus rejects any other value, while
    // lcIsCrashProtectionStatus treats every value outside this range as crash protection.
    public final static int STATUS_NASCENT = -1;

    public final static int STATUS_STARTING = -2;

    public final static int STATUS_FINISHED = -3;

    private final static int STATUS_LOW_BOUND = -3;

    private final static int STATUS_UPPER_BOUND = -1;

    /**
     * Records the response status and any error, captures the stream data and closes the transaction.
     */
    public void finished(final HttpServletResponseWrapper _response, final boolean processPageMetrics) {

        // The status code is taken only from the agent's own response wrapper; it is then posted
        // as a metric, e.g. a 404 under ".../statuscode/404".
        try {

            if (_response != null && _response instanceof FusionReactorResponseWrapper) {
                setStatusCode(((FusionReactorResponseWrapper) _response).getStatus());
                FRAPI.getInstance().postMetric("/transit/global/WebTransactions/statuscode/"+getStatusCode(), this);
                // A servlet error exception left as a request attribute is recorded as the trapped
                // throwable, subject to the exclusions in setTrappedThrowable.
                final Throwable tr = (Throwable) servletReq.getAttribute("javax.servlet.error.exception");

                if (tr != null)
                    setTrappedThrowable(tr);
            }
        } catch (final Throwable t) {
        }

        synchronized (finishedSemaphore) {
            try {
                // Stream data is captured only if the transaction is still open; the provider is
                // released and cleared, so getStreamData switches to the captured copy.
                if (!isFinished()) {
                    if (streamDataProvider != null) {
                        streamData = streamDataProvider.getStreamData();
                        streamDataProvider.release();
                        streamDataProvider = null;
                    }
                }
            } finally {
                // close() runs in finally, so the transaction closes even if reading the stream
                // data throws.
                super.close();
            }
        }
    }

    public String getDate() {
        return fdfdate.format(getDateMillis());
    }

    public long getDateMillis() {
        // An end time of 0 means the transaction has not ended, so the start time is used instead.
        return super.getEndTime() == 0L ? super.getStartTime() : super.getEndTime();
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

    // Prefers the heap snapshot from the end of the transaction and falls back to the one from its
    // start while it runs.
    private MemorySnapshot getSnapShot() {
        if (super.getGlobalHeapEnd() == null)
            return super.getGlobalHeapStart();
        return super.getGlobalHeapEnd();
    }

    public long getFreeMemory() {
        return getSnapShot().getFree();
    }

    public long getMaxMemory() {
        return getSnapShot().getMax();
    }

    public long getTotalMemory() {
        return getSnapShot().getTotal();
    }

    public long getUsedMemory() {
        return getSnapShot().getUsed();
    }

    public long getUsedMemoryPercentage() {
        return getSnapShot().getUsedPercent();
    }

    public String getRequestId() {
        return String.valueOf(super.getPerFlavorTransactionId());
    }

    public String getMethod() {
        return method;
    }

    public String getTime() {
        return fdftime.format(getDateMillis());
    }

    // Checked exception type carrying only a message.
    public static class CrashProtectionException extends Exception {

        public CrashProtectionException(final String msg) {
            super(msg);
        }
    }

    // Raises the soft-kill flag, waits up to two seconds for the request thread to end and reports
    // whether the transaction finished by then; the flag is cleared in finally whatever happens.
    public boolean stopSoft() {
        setSoftKillActive(true);
        try {
            try {
                final Thread thread = _getThread();
                if (thread != null) {
                    thread.join(SOFT_KILL_WAIT);
                }
            } catch (final InterruptedException e) {
                Utils.log(e);
            }

            final boolean finishedDuringSoftKill = isFinished();
            return finishedDuringSoftKill;
        } finally {
            setSoftKillActive(false);
        }
    }

    // Sets the request attribute marking the request as aborted, interrupts the thread, waits one
    // second, forcibly stops the thread if it is still attached, waits half a second more and then
    // reports success. The servlet request must be set, or the first line throws.
    public boolean stop() {

        servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");

        Thread t = getThread();
        if (t != null) {
            t.interrupt();
            try {
                Thread.sleep(TIME_WAIT);
            } catch (final InterruptedException e) {
                // NOP
            }

            // The thread is read again because it is no longer returned once the request finishes
            // during the wait.
            if ((t = getThread()) != null) {
                t.stop();
            }

            try {
                Thread.sleep(TIME_WAIT / 2);
            } catch (final InterruptedException e) {
                Utils.log(e);
            }

            // Counts as aborted if the transaction finished, the thread detached or the thread is
            // no longer alive; only then is the soft-kill flag cleared.
            isAborted = (hasFinished() || (t = getThread()) == null || !t.isAlive());
            if (isAborted)
                softKillActive = false;
            return isAborted;
        } else {
            // No thread attached means nothing is running, so the request is marked aborted at
            // once.
            isAborted = true;
            return true;
        }
    }

    // Rebuilds the query string pair by pair with each value masked and keys and separators kept.
    // The string is returned unchanged when empty or when both the general and card masking
    // options are off. E.g. "a=1&&b&" splits to "a=1", "", "b" and becomes "a=<masked 1>&&b&".
    static String getObfuscatedQueryString(String queryString) {
        try {
            if (queryString.isEmpty() || (!ObfuscatorHook.getObfuscator().isEnabled() && !ObfuscatorHook.getObfuscator().isCardObfuscationEnabled())) {
                return queryString;
            }
            StringBuilder sb = new StringBuilder();
            String[] pairs = queryString.split("&");
            // A string made only of separators, such as "&&", splits to no pairs and is returned
            // as it is.
            if (pairs.length == 0) {
                return queryString;
            }
            for (int i = 0; i < pairs.length; i++) {
                // An empty pair between two separators keeps its "&" so the output has the same
                // shape as the input.
                if (pairs[i].isEmpty()) {
                    if (i > 0) {
                        sb.append("&");
                    }
                    continue;
                }
                if (i > 0) {
                    sb.append("&");
                }
                // A pair without "=" is a bare flag and is copied unmasked.
                if (!pairs[i].contains("=")) {
                    sb.append(pairs[i]);
                    continue;
                }
                if (pairs[i].startsWith("=")) {
                    // A pair without a key: only the value is obfuscated.
                    sb.append("=");
                    sb.append(ObfuscatorHook.getObfuscator().obfuscate("", pairs[i].substring(1)));
                } else if (pairs[i].endsWith("=")) {
                    sb.append(pairs[i]);
                    sb.append(ObfuscatorHook.getObfuscator().obfuscate(pairs[i].substring(pairs[i].length() - 1), ""));
                    continue;
                } else {
                    // Several "=" signs mask each part under the first key, e.g. "k=v=w" becomes
                    // "k=<masked v>=<masked w>".
                    String[] separated = pairs[i].split("=");
                    if (separated.length > 2) {
                        sb.append(separated[0]);
                        for (int j = 1; j < separated.length; j++) {
                            sb.append("=");
                            sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[j]));
                        }
                    } else {
                        if (separated[1].isEmpty()) {
                            sb.append(separated[0]).append("=");
                            continue;
                        }
                        sb.append(separated[0]).append("=");
                        sb.append(ObfuscatorHook.getObfuscator().obfuscate(separated[0], separated[1]));
                    }
                }
            }

            // split() drops trailing empty entries, so one final "&" is added back; "a=1&&"
            // therefore yields "a=<masked 1>&".
            if (queryString.endsWith("&") && queryString.length() > 1) {
                sb.append("&");
            }
            return sb.toString();
        } catch (Exception ignore) {

        }
        // Any exception, such as a null query string, yields this placeholder instead of the raw
        // value.
        return "???";
    }

    /**
     * <P>
     * Writes request input in a format that is compaitible with the request log file.
     * </P>
     */
    @Override
    public String toString() {
        // Builds one space-separated request-log line with fields in a fixed order, so every field
        // is written even when empty. Stream times are offsets from startedMillis, and -1 (not yet
        // seen) becomes 0: a first byte 120 ms after the start gives ttfb 120.
        final boolean fullUrl = configuration.isShowFullUrl();
        long bytes = 0L;
        long ttfb = 0L;
        long ttlb = 0L;
        long opened = 0L;
        long closed = 0L;

        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransferred();
            opened = getStreamData().getDtsOpenTime() == -1 ? 0L : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0L : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0L : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0L : getStreamData().getDtsFirstByte() - startedMillis;
        }
        // The first field is the time the line is written, not the request start.
        final long now = System.currentTimeMillis();

        StringBuilder sb = new StringBuilder(300);

        // Memory fields are in kilobytes by integer division, e.g. 2,097,152 bytes become 2048; a
        // negative CPU time is written as 0.
        sb.append(
                now).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.logFileVersion).append(" ").append(
                Configuration.getConfiguration().getStartTime()).append(" ").append(
                getRequestId()).append(" ").append(
                lcDecodeStatusLog()).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(
                        lcGetCrashProtection())).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogQuotedString(
                        getThreadName())).append(" ").append(
                ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress())).append(" ").append(
                getMethod()).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(
                        fullUrl ? getUrl() : getScriptName())).append(" ").append(
                getExecutionTime()).append(" ").append(
                getUsedMemoryPercentage()).append(" ").append(
                getMaxMemory() / 1024L).append(" ").append(
                getUsedMemory() / 1024L).append(" ").append(
                getTotalMemory() / 1024L).append(" ").append(
                getFreeMemory() / 1024L).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogQuotedString(
                        getObfuscatedQueryString(getQueryString()))).append(" ").append(
                getStatusCode()).append(" ").append(
                getTransactionCPUTime() < 0 ? 0 : getThreadCpuTime()).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(
                        getAMFMethods())).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getJsessionid())).append(
                " ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getCfid())).append(" ").append(
                com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getCftoken())).append(
                " ").append(
                getJdbcQueriesRun()).append(" ").append(
                getJdbcTotalTime()).append(" ").append(
                getJdbcTotalExecutionTime()).append(" ").append(
                getJdbcTotalRowCount()).append(" ").append(
                bytes).append(" ").append(
                ttfb).append(" ").append(
                ttlb).append(" ").append(
                opened).append(" ").append(
                closed
        );
        // Trailing fields are the user agent, trace id, database time and API time; when a value
        // is absent a placeholder fills its place so column positions stay fixed.
        if (configuration.isUserAgentEnabled()) {
            String userAgent = getServletRequest().getHeader("user-agent");
            if (userAgent != null) {
                sb.append(" \"").append(userAgent).append('"');
            } else {
                sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));
            }
        } else {
            sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));
        }
        String traceID = getTraceID();
        if (traceID != null) {
            sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" " + traceID));
        } else {
            sb.append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(" \"\""));
        }
        sb.append(" ");
        sb.append(getDatabaseTime());
        sb.append(" ");
        sb.append(getApiTime());

        return sb.toString();
    }

    /**
     * <P>
     * Writes request details in a block format that is compatible with emails or displaying on the dashboard.
     * </P>
     */
    public String toStringBlock() {

        // Builds a multi-line "Name: value" block, one field per line, for mail or display.
        final boolean fullUrl = configuration.isShowFullUrl();
        long bytes = 0L;
        long ttfb = 0L;
        long ttlb = 0L;
        long opened = 0L;
        long closed = 0L;
        // Defaults to true, so without stream data the last-byte and close lines carry the
        // still-streaming note.
        boolean stillStreaming = true;

        if (getStreamData() != null) {
            bytes = getStreamData().getBytesTransferred();
            opened = getStreamData().getDtsOpenTime() == -1 ? 0L : getStreamData().getDtsOpenTime() - startedMillis;
            closed = getStreamData().getDtsCloseTime() == -1 ? 0L : getStreamData().getDtsCloseTime() - startedMillis;
            ttlb = getStreamData().getDtsLastByte() == -1 ? 0L : getStreamData().getDtsLastByte() - startedMillis;
            ttfb = getStreamData().getDtsFirstByte() == -1 ? 0L : getStreamData().getDtsFirstByte() - startedMillis;
            // A close time of -1 means the stream is still open.
            stillStreaming = (getStreamData().getDtsCloseTime() == -1);
        }

        final String url = com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(fullUrl ? getUrl() : getScriptName());

        final StringBuilder ret = new StringBuilder();

        blockAppend(ret, "Request ID", getRequestId());
        blockAppend(ret, "Request URL", url);
        blockAppend(ret, "Status", getStatus().toString());
        try {
            // The protection line appears only when the guard has stored a rule status; a path
            // error is printed and the line is skipped.
            if (getProperty("/_Guard/RuleStatus") != null) {
                blockAppend(ret, "Protection", getProperty("/_Guard/RuleStatus").toString());
            }
        } catch (final BaseTransaction.PathException e) {
            e.printStackTrace();
        }
        blockAppend(ret, "Started (Milliseconds)", "" + startedMillis);
        blockAppend(ret, "Started (Date/Time)", fdf.format(startedMillis));
        blockAppend(ret, "Thread ID", getThreadName());
        blockAppend(ret, "Client IP Address", ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress()));
        blockAppend(ret, "Request Method", getMethod());
        blockAppend(ret, "Execution Time (ms)", getExecutionTime());
        blockAppend(ret, "Used Memory (percentage)", "" + getUsedMemoryPercentage());
        blockAppend(ret, "Max Memory (KB)", "" + getMaxMemory() / 1024L);
        blockAppend(ret, "Used Memory (KB)", "" + getUsedMemory() / 1024L);
        blockAppend(ret, "Total Memory (KB)", "" + getTotalMemory() / 1024L);
        blockAppend(ret, "Free Memory (KB)", "" + getFreeMemory() / 1024L);
        blockAppend(ret, "Query String", getQueryString());
        blockAppend(ret, "Return Status Code", "" + getStatusCode());
        blockAppend(ret, "CPU Time (ms)", getTransactionCPUTime() < 0 ? String.valueOf(0) : getThreadCpuTime());
        // An unknown request content length (-1) is shown as "-1".
        blockAppend(ret, "Content Length (Request)", thousandsFormatter.format(servletReq.getContentLength()));
        blockAppend(ret, "JDBC Queries Run", "" + getJdbcQueriesRun());
        blockAppend(ret, "JDBC Total Time", "" + getJdbcTotalTime());
        blockAppend(ret, "JDBC Total Execution Time", ""
                + getJdbcTotalExecutionTime());
        blockAppend(ret, "JDBC Total Row Count", "" + getJdbcTotalRowCount());
        blockAppend(ret, "AMF Request", getAMFMethodsAsString());
        blockAppend(ret, "Bytes Sent", "" + bytes);
        blockAppend(ret, "Time to First Byte (ms)", "" + ttfb);
        blockAppend(ret, "Time to Last Byte (ms)", "" + ttlb
                + (stillStreaming ? " " + STILL_STREAMING : ""));
        blockAppend(ret, "Time to Stream Open (ms)", "" + opened);
        // While streaming, the close time is shown as "-" plus the note instead of a number.
        blockAppend(ret, "Time to Stream Close (ms)", ""
                + (stillStreaming ? "- " + STILL_STREAMING : String.valueOf(closed)));
        String userAgent = getUserAgent();
        if (userAgent != null) {
            blockAppend(ret, "User Agent", com.valbevan.fusionreactor.j2ee.common.core.Utils.htmlEscape(userAgent));
        }

        return ret.toString();
    }

    // Returns the escaped user-agent header only when it is enabled for mail; null when disabled,
    // absent or on any error reading the request.
    public String getUserAgent() {
        if (configuration.isUserAgentEnabledForMail()) {
            try {
                final String userAgent = getServletRequest().getHeader("user-agent");
                if (userAgent == null)
                    return null;
                return com.valbevan.fusionreactor.j2ee.common.core.Utils.htmlEscape(userAgent);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Shows "None" when no AMF context supplies a method, otherwise the method as a log string.
    public String getAMFMethodsAsString() {
        if (getAMFMethods() == null || getAMFMethods().equals(""))
            return "None";
        else
            return com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getAMFMethods());
    }

    /**
     * <p>
     * Writes the request on a single line in the form:
     * </p>
     * requestId startedMillis (date time) executionTimems clientAddress url?queryString [amfMethods]
     */
    public String toStringLine() {
        // Builds the short single-line form; the query string is appended after "?" only when
        // non-empty, and the AMF methods only when present.
        final boolean fullUrl = configuration.isShowFullUrl();
        final String url = com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(fullUrl ? getUrl() : getScriptName());

        final StringBuilder ret = new StringBuilder();

        ret.append(getRequestId()).append(" ");

        ret.append(startedMillis);

        ret.append(" (").append(fdf.format(startedMillis));

        ret.append(") ");

        ret.append(getExecutionTimeAsLong()).append("ms ");

        ret.append(ObfuscatorHook.getObfuscator().obfuscate("", getClientAddress())).append(" ");

        ret.append(url);

        if (queryString != null && !queryString.equals(""))
            ret.append("?").append(queryString);

        if (!(getAMFMethods() == null || getAMFMethods().equals(""))) {
            ret.append(" ").append(com.valbevan.fusionreactor.j2ee.common.core.Utils.toLogString(getAMFMethods()));

        }

        return ret.toString();
    }

    // Appends one "name: value" line ending in a newline; with indent the line starts with a
    // single space, e.g. " Request ID: 7".
    private static void blockAppend(final StringBuilder b, final String name, final String value, final boolean indent) {
        if (indent) {
            b.append(" ").append(name).append(": ").append(value).append("\n");
        } else {
            b.append(name).append(": ").append(value).append("\n");
        }
    }

    // Block lines are indented by default.
    private static void blockAppend(final StringBuilder b, final String name, final String value) {
        blockAppend(b, name, value, true);
    }

    // Uses the same full-URL setting as the formatters, so it matches the URL they show.
    public String getUrlOrScriptName() {
        if (configuration.isShowFullUrl()) {
            return getUrl();
        } else {
            return getScriptName();
        }
    }

    // Reads the first log field of the AMF context attached to this transaction; "" when there is
    // no context or no fields.
    public String getAMFMethods() {

        Context amfContext = getContext("com.valbevan.fusionreactor.plugin.amf.AMFContext");
        if (amfContext != null) {
            String[] logFields = amfContext.getLogFields();
            if (logFields != null && logFields.length > 0) {
                return logFields[0];
            }
        }
        return "";
    }

    // Encodes this object as a bean through XMLEncoder; close() flushes the buffered stream before
    // the bytes are read back with the platform's default charset.
    public String toXml() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final XMLEncoder e = new XMLEncoder(new BufferedOutputStream(baos));
        e.writeObject(this);
        e.close();
        return baos.toString();
    }

    public void setCfid(final String cfid) {
        this.cfid = cfid;
    }

    // Falls back to parsing the query string on each call when no cookie value was found, e.g.
    // "CFID=12&x=1" gives "12"; this lookup is case-sensitive, unlike the cookie lookup.
    public String getCfid() {
        if (cfid == null) {
            final Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(CFID);
        }
        return cfid;
    }

    public void setCftoken(final String cftoken) {
        this.cftoken = cftoken;
    }

    public String getCftoken() {
        if (cftoken == null) {
            final Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(CFTOKEN);
        }
        return cftoken;
    }

    public void setJsessionid(final String jsessionid) {
        this.jsessionid = jsessionid;
    }

    // Same fallback as getCfid: without a session id the query string is parsed for a JSESSIONID
    // parameter.
    public String getJsessionid() {
        if (jsessionid == null) {

            final Map<String, String> params = parseQueryStringToMap(getQueryString());
            return params.get(JSESSIONID);
        }
        return jsessionid;
    }

    // Splits on "&" and then on the first "=" only, so "a=b=c" maps "a" to "b=c" and a bare "flag"
    // maps to "". Later duplicates overwrite earlier ones, and an empty string gives one entry
    // with key "".
    private static Map<String, String> parseQueryStringToMap(final String queryString) {

        final Map<String, String> params = new HashMap<String, String>();
        final String[] split = queryString.split("&");
        for (final String s : split) {
            if (s.contains("=")) {
                final int firstIndex = s.indexOf('=');
                String key = s.substring(0, firstIndex);
                String value = s.substring(firstIndex + 1);
                params.put(key, value);
            } else {
                params.put(s, "");
            }
        }

        return params;
    }

    // Holds the masked address chosen in the constructor, or whatever setClientAddress stored.
    public String getClientAddress() {
        return clientAddress;
    }

    public Integer getClientPort() {
        return clientPort;
    }

    public String getClientHostName() {
        return clientHostName;
    }

    public void setClientAddress(final String clientAddress) {
        this.clientAddress = clientAddress;
    }

    // Same as the transaction's end time, 0 until it ends.
    public long getFinishedMillis() {
        return getEndTime();
    }

    public boolean isAborted() {
        return isAborted;
    }

    public void setAborted(final boolean isAborted) {
        this.isAborted = isAborted;
    }

    public boolean isForeign() {
        return isForeign;
    }

    public void setForeign(final boolean isForeign) {
        this.isForeign = isForeign;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(final String queryString) {
        this.queryString = queryString;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(final String scriptName) {
        this.scriptName = scriptName;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(final String servletPath) {
        this.servletPath = servletPath;
    }

    public boolean getSoftKillActive() {
        return softKillActive;
    }

    public void setSoftKillActive(final boolean softKillActive) {
        this.softKillActive = softKillActive;
    }

    public long getStartedMillis() {
        return startedMillis;
    }

    private void setStartedMillis(final long startedMillis) {
        this.startedMillis = startedMillis;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(final int statusCode) {
        this.statusCode = statusCode;
    }

    public void setStatus(final int statusCode, final String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean getSoftKillExceptionTriggered() {
        return softKillExceptionHasFired;
    }

    public void setSoftKillExceptionTriggered(final boolean b) {
        softKillExceptionHasFired = b;
    }

    public Thread getThread() {
        return super._getThread();
    }

    // The constructor normally fills the URL, so this lazy branch runs only after setUrl(null); a
    // failure stores "" and a missing request leaves null.
    public String getUrl() {
        if (url == null) {
            try {
                if (servletReq != null) {
                    url = new String(servletReq.getRequestURL().toString());
                }
            } catch (final Exception e) {
                url = new String("");
            }
        }
        return url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public Vector getUserTraceMarkers() {
        return userTraceMarkers;
    }

    // Synchronized pair so the notified check and set are seen across threads, though the field
    // itself is also public.
    public synchronized boolean hasBeenNotified() {
        return hasBeenNotified;
    }

    public synchronized void setHasBeenNotified() {
        hasBeenNotified = true;
    }

    public boolean getWasCompressed() {
        return wasCompressed;
    }

    public void setWasCompressed(final boolean newValue) {
        wasCompressed = newValue;
    }

    /**
     * For streams, this gives access to the data which is posted later than the request itself.
     */
    public void setStreamDataProvider(final StreamDataProvider streamDataProvider) {
        this.streamDataProvider = streamDataProvider;
    }

    /**
     * Returns the live stream data while a provider is set, otherwise the data captured when the request finished.
     */
    public StreamData getStreamData() {

        final StreamDataProvider sdp = streamDataProvider;

        if (sdp != null) {
            final StreamData liveStreamData = sdp.getStreamData();
            if (liveStreamData == null) {
                return streamData;
            }
            return liveStreamData;
        }
        return streamData;
    }

    public Object getCfDebugData() {
        return cfDebugData;
    }

    public void setCfDebugData(final Object set) {
        this.cfDebugData = set;
    }

    /**
     * LIFECYCLE METHODS/FIELDS All lifecycle methods/fields are prefixed with "lc" - to differentiate them from regular attributes.
     */

    private int lcStatus = STATUS_NASCENT;

    private String lcCrashProtection = "";

    // True only for -3 to -1, e.g. -2 is a request status and 0 is not.
    public static final boolean lcIsRequestStatus(final int status) {
        return status >= STATUS_LOW_BOUND && status <= STATUS_UPPER_BOUND;
    }

    public static final boolean lcIsCrashProtectionStatus(final int status) {
        return !lcIsRequestStatus(status);
    }

    public final boolean lcIsCrashProtectionStatus() {
        return lcIsCrashProtectionStatus(lcGetStatus());
    }

    public synchronized void lcSetStatus(final int newStatus) throws IllegalArgumentException {
        lcSetStatus(newStatus, "");
    }

    // Rejects values outside -3 to -1 with IllegalArgumentException; the crash-protection text is
    // stored with the status and the one-argument form stores "".
    public synchronized void lcSetStatus(final int newStatus, final String crashProtection) {
        if (!lcValidateStatus(newStatus))
            throw new IllegalArgumentException(
                    "Lifecycle status " + newStatus + " did not fall within the bounds of valid statuses");

        lcStatus = newStatus;
        lcCrashProtection = crashProtection;
    }

    /**
     * Writes this request to the request log.
     */
    public synchronized void lcLog() {
        // Logs only when request logging is active and the configuration is not the default one.
        if (configuration.isRequestLoggingActive() && !configuration.isDefaultConfiguration()) {
            com.valbevan.fusionreactor.j2ee.common.logging.LogHandler.log("request", this.toString());
        }
    }

    /**
     * Writes this request to the request log with its application name.
     */
    public void lcLogApp() {
        if (!configuration.isDefaultConfiguration() && configuration.isRequestLoggingActive()) {
            com.valbevan.fusionreactor.j2ee.common.logging.LogHandler.log("request", this.toString(),
                    this.getApplicationName().getName(), this.getEndTime());
        }
    }

    public int lcGetStatus() {
        return lcStatus;
    }

    public String lcGetCrashProtection() {
        return lcCrashProtection;
    }

    // The negative check comes first, so any value of zero or above is rejected and only -3 to -1
    // pass.
    public static boolean lcValidateStatus(final int status) {
        if (status < 0)
            return (status >= STATUS_LOW_BOUND && status <= STATUS_UPPER_BOUND);
        return false;
    }

    // With no guard status, or an accepted one, the transaction status is mapped to a log word
    // such as "COMPLETED" or "ABORT", and "UNKNOWN" for any status not listed; other guard
    // statuses use their own short form.
    public String lcDecodeStatusLog() {
        ETransactionGuardStatus guardStatus = null;
        try {
            // The path contains "/", so the overridden getProperty hands it straight to the
            // superclass.
            guardStatus = (ETransactionGuardStatus) getProperty("/_Guard/Status");
        } catch (PathException e) {
            e.printStackTrace();
        }
        if (guardStatus == null || (guardStatus == ETransactionGuardStatus.GD_ACCEPTED || guardStatus == ETransactionGuardStatus.GD_ACCEPTED_NOTIFY)) {
            switch (this.getStatus()) {
                case CASCADE_FORCED_FINISHED:
                    return "COMPLETED";
                case FINISHED:
                    return "COMPLETED";
                case KILL_FAILED:
                    return "EXECUTING";
                case KILLED:
                    return "ABORT";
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
            }
            return "UNKNOWN";
        } else {
            return guardStatus.asLogShort();
        }
    }

    // Resets the start time used as the base for stream offsets.
    public void started() {
        setStartedMillis(System.currentTimeMillis());

    }

    public boolean hasQueued() {
        return queued;
    }

    public boolean isQueued() {
        return queued;
    }

    // Package-visible flag; setAborting() only ever sets it to true.
    boolean aborting = false;

    public void setAborting() {
        this.aborting = true;
    }

    public boolean isAborting() {
        return aborting;
    }

    // Keeps insertion order; addLogFields overwrites entries with keys already present.
    private Map customLogFields = new LinkedHashMap();

    // Set by setTrappedThrowable when an exclusion matches; isInError then reports no error unless
    // a throwable was recorded anyway.
    private boolean hasExcludedException;

    public void addLogFields(final Map supply) {
        customLogFields.putAll(supply);
    }

    // The value is stored first; an enqueued guard status then marks the request queued, and
    // nothing here sets it back to false.
    @Override
    public void setProperty(String name, final Object value) throws PathException {
        super.setProperty(name, value);
        if (value instanceof ETransactionGuardStatus) {
            if (value.equals(ETransactionGuardStatus.GD_ENQUEUED)) {
                queued = true;
            }
        }
    }

    // Resolves a property path by name. "Description" gives the URL or script name, and
    // "Request/..." or "Response/..." targets the servlet objects, e.g. "Request/Header/Accept"
    // calls getHeader("Accept"). Names still containing "/" or starting with "_" go to the
    // superclass; other names call a matching get, is or to method by reflection, e.g. "Method"
    // calls getMethod on this request. Reflection failures return null.
    @Override
    public Object getProperty(String name) throws PathException {
        if (name.equals("Description")) {
            return getUrlOrScriptName();
        } else if (name.equals("mongo_host")) {
            return super.getProperty(name);
        }
        try {
            Object target = this;
            Object[] params = null;
            Class[] paramTypes = null;
            // The original path is kept because name is rewritten below and the superclass lookups
            // need the full path.
            String path = new String(name);
            if (name.startsWith("Request/")) {
                target = this.servletReq;
                name = name.substring("Request/".length());
                if (name.startsWith("Header/")) {
                    paramTypes = new Class[] { String.class };
                    params = new Object[] { name.substring("Header/".length()) };
                    name = "Header";
                } else if (name.startsWith("IntHeader/")) {
                    paramTypes = new Class[] { String.class };
                    params = new Object[] { name.substring("IntHeader/".length()) };
                    name = "IntHeader";
                } else if (name.startsWith("Parameter/")) {
                    paramTypes = new Class[] { String.class };
                    params = new Object[] { name.substring("Parameter/".length()) };
                    name = "Parameter";
                } else if (name.startsWith("Attribute/")) {
                    paramTypes = new Class[] { String.class };
                    params = new Object[] { name.substring("Attribute/".length()) };
                    name = "Attribute";
                }
            } else if (name.startsWith("Response/")) {
                target = this.servletResp;
                name = name.substring("Response/".length());

                // Response headers are read from the proxy's header handler, and only when the
                // response is that proxy type; otherwise the name falls through to reflection on
                // the response.
                if (target instanceof FusionReactorServletReponseProxy) {
                    FusionReactorServletReponseProxy proxy = (FusionReactorServletReponseProxy) target;
                    final HeaderHandler headerHandler = proxy.getHeaderHandler();

                    if (name.startsWith("HeaderNames")) {
                        return headerHandler.getHeaderNames();
                    }

                    else if (name.startsWith("Header/")) {
                        name = name.substring("Header/".length());
                        return headerHandler.getHeader(name);
                    }
                }
            }
            // A path like "Request/Foo/Bar" keeps a "/" after stripping its prefix and is looked
            // up as a stored transaction property under its full path.
            if (name.contains("/")) {
                return super.getProperty(path);
            }
            // Underscore-prefixed names are internal transaction properties.
            if (name.startsWith("_")) {
                return super.getProperty(path);
            }
            // These two names are boolean properties and are read only through their is-method.
            if (name.equals("Secure") || name.equals("Committed")) {
                final Method method = target.getClass().getMethod("is" + name, paramTypes);
                return method.invoke(target, params);
            } else {
                Object o;
                try {
                    final Method method = target.getClass().getMethod("get" + name, paramTypes);
                    final Object returnObject = method.invoke(target, params);
                    // A cookie array is turned into a list of plain maps before it is returned.
                    if (returnObject instanceof Cookie[]) {
                        return cookiesToList((Cookie[]) returnObject);
                    } else {
                        return returnObject;
                    }
                } catch (final NoSuchMethodException e) {
                    try {
                        final Method method = target.getClass().getMethod("is" + name, paramTypes);
                        final Object returnObject = method.invoke(target, params);
                        return returnObject;
                    } catch (final NoSuchMethodException e2) {
                        try {
                            // The to-prefix allows names such as "String" to call toString on the
                            // target.
                            final Method method = target.getClass().getMethod("to" + name, paramTypes);
                            o = method.invoke(target, params);
                        } catch (final NoSuchMethodException nsme) {
                            return super.getProperty(path);
                        }
                    }
                }
                return o;
            }
        } catch (final SecurityException e) {
            return null;
        } catch (final IllegalArgumentException e) {
            return null;
        } catch (final InvocationTargetException e) {
            return null;
        } catch (final IllegalAccessException e) {
            return null;
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = super.getProperties();
        return properties;
    }

    // Produces one map per cookie with eight keys, Comment through Version; MaxAge, Secure and
    // Version are boxed values.
    private Object cookiesToList(final Cookie[] cookieArray) {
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

    // Sets the same request attribute that stop() sets, without touching the thread.
    public void setColdfusionBiscuit() {
        servletReq.setAttribute("coldfusion.ExceptionFilter.biscuit", "FusionReactor aborted this request.");
    }

    public long getBytesTransffered() {
        StreamData sd = getStreamData();
        return sd == null ? 0 : sd.getBytesTransferred();
    }

    // -1 signals missing stream data here, while the byte count above uses 0.
    public double getBytesPerMillisecond() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getBytesPerMillisecond();
    }

    public long getDtsFirstByte() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getDtsFirstByte();
    }

    public long getDtsLastByte() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getDtsLastByte();
    }

    public long getDtsOpenTime() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getDtsOpenTime();
    }

    public long getDtsCloseTime() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getDtsCloseTime();
    }

    public long getFlushCount() {
        StreamData sd = getStreamData();
        return sd == null ? -1 : sd.getFlushCount();
    }

    // A missing aggregate counts as 0; the sum is truncated to a long, so 12.7 becomes 12.
    private long getSumFromAggregate(String id) {
        Aggregate aggregate = getAggregate(id);
        if (aggregate == null) {
            return 0L;
        }
        return (long) aggregate.getSum();
    }

    // Jdbc aggregates
    public long getJdbcTotalRowCount() {
        return getSumFromAggregate("jdbc.row.count");
    }

    public long getJdbcTotalExecutionTime() {
        return getSumFromAggregate("jdbc.exec.time");
    }

    public long getJdbcTotalTime() {
        return getSumFromAggregate("jdbc.total.time");
    }

    // The number of JDBC sub-transactions recorded under this request.
    public long getJdbcQueriesRun() {
        return super._getSubTransactionFlavourCount("JDBCRequest");
    }

    /**
     * Returns the request URL as the description.
     */
    @Override
    public String getDescription() {
        return getUrl();
    }

    // Records the throwable unless a configured exclusion matches it or one of its causes. Causes
    // are collected only when the unwrap list names the throwable's class: "*" matches any,
    // "prefix*" by prefix and anything else exactly. E.g. exclusion "java.io.*" skips a wrapper
    // exception around an IOException only if the unwrap list covers the wrapper's class.
    @Override
    public void setTrappedThrowable(final Throwable throwable, final Object context) {
        String throwableClass = throwable.getClass().getName();
        Set<String> unwrappedClassCauses = new HashSet<String>();
        List<String> unwrapExceptions = getConfiguration().getUnwrapExceptions();
        for (String unwrap : unwrapExceptions) {
            // "*" also ends with "*", so it passes through the prefix branch below with an empty
            // prefix, which matches as well.
            if (unwrap.equals("*")) {
                unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(throwable);
            }
            if (unwrap.endsWith("*")) {
                String substring = unwrap.substring(0, unwrap.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(throwable);
                }
            } else {
                if (unwrap.equals(throwableClass)) {
                    unwrappedClassCauses = com.valbevan.fusionreactor.j2ee.common.core.Utils.getThrowableCauses(throwable);
                }
            }
        }
        List<String> exceptionExclusions = getConfiguration().getExceptionExclusions();
        for (String exceptionExclusion : exceptionExclusions) {
            // A "*" exclusion drops every throwable, marking the request as having an excluded
            // exception.
            if (exceptionExclusion.equals("*")) {
                hasExcludedException = true;
                return;
            }
            if (exceptionExclusion.endsWith("*")) {
                String substring = exceptionExclusion.substring(0, exceptionExclusion.length() - 1);
                if (throwableClass.startsWith(substring)) {
                    hasExcludedException = true;
                    return;
                }
                for (String cause : unwrappedClassCauses) {
                    if (cause.startsWith(substring)) {
                        hasExcludedException = true;
                        return;
                    }
                }
            } else {
                if (exceptionExclusion.equals(throwableClass)) {
                    hasExcludedException = true;
                    return;
                }
                for (String cause : unwrappedClassCauses) {
                    if (exceptionExclusion.equals(cause)) {
                        hasExcludedException = true;
                        return;
                    }
                }
            }
        }

        // Reached only when no exclusion matched.
        super.setTrappedThrowable(throwable, context);
    }

    // A request counts as at most one error.
    @Override
    public int getErrorQuantity() {
        if (this.isInError()) {
            return 1;
        } else {
            return 0;
        }
    }

    // A trapped throwable always means error and an excluded one means none. Otherwise the status
    // code decides: 500-599 without a configuration, else it must pass the inclusion rules (an
    // empty set passes) and fail every exclusion rule. E.g. 503 with no inclusion rules is an
    // error unless some exclusion rule passes 503.
    @Override
    public boolean isInError() {
        Throwable trappedThrowable = getTrappedThrowable();
        if (trappedThrowable != null)
            return true;
        if (hasExcludedException) {
            return false;
        }

        BaseConfiguration baseConfiguration = getConfiguration();
        final int statusCode = getStatusCode();

        if (baseConfiguration == null) {
            return (statusCode >= 500 && statusCode < 600);
        } else {
            Set<IRule<Integer>> inclusionRules = baseConfiguration.getStatusCodeInclusionRules();
            if (passesSet(inclusionRules, Integer.valueOf(statusCode))) {
                Set<IRule<Integer>> statusCodeRules = baseConfiguration.getStatusCodeExclusions();
                for (IRule<Integer> statusCodeRule : statusCodeRules) {
                    if (statusCodeRule.passes(Integer.valueOf(statusCode))) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }

        }

    }

    // Returns true when any one rule passes. An empty set passes.
    static <T> boolean passesSet(Set<IRule<T>> set, T val) {
        for (IRule<T> tiRule : set) {
            if (tiRule.passes(val)) {
                return true;
            }
        }
        return set.isEmpty();
    }

    // Masks every value under its key, with no check of the masking options, e.g. "a=1&b" becomes
    // "a=<masked 1>&b". Trailing empty pairs are dropped by split, and an empty query string gives
    // "".
    public String getSecureQueryString() {
        String qs = this.getQueryString();
        StringBuilder str = new StringBuilder(qs.length());
        String[] split = qs.split("&");
        IObfuscator obfuscator = ObfuscatorHook.getObfuscator();
        for (int i = 0; i < split.length; i++) {
            if (i > 0 && i != split.length)
                str.append('&');
            String s = split[i];
            if (s.contains("=")) {
                int firstIndex = s.indexOf('=');
                String key = s.substring(0, firstIndex);
                String value = s.substring(firstIndex+1);
                str.append(key);
                str.append('=');
                str.append(obfuscator.obfuscate(key, value));
            }else{
                str.append(s);
            }
        }
        return str.toString();
    }

    // Derives a user-defined transaction name, or null when naming is off or nothing matches. In
    // path mode the segment at the configured offset is used: "/shop/cart/view" splits to "",
    // "shop", "cart", "view", so offset 2 gives "cart". In parameter mode the named request
    // parameter is used, or, with the URL option on, the segment after the one equal to the name,
    // e.g. name "page" in "/app/page/home" gives "home".
    protected static String getSesTransactionName(HttpServletRequest request, BaseConfiguration config) {
        if (request == null || config == null)
            return null;
        if (config.isUserTransactionNamingActive()) {
            String userTransactionOption = config.getUserTransactionOption();
            if (!userTransactionOption.equals("Parameter")) {
                int element = config.getUserTransactionSesOffset();
                // An offset of 0 would select the empty text before the leading "/", so zero or
                // below gives no name.
                if (element <= 0) {
                    return null;
                }
                String uri = request.getRequestURI();
                String[] uriParts = uri.split("/");
                if (uriParts.length > element && uriParts[element] != null && !uriParts[element].isEmpty()) {
                    return uriParts[element];
                }
            } else {
                if (!config.isUserTransactionSesUrlEnabled()) {
                    String transactionName = config.getUserTransactionName();
                    if (transactionName != null && !transactionName.isEmpty()) {
                        return request.getParameter(transactionName);
                    }
                } else {
                    String transactionName = config.getUserTransactionName();
                    if (transactionName != null && !transactionName.isEmpty()) {
                        String uri = request.getRequestURI();
                        String[] uriParts = uri.split("/");
                        // The loop stops one short of the end because a matching segment needs a
                        // following segment to return.
                        for (int i = 1; i < uriParts.length - 1; i++) {
                            if (uriParts[i].equals(transactionName) && uriParts[i + 1] != null) {
                                return uriParts[i + 1];
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Empty type used only as the lock object for finished().
    private static final class FinishedSemaphore {
    }

}
