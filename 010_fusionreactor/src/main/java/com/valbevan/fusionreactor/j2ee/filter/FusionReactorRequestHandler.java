/*
 * Intercepts servlet traffic for a monitoring agent. handle runs a one-time configuration setup,
 * then either passes the request on to the next filter or servlet or sends HTTP requests to
 * doFusionRequest. That method serves the agent's own URLs (or answers them with 404) and monitors
 * requests that pass the watchlist. Monitoring wraps the request and response in proxies, builds a
 * FusionRequest, runs the chain, turns failures into response statuses and finishes every wrapper
 * in a fixed nested order. setNames separately reports application and transaction names from
 * request attributes, init parameters, context data and JSP class names. The static waitForInit
 * flag is shared by all instances, so setup runs once per loaded class.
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
import com.valbevan.fusionreactor.j2ee.common.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.common.config.Configuration;
import com.valbevan.fusionreactor.j2ee.common.filter.softkill.FusionReactorSoftKillError;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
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
	 * Key used both as a request attribute and as an init parameter when looking up a transaction
	 * name.
	 */
	public static final String FR_TRANSACTION_NAME = "fr.transaction.name";
	/**
	 * Key used as a request attribute and as a filter, servlet or context init parameter when
	 * looking up an application name.
	 */
	public static final String FR_APPLICATION_NAME = "fr.application.name";

	/**
	 * Lock shared by all instances so that only one thread can run the configuration setup.
	 */
	private static final Object someObject = new Object();
	/**
	 * Stays true until the first init call finishes. handle and setNames read it without the lock,
	 * so several threads may reach init, but the re-check inside the lock lets only one of them
	 * run setup.
	 */
	private static boolean waitForInit = true;

	/**
	 * Runs Configuration.setup under the lock. A failure is printed only when FR_DEBUG is set and
	 * is otherwise swallowed, so requests carry on whether or not setup succeeded.
	 */
	private void init() {
		synchronized (someObject) {
			if (waitForInit) {
				try {
					// never re-enter this block in case of exception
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

	/*
	 * Serves FusionReactor's own requests, monitors requests passing the watchlist and passes the rest on.
	 */
	private void doFusionRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException {
		// Read up front for the watchlist check below.
		BaseConfiguration config = Configuration.getConfiguration();

		// The agent's own URLs never reach the application chain: they are either served here or
		// answered with 404, and the method returns.
		if (isFusionReactorRequest(request.getRequestURI())) {
			if (isFusionRequest(request.getRequestURI()))
				try {
					// Marks the request as external before passing the request and response to the
					// "universalcommandprocessor" target.
					request.setAttribute("__fusionreactor_external", "true");
					FusionReactorMessager.message("universalcommandprocessor", "serve", new Object[]{request, response});
				} finally {
					// Set in finally so the request counts as handled even when serving it throws.
					request.setAttribute("__FusionReactor_handled", "true");
				}
			else
				response.sendError(404); // send not found
			return;
		}
		// Only monitors when the agent is active and the watchlist accepts the query string, URI
		// and Host header. Any other request goes on unmonitored.
		if (BaseConfiguration.cachedIsActive() &&
				config.getWatchlist().passes(request.getQueryString(),
						request.getRequestURI(),
						request.getHeader("Host"))) {
			doHttpServletRequest(request, response, chain);
		} else {
			doNext(request, response, chain);
		}

	}

	/**
	 * Decides from the J2EE and UEM flags whether an agent URL may be served. With both on, every
	 * agent URL is served; with only J2EE on, all but the UEM endpoints; with only UEM on, only
	 * the UEM endpoints; with both off, none.
	 */
	private boolean isFusionRequest(String uri) {
		boolean j2ee = BaseConfiguration.cachedIsJ2eeActive();
		boolean uem = BaseConfiguration.cachedIsUemActive();

		if (j2ee && uem)
			return true;

		if (j2ee && !uem) {
			if (isUemRequest(uri)) {
				return false;
			}
			return true;
		}

		if (!j2ee && uem) {
			return isUemRequest(uri);
		}

		// If the flow is here then both are off.
		return false;
	}

	/**
	 * Matches the URI against the configured path and suffix. Null or empty URIs never match. For
	 * example, path "/fusionreactor/" and suffix "cfm" become "/fusionreactor" and ".cfm", so only
	 * URIs starting with "/fusionreactor.cfm/" match.
	 */
	public boolean isFusionReactorRequest(String uri) {
		if (uri == null || uri.equals("")) {
			return false;
		}

		BaseConfiguration config = Configuration.getConfiguration();
		String j2eePath = config.getJ2eePath();
		// Drops one trailing slash so the checks below don't build a double slash.
		if (j2eePath.endsWith("/")) {
			j2eePath = j2eePath.substring(0, j2eePath.length() - 1);
		}
		String j2eeSuffix = config.getJ2eeSuffix();
		// The keywords StartsWith and Complete are kept as they are; any other suffix gets a
		// leading dot.
		if (!j2eeSuffix.startsWith(".")) {
			if (!j2eeSuffix.equals("StartsWith") && !j2eeSuffix.equals("Complete")) {
				j2eeSuffix = "." + j2eeSuffix;
			}
		}

		// StartsWith matches any URI beginning with the path, including "/fusionreactorX" for path
		// "/fusionreactor".
		if (j2eeSuffix.equals("StartsWith") && uri.startsWith(j2eePath)) {
			return true;
		}

		// Complete needs the path followed by a slash, so "/fusionreactor/admin" matches but
		// "/fusionreactorX" does not.
		if (j2eeSuffix.equals("Complete") && uri.startsWith(j2eePath + "/")) {
			return true;
		}

		if (uri.startsWith(j2eePath + j2eeSuffix + "/")) {
			return true;
		}

		return false;
	}

	/**
	 * Method will determine if this is a request for UEM.
	 */
	private boolean isUemRequest(String uri) {

		// if uem endpoint is null, it isn't active.
		String uemSuffix = BaseConfiguration.getCachedUemEndpoint();
		// A null endpoint means UEM has no endpoint, so no URI counts as a UEM request.
		if (uemSuffix == null) {
			return false;
		}

		String uemPrefix = "/fusionreactor" + "/UEM";

		// Needs an exact match under a fixed prefix that ignores the configured path. For example,
		// endpoint "/x" matches only "/fusionreactor/UEM/x" and "/fusionreactor/UEMJS/x".
		if ((uemPrefix + uemSuffix).equals(uri) || (uemPrefix + "JS" + uemSuffix).equals(uri)) {
			return true;
		}

		return false;
	}

	/**
	 * Needed because setStatus(int, String), used in the catch blocks below, is deprecated in the
	 * servlet API.
	 */
	@SuppressWarnings("deprecation")
	private void doHttpServletRequest(HttpServletRequest request, HttpServletResponse response, Object chain) throws IOException, ServletException {
		// Both start as null and are set later, so the finally block below checks them before
		// finishing.
		FusionReactorResponseWrapper fusionReactorResponse = null;
		FusionRequest fusionRequest = null;

		// The proxies are created before the try so that the finally block can always finish them.
		HttpServletRequest proxyRequest = new FusionReactorServletRequestProxy(request);
		FusionReactorServletReponseProxy proxyResponse = new FusionReactorServletResponseInterposer(response);

		try {
			BaseConfiguration config = Configuration.getConfiguration();
			String xFrameWeb = config.getXFrameWeb();
			// The header is skipped when the setting is null or "Disabled", and it is set on the
			// proxy before any application code runs.
			if (xFrameWeb != null && !xFrameWeb.equals("Disabled")) {
				proxyResponse.addHeader("X-Frame-Options", xFrameWeb);
			}
			fusionRequest = buildFusionRequest(proxyRequest, proxyResponse);

			// if the request could not be built, pass it onto the next element in the chain.
			if (fusionRequest == null) {
				// Falls back to the original, unwrapped objects; the proxies are still finished in
				// the finally block.
				doNext(request, response, chain);
				return;
			}

			// store fusion request in the proxied request so the servlet methods will work as expected
			((FusionReactorServletRequestProxy) proxyRequest).setFusionRequest(fusionRequest);
			// set on the response as well
			proxyResponse.setFusionRequest(fusionRequest);

			// Wraps the original request together with the proxy response.
			fusionReactorResponse = new FusionReactorResponseWrapper(request, proxyResponse, fusionRequest);

			// handle a gate exception that was trapped while setting up the request
			if (fusionRequest.getTrappedThrowable() instanceof GateException) {
				// A gate failure recorded while the request was built is rethrown here, after the
				// wrapper exists, so the GateException branch can set a status on it.
				throw (GateException) fusionRequest.getTrappedThrowable();
			}

			fusionRequest.setServletResponse(fusionReactorResponse);

			// The rest of the chain sees the proxy request and the wrapper response, not the
			// container's objects.
			doNext(proxyRequest, fusionReactorResponse, chain);
		} catch (UnavailableException ue) {
			// Service Unavailable
			try {
				// The throw in finally rethrows the original exception even if setting the status
				// fails.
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
			// Failures while recording the error are ignored so that the status update and the
			// rethrow still happen.
			try {
				fusionReactorResponse.setErrorIfNotInError(t);
			} catch (Throwable ignore) {
			}
			try {
				// Reports 503 when the servlet failure wraps an UnavailableException and 500
				// otherwise, then rethrows.
				if (t.getCause() != null && t.getCause() instanceof UnavailableException) {
					fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, t.getCause().getMessage());
				} else {
					fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
				}
			} finally {
				throw t;
			}
		} catch (FileNotFoundException fnfe) {
			// Only FileNotFoundException maps to 404. Other IOExceptions reach the general
			// Exception branch, which rethrows them without setting a status.
			try {
				fusionReactorResponse.setStatus(HttpServletResponse.SC_NOT_FOUND, fnfe.getMessage());
			} finally {
				throw fnfe;
			}
		} catch (RuntimeException re) {
			// Prints the exception to stderr and sets 500. Under JRun it writes a simulated stack
			// dump and swallows the exception; otherwise it rethrows. If any of this throws, the
			// inner catch still rethrows the original exception.
			try {
				// do this just so that we can see that an exception has been masked
				System.err.println("MASKED EXCEPTION START ---------------------------------------------------");
				re.printStackTrace(System.err);
				System.err.println("MASKED EXCEPTION END -----------------------------------------------------");
				fusionReactorResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, re.getMessage());
				if (Utils.detectJRun(request)) {
					Utils.simulateJRunStackDump(request, re, proxyResponse);
					return;
				}
				throw re;
			} catch (Throwable ignore) {
				throw re;
			}
		} catch (GateException gex) {
			// Gate rejections are answered with 503 and are not rethrown. The transaction closes
			// as TIMED_OUT_FINISHED for a timeout and REJECTED for any other gate failure, and the
			// request is then marked as handled.
			fusionReactorResponse.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			fusionRequest.close(gex instanceof GateTimeoutException ? ETransactionStatus.TIMED_OUT_FINISHED : ETransactionStatus.REJECTED);
			fusionRequest.handleTransactionAbort(gex, proxyRequest, proxyResponse);
			request.setAttribute("__FusionReactor_handled", "true");
		} catch (Exception e) {
			// Any other checked exception except IOException is swallowed, so the container sees a
			// normal return.
			if (FusionLoggerServiceHook.FR_DEBUG) {
				e.printStackTrace();
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			return;
		} catch (FusionReactorSoftKillError frske) {
			// A soft-kill error ends the request quietly and is printed only in debug mode.
			if (FusionLoggerServiceHook.FR_DEBUG) {
				frske.printStackTrace();
			}
			return;
		} finally {
			// Cleanup runs in this order: the wrapper finishes, then the FusionRequest is marked
			// finished, then the request proxy, then the response proxy, then lifecycle logging.
			// Each step sits in its own try/finally, so later steps still run if an earlier one
			// throws.
			try {
				try {
					if (fusionReactorResponse != null) {
						fusionReactorResponse.finish();
					}
				} finally {
					if (fusionRequest != null) {
						fusionRequest.finished(fusionReactorResponse, true);
					}
				}
			} finally {
				try {
					((FusionReactorServletRequestProxy) proxyRequest).finish();
				} finally {
					try {
						proxyResponse.finish();
					} finally {
						if (fusionRequest != null) {
							// A lifecycle status still at -2 here is changed to -3 before lcLogApp
							// records it.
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

	/**
	 * A GateException passes through to the caller. Any other Throwable, Errors included, is
	 * logged only in debug mode and gives null, which the caller treats as "pass the request on
	 * unmonitored".
	 */
	private FusionRequest buildFusionRequest(HttpServletRequest req, FusionReactorServletReponseProxy resp) throws GateException {
		FusionRequest fusionRequest = null;
		try {
			fusionRequest = new FusionRequest(req, resp);
		} catch (GateException ge) {
			throw ge;
		} catch (Throwable t) {
			if (FusionLoggerServiceHook.FR_DEBUG) {
				FusionLoggerServiceHook.getLogger().log("reactor", Level.SEVERE, "Error creating FusionRequest.", t);
			}
		}

		return fusionRequest;
	}

	/**
	 * Reports up to three candidate names, each tagged with its source: the request attribute, the
	 * filter init parameter, then the filter name. The naming service decides which one wins. Null
	 * or empty values are skipped, and nothing happens when auto-naming is off.
	 */
	private void setTransactionName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
		ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		if (!transactionNamingService.isAutoNamingEnabled())
			return;
		// first set name from attribute in request
		String txName = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
		if (txName != null && !txName.isEmpty()) {
			transactionNamingService.setTransactionName(txName, TransactionName.Source.REQUESTATTRIBUTE);
		}

		// then set name from filter config parameter, this will set the name in transit
		String serverName = filterConfig.getInitParameter(FR_TRANSACTION_NAME);
		if (serverName != null && !serverName.isEmpty()) {
			transactionNamingService.setTransactionName(serverName, TransactionName.Source.FILTERINITPARAMETER);
		}

		serverName = filterConfig.getFilterName();
		if (serverName != null && !serverName.isEmpty()) {
			transactionNamingService.setTransactionName(serverName, TransactionName.Source.FILTERNAME);
		}

	}

	/**
	 * Servlet form of the above. It uses the request attribute, the servlet init parameter and,
	 * for JSP classes, the servlet's class name.
	 */
	private void setTransactionName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
		ITransactionNamingService transactionNamingService = transit.getTransactionNamingService();
		if (!transactionNamingService.isAutoNamingEnabled())
			return;
		// first set name from attribute in request
		String serverName = (String) proxyRequest.getAttribute(FR_TRANSACTION_NAME);
		if (serverName != null && !serverName.isEmpty()) {
			transactionNamingService.setTransactionName(serverName, TransactionName.Source.REQUESTATTRIBUTE);
		}

		// then set name from servlet config parameter, this will set the name in transit
		ServletConfig filterConfig = chain.getServletConfig();
		String parameterName = filterConfig.getInitParameter(FR_TRANSACTION_NAME);
		if (parameterName != null && !parameterName.isEmpty()) {
			transactionNamingService.setTransactionName(parameterName, TransactionName.Source.SERVLETINITPARAMETER);
		}

		String clazzName = chain.getClass().getName();
		// Only classes ending in "_jsp" are named. For example, "org.apache.jsp.index_jsp" is
		// longer than 16 characters and drops the 15-character package prefix, giving "index_jsp";
		// other JSP class names are used in full.
		if (clazzName.endsWith("_jsp")) {
			if (clazzName.length() > 16 && clazzName.startsWith("org.apache.jsp.")) {
				transactionNamingService.setTransactionName(clazzName.substring(15), TransactionName.Source.JSP);
			} else {
				transactionNamingService.setTransactionName(clazzName, TransactionName.Source.JSP);
			}
		}

	}

	/**
	 * Reports up to five candidate names in this order: request attribute, filter init parameter,
	 * context init parameter, display name and context path. Unlike transaction names, an empty
	 * value is still reported, except for the context path.
	 */
	private void setApplicationName(FilterConfig filterConfig, ServletRequest proxyRequest, ITransit transit) {
		IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
		if (!applicationNamingService.isAutoNamingEnabled())
			return;
		/*
		 * STEP 1:
		 * get name from FR_APPLICATION_NAME attribute of the current request
		 */
		String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
		}

		/*
		 * STEP 2:
		 * get name from FR_APPLICATION_NAME init-param of filter definition in web.xml
		 */
		attributeName = filterConfig.getInitParameter(FR_APPLICATION_NAME);
		if (attributeName != null) {
			// The filter init parameter is reported with the SERVLETINITPARAMETER tag; the filter
			// version has no separate tag for it.
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETINITPARAMETER);
		}

		/*
		 * STEP 3:
		 * get name from FR_APPLICATION_NAME context-param in web.xml
		 */
		ServletContext servletContext = filterConfig.getServletContext();
		attributeName = servletContext.getInitParameter(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
		}

		/*
		 * STEP 4:
		 * get name from the display-name element in web.xml
		 */
		attributeName = servletContext.getServletContextName();
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTNAME);
		}

		try {
			// Looked up by reflection because ServletContext.getContextPath first appeared in
			// Servlet 2.5. The root context's empty path is reported as "ROOT".
			Method method = servletContext.getClass().getMethod("getContextPath", (Class[]) null);
			attributeName = (String) method.invoke(servletContext, (Object[]) null);
			if (attributeName != null) {
				if (attributeName.isEmpty()) {
					attributeName = "ROOT";
					applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPATH);
				} else {
					applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPATH);
				}
			}
		} catch (Exception e) {
			// getContextPath not available on this container
		}

	}

	/**
	 * Servlet form of the above. It takes the init parameter and the context from the servlet's
	 * own config.
	 */
	private void setApplicationName(Servlet chain, ServletRequest proxyRequest, ITransit transit) {
		IApplicationNamingService applicationNamingService = transit.getApplicationNamingService();
		if (!applicationNamingService.isAutoNamingEnabled())
			return;
		
		/*
		 * STEP 1:
		 * get name from FR_APPLICATION_NAME attribute of the current request
		 */
		String attributeName = (String) proxyRequest.getAttribute(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.REQUESTATTRIBUTE);
		}

		/*
		 * STEP 2:
		 * get name from FR_APPLICATION_NAME init-param of servlet definition in web.xml
		 */
		ServletConfig servletConfig = chain.getServletConfig();
		ServletContext servletContext = servletConfig.getServletContext();
		attributeName = servletConfig.getInitParameter(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETINITPARAMETER);
		}

		/*
		 * STEP 3:
		 * get name from FR_APPLICATION_NAME context-param in web.xml
		 */
		attributeName = servletContext.getInitParameter(FR_APPLICATION_NAME);
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPINITPARAMETER);
		}

		/*
		 * STEP 4:
		 * get name from the display-name element in web.xml
		 */
		attributeName = servletContext.getServletContextName();
		if (attributeName != null) {
			applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTNAME);
		}

		try {
			Method method = servletContext.getClass().getMethod("getContextPath", (Class[]) null);
			attributeName = (String) method.invoke(servletContext, (Object[]) null);
			if (attributeName != null) {
				if (attributeName.isEmpty()) {
					attributeName = "ROOT";
					applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPATH);
				} else {
					applicationNamingService.setApplicationName(attributeName, ApplicationName.Source.SERVLETCONTEXTPATH);
				}
			}
		} catch (Exception e) {
			// getContextPath not available on this container
		}

	}


	/**
	 * Any chain that is not a FilterChain is cast to Servlet, so an object of any other type
	 * throws ClassCastException.
	 */
	private void doNext(ServletRequest request, ServletResponse response, Object chain) throws IOException, ServletException {
		if (chain instanceof FilterChain) {
			((FilterChain) chain).doFilter(request, response);
		} else {
			((Servlet) chain).service(request, response);
		}
	}

	/**
	 * Initializes the system on first use and routes the request either through FusionReactor or straight to the chain.
	 */
	public void handle(ServletRequest request, ServletResponse response, Object chain) throws IOException, ServletException {
		// Unlocked fast check; init repeats the check under the lock.
		if (waitForInit)
			init();

		// Pass straight through when nothing is active or the request is already proxied.
		if (!BaseConfiguration.cachedIsActive() && !BaseConfiguration.cachedIsJ2eeActive() && !BaseConfiguration.cachedIsUemActive() || request instanceof FusionReactorServletRequestProxy) {
			// Because && binds tighter than ||, a request that is already a proxy always passes
			// straight through, whatever the flags say. This keeps a request from being monitored
			// twice when the handler is reached again further down the chain.
			doNext(request, response, chain);
		} else if (request instanceof HttpServletRequest) {
			try {
				doFusionRequest((HttpServletRequest) request, (HttpServletResponse) response, chain);
			} catch (ServletException se) {
				throw se;
			} catch (IOException ioe) {
				throw ioe;
			}
		} else {
			// Non-HTTP requests are never monitored.
			doNext(request, response, chain);
		}
	}

	/**
	 * The chain may be a Servlet or a FilterConfig; any other type gets no names. The application
	 * name is set before the transaction name, and every Exception is swallowed, so none reaches
	 * the caller despite the throws clause.
	 */
	public void setNames(ServletRequest request, ServletResponse response, Object chain) throws Exception {
		try {
			if (waitForInit)
				init();

			if (chain instanceof Servlet) {
				setApplicationName((Servlet) chain, request, AgentImplementationHook.getTransit());
				setTransactionName((Servlet) chain, request, AgentImplementationHook.getTransit());
			} else if (chain instanceof FilterConfig) {
				setApplicationName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
				setTransactionName((FilterConfig) chain, request, AgentImplementationHook.getTransit());
			}
		} catch (Exception ex) {
			// ignore
		}
	}
}
