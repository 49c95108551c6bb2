package com.valbevan.fusionreactor.j2ee.jakarta.filter;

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
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.common.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.j2ee.jakarta.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.FusionReactorServletReponseProxy;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.FusionReactorServletRequestProxy;
import com.valbevan.fusionreactor.j2ee.jakarta.filter.surrogate.FusionReactorServletResponseInterposer;
import com.valbevan.fusionreactor.osgi.common.FusionReactorMessager;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.UnavailableException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Core handler for FusionReactor requests.
 * <p>
 * This is used as the main logic for FusionReactor to be able to capture the required data.
 * <p>
 * This class is front end agnostic - it doesn't care if servlets or filters are dealing with the requests.
 *
 */
public class FusionReactorRequestHandler {

	public static final String FR_TRANSACTION_NAME = "fr.transaction.name";
	public static final String FR_APPLICATION_NAME = "fr.application.name";
	/**
	 * Lock that makes sure Configuration.setup runs only once across threads.
	 */
	private final static Object initLock = new Object();
	private static boolean waitForInit = true;

	/**
	 * The flag is checked again under the lock, because handle reads it without locking. The flag
	 * is cleared in finally, so a failed setup is never retried and the request continues anyway.
	 */
	private void init() {
		synchronized (initLock) {
			if (waitForInit) {
				try {
					Configuration.setup();
				} catch (Throwable t) {
					if (FusionLoggerServiceHook.FR_DEBUG) {
						t.printStackTrace();
					}
				} finally {
					waitForInit = false;
				}
			}
		}
	}

