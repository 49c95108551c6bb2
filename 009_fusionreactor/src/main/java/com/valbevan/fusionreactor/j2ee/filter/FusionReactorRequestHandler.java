/*
 * Intercepts servlet requests, either from a filter chain or around a servlet's service call, and
 * decides for each one whether to pass it on untouched, serve it as one of the agent's own URIs
 * through a messager, or wrap it in request and response proxies tracked by a FusionRequest while
 * the rest of the chain runs. Static flags shared by every handler instance pick which of these
 * paths are open, and configuration is set up lazily under a lock the first time a request or
 * naming call arrives. setNames is a separate entry point that offers application and transaction
 * names to the transit naming services, drawn from request attributes, init parameters and servlet
 * context data.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.apm.transit.api.ETransactionStatus;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.api.gate.GateException;
import com.valbevan.apm.transit.api.gate.GateTimeoutException;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.service.IApplicationNamingService;
import com.valbevan.apm.transit.service.ITransactionNamingService;
import com.valbevan.apm.transit.txn.ApplicationName;
import com.valbevan.apm.transit.txn.TransactionName;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.config.Configuration;
import com.valbevan.fusionreactor.j2ee.core.FusionReactor;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletRequestProxy;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletResponseInterposer;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorRequestHandler {

    /**
     * Key looked up both as a request attribute and as a filter or servlet init parameter by the
     * setTransactionName overloads.
     */
    public static final String FR_TRANSACTION_NAME = "fr.transaction.name";

    /**
     * Key looked up as a request attribute and as a filter, servlet or context init parameter by
     * the setApplicationName overloads.
     */
    public static final String FR_APPLICATION_NAME = "fr.application.name";

    /**
     * active allows ordinary requests to be tracked, while j2eeActive and uemActive control which
     * agent-owned URIs isFusionRequest serves; handle passes everything straight on when all three
     * are false.
     */
    public static boolean active = false;
    public static boolean j2eeActive = false;
    public static boolean uemActive = false;
    /**
     * While this stays null, isUemRequest matches no URI.
     */
    private static String uemSuffix = null;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        FusionReactorRequestHandler.active = active;
    }

    public static boolean isJ2eeActive() {
        return j2eeActive;
    }

    public static void setJ2eeActive(boolean j2eeActive) {
        FusionReactorRequestHandler.j2eeActive = j2eeActive;
    }

    public static boolean isUemActive() {
        return uemActive;
    }

    public static void setUemActive(boolean uemActive) {
        FusionReactorRequestHandler.uemActive = uemActive;
    }

    public static String getUemSuffix() {
        return uemSuffix;
    }

    public static void setUemSuffix(String uemSuffix) {
        FusionReactorRequestHandler.uemSuffix = uemSuffix;
    }

    /**
     * Guards waitForInit, so concurrent first requests run Configuration.setup only once.
     */
    private final static Object initLock = new Object();

    /**
     * handle and setNames read this without the lock as a quick check, and init checks it again
     * under the lock before doing any work.
     */
    private static boolean waitForInit = true;

    /**
     * Runs configuration setup at most once; later calls find waitForInit false and return at
     * once.
     */
    private void init() {
        synchronized (initLock) {
            if (waitForInit) {
                try {
                    Configuration.setup();
                } catch (final Throwable t) {
                    // Setup failures are swallowed and printed only in debug mode, so a request
                    // still proceeds with whatever configuration exists.
                    if (FusionLoggerServiceHook.FR_DEBUG) {
                        t.printStackTrace();
                    }
                } finally {
                    // Cleared in finally, so a failed setup is not retried on the next request.
                    waitForInit = false;
                }
            }
        }
    }

    /**
     * Main Fusion request handler.
     *
     * @param request  http request
     * @param response http response
     * @param chain    chain - either a servlet, or a {@link FilterChain}
     * @throws IOException
     */
    private void doFusionRequest(final HttpServletRequest request, final HttpServletResponse response,
                                 final Object chain) throws IOException, ServletException {
        final BaseConfiguration config = Configuration.getConfiguration();

        // A URI under the agent's configured path never reaches the application: it is either
        // served here or answered with 404.
        if (isFusionReactorRequest(request.getRequestURI())) {
            if (isFusionRequest(request.getRequestURI())) {
                try {
                    // The request and response are handed to the command processor through the
                    // messager rather than by a direct call.
                    request.setAttribute("__fusionreactor_external", "true");
                    FusionReactorMessager.message("universalcommandprocessor", "serve", new Object[] { request, response });
                } finally {
                    // Set in finally so the handled marker is present even when serving throws.
                    request.setAttribute("__FusionReactor_handled", "true");
                }
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else {
            // Only requests that pass the watchlist while monitoring is active get wrapped and
            // tracked; all others go on unwrapped.
            if (isActive() && config.getWatchlist().passes(request)) {
                doHttpServletRequest(request, response, chain);
            } else {
                doNext(request, response, chain);
            }
        }
    }

    /**
     * Return <code>false</code> when URI matches the UEM pattern restrain servicing the URI unless the Fusionreactor UEM instrumentation is active.
     *
     * @param uri request URI
     * @return true if URI represents Fusionreactor admin servlet and admin servlet should handle the URI
     */
    private boolean isFusionRequest(final String uri) {
        // Truth table: both flags true serves every agent URI; j2ee only serves all but the UEM
        // URIs; UEM only serves just the UEM URIs; neither flag serves nothing, so the caller
        // sends 404.
        final boolean j2eeActive = isJ2eeActive();
        final boolean uemActive = isUemActive();

        if (j2eeActive && uemActive) {
            return true;
        } else if (j2eeActive && !uemActive) {
            if (isUemRequest(uri))
                return false;
            return true;
        } else if (!j2eeActive && uemActive) {
            return isUemRequest(uri);
        }
        return false;
    }

    public boolean isFusionReactorRequest(final String uri) {
        // Null or empty URIs are never agent requests.
        if ((uri == null) || uri.equals(""))
            return false;

        final BaseConfiguration config = Configuration.getConfiguration();
        String j2eePath = config.getJ2eePath();
        // The trailing slash is trimmed so that the "/" added in the checks below is not doubled.
        if (j2eePath.endsWith("/")) {
            j2eePath = j2eePath.substring(0, j2eePath.length() - 1);
        }

        String j2eeSuffix = config.getJ2eeSuffix();
        // The two keyword values are kept as they are; any other suffix gets a leading dot, so
        // "do" becomes ".do".
        if (!j2eeSuffix.startsWith(".") && !j2eeSuffix.equals("StartsWith") && !j2eeSuffix.equals("Complete")) {
            j2eeSuffix = "." + j2eeSuffix;
        }

        // Example with path "/admin/" and suffix "do": the path becomes "/admin" and the suffix
        // ".do", so "/admin.do/page" matches. "StartsWith" would also match "/administrator",
        // while "Complete" needs "/admin/" followed by more text.
        if (j2eeSuffix.equals("StartsWith") && uri.startsWith(j2eePath)) {
            return true;
        } else if (j2eeSuffix.equals("Complete") && uri.startsWith(j2eePath + "/")) {
            return true;
        } else if (uri.startsWith(j2eePath + j2eeSuffix + "/")) {
            return true;
        }
        return false;
    }

    private boolean isUemRequest(final String uri) {
        final String uemSuffix = getUemSuffix();
        if (uemSuffix == null) {
            return false;
        }
        final String uemPrefix = "/fusionreactor/UEM";
        // Only exact matches count, in two forms; with suffix "X" the URIs "/fusionreactor/UEMX"
        // and "/fusionreactor/UEMJSX" match and nothing else does.
        if ((uemPrefix + uemSuffix).equals(uri) || (uemPrefix + "JS" + uemSuffix).equals(uri)) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the request and response in proxies, attaches a new FusionRequest, and runs the chain
     * with the wrappers; each catch records a status on the response wrapper before rethrowing,
     * and the finally block tears everything down.
     */
    private void doHttpServletRequest(final HttpServletRequest request, final HttpServletResponse response,
                                      final Object chain) throws IOException, ServletException {
        FusionReactorResponseWrapper fusionReactorResponse = null;

        FusionRequest fusionRequest = null;
        // Both proxies are created before the try, so the finally block always has them to finish.
        final HttpServletRequest proxyRequest = new FusionReactorServletRequestProxy(request);
        final FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletResponseInterposer(response);
        try {
            BaseConfiguration config = Configuration.getConfiguration();
            String xFrameWeb = config.getXFrameWeb();
            // The header is added unless the configured value is null or "Disabled".
            if (xFrameWeb != null && !xFrameWeb.equals("Disabled")) {
                proxyResponse.addHeader("X-Frame-Options", xFrameWeb);
            }

            // A null result means FusionRequest creation failed for a reason other than a gate;
            // the original request and response go on unwrapped, and the finally block still runs,
            // calling FusionReactor.finish with nulls and finishing both proxies.
            fusionRequest = buildFusionRequest(proxyRequest, proxyResponse);
            if (fusionRequest == null) {
                doNext(request, response, chain);
                return;
            }

            ((FusionReactorServletRequestProxy) proxyRequest).setFusionRequest(fusionRequest);
            // Both proxies are tied to the same FusionRequest before the chain runs.
            proxyResponse.setFusionRequest(fusionRequest);

            fusionReactorResponse = new FusionReactorResponseWrapper(request, proxyResponse, fusionRequest);

            // A gate exception caught during construction is rethrown only after the wrapper
            // exists, so the GateException handler below can set 503 on it; the chain is then
            // never called.
            if (fusionRequest.getTrappedThrowable() instanceof GateException) {
                throw (GateException) fusionRequest.getTrappedThrowable();
            }

            // Downstream code receives the proxy request and the wrapper, not the container's
            // originals.
            fusionRequest.setServletResponse(fusionReactorResponse);
            doNext(proxyRequest, fusionReactorResponse, chain);
            return;
        } catch (final UnavailableException ue) {
            try {
                // UnavailableException extends ServletException, so it must be caught before the
                // broader handler below; the 503 is recorded and the exception is rethrown from
                // the finally block.
                fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ue.getMessage());
            } finally {
                throw ue;
            }
        } catch (final OutOfMemoryError ex) {
            try {
                // The error is recorded as 500 and rethrown unchanged.
                fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } finally {
                throw ex;
            }
        } catch (final ServletException t) {
            try {
                // Any failure while flagging the error is ignored, so the status update and
                // rethrow below still happen.
                fusionReactorResponse.setErrorIfNotInError(t);
            } catch (final Throwable dontCare) {
            }

            try {
                // A wrapped UnavailableException maps to 503 with the cause's message; any other
                // ServletException maps to 500.
                if ((t.getCause() != null) && (t.getCause() instanceof UnavailableException)) {
                    fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, t.getCause().getMessage());
                } else {
                    fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
                }
            } finally {
                throw t;
            }
        } catch (final FileNotFoundException fnfe) {
            try {
                // Caught before the general Exception handler because it is an IOException; it
                // maps to 404 and is rethrown.
                fusionReactorResponse.setStatus(HttpServletResponse.SC_NOT_FOUND, fnfe.getMessage());
            } finally {
                throw fnfe;
            }
        } catch (final RuntimeException re) {
            try {
                // The stack trace is printed between marker lines because it would otherwise be
                // hidden by the rethrow or by the simulated dump below.
                System.err.println("MASKED EXCEPTION START ---------------------------------------------------");
                re.printStackTrace(System.err);
                System.err.println("MASKED EXCEPTION END -----------------------------------------------------");

                fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, re.getMessage());

                // When Utils' detection matches the request, a simulated stack dump is written to
                // the response proxy and the exception is not rethrown.
                if (Utils.detectJRun(request)) {
                    Utils.simulateJRunStackDump(request, re, proxyResponse);
                    return;
                }
                throw re;
            } catch (final Throwable ignored) {
                // The throw inside the try also lands here, so re is always the exception that
                // escapes, even if reporting it fails.
                throw re;
            }
        } catch (final GateException gex) {
            /*
             * Handle time-out/rejection
             */

            fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

            // A timeout closes the transaction as TIMED_OUT_FINISHED; any other gate exception
            // closes it as REJECTED. The exception is not rethrown, so the request ends normally
            // with 503.
            fusionRequest.close(gex instanceof GateTimeoutException ? ETransactionStatus.TIMED_OUT_FINISHED
                    : ETransactionStatus.REJECTED);

            // The abort is handed the proxies, not the originals, so its output goes through the
            // same wrapped response.
            fusionRequest.handleTransactionAbort(gex, proxyRequest, proxyResponse);

            // Marks the request as already dealt with, as doFusionRequest does for agent URIs.
            request.setAttribute("__FusionReactor_handled", "true");
        } catch (final FusionReactorSoftKillError frske) {
        } catch (final Exception e) {
            // Like the soft-kill error above, which is swallowed silently, other checked
            // exceptions end the request without a rethrow, except IOException, which is passed
            // on.
            if (e instanceof IOException) {
                throw (IOException) e;
            }
        } finally {
            try {
                // The nested try/finally blocks make each cleanup step run even if an earlier step
                // throws: agent finish first, then the request proxy, then the response proxy,
                // then lifecycle logging.
                FusionReactor.finish(fusionRequest, fusionReactorResponse, true);
            } finally {
                try {
                    ((FusionReactorServletRequestProxy) proxyRequest).finish();
                } finally {
                    try {
                        proxyResponse.finish();
                    } finally {
                        if (fusionRequest != null) {
                            // A lifecycle status still at -2 is changed to -3 before lcLog records
                            // it; other statuses are logged unchanged.
                            if (fusionRequest.lcGetStatus() == -2) {
                                fusionRequest.lcSetStatus(-3);
                            }
                            fusionRequest.lcLog();
                        }
                    }
                }
            }
        }
    }

    /**
     * Create the FusionRequest for the proxied request and response.
     *
     * @return the new FusionRequest, or null if it could not be created
     * @throws GateException
     */
    private FusionRequest buildFusionRequest(final HttpServletRequest proxyRequest,
                                             final FusionReactorServletReponseProxy proxyResponse) throws GateException {
        try {
            // GateException is passed on to the caller; any other failure is logged only in debug
            // mode and yields null, which makes doHttpServletRequest fall back to plain
            // pass-through.
            return new FusionRequest(proxyRequest, proxyResponse);
        } catch (final GateException ge) {
            throw ge;
        } catch (final Throwable t) {
            if (FusionLoggerServiceHook.FR_DEBUG) {
                FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Error creating FusionRequest.", t);
            }
        }
        return null;
    }

    /**
     * Try and set the transaction name at the earliest point possible. If an
     * attribute of {@link #FR_TRANSACTION_NAME} or init-param of
     * {@link #FR_TRANSACTION_NAME} exists set the name
     *
     * @param filterConfig
     * @param proxyRequest
     * @param transit
     */
    private void setTransactionName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
        // Every non-empty source is offered in turn, tagged with its Source; which name is kept is
        // up to the naming service.
        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
        // Nothing is offered when auto naming is off.
        if (!transactionNamingService.isAutoNamingEnabled()) {
            return;
        }
        // The attribute is cast to String, so any other type throws ClassCastException, which
        // setNames swallows.
        String attribute = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
        if (attribute != null && !attribute.isEmpty()) {
            transactionNamingService.setTransactionName(attribute, TransactionName.Source.REQUESTATTRIBUTE);
        }

        String initParameter = filterConfig.getInitParameter(FR_TRANSACTION_NAME);
        if (initParameter != null && !initParameter.isEmpty()) {
            transactionNamingService.setTransactionName(initParameter, TransactionName.Source.FILTERINITPARAMETER);
        }

        // The filter name is offered last, after the attribute and the init parameter.
        String filterName = filterConfig.getFilterName();
        if (filterName != null && !filterName.isEmpty()) {
            transactionNamingService.setTransactionName(filterName, TransactionName.Source.FILTERNAME);
        }
    }

    /**
     * Try and set the transaction name at the earliest point possible. If an
     * attribute of {@link #FR_TRANSACTION_NAME} or init-param of
     * {@link #FR_TRANSACTION_NAME} exists set the name
     *
     * @param chain
     * @param proxyRequest
     * @param transit
     */
    private void setTransactionName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
        ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
        if (!transactionNamingService.isAutoNamingEnabled()) {
            return;
        }
        String attribute = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
        if (attribute != null && !attribute.isEmpty()) {
            transactionNamingService.setTransactionName(attribute, TransactionName.Source.REQUESTATTRIBUTE);
        }

        // Empty strings are skipped here, as in the filter overload, whereas the application-name
        // methods skip only null.
        ServletConfig servletConfig = chain.getServletConfig();
        String initParam = servletConfig.getInitParameter(FR_TRANSACTION_NAME);
        if (initParam != null && !initParam.isEmpty()) {
            transactionNamingService.setTransactionName(initParam, TransactionName.Source.SERVLETINITPARAMETER);
        }

        String clazzName = chain.getClass().getName();
        // Only classes ending in "_jsp" give a name; "org.apache.jsp." is 15 characters, so
        // "org.apache.jsp.index_jsp" becomes "index_jsp". The length check ensures that something
        // is left after the prefix.
        if (clazzName.endsWith("_jsp")) {
            if (clazzName.length() > 16 && clazzName.startsWith("org.apache.jsp.")) {
                transactionNamingService.setTransactionName(clazzName.substring(15), TransactionName.Source.JSP);
            } else {
                // JSP classes in other packages keep their fully qualified name.
                transactionNamingService.setTransactionName(clazzName, TransactionName.Source.JSP);
            }
        }
    }

    /**
     * Try and set the Application name at the earliest point possible. If an
     * attribute of {@link #FR_APPLICATION_NAME} or init-param of
     * {@link #FR_APPLICATION_NAME} exists set the name
     *
     * @param filterConfig
     * @param proxyRequest
     * @param transit
     */
    private void setApplicationName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
        // Up to five sources are offered in this order: request attribute, filter init parameter,
        // context init parameter, context name and context path. Only null values are skipped, so
        // an empty string is still offered.
        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
        if (!applicationNamingService.isAutoNamingEnabled()) {
            return;
        }

        String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
        if (attributeName != null) {
            applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
        }

        String initParam = filterConfig.getInitParameter(FR_APPLICATION_NAME);
        if (initParam != null) {
            applicationNamingService.setApplicationName(initParam, ApplicationName.Source.SERVLETINITPARAMETER);
        }

        // The context comes from the filter config, so this overload needs no servlet.
        ServletContext servletContext = filterConfig.getServletContext();
        String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
        if (servletContextInitParameter != null) {
            applicationNamingService.setApplicationName(servletContextInitParameter,
                    ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
        }

        String servletContextName = servletContext.getServletContextName();
        if (servletContextName != null) {
            applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
        }

        try {
            // getContextPath is looked up reflectively as older servlet apis
            // do not have it on ServletContext
            Method getContextPath = servletContext.getClass().getMethod("getContextPath", (Class<?>[]) null);
            // Any reflection failure, including a context with no such method, simply leaves out
            // the path-based name.
            String contextPath = (String) getContextPath.invoke(servletContext, (Object[]) null);
            if (contextPath != null) {
                // The root application has an empty context path, which is offered as "ROOT".
                if (contextPath.isEmpty()) {
                    applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
                } else {
                    applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
                }
            }
        } catch (Exception e) {
            // dont care - context path not available
        }

    }

    /**
     * Try and set the Application name at the earliest point possible. If an
     * attribute of {@link #FR_APPLICATION_NAME} or init-param of
     * {@link #FR_APPLICATION_NAME} exists set the name
     *
     * @param chain        - a servlet
     * @param proxyRequest
     * @param transit
     */
    private void setApplicationName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
        // Same sources and order as the filter overload, except that the init parameter and
        // context come from the servlet's own config.
        IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
        if (!applicationNamingService.isAutoNamingEnabled()) {
            return;
        }

        String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
        if (attributeName != null) {
            applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
        }

        // The servlet's config must be non-null here; a NullPointerException would be swallowed by
        // setNames.
        ServletConfig servletConfig = chain.getServletConfig();
        ServletContext servletContext = servletConfig.getServletContext();

        String initParam = servletConfig.getInitParameter(FR_APPLICATION_NAME);
        if (initParam != null) {
            applicationNamingService.setApplicationName(initParam, ApplicationName.Source.SERVLETINITPARAMETER);
        }

        String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
        if (servletContextInitParameter != null) {
            applicationNamingService.setApplicationName(servletContextInitParameter,
                    ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
        }

        String servletContextName = servletContext.getServletContextName();
        if (servletContextName != null) {
            applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
        }

        try {
            // getContextPath is looked up reflectively as older servlet apis
            // do not have it on ServletContext
            Method getContextPath = servletContext.getClass().getMethod("getContextPath", (Class<?>[]) null);
            String contextPath = (String) getContextPath.invoke(servletContext, (Object[]) null);
            if (contextPath != null) {
                // An empty context path, as at the root, is offered as "ROOT".
                if (contextPath.isEmpty()) {
                    applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
                } else {
                    applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
                }
            }
        } catch (Exception e) {
            // dont care - context path not available
        }

    }

    /**
     * Pass the request on to the next filter in the chain, or to the servlet.
     *
     * @param request
     * @param response
     * @param chain
     * @throws IOException
     * @throws ServletException
     */
    private void doNext(final ServletRequest request, final ServletResponse response, final Object chain)
            throws IOException, ServletException {
        // Anything that is not a FilterChain is cast to Servlet, so the chain argument must be one
        // of the two.
        if (chain instanceof FilterChain) {
            ((FilterChain) chain).doFilter(request, response);
        } else {
            ((Servlet) chain).service(request, response);
        }
    }

    /**
     * Main request handler
     *
     * @param request  the incoming request
     * @param response the response for the request
     * @param chain    either a servlet, or a {@link FilterChain}
     * @throws IOException
     * @throws ServletException
     */
    public void handle(final ServletRequest request, final ServletResponse response, final Object chain)
            throws IOException, ServletException {
        // The unlocked read skips init on the common path; init checks the flag again under the
        // lock.
        if (FusionReactorRequestHandler.waitForInit) {
            init();
        }

        // When all three flags are off, the handler is a pure pass-through.
        if (isActive() || isJ2eeActive() || isUemActive()) {
            // A request that is already a proxy, as made by doHttpServletRequest, goes straight on
            // so that it is not wrapped and tracked twice.
            if (request instanceof FusionReactorServletRequestProxy) {
                doNext(request, response, chain);
                return;
            }

            // Non-HTTP requests are never tracked, and an HTTP request is assumed to come with an
            // HttpServletResponse.
            if (request instanceof HttpServletRequest) {
                try {
                    doFusionRequest((HttpServletRequest) request, (HttpServletResponse) response, chain);
                } catch (final ServletException se) {
                    throw se;
                } catch (final IOException ioe) {
                    throw ioe;
                }
            } else {
                doNext(request, response, chain);
            }
        } else {
            doNext(request, response, chain);
        }
    }

    /**
     * Sets the application and transaction names from the servlet or filter
     * configuration.
     *
     * @param request  - request related to the current call
     * @param response - response of the current call
     * @param chain    - either a servlet, or a {@link FilterConfig}
     * @throws Exception
     */
    public void setNames(ServletRequest request, ServletResponse response, Object chain) throws Exception {
        // Every exception is swallowed, so naming problems never disturb the call being named.
        try {
            if (FusionReactorRequestHandler.waitForInit) {
                init();
            }

            // Only a Servlet or a FilterConfig yields names; any other chain object is ignored.
            if (chain instanceof Servlet) {
                // Application names are offered before transaction names, and each setter fetches
                // the transit itself.
                setApplicationName((Servlet) chain, request, AgentImplementationHook.getTransit());
                setTransactionName((Servlet) chain, request, AgentImplementationHook.getTransit());
            } else if (chain instanceof FilterConfig) {
                setApplicationName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
                setTransactionName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
            }
        } catch (Exception ignore) {
        }
    }

}