	/**
	 * Handle the fusion request.
	 *
	 * @param request  The servlet request
	 * @param response the servlet response
	 * @param chain    The delegate that is used to pass the request on to the next handler.
	 *                 This will either be a Filter or a Servlet
	 * @throws IOException      if an IO error happens
	 * @throws ServletException if a servlet issue happens
	 */
	private void doFusionRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException {

		// Requests to FusionReactor's own path are either served by the command processor or
		// answered with 404. They are never passed down the chain.
		BaseConfiguration config = Configuration.getConfiguration();
		if (isFusionReactorRequest(request.getRequestURI())) {
			if (isFusionRequest(request.getRequestURI())) {
				try {
					// Setting the handled marker in finally means it is set even if serving
					// throws.
					request.setAttribute("__fusionreactor_external", "true");
					FusionReactorMessager.message("universalcommandprocessor", "serve", new Object[]{request, response});
				} finally {
					request.setAttribute("__FusionReactor_handled", "true");
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
			return;
		}

		// Normal traffic is tracked only when the agent is active and the watchlist accepts the
		// query string, URI and Host header. Everything else passes straight through.
		if (BaseConfiguration.cachedIsActive() && config.getWatchlist().passes(request.getQueryString(), request.getRequestURI(), request.getHeader("Host"))) {
			//Process as normal
			doHttpServletRequest(request, response, chain);
		} else {
			//Pass Through :)
			doNext(request, response, chain);
		}

	}

	/**
	 * Decides whether a FusionReactor path may be served. With only j2ee active, every path except
	 * the UEM endpoints is served. With only UEM active, only the UEM endpoints are served.
	 */
	private boolean isFusionRequest(String uri) {

		final boolean j2eeActive = BaseConfiguration.cachedIsJ2eeActive();
		final boolean uemActive = BaseConfiguration.cachedIsUemActive();

		if (j2eeActive && uemActive) {
			return true;
		} else if (j2eeActive && !uemActive) {
			//  UEM endpoint requests are not served when only j2ee is active
			if (isUemRequest(uri)) {
				return false;
			} else {
				return true;
			}
		} else if (!j2eeActive && uemActive) {
			return isUemRequest(uri);
		} else {
			return false;
		}
	}

	/**
	 * Suffix modes: "StartsWith" matches any URI that begins with the path, and "Complete" needs
	 * path + "/". Any other suffix gets a leading dot if it lacks one. For example, path "/fr/"
	 * with suffix "cfm" matches "/fr.cfm/...".
	 */
	public boolean isFusionReactorRequest(String uri) {
		if (uri == null || uri.equals("")) {
			return false;
		}

		BaseConfiguration config = Configuration.getConfiguration();
		String j2eePath = config.getJ2eePath();
		// A trailing slash is removed so that path + "/" never doubles the slash.
		if (j2eePath.endsWith("/")) {
			j2eePath = j2eePath.substring(0, j2eePath.length() - 1);
		}
		String j2eeSuffix = config.getJ2eeSuffix();

		if (!(j2eeSuffix.startsWith(".") || j2eeSuffix.equals("StartsWith") || j2eeSuffix.equals("Complete"))) {
			j2eeSuffix = "." + j2eeSuffix;
		}

		if (j2eeSuffix.equals("StartsWith") && uri.startsWith(j2eePath)) {
			return true;
		}
		if (j2eeSuffix.equals("Complete") && uri.startsWith(j2eePath + "/")) {
			return true;
		}
		if (uri.startsWith(j2eePath + j2eeSuffix + "/")) {
			return true;
		}

		return false;
	}

	/**
	 * Only two exact URIs match: "/fusionreactor/UEM" + endpoint, or "/fusionreactor/UEMJS" +
	 * endpoint. If no endpoint is configured, nothing matches.
	 */
	private boolean isUemRequest(String uri) {
		String uemSuffix = BaseConfiguration.getCachedUemEndpoint();
		if (uemSuffix == null) {
			return false;
		}
		String uemPrefix = "/fusionreactor/UEM";
		if (!(uemPrefix + uemSuffix).equals(uri) && !(uemPrefix + "JS" + uemSuffix).equals(uri)) {
			return false;
		}
		return true;
	}


	/**
	 * Called to handle each servlet request
	 *
	 * @param request  The servlet request
	 * @param response The servlet response
	 * @param chain    The delegate that is used to pass the request on to the next handler.
	 *                 This will either be a Filter or a Servlet
	 * @throws IOException      if an IO error happens
	 * @throws ServletException if a servlet issue happens
	 */
	private void doHttpServletRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException {
		FusionReactorResponseWrapper fusionReactorResponse = null;
		FusionRequest fusionRequest = null;
		// The proxies wrap the container objects. handle() lets any request that is already a
		// request proxy pass straight through, so a nested dispatch is not tracked twice.
		final HttpServletRequest proxyRequest = new FusionReactorServletRequestProxy(request);
		FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletResponseInterposer(response);
		try {
			BaseConfiguration config = Configuration.getConfiguration();

			// The X-Frame-Options header is added before the chain runs, so it is in place before
			// anything can commit the response.
			String xFrameWeb = config.getXFrameWeb();
			if (xFrameWeb != null && !xFrameWeb.equals("Disabled")) {
				proxyResponse.addHeader("X-Frame-Options", xFrameWeb);
			}

			fusionRequest = buildFusionRequest(proxyRequest, proxyResponse);
			// If the FusionRequest could not be built, the request still runs, using the original
			// unwrapped objects.
			if (fusionRequest == null) {
				doNext(request, response, chain);
				return;
			}
			((FusionReactorServletRequestProxy) proxyRequest).setFusionRequest(fusionRequest);
			proxyResponse.setFusionRequest(fusionRequest);

			fusionReactorResponse = new FusionReactorResponseWrapper(request, proxyResponse, fusionRequest);
			//get any exceptions that were thrown during fusionrequest creation and rethrow now that
			//FR response has been build so it can be used to store the exception
			if (fusionRequest.getTrappedThrowable() instanceof GateException) {
				throw (GateException) fusionRequest.getTrappedThrowable();
			}
			fusionRequest.setServletResponse(fusionReactorResponse);


			// The chain gets the proxy request and the wrapping response, so the container output
			// goes through the tracking layer.
			doNext(proxyRequest, fusionReactorResponse, chain);
		} catch (UnavailableException ue) {
			// In the error branches, the status is recorded on the FR response and the error is
			// then rethrown from finally. The rethrow happens even if recording fails.
			try {
				fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ue.getMessage());
			} finally {
				throw ue;
			}
		} catch (OutOfMemoryError ex) {
			try {
				fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			} finally {
				throw ex;
			}
		} catch (ServletException t) {
			try {
				// On the odd occasion we land here but don't have a FRResponse.
				fusionReactorResponse.setErrorIfNotInError(t);
			} catch (Throwable thrw) {
			}
			try {
				if (t.getCause() != null && t.getCause() instanceof UnavailableException) {
					fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, t.getCause().getMessage());
				} else {
					fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
				}
			} finally {
				throw t;
			}
		} catch (FileNotFoundException fnfe) {
			try {
				fusionReactorResponse.setStatus(HttpServletResponse.SC_NOT_FOUND, fnfe.getMessage());
			} finally {
				throw fnfe;
			}
		} catch (RuntimeException re) {
			try {
				System.err.println("MASKED EXCEPTION START ---------------------------------------------------");
				re.printStackTrace(System.err);
				System.err.println("MASKED EXCEPTION END -----------------------------------------------------");
				fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, re.getMessage());
				// On JRun the stack dump is written into the response instead of being rethrown.
				boolean detected = Utils.detectJRun(request);
				if (detected) {
					Utils.simulateJRunStackDump(request, re, proxyResponse);
					return;
				}
				throw re;
			} catch (Throwable thrw) {
				throw re;
			}
		} catch (GateException gex) {
			// A gate rejection or timeout does not propagate. The request is closed with the
			// matching status, the abort handling runs, and the request is marked as handled.
			fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			//set status to timed out on timeout, otherwise to rejected as request not processed.
			fusionRequest.close(gex instanceof GateTimeoutException ? ETransactionStatus.TIMED_OUT_FINISHED : ETransactionStatus.REJECTED);
			fusionRequest.handleTransactionAbort(gex, proxyRequest, proxyResponse);
			request.setAttribute("__FusionReactor_handled", "true");
		} catch (IOException ioe) {
			try {
				fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ioe.getMessage());
			} finally {
				throw ioe;
			}
		} catch (Exception e) {
			//swallow all other exceptions
			if (FusionLoggerServiceHook.FR_DEBUG) {
				e.printStackTrace();
			}
			return;
		} catch (FusionReactorSoftKillError frske) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				frske.printStackTrace();
			}
			return;
		} finally {

			// Cleanup runs in a fixed order of response wrapper, FusionRequest, request proxy,
			// response proxy, then app logging. Each step is nested in finally, so a failure in
			// one step does not skip the steps after it.
			try {
				if (fusionReactorResponse != null)
					fusionReactorResponse.finish();
			} finally {
				try {
					if (fusionRequest != null) {
						fusionRequest.finished(fusionReactorResponse, true);
					}
				} finally {
					try {
						((FusionReactorServletRequestProxy) proxyRequest).finish();
					} finally {
						try {
							proxyResponse.finish();
						} finally {
							if (fusionRequest != null) {
								// A status of -2 is moved to -3 before logging. Other values are
								// logged as they are.
								if (fusionRequest.lcGetStatus() == -2) {
									fusionRequest.lcSetStatus(-3);
								}
								fusionRequest.lcLogApp();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null when construction fails with anything other than GateException, which makes the
	 * caller skip tracking. GateException itself propagates.
	 */
	private FusionRequest buildFusionRequest(HttpServletRequest proxyRequest, FusionReactorServletReponseProxy proxyResponse) throws GateException {
		FusionRequest fusionRequest;
		try {
			fusionRequest = new FusionRequest(proxyRequest, proxyResponse);
		} catch (GateException ge) {
			throw ge;
		} catch (Throwable t) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Error creating FusionRequest.", t);
			}
			fusionRequest = null;
		}
		return fusionRequest;
	}

	// various discovery heuristics for transaction names are implemented here
	private void setTransactionName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
		final ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		//if autonaming is deactivated from config, no need to do anything more
		if (!transactionNamingService.isAutoNamingEnabled()) {
			return;
		}

		//check for a request attribute with name fr.transaction.name
		String attribute = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
		if (attribute != null && !attribute.isEmpty()) {
			transactionNamingService.setTransactionName(attribute, TransactionName.Source.REQUESTATTRIBUTE);
		}

		//check for a filter init param with name fr.transaction.name
		String initParameter = filterConfig.getInitParameter(FR_TRANSACTION_NAME);
		if (initParameter != null && !initParameter.isEmpty()) {
			transactionNamingService.setTransactionName(initParameter, TransactionName.Source.FILTERINITPARAMETER);
		}

		//last place to find a transaction name is as name of the filter
		String filterName = filterConfig.getFilterName();
		if (filterName != null && !filterName.isEmpty()) {
			transactionNamingService.setTransactionName(filterName, TransactionName.Source.FILTERNAME);
		}
	}

	// various discovery heuristics for transaction names are implemented here
	private void setTransactionName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
		final ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		//if autonaming is deactivated from config, no need to do anything more
		if (!transactionNamingService.isAutoNamingEnabled()) {
			return;
		}

		//check for a request attribute with name fr.transaction.name
		String attribute = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
		if (attribute != null && !attribute.isEmpty()) {
			transactionNamingService.setTransactionName(attribute, TransactionName.Source.REQUESTATTRIBUTE);
		}

		//check for a servlet init param with name fr.transaction.name
		ServletConfig servletConfig = chain.getServletConfig();
		String initParam = servletConfig.getInitParameter(FR_TRANSACTION_NAME);
		if (initParam != null && !initParam.isEmpty()) {
			transactionNamingService.setTransactionName(initParam, TransactionName.Source.SERVLETINITPARAMETER);
		}

		//if the servlet is a jsp generated servlet we can discover the jsp name
		String clazzName = chain.getClass().getName();
		if (clazzName.endsWith(("_jsp"))) {
			if (clazzName.length() > 16 && clazzName.startsWith("org.apache.jsp.")) {
				transactionNamingService.setTransactionName(clazzName.substring(15), TransactionName.Source.JSP);
			} else {
				transactionNamingService.setTransactionName(clazzName, TransactionName.Source.JSP);
			}
		}
	}

	// various discovery heuristics for application names are implemented here
	private void setApplicationName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
		final IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();

		//if autonaming is deactivated from config, no need to do anything more
		if (!applicationNamingService.isAutoNamingEnabled()) {
			return;
		}

		//check for a request attribute with name fr.application.name
		String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
		}

		//check for a filter init param with name fr.application.name
		String initParam = filterConfig.getInitParameter(FR_APPLICATION_NAME);
		if (initParam != null) {
			// The filter init parameter is tagged as a servlet init parameter source.
			applicationNamingService.setApplicationName(initParam, ApplicationName.Source.SERVLETINITPARAMETER);
		}

		//check for a servletcontext init param with name fr.application.name
		ServletContext servletContext = filterConfig.getServletContext();
		String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
		if (servletContextInitParameter != null) {
			applicationNamingService.setApplicationName(servletContextInitParameter, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
		}

		//check for a servletcontext name
		String servletContextName = servletContext.getServletContextName();
		if (servletContextName != null) {
			applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
		}

		//check for a servletcontext path value
		try {
			// The context path is read by reflection, and any failure just skips this source. An
			// empty path is named "ROOT".
			String contextPath = (String) servletContext.getClass().getMethod("getContextPath", (Class[]) null).invoke(servletContext, (Object[]) null);
			if (contextPath != null) {
				if (contextPath.isEmpty()) {
					applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
				} else {
					applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
				}
			}
		} catch (Exception e) {
			// no such method...so it seems.
		}
	}

	// various discovery heuristics for application names are implemented here
	private void setApplicationName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
		final IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();

		//if autonaming is deactivated from config, no need to do anything more
		if (!applicationNamingService.isAutoNamingEnabled()) {
			return;
		}

		//check for a request attribute with name fr.application.name
		String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
		}

		ServletConfig servletConfig = chain.getServletConfig();
		ServletContext servletContext = servletConfig.getServletContext();

		//check for a servlet init param with name fr.application.name
		String initParam = servletConfig.getInitParameter(FR_APPLICATION_NAME);
		if (initParam != null) {
			applicationNamingService.setApplicationName(initParam, ApplicationName.Source.SERVLETINITPARAMETER);
		}

		//check for a servletcontext init param with name fr.application.name
		String servletContextInitParameter = servletContext.getInitParameter(FR_APPLICATION_NAME);
		if (servletContextInitParameter != null) {
			applicationNamingService.setApplicationName(servletContextInitParameter, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
		}

		//check for a servletcontext name
		String servletContextName = servletContext.getServletContextName();
		if (servletContextName != null) {
			applicationNamingService.setApplicationName(servletContextName, ApplicationName.Source.SERVLETCONTEXTNAME);
		}

		//check for a servletcontext path value
		try {
			String contextPath = (String) servletContext.getClass().getMethod("getContextPath", (Class[]) null).invoke(servletContext, (Object[]) null);
			if (contextPath != null) {
				if (contextPath.isEmpty()) {
					applicationNamingService.setApplicationName("ROOT", ApplicationName.Source.SERVLETCONTEXTPATH);
				} else {
					applicationNamingService.setApplicationName(contextPath, ApplicationName.Source.SERVLETCONTEXTPATH);
				}
			}
		} catch (Exception e) {
			// no such method...so it seems.
		}
	}

	/**
	 * Handle the request by passing it on to the next handler
	 *
	 * @param request  The servlet request
	 * @param response the servlet response
	 * @param chain    The delegate that is used to pass the request on to the next handler.
	 *                 This will either be a Filter or a Servlet
	 * @throws IOException      if an IO error happens
	 * @throws ServletException if a servlet issue happens
	 */
	private void doNext(ServletRequest request, ServletResponse response, Object chain) throws IOException, ServletException {
		// The chain is either a FilterChain or a Servlet. Any other object fails the cast.
		if (chain instanceof FilterChain) {
			((FilterChain) chain).doFilter(request, response);
		} else {
			(((Servlet) chain)).service(request, response);
		}
	}

	/**
	 * Handle each request
	 *
	 * @param request  The servlet request
	 * @param response The servlet response
	 * @param chain    The delegate that is used to pass the request on to the next handler.
	 *                 This will either be a Filter or a Servlet
	 * @throws IOException      if an IO error happens
	 * @throws ServletException if a servlet issue happens
	 */
	public void handle(ServletRequest request, ServletResponse response, Object chain) throws IOException, ServletException {
		// This read is unlocked, as a fast path. init() checks the flag again under the lock.
		if (waitForInit) {
			init();
		}
		// Passes everything through when every feature is off, or when the request is already one
		// of our proxies, to avoid tracking it twice.
		if ((!BaseConfiguration.cachedIsActive() && !BaseConfiguration.cachedIsJ2eeActive() && !BaseConfiguration.cachedIsUemActive()) || (request instanceof FusionReactorServletRequestProxy)) {
			doNext(request, response, chain);
			return;
		}


		// Requests that are not HTTP requests are not tracked.
		if (request instanceof HttpServletRequest) {
			try {
				doFusionRequest((HttpServletRequest) request, (HttpServletResponse) response, chain);
			} catch (ServletException se) {
				throw se;
			} catch (IOException ioe) {
				throw ioe;
			}
		} else {
			doNext(request, response, chain);
		}
	}

	/**
	 * Set the application and transaction names for the supported types
	 *
	 * @param request  The servlet request
	 * @param response The servlet response
	 * @param chain    The delegate that is used to pass the request on to the next handler.
	 *                 This will either be a Filter or a Servlet
	 * @throws Exception if any exception happens during discovery
	 */
	public void setNames(ServletRequest request, ServletResponse response, Object chain) throws Exception {
		try {
			if (waitForInit) {
				init();
			}
			if (chain instanceof Servlet) {
				setApplicationName((Servlet) chain, request, AgentImplementationHook.getTransit());
				setTransactionName((Servlet) chain, request, AgentImplementationHook.getTransit());
			} else if (chain instanceof FilterConfig) {
				setApplicationName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
				setTransactionName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
			}
		} catch (Exception e) {
			// naming failures are ignored
		}
	}
}
